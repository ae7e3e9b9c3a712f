package callera.sw.editors.snippet.designer.block;

import java.awt.Dimension;
import java.awt.Font;

import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.util.Util;

/**
 * A multi-line field of raw code (code and shader text blocks), in a fixed-width font.
 */
public class CodeAreaField extends TextAreaField
{
	private static final long serialVersionUID = 1L;

	public CodeAreaField(EditArea editArea, Block block)
	{
		super(editArea, new Dimension(320, Util.isWindows() ? 180 : 150), new Font(Font.MONOSPACED, Font.PLAIN, 12));
	}
}
