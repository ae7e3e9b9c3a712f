/*
 * Holds one of three states, no choice, a game element by ID or a snippet variable by ID, and
 * shows the chosen name on a pill drawn by its inner UI. Choosing the first menu item runs
 * pickElement, the second pickVariable; the selection is then reset to none, and a successful pick
 * marks the edit area dirty and commits an undoable edit built from saveState snapshots taken
 * before and after. toCode turns the state into Haxe, and setTo copies another chooser through the
 * same snapshot.
 */
package callera.sw.editors.snippet.designer.block;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.undo.AbstractUndoableEdit;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.IVariable;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.TaskManager;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.EditArea;
import callera.sw.editors.snippet.designer.codebuilder.CodeBuilder;
import callera.sw.editors.snippet.vars.VariableChooser;
import callera.sw.loc.LanguagePack;

/**
 * A field that names a game object (actor type, group, control, sound, scene or font) either
 * directly or through a variable. The first choice picks the object, the second a variable.
 */
public class GenericObjectChooser extends JComboBox<String> implements AbstractField
{
	private static final long serialVersionUID = 1L;
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * NONE before any pick, ELEMENT when elementID holds the choice, VARIABLE when variableID
	 * does; setObject and setVariable each reset the other ID to -1.
	 */
	protected static final int NONE = 0;
	protected static final int ELEMENT = 1;
	protected static final int VARIABLE = 2;

	protected final Block block;
	protected ISnippet snippet;
	protected EditArea editArea;
	protected AttributeType type;
	protected int state = NONE;
	protected int elementID = -1;
	protected int variableID = -1;
	protected String display;
	protected Icon icon;
	protected Color drawColor = Color.LIGHT_GRAY.darker();
	protected Color drawTextColor = Color.WHITE;
	private final ChooserUI ui;
	/**
	 * While true, the action listener ignores selection changes, so the chooser's own resets to
	 * index -1 open no dialog.
	 */
	private boolean silent;

	public GenericObjectChooser(Block block, ISnippet snippet, EditArea editArea, AttributeType type, String[] choices)
	{
		super(new DefaultComboBoxModel<String>(choices));
		this.block = block;
		this.snippet = snippet;
		this.editArea = editArea;
		this.type = type;
		// The label starts as the first choice, so the pill reads as a prompt until something is
		// picked.
		display = choices[0];
		silent = true;
		// Clears the model's initial selection of the first item, so choosing that item later is a
		// change that fires the listener.
		setSelectedIndex(-1);
		setUI(ui = new ChooserUI());
		silent = false;
		// Comes after setUI because refreshDisplay goes through ui; init true keeps the block from
		// being resized.
		refreshDisplay(true);
	}

	public void setObject(AttributeType type, int ID)
	{
		if(type != null)
		{
			this.type = type;
		}

		state = ELEMENT;
		elementID = ID;
		variableID = -1;
		// elementName looks the ID up in the loaded game and falls back to the number as text.
		display = elementName(ID);
		refreshDisplay(false);
	}

	public void setVariable(AttributeType type, int ID)
	{
		if(type != null)
		{
			this.type = type;
		}

		state = VARIABLE;
		variableID = ID;
		elementID = -1;
		display = variableName(ID);
		refreshDisplay(false);
	}

	public String getTagName()
	{
		return type.name();
	}

	public boolean choseElement()
	{
		return state == ELEMENT;
	}

	public int getElementID()
	{
		return elementID;
	}

	public boolean choseVariable()
	{
		return state == VARIABLE;
	}

	public int getVariableID()
	{
		return variableID;
	}

	public void refreshColor(Color drawColor, Color drawTextColor)
	{
		this.drawColor = drawColor;
		this.drawTextColor = drawTextColor;
		ui.updateFontColor();
	}

