// Stand-in for pulpcore.net.Download (the PulpCore applet library, served by no registry): an HTTP GET into memory on its own thread, with progress.
package pulpcore.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;

public class Download implements Runnable
{
	private static final Logger log = Logger.getLogger(Download.class);

	public static final int IDLE = 0;
	public static final int DOWNLOADING = 1;
	public static final int SUCCESS = 2;
	public static final int CANCELED = 3;
	public static final int ERROR = 4;

	private final URL url;
	private volatile int state = IDLE;
	private volatile long bytesRead;
	private volatile long size = -1;
	private volatile long startTime;
	private byte[] data;

	public Download(URL url)
	{
		this.url = url;
	}

	/** Starts downloading url in the background; null if url is not a valid address. */
	public static Download startDownload(String url)
	{
		try
		{
			Download d = new Download(new URL(url));
			d.start();
			return d;
		}
		catch(java.net.MalformedURLException e)
		{
			return null;
		}
	}

	public synchronized void start()
	{
		if(state == DOWNLOADING)
			return;
		state = DOWNLOADING;
		Thread t = new Thread(this, "Download " + url);
		t.setDaemon(true);
		t.start();
	}

	public void cancel()
	{
		if(state == DOWNLOADING)
			state = CANCELED;
	}

	public void run()
	{
		startTime = System.currentTimeMillis();
		try
		{
			URLConnection c = url.openConnection();
			size = c.getContentLengthLong();
			ByteArrayOutputStream out = new ByteArrayOutputStream(size > 0 ? (int) size : 8192);
			try(InputStream in = c.getInputStream())
			{
				byte[] buf = new byte[8192];
				int n;
				while((n = in.read(buf)) != -1)
				{
					if(state == CANCELED)
						return;
					out.write(buf, 0, n);
					bytesRead += n;
				}
			}
			data = out.toByteArray();
			state = SUCCESS;
		}
		catch(Exception e)
		{
			log.error("Download of " + url + " failed", e);
			state = ERROR;
		}
	}

	public int getState()
	{
		return state;
	}

	public long getBytesRead()
	{
		return bytesRead;
	}

	/** The total size in bytes, -1 while unknown. */
	public long getSize()
	{
		return size;
	}

	/** From 0 to 1; -1 while the size is unknown. */
	public double getPercentDownloaded()
	{
		if(state == SUCCESS)
			return 1;
		return size > 0 ? (double) bytesRead / size : -1;
	}

	/** Seconds left at the rate so far; -1 while unknown. */
	public long getEstimatedTimeRemaining()
	{
		long elapsed = System.currentTimeMillis() - startTime;
		if(size <= 0 || bytesRead <= 0 || elapsed <= 0)
			return -1;
		return (size - bytesRead) * elapsed / bytesRead / 1000;
	}

	/** The downloaded bytes once the state is SUCCESS, else null. */
	public byte[] getData()
	{
		return state == SUCCESS ? data : null;
	}
}
