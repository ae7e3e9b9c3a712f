/*
 * Serves an HTML5 build's export folder over HTTP on the loopback address, on a port the system
 * chooses, and opens that URL in the browser. The server is created and started on the first call
 * only; later calls just point the shared root field at the new folder, which the handler reads on
 * every request. A request for a folder is served its index.html, and a path that resolves outside
 * root or is not a file gets a 404.
 */
package callera.sw.util.platform;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpServer;

import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.util.platform.haxe.OpenFL;
import misc.net.LaunchBrowser;

/**
 * Serves an HTML5 build from this machine's loopback address and opens it in the browser. One
 * server runs at a time; each new build replaces the folder it serves.
 */
public class HTML5Server
{
	private static final Logger log = Logger.getLogger(HTML5Server.class);
	
	private static HttpServer server;
	private static File root;
	
	private HTML5Server()
	{
	}
	
	public static synchronized void mountHTMLGame(BuildConfig buildConfig)
	{
		root = new File(OpenFL.getExportPath(buildConfig));
		try
		{
			if(server == null)
			{
				// Port 0 lets the system choose a free port; the port actually taken is read back
				// from getAddress when the URL is built.
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
				server.createContext("/", exchange ->
				{
					String path = exchange.getRequestURI().getPath();
					File f = new File(root, path.endsWith("/") ? path + "index.html" : path);
					boolean inside = f.getCanonicalPath().startsWith(root.getCanonicalPath());
					if(!inside || !f.isFile())
					{
						exchange.sendResponseHeaders(404, -1);
						exchange.close();
						return;
					}
					String type = Files.probeContentType(f.toPath());
					exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
					// The status and body length must be sent before the body stream is written.
					exchange.sendResponseHeaders(200, f.length());
					try(OutputStream out = exchange.getResponseBody())
					{
						Files.copy(f.toPath(), out);
					}
				});
				server.start();
			}
			
			String url = "http://localhost:" + server.getAddress().getPort() + "/";
			log.info("Serving " + root + " at " + url);
			LaunchBrowser.openExternalURL(url);
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
}