	/** Writes the Haxe expression of the choice. */
	public void toCode(CodeBuilder builder)
	{
		// A variable ID missing from the snippet fails this test and falls to the error branch
		// instead of writing a name.
		if(state == VARIABLE && snippet != null && snippet.getVariables().get(variableID) != null)
		{
			builder.append(snippet.getVariables().get(variableID).getName());
		}
		else if(state == ELEMENT)
		{
			switch(type)
			{
				case ACTORTYPE:
					builder.append("getActorType(", elementID, ")");
					break;
				case ACTORGROUP:
					builder.append("getActorGroup(", elementID, ")");
					break;
				case SOUND:
					builder.append("getSound(", elementID, ")");
					break;
				case FONT:
					builder.append("getFont(", elementID, ")");
					break;
				case CONTROL:
					// Controls are written as the quoted display name, not by ID.
					builder.append("\"", display, "\"");
					break;
				default:
					// Other types, SCENE among them, are written as the bare ID.
					builder.append(elementID);
			}
		}
		else
		{
			builder.error();
		}
	}

	/** The objects of this chooser's type as [ID, name] pairs. */
	protected ArrayList<Object[]> listElements()
	{
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		Game game = Game.getGame();

		if(game == null)
		{
			// With no game loaded the list is empty, so pickElement shows its nothing-available
			// message and elementName falls back to the ID.
			return list;
		}

		switch(type)
		{
			case ACTORTYPE:
				for(IActorType a : game.getResourcesOfType(IActorType.class))
				{
					list.add(new Object[]{a.getID(), a.getName()});
				}
				break;
			case SOUND:
				addAll(list, game.getAllSounds());
				break;
			case FONT:
				addAll(list, game.getAllFonts());
				break;
			case SCENE:
				for(SceneModel s : game.getScenes())
				{
					list.add(new Object[]{s.getID(), s.getName()});
				}
				break;
			case ACTORGROUP:
				for(Integer ID : game.getActorGroups().keySet())
				{
					list.add(new Object[]{ID, game.getActorGroups().get(ID).getName()});
				}
				break;
			case CONTROL:
				for(Integer ID : game.getNewController().keySet())
				{
					list.add(new Object[]{ID, game.getNewController().get(ID).getName()});
				}
				break;
			default:
				break;
		}

		return list;
	}

	private static void addAll(ArrayList<Object[]> list, Collection<? extends callera.core.lib.Resource> resources)
	{
		for(callera.core.lib.Resource r : resources)
		{
			list.add(new Object[]{r.getID(), r.getName()});
		}
	}

	protected String elementName(int ID)
	{
		for(Object[] e : listElements())
		{
			if(((Integer) e[0]) == ID)
			{
				return (String) e[1];
			}
		}

		// An ID not in the list, such as a removed resource, is shown as its number.
		return String.valueOf(ID);
	}

	private String variableName(int ID)
	{
		IVariable v = snippet == null ? null : snippet.getVariables().get(ID);
		return v == null ? String.valueOf(ID) : v.getDisplayName();
	}

	/** Lets the user pick the object; true when something was picked. */
	protected boolean pickElement()
	{
		ArrayList<Object[]> elements = listElements();
		String[] names = new String[elements.size()];

		for(int i = 0; i < names.length; i++)
		{
			names[i] = (String) elements.get(i)[1];
		}

		if(names.length == 0)
		{
			JOptionPane.showMessageDialog(SW.get(), lang.get("globals.nothing"));
			return false;
		}

		TaskManager.preShowDialog();
		// The first choice's text is both message and title, and the list defaults to the first
		// name.
		Object picked = JOptionPane.showInputDialog(SW.get(), getItemAt(0), getItemAt(0), JOptionPane.PLAIN_MESSAGE, null, names, names[0]);
		TaskManager.postShowDialog();

		// The pick is matched back by name, so a cancelled dialog (null) matches nothing and
		// returns false; with duplicate names the first element wins.
		for(int i = 0; i < names.length; i++)
		{
			if(names[i].equals(picked))
			{
				setObject(null, (Integer) elements.get(i)[0]);
				return true;
			}
		}

		return false;
	}

	/** The type of variables offered for this chooser. */
	protected AttributeType getVariableType()
	{
		return type;
	}

