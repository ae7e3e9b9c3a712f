package callera.sw;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import callera.sw.loc.LanguagePack;
import callera.sw.util.dg.YesNoQuestionDialog;

/**
 * Finding components and answering the program's option panes, for tests.
 */
public class TestUI
{
	public static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for(Component child : c.getComponents())
		{
			if(type.isInstance(child))
				found.add(type.cast(child));
			if(child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}
	
	public static AbstractButton button(Container c, String text)
	{
		return all(c, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
	}
	
	/**
	 * Waits for a showing option pane and answers it: OK with the text, or cancel for null.
	 */
	public static JOptionPane answer(String text) throws Exception
	{
		AtomicReference<JOptionPane> pane = new AtomicReference<JOptionPane>();
		TestProgram.waitFor(() ->
		{
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing() && TestProgram.find((JDialog) w, JOptionPane.class) != null)
					pane.set(TestProgram.find((JDialog) w, JOptionPane.class));
			return pane.get() != null;
		});
		TestProgram.onEdt(() ->
		{
			pane.get().setInputValue(text == null ? JOptionPane.UNINITIALIZED_VALUE : text);
			pane.get().setValue(text == null ? JOptionPane.CANCEL_OPTION : JOptionPane.OK_OPTION);
			return null;
		});
		TestProgram.waitFor(() -> !pane.get().isShowing());
		return pane.get();
	}
	
	/**
	 * Waits for a dialog of the type and closes it (with the button of that text, if given).
	 */
	public static void close(Class<? extends Window> type, String buttonText) throws Exception
	{
		Window w = TestProgram.waitForWindow(type);
		TestProgram.onEdt(() ->
		{
			if(buttonText != null)
				button(w, buttonText).doClick();
			else
				w.setVisible(false);
			return null;
		});
		TestProgram.waitFor(() -> !w.isShowing());
	}

	/**
	 * Closes the current tab with "Save without asking" off, answering Don't Save.
	 */
	public static void closeWithoutSaving() throws Exception
	{
		Session.instance().put(Session.PREFS_AUTOSAVE, false);
		try
		{
			SwingUtilities.invokeLater(() -> SW.get().getWorkspace().closeCurrentDocument());
			close(YesNoQuestionDialog.class, LanguagePack.get().get("globals.nosave"));
		}
		finally
		{
			Session.instance().put(Session.PREFS_AUTOSAVE, true);
		}
	}
}
