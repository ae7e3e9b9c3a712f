/*
 * Builds a two-column form whose controls start from the font's current values. Every control runs
 * one shared apply step, which copies all controls back into the font, marks the tab changed and
 * redraws the preview. The static helpers build the spinner, unit-label wrapper and colour picker
 * used here and in the animation editor.
 */
package callera.sw.editors.font;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import com.jidesoft.combobox.ColorComboBox;

import callera.sw.data.EditableFont;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;

/**
 * A font's style (family, size, bold, italic), colour and alphabet, with a preview. Also holds
 * the small widget factories that the settings pages share.
 */
public class FontPage extends JPanel
{
	private static final LanguagePack lang = LanguagePack.get();

	private final EditableFont font;
	private final JLabel preview = new JLabel();

	public FontPage(final FontTab tab, final EditableFont font)
	{
		super(new BorderLayout());
		this.font = font;
		setOpaque(false);

		JPanel form = new JPanel(new GridLayout(0, 2, 8, 8));
		form.setOpaque(false);
		form.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		// If the stored family is not installed, setSelectedItem leaves the selection as it was,
		// and any later edit writes the shown family into the font.
		final JComboBox<String> family = new JComboBox<String>(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		family.setSelectedItem(font.getFamily());
		final JSpinner size = createSpinner(400, 1);
		// This setValue runs before the listeners are attached, so loading the form does not mark
		// the tab changed.
		size.setValue(font.getSize());
		final JCheckBox bold = new JCheckBox(lang.get("font.bold"), font.isBold());
		final JCheckBox italic = new JCheckBox(lang.get("font.italic"), font.isItalic());
		final ColorComboBox color = createColorBox(true);
		color.setSelectedColor(font.getColor());
		final JTextField alphabet = new JTextField(font.getAlphabet());

		// Every field is written, not just the one that changed, so the font always matches the
		// whole form.
		Runnable apply = () ->
		{
			font.setFamily((String) family.getSelectedItem());
			font.setSize((Integer) size.getValue());
			font.setBold(bold.isSelected());
			font.setItalic(italic.isSelected());
			font.setColor(color.getSelectedColor());
			font.setAlphabet(alphabet.getText());
			tab.changed();
			refreshPreview();
		};

		family.addActionListener(e -> apply.run());
		size.addChangeListener(e -> apply.run());
		bold.addActionListener(e -> apply.run());
		italic.addActionListener(e -> apply.run());
		color.addActionListener(e -> apply.run());
		alphabet.getDocument().addDocumentListener(UI.createUpdateListener(apply::run));

		form.add(UI.createLabel(lang.get("font.cat.style")));
		form.add(family);
		form.add(UI.createLabel(lang.get("font.size")));
		form.add(wrapSpinner(size, "px"));
		form.add(bold);
		form.add(italic);
		form.add(UI.createLabel(lang.get("font.cat.color")));
		form.add(color);
		form.add(UI.createLabel(lang.get("font.alphabet")));
		form.add(alphabet);

		preview.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		preview.setVerticalAlignment(JLabel.TOP);
		add(form, BorderLayout.NORTH);
		add(preview, BorderLayout.CENTER);
		refreshPreview();
	}

	private void refreshPreview()
	{
		preview.setFont(font.createFont(1));
		// A font without a colour is previewed in the theme text colour.
		preview.setForeground(font.getColor() == null ? Theme.TEXT_COLOR : font.getColor());
		// Escaping & and < keeps the label from reading the alphabet as HTML, so an alphabet such
		// as "a<b" shows literally instead of opening a tag.
		preview.setText("<html>" + font.getAlphabet().replace("&", "&amp;").replace("<", "&lt;") + "</html>");
	}

	/**
	 * An integer spinner from min to max.
	 */
	public static JSpinner createSpinner(int max, int min)
	{
		// The arguments are max first, then min, and the spinner starts at min: createSpinner(400,
		// 1) gives 1 to 400, starting at 1.
		return new JSpinner(new SpinnerNumberModel(min, min, max, 1));
	}

	/**
	 * The field followed by a unit label ("px", "fps").
	 */
	public static JComponent wrapSpinner(JComponent field, String unit)
	{
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(field);
		p.add(Box.createHorizontalStrut(5));
		p.add(UI.createLabel(unit));
		// The trailing glue keeps the field and its label packed to the left when the panel is
		// wider.
		p.add(Box.createHorizontalGlue());
		return p;
	}

	/**
	 * A colour picker; moreColors offers the full colour chooser besides the fixed list.
	 */
	public static ColorComboBox createColorBox(boolean moreColors)
	{
		ColorComboBox box = new ColorComboBox();
		box.setAllowMoreColors(moreColors);
		return box;
	}
}
