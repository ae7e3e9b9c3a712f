/*
 * Shows a DropdownData's labels in a block's combo box, reports the chosen entry's element ID and
 * code, and resizes itself, and its block, to fit the chosen label. A silent flag separates user
 * choices from choices made by code. The combo listener turns user choices into dirty marks and
 * undo edits from lastIndex to the new index. Changes made by construction, selectElement, or undo
 * and redo set lastIndex themselves and record nothing.
 */
package callera.sw.editors.snippet.designer.dropdown;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.undo.AbstractUndoableEdit;

import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.block.AbstractField;
import callera.sw.editors.snippet.designer.block.Block;
import callera.sw.editors.snippet.designer.block.BlockHudComboBoxUI;

/**
 * A dropdown field of a block. It saves the element ID of its choice; changes are undoable.
 */
public class BlockDropdown extends JComboBox<String> implements AbstractField
{
	private static final long serialVersionUID = 1L;

	private final Block block;
	private final DropdownData data;
	private EditArea editArea;
	private Color drawColor = Color.LIGHT_GRAY.darker();
	private Color drawTextColor = Color.WHITE;
	private final DropdownUI ui;
	/**
	 * True while the selection is changed by code; the combo listener then records nothing.
	 */
	private boolean silent;
	/**
	 * Selection before the latest user choice; it becomes the old index of the next SelectEdit.
	 */
	private int lastIndex = -1;

	public BlockDropdown(Block block, DropdownData data, EditArea editArea)
	{
		super(new DefaultComboBoxModel<String>());
		this.block = block;
		this.data = data;
		this.editArea = editArea;
		// Filling the model fires selection events, and the silent flag keeps them from becoming
		// edits.
		silent = true;

		for(int i = 0; i < data.getSize(); i++)
		{
			addItem(data.getElementAt(i));
		}

		if(getItemCount() > 0)
		{
			setSelectedIndex(0);
		}

		lastIndex = getSelectedIndex();
		setUI(ui = new DropdownUI());
		silent = false;
		// Sizes the dropdown with init set to true, so the block is not asked to grow during
		// construction.
		ui.updateDisplayedItem(true);
	}

	public DropdownData getData()
	{
		return data;
	}

	/** The element ID of the choice, or -1 when nothing is chosen. */
	public int getSelectedElement()
	{
		int i = getSelectedIndex();
		// Translates the position into an element ID: the same number for a fixed list, the
		// variable's ID for the variable list.
		return i < 0 ? -1 : data.getIDAt(i);
	}

	/** The Haxe code of the choice. */
	public String getSelectedCode()
	{
		int i = getSelectedIndex();
		// With nothing chosen, the code is the literal text null.
		return i < 0 ? "null" : data.getCodeAt(i);
	}

	/** Chooses the entry with this element ID (without recording an edit). */
	public void selectElement(int ID)
	{
		int i = data.indexOfID(ID);

		// An ID that is not in the list (indexOfID gives -1) leaves the selection unchanged.
		if(i >= 0 && i < getItemCount())
		{
			silent = true;
			setSelectedIndex(i);
			lastIndex = i;
			silent = false;
			ui.updateDisplayedItem(false);
		}
	}

	public void refreshColor(Color drawColor, Color drawTextColor)
	{
		this.drawColor = drawColor;
		this.drawTextColor = drawTextColor;
		ui.updateFontColor();
		repaint();
	}

	@Override
	public void setEditArea(EditArea area)
	{
		editArea = area;
	}

	@Override
	public void setTo(Block parent, AbstractField source)
	{
		if(source instanceof BlockDropdown)
		{
			// Matches by element ID rather than position, so a variable list in a different order
			// still selects the same variable.
			selectElement(((BlockDropdown) source).getSelectedElement());
		}
	}

	@Override
	public void disableField()
	{
		setEnabled(false);
	}

	private final class SelectEdit extends AbstractUndoableEdit
	{
		private static final long serialVersionUID = 1L;
		private final int oldIndex;
		private final int newIndex;

		SelectEdit(int oldIndex, int newIndex)
		{
			this.oldIndex = oldIndex;
			this.newIndex = newIndex;
		}

		@Override
		public void undo()
		{
			// The superclass call checks the undo/redo state and throws when the edit cannot be
			// undone.
			super.undo();
			select(oldIndex);
		}

		@Override
		public void redo()
		{
			super.redo();
			select(newIndex);
		}

		private void select(int i)
		{
			// Silent, so restoring a selection does not record a new edit.
			silent = true;
			setSelectedIndex(i);
			lastIndex = i;
			silent = false;
			ui.updateDisplayedItem(false);

			if(editArea != null)
			{
				editArea.markDirty();
			}
		}
	}

	private final class DropdownUI extends BlockHudComboBoxUI
	{
		private int oldWidth = -1;

		@Override
		protected JComboBox<String> getBlockCombo()
		{
			return BlockDropdown.this;
		}

		@Override
		protected Color getDrawColor()
		{
			return drawColor;
		}

		@Override
		protected Color getDrawTextColor()
		{
			return drawTextColor;
		}

		@Override
		protected Icon getIcon()
		{
			return null;
		}

		@Override
		public void updateDisplayedItem(boolean init)
		{
			// Before the UI has created the arrow button, which also shows the text, there is
			// nothing to size.
			if(arrowButton == null)
			{
				return;
			}

			String text = getSelectedIndex() < 0 ? "" : String.valueOf(getSelectedItem());
			Insets in = arrowButton.getInsets();
			// The width is the text width plus the button's left and right insets; the height is
			// fixed at 20.
			int w = getDisplayWidth(text) + in.left + in.right;
			arrowButton.setText(text);
			Dimension d = new Dimension(w, 20);
			setMinimumSize(d);
			setPreferredSize(d);
			setMaximumSize(d);
			revalidate();

			// The block grows with the dropdown only once the dropdown is laid out in it.
			if(!init && oldWidth > -1 && block != null && w != oldWidth && getParent() == block)
			{
				// Passes the difference in width: a label widening from 60 to 85 expands the block
				// by 25, and narrowing passes a negative amount.
				block.expand(null, null, w - oldWidth);
			}

			oldWidth = w;
			first = false;
		}

		@Override
		protected ActionListener createComboBoxListener()
		{
			return new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Changes made by code have already updated lastIndex and the display.
					if(silent)
					{
						return;
					}

					int newIndex = getSelectedIndex();
					updateDisplayedItem(false);

					// Choosing the same entry again records nothing; without an edit area nothing
					// is recorded, but lastIndex still follows the selection.
					if(newIndex != lastIndex && editArea != null)
					{
						editArea.markDirty();

						if(editArea.getParentPanel() != null)
						{
							// An edit is committed only when the area has a parent panel to hold
							// the undo manager.
							editArea.getParentPanel().getUndoManager().commitEdit(new SelectEdit(lastIndex, newIndex));
						}
					}

					lastIndex = newIndex;
				}
			};
		}
	}
}
