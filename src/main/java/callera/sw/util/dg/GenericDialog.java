/*
 * Builds a form with one text field per label, shows it modally from its constructor and records
 * the trimmed, non-empty entries when OK is pressed. The CalleraDialog constructor adds the button
 * bar. The content is added only after labels and hints are stored, because createContentPanel
 * reads them. The window is already disposed when the constructor returns, so callers read
 * getValues() straight away. Cancel, the close button and Escape all leave values null.
 */
package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;

/**
 * A modal form of text fields, one per label, each with an optional hint below it. The
 * constructor shows it; getValues() then gives the filled-in fields.
 */
public class GenericDialog extends CalleraDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private String[] labels, hints;
	private JTextField[] fields;
	private HashMap<String, String> values;
	
	public GenericDialog(String title, String[] labels, String[] hints)
	{
		// Height grows with the number of fields: three labels give 120 + 56 * 3 = 288 pixels.
		super(defaultOwner(), title, 460, 120 + 56 * labels.length, false);
		this.labels = labels;
		this.hints = hints;
		add(createContentPanel(), BorderLayout.CENTER);
		setLocationRelativeTo(getOwner());
		// Blocks until the dialog is hidden; in a headless run it only logs the title, so values
		// stay null.
		MessageDialog.showOnEDT(title, () -> setVisible(true));
		dispose();
	}
	
	@Override
	public JComponent createContentPanel()
	{
		DialogPanel p = new DialogPanel(Theme.LIGHT_BG_COLOR);
		p.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		fields = new JTextField[labels.length];
		for(int i = 0; i < labels.length; i++)
		{
			fields[i] = new JTextField(20);
			p.addGenericRow(labels[i], fields[i]);
			if(hints != null && i < hints.length && hints[i] != null && !hints[i].isEmpty())
				p.addDescriptionNoSpace(hints[i]);
		}
		p.addVerticalGlue();
		return p;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		JButton ok = new GroupButton(0);
		ok.setAction(new AbstractAction(lang.get("globals.ok"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// A fresh map on each OK, so a blank or spaces-only field gets no key rather than
				// an empty value.
				values = new HashMap<String, String>();
				for(int i = 0; i < labels.length; i++)
				{
					String v = fields[i].getText().trim();
					if(!v.isEmpty())
						values.put(labels[i], v);
				}
				setVisible(false);
			}
		});
		JButton cancel = new GroupButton(0);
		cancel.setAction(new AbstractAction(lang.get("globals.cancel"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				cancel();
			}
		});
		return ButtonBarFactory.createButtonBar(this, new JButton[] {cancel, ok}, 0);
	}
	
	@Override
	public void cancel()
	{
		values = null;
		setVisible(false);
	}
	
	/**
	 * Label text to value, only for fields that were filled in; null when cancelled.
	 */
	public HashMap<String, String> getValues()
	{
		return values;
	}
}
