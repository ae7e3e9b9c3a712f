/*
 * Runs a framed TCP link between the toolset and running test games. The constructor binds a free
 * port and starts an accept thread. Each accepted Client is registered under the clients lock and
 * gets its own reader thread, which handles hello and log frames until the connection fails and
 * then unregisters the client. Sends go to a copy of the client list. A failed send closes that
 * client's socket, which ends its reader and so its registration. The window is refreshed on each
 * connect, disconnect and hello.
 */
package callera.sw.app.gamecontroller;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.app.gamecontroller.log.LogManager;
import callera.sw.io.GameAssets;
import callera.sw.prefs.runconfigs.LaunchConfig;

/**
 * A TCP server that running test games connect to (the port goes into their game config). It
 * pushes the game config and changed assets to every connected game, and takes log lines back.
 *
 * Every message, both ways, is one frame: kind (UTF), id (UTF), data length (int) and the data.
 * Kinds sent: "config" (id game-config.json, JSON text), "asset-binary" and "asset-text" (id =
 * asset path). Kinds received: "hello" (id = the game's name for itself), "log" (data = one line).
 */
public class GameInterfaceServer
{
	private static final Logger log = Logger.getLogger(GameInterfaceServer.class);

	public static enum AssetType
	{
		BINARY,
		TEXT
	}

	private final List<Client> clients = new ArrayList<Client>();
	private ServerSocket server;

	public GameInterfaceServer()
	{
		try
		{
			// Port 0 lets the system pick a free port. getPort reports that port, or -1 when
			// binding failed and no accept thread was started.
			server = new ServerSocket(0);
			log.info("Game interface server listening on port " + server.getLocalPort());

			Thread t = new Thread(this::acceptLoop, "GameInterfaceServer");
			t.setDaemon(true);
			t.start();
		}

		catch(IOException e)
		{
			log.error("Game interface server could not start: " + e.getMessage(), e);
		}
	}

	public int getPort()
	{
		return server == null ? -1 : server.getLocalPort();
	}

	public List<Client> getClients()
	{
		synchronized(clients)
		{
			// Returns a copy, so callers such as sendToAll can iterate and write to sockets
			// without holding the lock while clients connect and leave.
			return new ArrayList<Client>(clients);
		}
	}

	private void acceptLoop()
	{
		while(!server.isClosed())
		{
			try
			{
				Client c = new Client(server.accept());

				synchronized(clients)
				{
					// Registered before its reader starts, so a quick disconnect finds it in the
					// list to remove.
					clients.add(c);
				}

				log.info("Game connected: " + c);
				GameControllerWindow.refresh();
				c.start();
			}

			catch(IOException e)
			{
				// Closing the server socket makes accept throw. That case ends the loop quietly
				// instead of logging a warning.
				if(!server.isClosed())
				{
					log.warn("Game interface accept failed: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Sends the current game's config, built for the test launch config in use.
	 */
	public void sendGameConfig()
	{
		if(Game.getGame() == null || SW.get().getToolbar() == null)
		{
			return;
		}

		LaunchConfig lc = SW.get().getToolbar().getPreviewLaunchConfig();

		if(lc == null)
		{
			return;
		}

		byte[] data = GameAssets.generateGameConfig(lc.getBuildConfig()).getBytes(StandardCharsets.UTF_8);
		sendToAll("config", "game-config.json", data);
	}

	public void sendAsset(String assetID, AssetType type, byte[] data)
	{
		// BINARY becomes kind "asset-binary" and TEXT becomes "asset-text".
		sendToAll("asset-" + type.name().toLowerCase(), assetID, data);
	}

	private void sendToAll(String kind, String id, byte[] data)
	{
		for(Client c : getClients())
		{
			c.send(kind, id, data);
		}
	}

	private void disconnected(Client c)
	{
		synchronized(clients)
		{
			clients.remove(c);
		}

		log.info("Game disconnected: " + c);
		GameControllerWindow.refresh();
	}

	public class Client
	{
		private final Socket socket;
		private final DataOutputStream out;
		private String name;

		Client(Socket socket) throws IOException
		{
			this.socket = socket;
			this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			this.name = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
		}

		void start()
		{
			Thread t = new Thread(this::readLoop, "GameInterfaceClient " + name);
			t.setDaemon(true);
			t.start();
		}

		private void readLoop()
		{
			try(DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream())))
			{
				while(true)
				{
					String kind = in.readUTF();
					String id = in.readUTF();
					int length = in.readInt();

					// A negative length can't be a valid frame, so the connection is dropped as
					// broken.
					if(length < 0)
					{
						throw new IOException("Bad frame length " + length);
					}

					// The data of other kinds is read too and then ignored, which keeps the stream
					// aligned on frame boundaries.
					byte[] data = readData(in, length);

					if(kind.equals("hello"))
					{
						// From here on, the game's own name replaces the address:port label in
						// logs and in the window.
						name = id;
						GameControllerWindow.refresh();
					}

					else if(kind.equals("log"))
					{
						LogManager.add(name, new String(data, StandardCharsets.UTF_8));
					}
				}
			}

			catch(IOException e)
			{
				// The game closed the connection.
			}

			// Reached after any read failure, including end of stream and the socket being closed
			// by a failed send.
			disconnected(this);
		}

		private byte[] readData(DataInputStream in, int length) throws IOException
		{
			// Grows in chunks of at most 8192 bytes instead of allocating the announced length up
			// front. A 20000-byte frame is read as 8192, 8192 and 3616 bytes. A stream that ends
			// early throws EOFException.
			ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(length, 8192));
			byte[] chunk = new byte[8192];

			while(buf.size() < length)
			{
				int n = in.read(chunk, 0, Math.min(chunk.length, length - buf.size()));

				if(n < 0)
				{
					throw new EOFException();
				}

				buf.write(chunk, 0, n);
			}

			return buf.toByteArray();
		}

		/**
		 * Synchronized so frames sent from different threads never interleave on the shared
		 * stream. writeUTF limits kind and id to 65535 encoded bytes each.
		 */
		public synchronized void send(String kind, String id, byte[] data)
		{
			try
			{
				out.writeUTF(kind);
				out.writeUTF(id);
				out.writeInt(data.length);
				out.write(data);
				out.flush();
			}

			catch(IOException e)
			{
				log.warn("Couldn't send " + id + " to " + name + ": " + e.getMessage());
				close();
			}
		}

		public void close()
		{
			try
			{
				socket.close();
			}

			catch(IOException e)
			{
				log.debug(e.getMessage());
			}
		}

		public String getName()
		{
			return name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}
}
