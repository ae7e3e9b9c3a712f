package callera.sw.util.comp.text;

import javax.swing.JTextField;

/**
 * Checks the text of a field as it is typed.
 */
public interface FieldVerifier
{
	boolean verifyText(JTextField field, String text);
}
