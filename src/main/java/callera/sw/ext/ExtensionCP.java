/*
 * Shows a modal table of the installed extensions other than Java libraries, and holds the user's
 * switches in a pending list until Apply. The table model reads the name, version and author from
 * each wrapper's manifest, and writes only the first column into the pending list. Apply copies
 * the switches into the wrappers, asks the extension manager to save the status and load the
 * extensions, and refreshes the game center's editor extensions when a game center exists. Cancel
 * and the repository button close the window and drop the switches.
 */
package callera.sw.ext;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import callera.sw.SW;
import callera.sw.app.ExtensionManager;
import callera.sw.ext.net.ExtensionRepositoryBrowser;
import callera.sw.loc.LanguagePack;

/**
 * The window listing the installed toolset extensions (name, version, author) with a switch per
 * extension; Apply stores the switches and reloads the extensions.
 */
@SuppressWarnings("serial")
public class ExtensionCP extends JDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Parallel lists: enabled.get(i) is the pending switch of wrappers.get(i). The constructor
	 * fills both together and nothing resizes them, so a table row index addresses both.
	 */
	private final List<ExtensionWrapper> wrappers = new ArrayList<ExtensionWrapper>();
	private final List<Boolean> enabled = new ArrayList<Boolean>();

	public ExtensionCP()
	{
		super(SW.get(), lang.get("extensions.cp.title"), true);
		final ExtensionManager manager = SW.get().getExtensionManager();

		for(ExtensionWrapper w : manager.getExtensions().values())
		{
			// Java libraries get no row, so Apply never touches their enabled flag.
			if(w.getManifest().category != ExtensionManifest.ExtensionCategory.JAVA_LIBRARY)
			{
				wrappers.add(w);
				enabled.add(w.isEnabled());
			}
		}

		JTable table = new JTable(new Model());
		// Caps the width of the checkbox column, so the text columns get the rest of the width.
		table.getColumnModel().getColumn(0).setMaxWidth(60);

		JButton more = new JButton(lang.get("menu.extensions.get"));
		more.addActionListener(e ->
		{
			dispose();
			new ExtensionRepositoryBrowser(false);
		});
		JButton apply = new JButton(lang.get("globals.apply"));
		apply.addActionListener(e ->
		{
			// The wrappers only change here; toggling a checkbox before Apply changes nothing but
			// the pending list.
			for(int i = 0; i < wrappers.size(); i++)
			{
				wrappers.get(i).setEnabled(enabled.get(i));
			}

			// The switches are already in the wrappers at this point, so both the saved status and
			// the reload use them.
			manager.saveExtensionStatus();
			manager.loadExtensions();

			if(SW.get().getApp().getGameCenter() != null)
			{
				SW.get().getApp().getGameCenter().getLibrary().refreshEditorExtensions();
			}

			dispose();
		});
		JButton cancel = new JButton(lang.get("globals.cancel"));
		cancel.addActionListener(e -> dispose());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(more);
		buttons.add(cancel);
		buttons.add(apply);

		JScrollPane scroller = new JScrollPane(table);
		scroller.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		add(scroller, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setSize(640, 360);
		setLocationRelativeTo(SW.get());
		setVisible(true);
	}

	private final class Model extends AbstractTableModel
	{
		/**
		 * The column order must match the case numbers in getValueAt and the column-0 checks
		 * below.
		 */
		private final String[] columns = {lang.get("extensions.cp.enabled"), lang.get("extensions.cp.name"), lang.get("extensions.cp.version"), lang.get("extensions.cp.author")};

		public int getRowCount()
		{
			return wrappers.size();
		}

		public int getColumnCount()
		{
			return columns.length;
		}

		@Override
		public String getColumnName(int c)
		{
			return columns[c];
		}

		@Override
		public Class<?> getColumnClass(int c)
		{
			// Reporting Boolean for column 0 makes JTable draw and edit that column as a checkbox.
			return c == 0 ? Boolean.class : String.class;
		}

		@Override
		public boolean isCellEditable(int r, int c)
		{
			return c == 0;
		}

		@Override
		public void setValueAt(Object value, int r, int c)
		{
			// Only column 0 is editable, so c is always 0 here and the value is the checkbox's
			// Boolean.
			enabled.set(r, (Boolean) value);
		}

		public Object getValueAt(int r, int c)
		{
			ExtensionManifest m = wrappers.get(r).getManifest();

			switch(c)
			{
				case 0:
					return enabled.get(r);
				case 1:
					return m.name;
				case 2:
					return String.valueOf(m.version);
				default:
					return m.author;
			}
		}
	}
}
