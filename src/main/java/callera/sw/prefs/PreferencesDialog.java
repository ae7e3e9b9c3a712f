/*
 * Builds a modal dialog of four tabbed pages of labelled rows. Each row comes from add, which
 * registers a Field bound to one session key. refresh copies the session values into the editors.
 * save copies them back, saves the session and hides the dialog, then moves the workspace when its
 * folder text is not blank. The workspace folder has its own text field outside the field list.
 */
package callera.sw.prefs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import callera.sw.Session;
import callera.sw.Session.SessionKey;
import callera.sw.app.TaskManager;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.Util;

/**
 * The preferences: one page each for general options, the workspace, external tools and the
 * network. Every field edits one session setting; Save stores them all. The workspace folder is
 * moved through Session.setWorkspaceDir.
 */
public class PreferencesDialog extends JDialog
{
	/**
	 * Taken once, when the class is first loaded; every label of the dialog comes from this pack.
	 */
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Every registered setting in the order added; refresh and save walk this list.
	 */
	private final List<Field> fields = new ArrayList<Field>();
	private final JTabbedPane pages = new JTabbedPane();
	private final JTextField workspace = new JTextField(28);
	/**
	 * Kept as a field so displayToolsPage can select this page.
	 */
	private final JPanel toolsPage;

	public PreferencesDialog(JFrame owner)
	{
		super(owner, lang.get("menu.file.prefs"), true);

		JPanel general = page();
		add(general, "prefs.autosave", Session.PREFS_AUTOSAVE, false);
		add(general, "prefs.exportpopup", Session.PREFS_EXPORT_POPUP, false);
		add(general, "prefs.auth", Session.PREFS_AUTH, false);
		add(general, "prefs.extensionupdates", Session.EXTENSION_UPDATES_NOTIFY, false);
		add(general, "prefs.compilerwarnings", Session.PREFS_SHOW_COMPILER_WARNINGS, false);
		add(general, "prefs.previewbrowser", Session.PREVIEW_BROWSER, false);
		add(general, "prefs.coloredtabs", Session.COLORED_TABS, false);
		add(general, "prefs.fixedtabs", Session.TAB_LAYOUT, false);
		add(general, "prefs.resize", Session.RESIZE_DEFAULT, false);
		add(general, "prefs.locale", Session.GLOBAL_LOCALE, false);
		pages.addTab(lang.get("prefs.page.general"), general);

		JPanel work = page();
		JButton browse = new JButton(lang.get("prefs.browse"));
		browse.addActionListener(e ->
		{
			File f = UI.showOpenFolderChooser(lang.get("prefs.workspace"));

			if(f != null)
			{
				workspace.setText(f.getAbsolutePath());
			}
		});
		JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		row.setOpaque(false);
		row.add(workspace);
		row.add(browse);
		addRow(work, lang.get("prefs.workspace"), row);
		add(work, "prefs.androidbuilds", Session.ANDROID_BUILDS_PATH, true);
		pages.addTab(lang.get("prefs.page.workspace"), work);

		toolsPage = page();
		add(toolsPage, "prefs.javahome", Session.JAVA_HOME, true);
		add(toolsPage, "prefs.androidsdk", Session.ANDROID_SDK_PATH, true);
		add(toolsPage, "prefs.androidndk", Session.ANDROID_NDK_PATH, true);

		// The Xcode row exists only on macOS, so on other systems this page has one row fewer.
		if(Util.isMacOSX())
		{
			add(toolsPage, "prefs.xcode", Session.XCODE_PATH, true);
		}

		add(toolsPage, "prefs.vscode", Session.VSCODE_PATH, true);
		add(toolsPage, "prefs.haxedevelop", Session.HAXEDEVELOP_PATH, true);
		add(toolsPage, "prefs.codeeditor", Session.CODE_EDITOR_PATH, true);
		add(toolsPage, "prefs.imageeditor", Session.IMAGE_EDITOR_PATH, true);
		pages.addTab(lang.get("prefs.page.tools"), toolsPage);

		JPanel net = page();
		add(net, "prefs.proxy.host", Session.PROXY_HOST, false);
		add(net, "prefs.proxy.port", Session.PROXY_PORT, false);
		add(net, "prefs.proxy.user", Session.PROXY_AUTH_USERNAME, false);
		add(net, "prefs.proxy.password", Session.PROXY_AUTH_PASSWORD, false);
		add(net, "prefs.timeout", Session.CONNECTION_TIMEOUT, false);
		pages.addTab(lang.get("prefs.page.network"), net);

		JButton save = new JButton(lang.get("globals.save"));
		save.addActionListener(e -> save());
		JButton cancel = new JButton(lang.get("globals.cancel"));
		cancel.addActionListener(e -> setVisible(false));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(save);

		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(pages, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// Enter triggers Save.
		getRootPane().setDefaultButton(save);

		// Filled before pack and placement, so the dialog first opens with the current settings.
		refresh();
		pack();
		setLocationRelativeTo(owner);
	}

	public void display()
	{
		// Reloads first, so edits left unsaved after Cancel are gone when the dialog is shown
		// again.
		refresh();
		setVisible(true);
	}

	public void displayToolsPage()
	{
		pages.setSelectedComponent(toolsPage);
		// setVisible blocks on a modal dialog, so postShowDialog runs only after the dialog
		// closes.
		TaskManager.preShowDialog();
		display();
		TaskManager.postShowDialog();
	}

	/**
	 * Reloads every field from the session (also after the workspace has moved).
	 */
	public void refresh()
	{
		// Swing components must be touched on the event dispatch thread. From any other thread the
		// call is queued and returns at once, before the fields are updated.
		if(!SwingUtilities.isEventDispatchThread())
		{
			SwingUtilities.invokeLater(this::refresh);
			return;
		}

		workspace.setText(Session.instance().getWorkspaceDir());

		for(Field f : fields)
		{
			f.load();
		}
	}

	private void save()
	{
		for(Field f : fields)
		{
			f.store();
		}

		// Values are stored into the session first, then persisted, then the dialog is hidden.
		Session.instance().save();
		setVisible(false);

		// Moving the workspace copies folders in the background and refreshes this dialog.
		if(!workspace.getText().trim().isEmpty())
		{
			// Skipped when the text is blank, so a cleared field never moves the workspace.
			Session.instance().setWorkspaceDir(workspace.getText().trim(), true);
		}
	}

	private static JPanel page()
	{
		JPanel p = new JPanel(new GridBagLayout());
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		return p;
	}

	private static void addRow(JPanel page, String label, JComponent editor)
	{
		GridBagConstraints c = new GridBagConstraints();
		// Each row adds two components, so half the count is the next free row: a page with 3 rows
		// holds 6 components, and the new row goes at gridy 3.
		c.gridy = page.getComponentCount() / 2;
		c.insets = new Insets(3, 3, 3, 3);
		c.anchor = GridBagConstraints.WEST;
		page.add(new JLabel(label), c);
		// The editor takes column 1 and all spare width; the label keeps its preferred width in
		// column 0.
		c.gridx = 1;
		c.weightx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		page.add(editor, c);
	}

	private void add(JPanel page, String labelKey, SessionKey key, boolean path)
	{
		Field f = new Field(key, path);
		fields.add(f);
		// The label text is looked up here, while the key's type inside Field decides which editor
		// is built.
		addRow(page, lang.get(labelKey), f.editor);
	}

	/**
	 * One session setting: a check box for a switch, a text field for text and numbers (with a
	 * browse button for paths).
	 */
	private static final class Field
	{
		private final SessionKey key;
		private final JCheckBox box;
		private final JTextField text;
		private final JComponent editor;

		Field(SessionKey key, boolean path)
		{
			this.key = key;

			// Boolean settings get a check box. Every other setting gets a text field, 8 columns
			// wide for integers and 28 otherwise.
			if(key.type.javaType == Boolean.class)
			{
				box = new JCheckBox();
				text = null;
				editor = box;
			}

			else
			{
				box = null;
				text = new JTextField(key.type.javaType == Integer.class ? 8 : 28);

				// Path settings add a browse button whose chosen folder replaces the text; closing
				// the chooser with no choice leaves the text as it was.
				if(path)
				{
					JButton browse = new JButton(lang.get("prefs.browse"));
					browse.addActionListener(e ->
					{
						File f = UI.showOpenFolderChooser(lang.get("prefs.browse"));

						if(f != null)
						{
							text.setText(f.getAbsolutePath());
						}
					});
					JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
					row.setOpaque(false);
					row.add(text);
					row.add(browse);
					editor = row;
				}

				else
				{
					editor = text;
				}
			}
		}

		void load()
		{
			Session s = Session.instance();

			// PREFS_AUTH shows the session's canAuthenticate() instead of a stored flag.
			if(box != null)
				box.setSelected(key == Session.PREFS_AUTH ? s.canAuthenticate() : s.fetchBool(key));
			else if(key.type.javaType == Integer.class)
				text.setText(String.valueOf(s.fetchInt(key)));
			else
				text.setText(s.fetchString(key));
		}

		void store()
		{
			Session s = Session.instance();

			// Integers are read from the trimmed text, with the setting's current value passed to
			// Util.parseInt as its second argument. Text is stored trimmed, so an all-space field
			// stores an empty string.
			if(box != null)
				s.put(key, box.isSelected());
			else if(key.type.javaType == Integer.class)
				s.put(key, Util.parseInt(text.getText().trim(), s.fetchInt(key)));
			else
				s.put(key, text.getText().trim());
		}
	}
}
