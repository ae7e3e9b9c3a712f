/*
 * Builds a modal message window whose title, icon and button bar depend on its Kind, and offers
 * static show methods that all go through showOnEDT. show creates the dialog on the event thread,
 * sizes it to its content, waits while it is visible and then disposes it. The other dialogs here
 * also use showOnEDT, so they can be opened from worker threads and become a log line when no
 * display is present.
 */
package callera.sw.util.dg;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;

/**
 * A modal message with a title line, a message and an OK button (and, for errors, a button that
 * collects the logs). Works from any thread and before the main window exists.
 */
public class MessageDialog extends CalleraDialog
{
	private static final Logger log = Logger.getLogger(MessageDialog.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	public enum Kind
	{
		INFO("res/dialogs/info.png"),
		WARNING("res/dialogs/warning.png"),
		ERROR("res/dialogs/error.png");
		
		/**
		 * Resource path of the icon that createContentPanel loads for this kind.
		 */
		final String icon;
		
		Kind(String icon)
		{
			this.icon = icon;
		}
	}
	
	private boolean logsButton;
	private String msg, smallMsg, extraMsg;
	private Kind kind;
	
	protected MessageDialog(String msg, String smallMsg, String extraMsg, Kind kind, boolean logsButton, int width, int height)
	{
		// ERROR and WARNING get their own localised title; INFO gets the generic message title.
		super(defaultOwner(), kind == Kind.ERROR ? lang.get("globals.error") : kind == Kind.WARNING ? lang.get("globals.warning") : lang.get("globals.message"), width, height, false);
		this.msg = msg;
		this.smallMsg = smallMsg;
		this.extraMsg = extraMsg;
		this.kind = kind;
		this.logsButton = logsButton;
		add(createContentPanel(), BorderLayout.CENTER);
		// The super constructor built the button bar before logsButton was assigned, so that bar
		// holds only OK; when logs are wanted it is taken out of SOUTH and rebuilt.
		if(logsButton)
		{
			getContentPane().remove(((BorderLayout) getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH));
			add(createButtonPanel(), BorderLayout.SOUTH);
		}
	}
	
	@Override
	public JComponent createContentPanel()
	{
		JPanel p = new JPanel(new BorderLayout(12, 0));
		p.setBackground(Theme.LIGHT_BG_COLOR);
		p.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
		Icon icon = Loader.loadIcon(kind.icon);
		JLabel iconLabel = new JLabel(icon);
		iconLabel.setVerticalAlignment(SwingConstants.TOP);
		p.add(iconLabel, BorderLayout.WEST);
		// Message in big bold type, a blank line, then the small text; the extra text follows
		// after another blank line only when it is non-empty. Null parts become empty.
		String text = new HTML(msg == null ? "" : msg).bigFont().bold() + "<br><br>" + (smallMsg == null ? "" : smallMsg)
			+ (extraMsg == null || extraMsg.isEmpty() ? "" : "<br><br>" + extraMsg);
		// Newlines become <br>, and the fixed-width div makes the label wrap instead of widening
		// the dialog.
		JLabel label = new JLabel(HTML.wrap("<div style=\"width:280px\">" + text.replace("\n", "<br>") + "</div>"));
		label.setForeground(Theme.TEXT_COLOR);
		label.setVerticalAlignment(SwingConstants.TOP);
		p.add(label, BorderLayout.CENTER);
		return p;
	}
	
	@Override
	public JPanel createButtonPanel()
	{
		JButton ok = new GroupButton(0);
		ok.setAction(new AbstractAction(lang.get("globals.ok"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		if(!logsButton)
			return ButtonBarFactory.createButtonBar(this, new JButton[] {ok}, 0);
		JButton logs = new GroupButton(0);
		logs.setAction(new AbstractAction(lang.get("globals.generatelogs"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
				if(SW.isInitialized())
					SW.get().getApp().generateLogs();
			}
		});
		// Logs button first, OK second; the logs action only hides the dialog while the main
		// window is not yet initialised.
		return ButtonBarFactory.createButtonBar(this, new JButton[] {logs, ok}, 1);
	}
	
	@Override
	public void cancel()
	{
		setVisible(false);
	}
	
	/**
	 * Runs the job on the event thread and waits for it; in a headless run only logs.
	 */
	public static void showOnEDT(String logText, Runnable job)
	{
		// No display: only the log text is recorded and the job never runs.
		if(GraphicsEnvironment.isHeadless())
		{
			log.info("(dialog) " + logText);
			return;
		}
		if(SwingUtilities.isEventDispatchThread())
		{
			job.run();
			return;
		}
		try
		{
			// Blocks the calling thread until the job has finished, including any modal dialog it
			// shows.
			SwingUtilities.invokeAndWait(job);
		}
		catch(InterruptedException e)
		{
			// Restores the interrupt flag so the caller can still see it.
			Thread.currentThread().interrupt();
		}
		catch(InvocationTargetException e)
		{
			// An exception thrown inside the job is logged with its cause rather than rethrown.
			log.error(e.getMessage(), e.getCause());
		}
	}
	
	private static void show(String msg, String smallMsg, String extraMsg, Kind kind, boolean logsButton)
	{
		showOnEDT(kind + ": " + msg + " - " + smallMsg, () ->
		{
			MessageDialog dg = new MessageDialog(msg, smallMsg, extraMsg, kind, logsButton, 420, 220);
			Dimension pref = dg.getContentPane().getPreferredSize();
			// At least 420 by 180; content preferring 500 by 200 gives 520 by 250.
			dg.setSize(Math.max(420, pref.width + 20), Math.max(180, pref.height + 50));
			dg.setLocationRelativeTo(dg.getOwner());
			// Modal, so this returns only after OK, Escape or the close button hides the window.
			dg.setVisible(true);
			dg.dispose();
		});
	}
	
	public static void showGenericDialog(String msg, String smallMsg)
	{
		show(msg, smallMsg, null, Kind.INFO, false);
	}
	
	public static void showGenericDialog(String msg, String smallMsg, String extraMsg)
	{
		show(msg, smallMsg, extraMsg, Kind.INFO, false);
	}
	
	public static void showWarningDialog(String msg, String smallMsg)
	{
		show(msg, smallMsg, null, Kind.WARNING, false);
	}
	
	public static void showErrorDialog(String msg, String smallMsg)
	{
		show(msg, smallMsg, null, Kind.ERROR, false);
	}
	
	public static void showErrorDialog(String msg, String smallMsg, boolean showGenerateLogsButton)
	{
		show(msg, smallMsg, null, Kind.ERROR, showGenerateLogsButton);
	}
	
	public static void showErrorDialog(String msg, String smallMsg, String extraMsg, boolean showGenerateLogsButton)
	{
		show(msg, smallMsg, extraMsg, Kind.ERROR, showGenerateLogsButton);
	}
	
}
