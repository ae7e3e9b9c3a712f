package callera.sw.app.lists.game;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.SwingConstants;

import callera.sw.loc.LanguagePack;
import callera.sw.util.Loader;

/**
 * Draws a kit as a row: its logo left of its name. The blank kit entry gets the blank kit image.
 */
public class KitItemRenderer extends GameItemRenderer
{
	private static final long serialVersionUID = 1L;

	public KitItemRenderer(int imgWidth, int imgHeight, int cellWidth, int cellHeight)
	{
		super(imgWidth, imgHeight, cellWidth, cellHeight);
		setHorizontalAlignment(SwingConstants.LEFT);
		setHorizontalTextPosition(SwingConstants.RIGHT);
		setVerticalTextPosition(SwingConstants.CENTER);
		setIconTextGap(10);
	}

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		if(String.valueOf(value).equals(LanguagePack.get().get("dg.game.kits.blank")))
		{
			setIcon(Loader.loadIcon("res/global/blank-kit.png"));
		}

		return this;
	}
}
