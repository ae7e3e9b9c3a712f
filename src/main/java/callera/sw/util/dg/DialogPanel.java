package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import callera.sw.app.App;
import callera.sw.lnf.Theme;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.comp.text.AutoVerifyField;

/**
 * A form built row by row: a label on the left and its field on the right. Rows are grouped in
 * blocks; finishBlock ends one with some space below it.
 */
public class DialogPanel extends JPanel
{
	private static final int LABEL_WIDTH = 140;
	
	private int row = 0;
	private int nextTop = 4;
	
	public DialogPanel(Color background)
	{
		super(new GridBagLayout());
		setBackground(background);
		setOpaque(true);
	}
	
	private GridBagConstraints c(int x, int width, int fill, int anchor)
	{
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = x;
		c.gridy = row;
		c.gridwidth = width;
		c.fill = fill;
		c.anchor = anchor;
		c.weightx = x == 0 && width == 1 ? 0 : 1;
		c.insets = new Insets(nextTop, 4, 2, 4);
		return c;
	}
	
	private JLabel label(String text)
	{
		JLabel l = new JLabel(text == null || text.isEmpty() ? "" : text + ":", SwingConstants.RIGHT);
		l.setForeground(Theme.TEXT_COLOR);
		l.setPreferredSize(new java.awt.Dimension(LABEL_WIDTH, l.getPreferredSize().height));
		return l;
	}
	
	private void addRow(String label, JComponent comp, int fill)
	{
		add(label(label), c(0, 1, GridBagConstraints.NONE, GridBagConstraints.NORTHEAST));
		add(comp, c(1, 1, fill, GridBagConstraints.WEST));
		row++;
		nextTop = 4;
	}
	
	private static JPanel left(JComponent... comps)
	{
		JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		p.setOpaque(false);
		for(JComponent comp : comps)
			p.add(comp);
		return p;
	}
	
	/** A component spanning both columns. */
	public void addGenericRow(JComponent comp)
	{
		add(comp, c(0, 2, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST));
		row++;
		nextTop = 4;
	}
	
	/** A component spanning both columns, centred at its own size. */
	public void addGenericRowNoFillCenter(JComponent comp)
	{
		add(comp, c(0, 2, GridBagConstraints.NONE, GridBagConstraints.CENTER));
		row++;
		nextTop = 4;
	}
	
	public void addGenericRow(String label, JComponent comp)
	{
		addRow(label, comp, GridBagConstraints.HORIZONTAL);
	}
	
	public void addHeader(String text)
	{
		JLabel l = new JLabel(HTML.wrap(new HTML(text).bigFont().bold().toString()));
		l.setForeground(Theme.TEXT_COLOR);
		addGenericRow(l);
	}
	
	public void addTextField(String label, AutoVerifyField field)
	{
		addRow(label, field, GridBagConstraints.HORIZONTAL);
	}
	
	/**
	 * The field at the given width, followed by the label showing its check result.
	 */
	public void addTextField(String label, AutoVerifyField field, JLabel errorRow, int width)
	{
		field.setPreferredSize(new java.awt.Dimension(width, field.getPreferredSize().height));
		errorRow.setForeground(Theme.TEXT_COLOR);
		addRow(label, left(field, errorRow), GridBagConstraints.HORIZONTAL);
	}
	
	public void addTextFieldRestrictedWidth(String label, AutoVerifyField field, int width)
	{
		field.setPreferredSize(new java.awt.Dimension(width, field.getPreferredSize().height));
		addRow(label, left(field), GridBagConstraints.HORIZONTAL);
	}
	
	/** The field takes the room left beside the button. */
	public void addExpandableTextFieldButtonCombo(String label, AutoVerifyField field, JButton button)
	{
		JPanel p = new JPanel(new BorderLayout(6, 0));
		p.setOpaque(false);
		p.add(field, BorderLayout.CENTER);
		p.add(button, BorderLayout.EAST);
		addRow(label, p, GridBagConstraints.HORIZONTAL);
	}
	
	public void addDropdown(String label, JComboBox<?> box, int width)
	{
		box.setPreferredSize(new java.awt.Dimension(width, box.getPreferredSize().height));
		addRow(label, left(box), GridBagConstraints.HORIZONTAL);
	}
	
	/** A dropdown with an icon (such as a help link) beside it. */
	public void addDropdownIconCombo(String label, JComboBox<?> box, JComponent icon, int width)
	{
		box.setPreferredSize(new java.awt.Dimension(width, box.getPreferredSize().height));
		addRow(label, left(box, icon), GridBagConstraints.HORIZONTAL);
	}
	
	public void addCheckbox(String label, JCheckBox box)
	{
		box.setOpaque(false);
		box.setForeground(Theme.TEXT_COLOR);
		addRow(label, box, GridBagConstraints.NONE);
	}
	
	public void addCheckboxRow(String label, Collection<? extends JCheckBox> boxes)
	{
		JPanel p = left();
		for(JCheckBox b : boxes)
		{
			// Each box shows the name its caller gave it (the scale it stands for).
			b.setText(b.getName());
			b.setOpaque(false);
			b.setForeground(Theme.TEXT_COLOR);
			p.add(b);
		}
		addRow(label, p, GridBagConstraints.HORIZONTAL);
	}
	
	public void addColorPicker(String label, JComponent picker)
	{
		addRow(label, left(picker), GridBagConstraints.HORIZONTAL);
	}
	
	public void addButton(String label, JButton button)
	{
		addRow(label, left(button), GridBagConstraints.HORIZONTAL);
	}
	
	/** A description under the previous row, in the field column, without space above it. */
	public void addDescriptionNoSpace(String html)
	{
		JLabel l = new JLabel(HTML.wrap(new HTML(html).smallFont().toString()));
		l.setForeground(Theme.TEXT_COLOR.darker());
		nextTop = 0;
		addRow("", l, GridBagConstraints.HORIZONTAL);
	}
	
	public void addSpacerRow()
	{
		addGenericRow((JComponent) Box.createVerticalStrut(8));
	}
	
	/** Takes all height left, so the rows above stay at the top. */
	public void addVerticalGlue()
	{
		addFinalRow((JComponent) Box.createVerticalGlue());
	}
	
	public void addFinalRow(JComponent comp)
	{
		GridBagConstraints c = c(0, 2, GridBagConstraints.BOTH, GridBagConstraints.NORTHWEST);
		c.weighty = 1;
		add(comp, c);
		row++;
		nextTop = 4;
	}
	
	public void startBlock()
	{
		nextTop = 10;
	}
	
	public void finishBlock()
	{
		finishBlock(0, 10, false);
	}
	
	/**
	 * Ends a block: space below it, optionally a separator line, and the top space of the next
	 * row.
	 */
	public void finishBlock(int nextRowTop, int spaceBelow, boolean separator)
	{
		if(separator)
		{
			JSeparator s = new JSeparator();
			s.setForeground(Theme.BORDER_COLOR);
			nextTop = spaceBelow;
			addGenericRow(s);
		}
		else
		{
			addGenericRow((JComponent) Box.createVerticalStrut(spaceBelow));
		}
		nextTop = nextRowTop;
	}
	
	/**
	 * A help icon that opens the address in the browser when clicked.
	 */
	public static JLabel createDescriptionIconLink(String url)
	{
		JLabel l = new JLabel(Loader.loadIcon("res/common/question.png"));
		l.setToolTipText(url);
		l.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		l.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				App.showWebpage(url);
			}
		});
		return l;
	}
}
