package callera.sw.editors.snippet.byob;

import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.loc.LanguagePack;

/**
 * Asks for a new blank (parameter) of a custom block: its name and type.
 */
public class AddBlankDialog
{
	private static final LanguagePack lang = LanguagePack.get();

	/** The types a blank can have. */
	public static final AttributeType[] BLANK_TYPES =
	{
		AttributeType.NUMBER, AttributeType.TEXT, AttributeType.BOOLEAN, AttributeType.LIST, AttributeType.MAP,
		AttributeType.ACTOR, AttributeType.ACTORTYPE, AttributeType.SOUND, AttributeType.SCENE, AttributeType.OBJECT
	};

	/** One blank: a name and a type. */
	public static class BlockBlank
	{
		public String blockName;
		public AttributeType blockType;
	}

	/** Shows the dialog; null when cancelled or the name is empty. */
	public static BlockBlank showDialog(java.awt.Component parent)
	{
		JTextField name = new JTextField(12);
		JComboBox<AttributeType> type = new JComboBox<AttributeType>(BLANK_TYPES);
		JPanel p = new JPanel(new GridLayout(2, 2, 4, 4));
		p.add(new JLabel(lang.get("byob.blank.name")));
		p.add(name);
		p.add(new JLabel(lang.get("byob.blank.type")));
		p.add(type);

		if(JOptionPane.showConfirmDialog(parent, p, lang.get("byob.blank.add"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION || name.getText().trim().isEmpty())
		{
			return null;
		}

		BlockBlank b = new BlockBlank();
		b.blockName = name.getText().trim();
		b.blockType = (AttributeType) type.getSelectedItem();
		return b;
	}
}
