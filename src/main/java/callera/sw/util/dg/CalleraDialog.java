package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import callera.sw.SW;
import callera.sw.lnf.Theme;

/**
 * A modal dialog. The constructor adds the subclass's button panel at the bottom; the subclass
 * adds its content (createContentPanel) itself, once its own fields are set. Closing the window
 * or pressing Escape calls cancel().
 */
public abstract class CalleraDialog extends JDialog
{
	public CalleraDialog(Frame owner, String title, int width, int height, boolean resizable)
	{
		super(owner, title, true);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().setBackground(Theme.APP_COLOR);
		
		JPanel buttons = createButtonPanel();
		if(buttons != null)
			add(buttons, BorderLayout.SOUTH);
		
		setSize(width, height);
		setResizable(resizable);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				cancel();
			}
		});
		getRootPane().registerKeyboardAction(e -> cancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		setLocationRelativeTo(owner);
	}
	
	/**
	 * The main window once it exists, else null (dialogs shown during startup).
	 */
	public static Frame defaultOwner()
	{
		return SW.isInitialized() ? SW.get() : null;
	}
	
	public abstract JComponent createContentPanel();
	
	public abstract JPanel createButtonPanel();
	
	public abstract void cancel();
	
	public void makeResizable()
	{
		setResizable(true);
	}
}
