/*
 * Adds a three-answer prompt to YesNoQuestionDialog by passing Yes, No and Cancel, in that order,
 * to ask.
 */
package callera.sw.util.dg;

import callera.sw.util.UI;

/**
 * A modal question answered with Yes, No or Cancel; closing the window cancels.
 */
public class YesNoCancelQuestionDialog extends YesNoQuestionDialog
{
	private YesNoCancelQuestionDialog(String msg, String smallMsg, String[] texts, UI.Choice[] choices)
	{
		super(msg, smallMsg, texts, choices);
	}
	
	public static UI.Choice showYesNoCancelPrompt(String msg, String smallMsg)
	{
		return showYesNoCancelPrompt(msg, smallMsg, lang.get("globals.yes"), lang.get("globals.no"), lang.get("globals.cancel"));
	}
	
	public static UI.Choice showYesNoCancelPrompt(String msg, String smallMsg, String yesText, String noText, String cancelText)
	{
		// Cancel is placed last because a headless run and a closed window both answer with the
		// last choice.
		return ask(msg, smallMsg, new String[] {yesText, noText, cancelText}, new UI.Choice[] {UI.Choice.YES, UI.Choice.NO, UI.Choice.CANCEL});
	}
}
