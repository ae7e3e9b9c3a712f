/*
 * Starts a Python server process on a loopback port and keeps it up until stop(). The constructor
 * binds port 0 to get a free port, starts the script with that port and a fresh temporary data
 * folder, and polls until a TCP connection succeeds. It then points five Session address keys at
 * paths under the server's URL, keeping the previous values. stop() puts those values back, ends
 * the process and deletes the data folder, so every constructed server needs a matching stop().
 */
package callera.sw;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * The online services' stand-in (stubs/server/server.py) on a free loopback port, serving a
 * temporary data folder, with the program's address settings pointed at it until stop().
 */
public class TestServer
{
	/**
	 * Paired by index with the values array in the constructor; both hold five entries, so a new
	 * key needs a value at the same position.
	 */
	private static final Session.SessionKey[] KEYS = {Session.URL_BASE, Session.URL_LANG, Session.URL_FORGE, Session.URL_FORGE_STATIC, Session.EXTENSION_REPOSITORIES};
	
	public final File data;
	public final String url;
	private final Process process;
	private final Map<Session.SessionKey, String> saved = new HashMap<Session.SessionKey, String>();
	
	public TestServer() throws Exception
	{
		data = Files.createTempDirectory("callera-server").toFile();
		int port;
		// The socket is closed when this block ends, so the port is released before the server
		// process binds it.
		try(ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		url = "http://127.0.0.1:" + port + "/";
		process = new ProcessBuilder("python3", "stubs/server/server.py", "--port", "" + port, "--data", data.getPath()).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		// The constructor returns only after a connect succeeds; waitFor fails the test after 60
		// seconds otherwise.
		TestProgram.waitFor(() ->
		{
			try(Socket s = new Socket("127.0.0.1", port))
			{
				return true;
			}
			catch(Exception e)
			{
				return false;
			}
		});
		String[] values = {url, url + "language/", url + "forge/", url + "forge/", url + "repo/"};
		for(int i = 0; i < KEYS.length; i++)
		{
			// Each old value is saved before it is overwritten, so stop() can restore it.
			saved.put(KEYS[i], Session.instance().fetchString(KEYS[i]));
			Session.instance().put(KEYS[i], values[i]);
		}
	}
	
	public void stop() throws Exception
	{
		for(Map.Entry<Session.SessionKey, String> e : saved.entrySet())
			Session.instance().put(e.getKey(), e.getValue());
		// Waiting for the process to exit means it no longer writes to the data folder when that
		// folder is deleted.
		process.destroy();
		process.waitFor();
		FileUtils.deleteQuietly(data);
	}
}
