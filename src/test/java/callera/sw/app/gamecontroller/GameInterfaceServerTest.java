/*
 * Checks the game interface server's wire protocol over a loopback socket, where each frame is two
 * modified-UTF strings (kind, id) followed by a four-byte length and that many bytes. The test
 * sends a hello frame that names the game, then a log frame, and waits for the log line to appear
 * prefixed with that name. It then asks the server for an asset and reads the frame written back
 * on the same socket. The program is started once before the test.
 */
package callera.sw.app.gamecontroller;

import static callera.sw.TestProgram.*;
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

import callera.sw.TestProgram;
import callera.sw.app.gamecontroller.log.LogManager;

public class GameInterfaceServerTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
	}
	
	@Test
	public void gameConnectsSendsLogLinesAndReceivesAssets() throws Exception
	{
		// SW builds the server only when the feature.gci switch is on; built here the same way.
		GameInterfaceServer server = new GameInterfaceServer();
		// Closing the socket when the try block ends is what lets the server drop the client,
		// which the final wait checks.
		try(Socket game = new Socket(InetAddress.getLoopbackAddress(), server.getPort()))
		{
			DataOutputStream out = new DataOutputStream(game.getOutputStream());
			send(out, "hello", "Shell Game", new byte[0]);
			// The log text is sent as UTF-8, so "é" travels as two bytes and must be decoded as
			// such to match the expected line.
			send(out, "log", "", "trace: héllo".getBytes(StandardCharsets.UTF_8));
			waitFor(() -> LogManager.getLines().contains("[Shell Game] trace: héllo"));
			assertEquals("Shell Game", server.getClients().get(0).getName());
			
			server.sendAsset("assets/a.txt", GameInterfaceServer.AssetType.TEXT, new byte[] {1, 2});
			DataInputStream in = new DataInputStream(game.getInputStream());
			assertEquals("asset-text", in.readUTF());
			assertEquals("assets/a.txt", in.readUTF());
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			assertArrayEquals(new byte[] {1, 2}, data);
		}
		waitFor(() -> server.getClients().isEmpty());
	}
	
	/**
	 * Writes one frame in the order the server reads it, then flushes so the frame leaves the
	 * stream before the test waits for its effect.
	 */
	private static void send(DataOutputStream out, String kind, String id, byte[] data) throws Exception
	{
		out.writeUTF(kind);
		out.writeUTF(id);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}
}
