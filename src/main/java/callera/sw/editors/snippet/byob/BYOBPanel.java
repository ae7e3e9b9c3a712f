/*
 * Builds the custom-block form, filling it from an existing block's spec when there is one, and
 * keeps the placeholders in the block text in step as blanks are added or removed. applyTo turns
 * the form into a fresh Definition for the block, with one field type, name, dropdown slot and
 * attached-definition slot per blank. refreshCodeTemplate then sets the spec's call code and
 * registers the spec with Definitions.
 */
package callera.sw.editors.snippet.byob;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import callera.sw.data.CustomBlock;
import callera.sw.editors.snippet.designer.AttributeType;
import callera.sw.editors.snippet.designer.Definition;
import callera.sw.editors.snippet.designer.Definitions;
import callera.sw.editors.snippet.designer.codemap.BYOBCodeMap;
import callera.sw.loc.LanguagePack;

/**
 * The form of a custom block: function name, the text shown on the block (blanks as %0, %1...),
 * description, result type, global flag and blanks.
 */
public class BYOBPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	private static final LanguagePack lang = LanguagePack.get();

	/**
	 * Package-private so BYOBDialog can read the name and the global flag directly.
	 */
	final JTextField messageName = new JTextField(20);
	final JTextField spec = new JTextField(20);
	final JTextField description = new JTextField(20);
	final JComboBox<AttributeType> returnType = new JComboBox<AttributeType>();
	final JCheckBox global = new JCheckBox();
	final DefaultListModel<AddBlankDialog.BlockBlank> blanks = new DefaultListModel<AddBlankDialog.BlockBlank>();

	public BYOBPanel(CustomBlock cb, String message, boolean isGlobal)
	{
		super(new BorderLayout(6, 6));
		// VOID is added first, then the blank types, so a new block starts with no result type
		// selected.
		returnType.addItem(AttributeType.VOID);

		for(AttributeType t : AddBlankDialog.BLANK_TYPES)
		{
			returnType.addItem(t);
		}

		// The passed name and flag apply to new blocks; an existing spec below overrides both.
		messageName.setText(message);
		global.setSelected(isGlobal);

		if(cb != null && cb.getSpec() != null)
		{
			Definition d = cb.getSpec();
			messageName.setText(cb.getMessageName());
			spec.setText(d.guiTemplate);
			description.setText(cb.getDescription());
			returnType.setSelectedItem(d.getReturnType());
			global.setSelected(cb.isGlobal());

			for(int i = 0; i < d.fields.length; i++)
			{
				AddBlankDialog.BlockBlank b = new AddBlankDialog.BlockBlank();
				b.blockName = d.fieldNames[i];
				b.blockType = d.fields[i];
				blanks.addElement(b);
			}
		}

		JPanel form = new JPanel(new GridLayout(5, 2, 4, 4));
		form.add(new JLabel(lang.get("byob.name")));
		form.add(messageName);
		form.add(new JLabel(lang.get("byob.spec")));
		form.add(spec);
		form.add(new JLabel(lang.get("byob.desc")));
		form.add(description);
		form.add(new JLabel(lang.get("byob.return")));
		form.add(returnType);
		form.add(new JLabel(lang.get("byob.global")));
		form.add(global);

		JList<AddBlankDialog.BlockBlank> list = new JList<AddBlankDialog.BlockBlank>(blanks);
		// Each row shows its placeholder by list position, e.g. the third blank appears as "%2
		// count (number)".
		list.setCellRenderer((l, b, i, sel, focus) -> new JLabel("%" + i + "  " + b.blockName + " (" + b.blockType.getTag() + ")"));
		JButton add = new JButton(lang.get("byob.blank.add"));
		add.addActionListener(e ->
		{
			AddBlankDialog.BlockBlank b = AddBlankDialog.showDialog(this);

			if(b != null)
			{
				// The new blank's placeholder is the list size before adding: with two blanks,
				// "hit %0 %1" becomes "hit %0 %1 %2".
				spec.setText((spec.getText() + " %" + blanks.size()).trim());
				blanks.addElement(b);
			}
		});
		JButton remove = new JButton(lang.get("byob.blank.remove"));
		remove.addActionListener(e ->
		{
			// Only the last blank can be removed, and only while it is the selected one, so the
			// remaining blanks keep their numbers; its placeholder is taken out of the text first.
			if(list.getSelectedIndex() == blanks.size() - 1 && !blanks.isEmpty())
			{
				spec.setText(spec.getText().replace("%" + (blanks.size() - 1), "").trim());
				blanks.remove(blanks.size() - 1);
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(add);
		buttons.add(remove);
		JPanel blankPanel = new JPanel(new BorderLayout());
		blankPanel.add(new JScrollPane(list));
		blankPanel.add(buttons, BorderLayout.SOUTH);
		add(form, BorderLayout.NORTH);
		add(blankPanel);
	}

	/** Writes the form into the spec of the custom block (tag "custom-&lt;ID&gt;"). */
	void applyTo(CustomBlock cb)
	{
		List<AttributeType> types = new ArrayList<AttributeType>();
		List<String> names = new ArrayList<String>();

		for(int i = 0; i < blanks.size(); i++)
		{
			types.add(blanks.get(i).blockType);
			names.add(blanks.get(i).blockName);
		}

		AttributeType ret = (AttributeType) returnType.getSelectedItem();
		// A VOID result makes an ACTION block; any other type makes a NORMAL block returning that
		// type.
		Definition d = new Definition("custom-" + cb.getID(), ret == AttributeType.VOID ? Definition.Type.ACTION : Definition.Type.NORMAL, ret);
		d.customBlockID = cb.getID();
		d.fields = types.toArray(new AttributeType[0]);
		d.fieldNames = names.toArray(new String[0]);
		// The dropdown and attached-definition arrays are sized to the blanks but left with empty
		// slots.
		d.dropdowns = new callera.sw.editors.snippet.designer.dropdown.DropdownData[d.fields.length];
		d.attachedDefs = new Definition[d.fields.length];
		// An empty block text falls back to the function name.
		d.guiTemplate = spec.getText().trim().isEmpty() ? messageName.getText().trim() : spec.getText().trim();
		d.category = Definition.Category.CUSTOM;
		d.theme = callera.sw.editors.snippet.designer.block.BlockTheme.PURPLE;
		cb.setSpec(d);
		cb.setMessageName(messageName.getText().trim());
		cb.setName(messageName.getText().trim());
		cb.setDescription(description.getText());
		cb.setGlobal(global.isSelected());
		// Called after the setters, so the template is built from the block's new name and spec.
		refreshCodeTemplate(cb);
	}

	/** Sets the code template of the custom block's spec (a call of its method) and registers it. */
	public static void refreshCodeTemplate(CustomBlock cb)
	{
		// A block with no spec is left unchanged and is not registered.
		if(cb.getSpec() != null)
		{
			cb.getSpec().code = BYOBCodeMap.callTemplate(cb);
			Definitions.get().register(cb.getSpec());
		}
	}
}