	private boolean pickVariable()
	{
		if(snippet == null)
		{
			return false;
		}

		TaskManager.preShowDialog();
		int ID = VariableChooser.showDialog(snippet, getVariableType());
		TaskManager.postShowDialog();

		// A negative ID means nothing was chosen, and the state stays as it was.
		if(ID >= 0)
		{
			setVariable(null, ID);
			return true;
		}

		return false;
	}

	protected Object[] saveState()
	{
		// restoreState reads this order by index, and subclasses append their own entries after
		// it.
		return new Object[]{state, elementID, variableID, display};
	}

	protected void restoreState(Object[] s)
	{
		state = (Integer) s[0];
		elementID = (Integer) s[1];
		variableID = (Integer) s[2];
		display = (String) s[3];
		// Refreshing can resize the pill and, once it sits in the block, resize the block by the
		// width change.
		refreshDisplay(false);
	}

	protected void refreshDisplay(boolean init)
	{
		ui.updateDisplayedItem(init);
	}

	@Override
	public void setEditArea(EditArea area)
	{
		editArea = area;

		// A null area keeps the previous snippet.
		if(area != null)
		{
			snippet = area.getSnippet();
		}
	}

	@Override
	public void setTo(Block parent, AbstractField source)
	{
		if(source instanceof GenericObjectChooser)
		{
			// Both calls dispatch to subclass overrides, so copying one colour chooser into
			// another brings the colour along.
			restoreState(((GenericObjectChooser) source).saveState());
		}
	}

	@Override
	public void disableField()
	{
		setEnabled(false);
	}

	/**
	 * Undo and redo restore whole snapshots, so state, IDs and label change back together.
	 */
	private final class ChangeEdit extends AbstractUndoableEdit
	{
		private static final long serialVersionUID = 1L;
		private final Object[] before;
		private final Object[] after;

		ChangeEdit(Object[] before, Object[] after)
		{
			this.before = before;
			this.after = after;
		}

		@Override
		public void undo()
		{
			// super.undo throws when the edit cannot be undone and updates its flags before the
			// state is restored.
			super.undo();
			restoreState(before);
		}

		@Override
		public void redo()
		{
			super.redo();
			restoreState(after);
		}
	}

	private final class ChooserUI extends BlockHudComboBoxUI
	{
		/**
		 * -1 until the first sizing, which records the width without resizing the block.
		 */
		private int oldWidth = -1;

		@Override
		protected JComboBox<String> getBlockCombo()
		{
			return GenericObjectChooser.this;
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
			return icon;
		}

		@Override
		public void updateDisplayedItem(boolean init)
		{
			if(arrowButton == null)
			{
				// Before the UI is installed there is no button to size, so nothing happens.
				return;
			}

			arrowButton.setText(display);
			// Text width plus insets, plus icon and gap; e.g. a 14-pixel swatch with empty text
			// gives 0 + 18 + 14 + 5 = 37.
			int w = getDisplayWidth(display) + (icon != null ? icon.getIconWidth() + 5 : 0);
			Dimension d = new Dimension(w, 20);
			setMinimumSize(d);
			setPreferredSize(d);
			setMaximumSize(d);
			revalidate();
			repaint();

			// The block grows with the chooser only once the chooser is laid out in it.
			if(!init && oldWidth > -1 && block != null && w != oldWidth && getParent() == block)
			{
				// The block changes by the difference, e.g. a pill going from 58 to 70 pixels
				// widens it by 12; a negative difference narrows it.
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
					// Skips the chooser's own resets and the deselect event, whose index is -1.
					if(silent || getSelectedIndex() < 0)
					{
						return;
					}

					// Taken before the dialog so undo returns to the earlier choice.
					Object[] before = saveState();
					boolean changed = getSelectedIndex() == 0 ? pickElement() : pickVariable();
					silent = true;
					// Back to no selection so the same item can be chosen again; silent keeps this
					// from re-entering the listener.
					setSelectedIndex(-1);
					silent = false;

					// A cancelled pick marks nothing dirty and records no edit.
					if(changed && editArea != null)
					{
						editArea.markDirty();

						if(editArea.getParentPanel() != null)
						{
							editArea.getParentPanel().getUndoManager().commitEdit(new ChangeEdit(before, saveState()));
						}
					}
				}
			};
		}
	}
}
