/*
 * Keeps one lazily built window that lists the game interface clients beside their collected log
 * lines. makeVisible builds it only when the server exists and refills it from the server and
 * LogManager. refresh and logAdded may be called from any thread; they move to the event thread
 * and do nothing while no window is open. Every move or resize writes the bounds into the session,
 * and the next construction reads them back.
 */
package callera.sw.app.gamecontroller;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.gamecontroller.log.LogManager;
import callera.sw.loc.LanguagePack;

/**
 * Shows the games connected to the game interface and their trace output, and pushes the game
 * config to them. Its bounds are kept in the session.
 */
public class GameControllerWindow extends JFrame
{
	private static final LanguagePack lang = LanguagePack.get();
	/**
	 * Null until the first makeVisible and again after close, so the next makeVisible builds a
	 * fresh window from the stored bounds.
	 */
	private static GameControllerWindow instance;

	private final DefaultListModel<GameInterfaceServer.Client> clients = new DefaultListModel<GameInterfaceServer.Client>();
	private final JTextArea output = new JTextArea();

	private GameControllerWindow()
	{
		super(lang.get("gci.title"));

		output.setEditable(false);
		JButton send = new JButton(lang.get("gci.sendconfig"));
		send.addActionListener(e -> server().sendGameConfig());
		JButton clear = new JButton(lang.get("gci.clearlog"));
		clear.addActionListener(e ->
		{
			// Clears the collected lines, which also queues a refresh. The text is emptied now so
			// it doesn't wait for that reload.
			LogManager.init();
			output.setText("");
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(send);
		buttons.add(clear);

		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(new JList<GameInterfaceServer.Client>(clients)), new JScrollPane(output));
		split.setDividerLocation(180);

		JPanel content = new JPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		content.add(buttons, BorderLayout.NORTH);
		content.add(split, BorderLayout.CENTER);
		setContentPane(content);

		Session s = Session.instance();
		// The size is 700 by 450 until one has been stored.
		setSize(s.fetchInt(Session.GCI_WINDOW_WIDTH, 700), s.fetchInt(Session.GCI_WINDOW_HEIGHT, 450));

		// A position is restored only once one has been stored. Before that, the window is placed
		// relative to the main window.
		if(s.containsKey(Session.GCI_WINDOW_X))
		{
			setLocation(s.fetchInt(Session.GCI_WINDOW_X), s.fetchInt(Session.GCI_WINDOW_Y));
		}

		else
		{
			setLocationRelativeTo(SW.get());
		}

		addComponentListener(new ComponentAdapter()
		{
			public void componentMoved(ComponentEvent e)
			{
				storeBounds();
			}

			public void componentResized(ComponentEvent e)
			{
				storeBounds();
			}
		});
	}

	private void storeBounds()
	{
		Session s = Session.instance();
		s.put(Session.GCI_WINDOW_X, getX());
		s.put(Session.GCI_WINDOW_Y, getY());
		s.put(Session.GCI_WINDOW_WIDTH, getWidth());
		s.put(Session.GCI_WINDOW_HEIGHT, getHeight());
	}

	private static GameInterfaceServer server()
	{
		return SW.get().getGameInterfaceServer();
	}

	private void reload()
	{
		clients.clear();

		// Without a server the client list stays empty, but the log lines are still shown.
		if(server() != null)
		{
			for(GameInterfaceServer.Client c : server().getClients())
			{
				clients.addElement(c);
			}
		}

		output.setText(String.join("\n", LogManager.getLines()));
	}

	public static void makeVisible()
	{
		if(server() == null)
		{
			return;
		}

		if(instance == null)
		{
			instance = new GameControllerWindow();
		}

		instance.reload();
		instance.setVisible(true);
		instance.toFront();
	}

	public static void close()
	{
		if(instance != null)
		{
			instance.dispose();
			instance = null;
		}
	}

	/**
	 * Called from any thread when clients connect or leave or the log restarts.
	 */
	public static void refresh()
	{
		SwingUtilities.invokeLater(() ->
		{
			if(instance != null)
			{
				instance.reload();
			}
		});
	}

	public static void logAdded(String line)
	{
		SwingUtilities.invokeLater(() ->
		{
			if(instance != null)
			{
				// A newline goes before each line except the first, so the appended text matches
				// the joined lines that reload sets.
				instance.output.append((instance.output.getDocument().getLength() > 0 ? "\n" : "") + line);
			}
		});
	}
}
