package callera.sw.editors.snippet.designer.palette.tree;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.Definitions.PaletteSection;
import callera.sw.util.Loader;

/**
 * Builds the primary palette tree from the palette sections of the block data. Categories that
 * others add to the tree later (provided by the open game) are removed when the game closes.
 */
public class BlockListRegister
{
	private final List<CategoryNode> builtIn = new ArrayList<CategoryNode>();

	public BlockListRegister()
	{
		PaletteNode.primaryTree.getElements().clear();
		CategoryNode category = null;

		for(PaletteSection s : Definitions.get().getPaletteSections())
		{
			if(category == null || !category.getTitle().equals(s.category))
			{
				category = null;

				for(CategoryNode c : PaletteNode.primaryTree.getElements())
				{
					if(c.getTitle().equals(s.category))
					{
						category = c;
					}
				}

				if(category == null)
				{
					category = new CategoryNode(s.category, s.theme.main);
					PaletteNode.primaryTree.getElements().add(category);
				}
			}

			Icon icon = s.icon == null ? null : Loader.loadIcon(s.icon);
			SectionNode section = new SectionNode(s.title, icon);

			for(String item : s.items)
			{
				section.addItem(section.getSize(), item.startsWith("##") ? new HeaderNode(item.substring(2).trim()) : new BlockTagNode(item));
			}

			category.addItem(category.getSize(), section);
		}

		builtIn.addAll(PaletteNode.primaryTree.getElements());
	}

	/** Removes the palette categories added since the built-in palette was made. */
	public void unregisterAllProviders()
	{
		PaletteNode.primaryTree.getElements().retainAll(builtIn);
	}
}
