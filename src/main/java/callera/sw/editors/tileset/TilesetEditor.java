/*
 * Binds an editable tileset to its TilesetTab through the AbstractEditor constructor and adds
 * nothing else.
 */
package callera.sw.editors.tileset;

import callera.sw.app.doc.AbstractEditor;
import callera.sw.data.EditableTileset;

public class TilesetEditor extends AbstractEditor
{
	public TilesetEditor(EditableTileset tileset, TilesetTab tab)
	{
		super(tileset, tab);
	}
}
