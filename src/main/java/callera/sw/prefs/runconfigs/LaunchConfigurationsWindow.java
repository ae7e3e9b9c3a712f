/*
 * The constructor builds the dialog and then blocks in setVisible, because the dialog is modal,
 * until close disposes it. The tree is a copy: rebuild turns the branches held by the shared
 * LaunchConfigurations into new Swing nodes, so changes made to those branches show only after
 * another rebuild. Every change follows one cycle: the node actions for the selected leaf run,
 * rebuild replaces the model, and selectionChanged sets the buttons and the details line again.
 */
package callera.sw.prefs.runconfigs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import com.polydes.common.nodes.DefaultBranch;
import com.polydes.common.nodes.DefaultLeaf;
import com.polydes.common.nodes.NodeCreator.NodeAction;
import com.polydes.common.nodes.NodeUtils;

import callera.sw.SW;
import callera.sw.app.TaskManager;
import callera.sw.loc.LanguagePack;

/**
 * Shows the launch configuration tree (Test, Debug, Quick List) and edits the Quick List through
 * the node actions of the tree's NodeCreator: add configs or folders to it, remove from it.
 * Closing saves the Quick List and refreshes the Run menu and the toolbar.
 */
public class LaunchConfigurationsWindow extends JDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	private final LaunchConfigurations lcs = SW.get().getLaunchConfigurations();
	private final JTree tree = new JTree();
	private final JLabel details = new JLabel(" ");
	private final JButton add = new JButton(lang.get("launchconfigs.add"));
	private final JButton remove = new JButton(lang.get("launchconfigs.remove"));

	public LaunchConfigurationsWindow()
	{
		// The owner is the main window and the true flag makes the dialog modal, which is why the
		// code after setVisible runs only once the dialog has closed.
		super(SW.get(), lang.get("menu.file.preview.settings"), true);

		tree.setRootVisible(false);
		tree.addTreeSelectionListener(e -> selectionChanged());

		add.addActionListener(e -> runNodeActions());
		remove.addActionListener(e -> runNodeActions());
		JButton close = new JButton(lang.get("globals.close"));
		close.addActionListener(e -> close());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(add);
		buttons.add(remove);
		buttons.add(close);

		JScrollPane scroller = new JScrollPane(tree);
		scroller.setPreferredSize(new java.awt.Dimension(460, 380));

		JPanel content = new JPanel(new BorderLayout(0, 6));
		content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(scroller, BorderLayout.CENTER);
		content.add(details, BorderLayout.NORTH);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);

		// Closing from the window frame goes through close as well, so the Quick List is saved
		// however the dialog is closed.
		addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close();
			}
		});

		rebuild();
		pack();
		setLocationRelativeTo(SW.get());
		TaskManager.preShowDialog();
		setVisible(true);
		// This runs after the dialog has been disposed, because a modal setVisible returns only
		// then.
		TaskManager.postShowDialog();
	}

	private void rebuild()
	{
		// A whole new node tree is built from the root branch each time, and the old model with
		// its nodes is dropped.
		DefaultMutableTreeNode root = node(lcs.getRootBranch());
		tree.setModel(new DefaultTreeModel(root));

		// getRowCount is read again on each pass and grows as rows expand, so folders nested at
		// any depth open too.
		for(int i = 0; i < tree.getRowCount(); i++)
		{
			tree.expandRow(i);
		}

		// A new model clears the selection, so after a rebuild both buttons are disabled and the
		// details line is blank.
		selectionChanged();
	}

	private static DefaultMutableTreeNode node(DefaultLeaf leaf)
	{
		DefaultMutableTreeNode n = new DefaultMutableTreeNode(leaf)
		{
			@Override
			public String toString()
			{
				// The row shows the leaf's name instead of the default toString of the user
				// object.
				return ((DefaultLeaf) getUserObject()).getName();
			}
		};

		if(leaf instanceof DefaultBranch)
		{
			for(DefaultLeaf child : ((DefaultBranch) leaf).getItems())
			{
				n.add(node(child));
			}
		}

		return n;
	}

	private DefaultLeaf selected()
	{
		TreePath p = tree.getSelectionPath();
		return p == null ? null : (DefaultLeaf) ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
	}

	private boolean inQuickList(DefaultLeaf leaf)
	{
		// The Quick List node itself is left out, so the folder can't be removed, though anything
		// under it can.
		return leaf != lcs.getQuickList() && NodeUtils.isDescendantOf(leaf, lcs.getQuickList());
	}

	private void selectionChanged()
	{
		DefaultLeaf leaf = selected();
		// Add is offered only for items outside the Quick List, and never for the Quick List node
		// itself.
		add.setEnabled(leaf != null && leaf != lcs.getQuickList() && !inQuickList(leaf));
		remove.setEnabled(leaf != null && inQuickList(leaf));

		if(leaf != null && leaf.getUserData() instanceof LaunchConfig)
		{
			BuildConfig bc = ((LaunchConfig) leaf.getUserData()).getBuildConfig();
			details.setText(leaf.getName() + ": " + bc);
		}

		else
		{
			details.setText(" ");
		}
	}

	/**
	 * Add or Remove, whichever the NodeCreator offers for the selection.
	 */
	private void runNodeActions()
	{
		DefaultLeaf leaf = selected();

		if(leaf != null)
		{
			// Add and Remove both come here, so the button pressed doesn't choose the action;
			// every action the NodeCreator returns for the selected leaf runs.
			for(NodeAction<DefaultLeaf> action : lcs.getNodeCreator().getNodeActions(new DefaultLeaf[] {leaf}))
			{
				action.callback.accept(leaf);
			}

			rebuild();
		}
	}

	private void close()
	{
		// The Quick List is saved before the menus are refreshed, so the Run menu and the toolbar
		// are built from the saved list.
		lcs.saveQuicklist();
		LaunchConfigurations.refreshMenus();
		dispose();
	}
}
