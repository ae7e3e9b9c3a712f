/*
 * Keeps recent log4j events in a shared static list and shows them in a JTable inside a frame that
 * is created on first use. init attaches an appender to the root logger, so only events logged
 * after init are captured. The appender can run on any thread, so every access to the list is
 * synchronized, and table refreshes are posted to the Swing event thread. Column visibility,
 * always-on-top, size and maximized state are read from the session when the frame is built and
 * written back when they change or the window closes.
 */
package callera.sw.app;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import callera.sw.Session;
import callera.sw.Session.SessionKey;
import callera.sw.loc.LanguagePack;

/**
 * A window listing the toolset's log. init adds a log4j appender that keeps the latest events
 * from then on; the window shows them. Its size, columns and on-top state are kept in the
 * session.
 */
public class LogViewer
{
	/**
	 * Cap on stored events: when a 5001st event arrives, the oldest one (index 0) is dropped.
	 */
	private static final int MAX_EVENTS = 5000;
	/**
	 * Shared by the appender (any thread) and the table model (Swing thread); every read and write
	 * locks on this list.
	 */
	private static final List<LoggingEvent> events = new ArrayList<LoggingEvent>();
	/**
	 * Stays null until the first setVisible(true); from then on the same frame is reused.
	 */
	private static LogViewer viewer;

	private final JFrame frame;
	private final EventModel model = new EventModel();
	private final JTable table = new JTable(model);

	public static void init()
	{
		Logger.getRootLogger().addAppender(new AppenderSkeleton()
		{
			@Override
			protected void append(LoggingEvent event)
			{
				synchronized(events)
				{
					events.add(event);

					if(events.size() > MAX_EVENTS)
					{
						events.remove(0);
					}
				}

				// Before the window exists there is no table to notify, so events are only stored.
				if(viewer != null)
				{
					// Table model events must fire on the event thread, so the refresh is queued
					// there rather than fired on the logging thread.
					SwingUtilities.invokeLater(() -> viewer.model.fireTableDataChanged());
				}
			}

			public void close()
			{
			}

			public boolean requiresLayout()
			{
				// The appender stores raw events and the table formats each field itself, so no
				// log4j layout is needed.
				return false;
			}
		});
	}

	private LogViewer()
	{
		frame = new JFrame(LanguagePack.get().get("logviewer.title"));
		Session s = Session.instance();
		LanguagePack lang = LanguagePack.get();

		JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bar.add(column(lang.get("logviewer.time"), Session.LOGVIEWER_HIDE_TIME_COLUMN));
		bar.add(column(lang.get("logviewer.level"), Session.LOGVIEWER_HIDE_LEVEL_COLUMN));
		bar.add(column(lang.get("logviewer.source"), Session.LOGVIEWER_HIDE_SOURCE_COLUMN));
		bar.add(column(lang.get("logviewer.stacktrace"), Session.LOGVIEWER_HIDE_STACKTRACE_COLUMN));

		JCheckBox onTop = new JCheckBox(lang.get("logviewer.ontop"), s.fetchBool(Session.LOGVIEWER_ONTOP));
		onTop.addActionListener(e ->
		{
			s.put(Session.LOGVIEWER_ONTOP, onTop.isSelected());
			frame.setAlwaysOnTop(onTop.isSelected());
		});
		bar.add(onTop);

		JButton clear = new JButton(lang.get("logviewer.clear"));
		clear.addActionListener(e ->
		{
			synchronized(events)
			{
				events.clear();
			}

			// The clear button's listener already runs on the event thread, so the table is
			// notified directly.
			model.fireTableDataChanged();
		});
		bar.add(clear);

		frame.getContentPane().add(bar, BorderLayout.NORTH);
		frame.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);

		frame.setAlwaysOnTop(s.fetchBool(Session.LOGVIEWER_ONTOP));
		frame.setSize(s.fetchInt(Session.LOGVIEWER_WIDTH, 800), s.fetchInt(Session.LOGVIEWER_HEIGHT, 600));
		// A null reference component centres the frame on the screen.
		frame.setLocationRelativeTo(null);

