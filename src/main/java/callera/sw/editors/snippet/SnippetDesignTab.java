/*
 * Hosts the block designer of one behavior inside a document tab and connects it to the document
 * framework. save writes the design, close hands off to the designer, and exportState and
 * importState carry the selected event as its numeric ID. mountMenu adds Undo, Redo and Arrange
 * items driven by the designer's undo manager and arrange action. The static attach helper works
 * without a tab: the user picks a target resource, the behavior is added to it, and the target is
 * opened marked as changed.
 */
package callera.sw.editors.snippet;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import callera.core.engine.actor.IActorType;
import callera.core.engine.snippet.ISnippet;
import callera.core.engine.snippet.SnippetInstance;
import callera.core.lib.AbstractResource;
import callera.core.lib.Game;
import callera.core.lib.scene.SceneModel;
import callera.sw.SW;
import callera.sw.app.Menu;
import callera.sw.app.callbacks.AppCallback;
import callera.sw.app.doc.AbstractEditor;
import callera.sw.app.doc.AbstractEditorComponent;
import callera.sw.app.doc.CalleraDoc;
import callera.sw.editors.snippet.designer.SnippetDesigner;
import callera.sw.loc.LanguagePack;

/**
 * The document tab of a design-mode behavior: the block designer.
 */
public class SnippetDesignTab extends JPanel implements AbstractEditorComponent
{
	private static final long serialVersionUID = 1L;
	private static final LanguagePack lang = LanguagePack.get();

	private final CalleraDoc doc;
	private final ISnippet snippet;
	private final SnippetDesigner designer;
	/**
	 * Set by init after construction; null until then.
	 */
	private AbstractEditor editor;

	public SnippetDesignTab(CalleraDoc doc, ISnippet snippet)
	{
		super(new BorderLayout());
		this.doc = doc;
		this.snippet = snippet;
		// Created in the constructor, so getSnippetDesigner never returns null.
		designer = new SnippetDesigner(snippet, this);
		add(designer);
	}

	public SnippetDesigner getSnippetDesigner()
	{
		return designer;
	}

	/**
	 * Attaches the behavior to an actor type (actor behaviors) or a scene (scene behaviors) the
	 * user picks, and opens that actor type or scene marked as changed.
	 */
	public static void attach(ISnippet snippet)
	{
		Game game = Game.getGame();
		List<AbstractResource> targets = new ArrayList<AbstractResource>();

		// Actor behaviors are only offered actor types, and scene behaviors only scenes.
		if(snippet.isActor())
		{
			targets.addAll(game.getResourcesOfType(IActorType.class));
		}
		else
		{
			targets.addAll(game.getScenes());
		}

		if(targets.isEmpty())
		{
			JOptionPane.showMessageDialog(SW.get(), lang.get("globals.nothing"));
			return;
		}

		// The choices are shown through their toString and the first one is preselected; the
		// dialog returns null when the user cancels or closes it.
		Object picked = JOptionPane.showInputDialog(SW.get(), snippet.getName(), lang.get("behavior.attach"), JOptionPane.PLAIN_MESSAGE, null, targets.toArray(), targets.get(0));

		if(picked == null)
		{
			return;
		}

		final AbstractResource target = (AbstractResource) picked;

		// putIfAbsent keeps any instance already stored under the same ID, so attaching twice
		// leaves the first instance and its settings untouched.
		if(target instanceof IActorType)
		{
			((IActorType) target).getSnippets().putIfAbsent(snippet.getID(), new SnippetInstance(snippet, true));
		}
		else
		{
			((SceneModel) target).getSnippets().putIfAbsent(snippet.getID(), new SnippetInstance(snippet, true));
		}

		// The document is looked up inside the callback, once opening has finished. It is marked
		// dirty whatever the status, provided a document exists, so the new attachment counts as
		// an unsaved change.
		SW.get().getWorkspace().openResource(target, false, new AppCallback(SW.get().getApp())
		{
			@Override
			public void callWhenDone(boolean status)
			{
				CalleraDoc d = SW.get().getWorkspace().getDocumentForResource(target);

				if(d != null)
				{
					d.markAsDirty();
				}
			}
		});
	}

	@Override
	public CalleraDoc getDocument()
	{
		return doc;
	}

	@Override
	public AbstractEditor getEditor()
	{
		return editor;
	}

	@Override
	public void init(AbstractEditor editor)
	{
		this.editor = editor;
	}

	/** Writes the design to the behavior's .design file (to memory, the blocks stay as they are). */
	@Override
	public void save(boolean toMemory)
	{
		if(!toMemory)
		{
			designer.save();
		}
	}

	@Override
	public void close()
	{
		designer.close();
	}

	@Override
	public String exportState()
	{
		// An empty string stands for no open edit area; importState then fails to parse it and
		// selects nothing.
		return designer.getEditArea() == null ? "" : String.valueOf(designer.getEditArea().getEventID());
	}

	@Override
	public void importState(String state)
	{
		try
		{
			// Takes the number written by exportState; any text that is not a whole number,
			// including an empty one, leaves the selection unchanged.
			designer.getEventsPane().select(Integer.parseInt(state));
		}
		catch(NumberFormatException e)
		{
			// no event was selected
		}
	}

	@Override
	public void mountMenu(JMenu editMenu)
	{
		JMenuItem undo = new JMenuItem(lang.get("menu.edit.undo"));
		undo.addActionListener(e -> designer.getUndoManager().undo());
		Menu.setAccelerator(undo, KeyEvent.VK_Z, false);
		JMenuItem redo = new JMenuItem(lang.get("menu.edit.redo"));
		redo.addActionListener(e -> designer.getUndoManager().redo());
		Menu.setAccelerator(redo, KeyEvent.VK_Y, false);
		JMenuItem arrange = new JMenuItem(lang.get("block.arrange"));
		arrange.addActionListener(designer.getArrangeAction());
		Menu.setAccelerator(arrange, KeyEvent.VK_E, false);
		editMenu.add(undo);
		editMenu.add(redo);
		editMenu.add(arrange);

		// Undo and Redo show greyed while the history has no step, and take their keys again when
		// the menu closes. The listener goes with the items when another tab's menu replaces them.
		editMenu.addMenuListener(new MenuListener()
		{
			@Override
			public void menuSelected(MenuEvent e)
			{
				// The enabled state is computed only when the menu opens, so it reflects the undo
				// history at that moment.
				undo.setEnabled(designer.getUndoManager().canUndo());
				redo.setEnabled(designer.getUndoManager().canRedo());
			}

			@Override
			public void menuDeselected(MenuEvent e)
			{
				undo.setEnabled(true);
				redo.setEnabled(true);
				if(undo.getParent() == null)
				{
					editMenu.removeMenuListener(this);
				}
			}

			@Override
			public void menuCanceled(MenuEvent e)
			{
			}
		});
	}

	@Override
	public void mountViewMenu(JMenu viewMenu)
	{
	}
}
