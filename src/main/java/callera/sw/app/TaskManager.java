package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

import callera.sw.lnf.Theme;

/**
 * Runs background tasks and shows a small progress window over the main frame. Modal dialogs are
 * bracketed by preShowDialog/postShowDialog: the progress window is hidden while a modal dialog
 * is up and comes back afterwards if a task still shows progress. An unmatched pre or post call
 * does no harm. Progress calls may come from any thread.
 */
public class TaskManager
{
	private static final Logger log = Logger.getLogger(TaskManager.class);

	private static TaskManager instance;

	private final JFrame owner;
	private final List<SwingWorker<?, ?>> running = new ArrayList<SwingWorker<?, ?>>();
	private final JWindow window;
	private final JLabel label;
	private volatile boolean progressShown;
	private volatile String message = " ";

	public TaskManager(JFrame owner, Font font)
	{
		this.owner = owner;
		instance = this;

		label = new JLabel(" ");
		label.setFont(font);
		label.setForeground(Theme.TEXT_COLOR);

		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);

		JPanel panel = new JPanel(new BorderLayout(0, 6));
		panel.setBackground(Theme.BG_COLOR);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.BORDER_COLOR), BorderFactory.createEmptyBorder(10, 14, 10, 14)));
		panel.add(label, BorderLayout.CENTER);
		panel.add(bar, BorderLayout.SOUTH);

		window = new JWindow(owner);
		window.setContentPane(panel);
	}

	public void run(SwingWorker<?, ?> task)
	{
		synchronized(running)
		{
			running.add(task);
		}

		task.addPropertyChangeListener(e ->
		{
			if("state".equals(e.getPropertyName()) && e.getNewValue() == SwingWorker.StateValue.DONE)
			{
				synchronized(running)
				{
					running.remove(task);
				}
			}
		});

		log.debug("Running task: " + task.getClass().getName());
		task.execute();
	}

	public boolean hasRunningTask(Predicate<SwingWorker<?, ?>> test)
	{
		synchronized(running)
		{
			for(SwingWorker<?, ?> task : running)
			{
				if(!task.isDone() && test.test(task))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * The state changes at once, on the calling thread; the window follows on the event thread,
	 * so it always ends up showing the latest call.
	 */
	public void showProgress(String message)
	{
		this.message = message;
		progressShown = true;
		onEDT(this::updateWindow);
	}

	public void hideProgress()
	{
		progressShown = false;
		onEDT(this::updateWindow);
	}

	private void updateWindow()
	{
		boolean show = progressShown && !modalDialogShowing() && owner.isShowing();

		if(show)
		{
			label.setText(message);
			window.pack();
			window.setSize(Math.max(window.getWidth(), 320), window.getHeight());
			window.setLocationRelativeTo(owner);
		}

		window.setVisible(show);
	}

	private static boolean modalDialogShowing()
	{
		for(Window w : Window.getWindows())
		{
			if(w instanceof Dialog && ((Dialog) w).isModal() && w.isShowing())
			{
				return true;
			}
		}

		return false;
	}

	public static void preShowDialog()
	{
		onEDT(() ->
		{
			if(instance != null)
			{
				instance.window.setVisible(false);
			}
		});
	}

	public static void postShowDialog()
	{
		onEDT(() ->
		{
			if(instance != null)
			{
				instance.updateWindow();
			}
		});
	}

	private static void onEDT(Runnable r)
	{
		if(SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}

		else
		{
			SwingUtilities.invokeLater(r);
		}
	}
}