		if(s.fetchBool(Session.LOGVIEWER_MAXIMIZED))
		{
			frame.setExtendedState(Frame.MAXIMIZED_BOTH);
		}

		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				// Size is saved only when the window is not maximized, so a maximized window keeps
				// the last normal size on record for the next time.
				boolean max = (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0;
				s.put(Session.LOGVIEWER_MAXIMIZED, max);

				if(!max)
				{
					s.put(Session.LOGVIEWER_WIDTH, frame.getWidth());
					s.put(Session.LOGVIEWER_HEIGHT, frame.getHeight());
				}
			}
		});
	}

	private JCheckBox column(String name, SessionKey hideKey)
	{
		// The box is ticked when the column is shown, while the session stores the inverse flag
		// (hidden).
		JCheckBox box = new JCheckBox(name, !Session.instance().fetchBool(hideKey));
		box.addActionListener(e ->
		{
			Session.instance().put(hideKey, !box.isSelected());
			// Changing visibility changes the column count, so the table must rebuild its columns,
			// not just its rows.
			model.fireTableStructureChanged();
		});
		return box;
	}

	/**
	 * Whether the log window is showing.
	 */
	public static boolean isVisible()
	{
		// False if the window was never created or has been hidden.
		return viewer != null && viewer.frame.isShowing();
	}

	public static void setVisible(boolean visible)
	{
		if(visible && viewer == null)
		{
			viewer = new LogViewer();
		}

		if(viewer != null)
		{
			// Events may have arrived while the window was hidden, so the table is refreshed
			// before it is shown.
			viewer.model.fireTableDataChanged();
			viewer.frame.setVisible(visible);
		}
	}

	private final class EventModel extends AbstractTableModel
	{
		private final SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss.SSS");

		/**
		 * Rebuilt from the session on every call, and the message column is always present. For
		 * example, with time and source hidden, the columns are Level, Message, Stacktrace.
		 */
		private List<String> columns()
		{
			Session s = Session.instance();
			LanguagePack lang = LanguagePack.get();
			List<String> cols = new ArrayList<String>();

			if(!s.fetchBool(Session.LOGVIEWER_HIDE_TIME_COLUMN))
				cols.add(lang.get("logviewer.time"));
			if(!s.fetchBool(Session.LOGVIEWER_HIDE_LEVEL_COLUMN))
				cols.add(lang.get("logviewer.level"));
			if(!s.fetchBool(Session.LOGVIEWER_HIDE_SOURCE_COLUMN))
				cols.add(lang.get("logviewer.source"));
			cols.add(lang.get("logviewer.message"));
			if(!s.fetchBool(Session.LOGVIEWER_HIDE_STACKTRACE_COLUMN))
				cols.add(lang.get("logviewer.stacktrace"));

			return cols;
		}

		public int getRowCount()
		{
			synchronized(events)
			{
				return events.size();
			}
		}

		public int getColumnCount()
		{
			return columns().size();
		}

		@Override
		public String getColumnName(int c)
		{
			return columns().get(c);
		}

		public Object getValueAt(int row, int c)
		{
			LoggingEvent e;

			synchronized(events)
			{
				// The table may ask for a row that a clear or a trim has already removed, so the
				// method returns an empty cell instead of failing.
				if(row >= events.size())
				{
					return "";
				}

				e = events.get(row);
			}

			LanguagePack lang = LanguagePack.get();
			String col = columns().get(c);

			// Columns are identified by their translated titles; a title that matches none of
			// these falls through to the message.
			if(col.equals(lang.get("logviewer.time")))
				return time.format(new Date(e.getTimeStamp()));
			if(col.equals(lang.get("logviewer.level")))
				return e.getLevel().toString();
			if(col.equals(lang.get("logviewer.source")))
				return e.getLoggerName();
			if(col.equals(lang.get("logviewer.stacktrace")))
				return e.getThrowableStrRep() == null ? "" : String.join("\n", e.getThrowableStrRep());

			return e.getRenderedMessage();
		}
	}
}
