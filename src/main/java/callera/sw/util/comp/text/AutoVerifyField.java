package callera.sw.util.comp.text;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import callera.sw.lnf.Theme;
import callera.sw.util.Loader;

/**
 * A text field that asks its verifier about the text on every change (setText included) and
 * shows a red outline and an error icon beside it while the text is rejected.
 */
public class AutoVerifyField extends JPanel
{
	private static final Color INVALID = new Color(0xE0524A);
	
	private final JTextField field;
	private final FieldVerifier verifier;
	private final JLabel errorIcon = new JLabel(Loader.loadIcon("res/common/validate/error.png"));
	private boolean state = true;
	private boolean showErrorIcon = true;
	
	public AutoVerifyField(int columns, FieldVerifier verifier, String text)
	{
		this(columns, verifier, text, false);
	}
	
	public AutoVerifyField(int columns, FieldVerifier verifier, String text, boolean password)
	{
		super(new BorderLayout());
		this.verifier = verifier;
		field = password ? new JPasswordField(columns) : new JTextField(columns);
		field.setText(text);
		add(field, BorderLayout.CENTER);
		add(errorIcon, BorderLayout.EAST);
		setOpaque(false);
		field.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void insertUpdate(DocumentEvent e)
			{
				verify();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e)
			{
				verify();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e)
			{
				verify();
			}
		});
		updateLook();
	}
	
	public JTextField getTextField()
	{
		return field;
	}
	
	public String getText()
	{
		return field instanceof JPasswordField ? new String(((JPasswordField) field).getPassword()) : field.getText();
	}
	
	public void setText(String text)
	{
		field.setText(text);
		verify();
	}
	
	/**
	 * Asks the verifier about the current text, shows the answer and returns it.
	 */
	public boolean verify()
	{
		setState(verifier == null || verifier.verifyText(field, getText()));
		return state;
	}
	
	public void setState(boolean valid)
	{
		state = valid;
		updateLook();
	}
	
	public boolean getState()
	{
		return state;
	}
	
	public boolean isBadInput()
	{
		return !state;
	}
	
	/**
	 * Shows no icon beside the field (the outline still marks rejected text).
	 */
	public void disableErrorIcon()
	{
		showErrorIcon = false;
		updateLook();
	}
	
	private void updateLook()
	{
		field.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createLineBorder(state ? Theme.BORDER_COLOR : INVALID),
			BorderFactory.createEmptyBorder(2, 3, 2, 3)));
		errorIcon.setVisible(showErrorIcon && !state);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		field.setEnabled(enabled);
	}
}
