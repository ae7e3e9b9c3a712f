package callera.sw.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reads a process stream line by line on its own thread, so the process never blocks on a full
 * pipe. Each line is logged at the given level, or at the level the scanner returns for it (null:
 * not logged), and kept when asked.
 */
public class StreamGobbler extends Thread
{
	private static final Logger log = Logger.getLogger(StreamGobbler.class);
	
	public interface StreamRunnable
	{
		/**
		 * Called for each line; returns the level to log it at, or null to not log it.
		 */
		Level parse(String line);
		
		/**
		 * Called once the process has ended, with its exit code.
		 */
		void done(int exitCode);
	}
	
	public static final StreamRunnable IGNORE_STREAM = new StreamRunnable()
	{
		@Override
		public Level parse(String line)
		{
			return null;
		}
		
		@Override
		public void done(int exitCode)
		{
		}
	};
	
	private final String name;
	private final InputStream is;
	private final boolean keepOutput;
	private final Level level;
	private final StreamRunnable scanner;
	private final StringBuffer output = new StringBuffer();
	
	public StreamGobbler(String name, InputStream is, boolean keepOutput, Level level)
	{
		this(name, is, keepOutput, level, null);
	}
	
	public StreamGobbler(String name, InputStream is, boolean keepOutput, Level level, StreamRunnable scanner)
	{
		super("gobbler-" + name);
		this.name = name;
		this.is = is;
		this.keepOutput = keepOutput;
		this.level = level;
		this.scanner = scanner;
		setDaemon(true);
	}
	
	@Override
	public void run()
	{
		try(BufferedReader br = new BufferedReader(new InputStreamReader(is, Charset.defaultCharset())))
		{
			String line;
			while((line = br.readLine()) != null)
			{
				Level l = (scanner == null) ? level : scanner.parse(line);
				if(l != null)
					log.log(l, name + "> " + line);
				if(keepOutput)
					output.append(line).append('\n');
			}
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * Waits until the stream is read to its end, then gives what was kept (null if nothing was
	 * asked to be kept).
	 */
	public String getOutput()
	{
		try
		{
			join();
		}
		catch(InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		return keepOutput ? output.toString() : null;
	}
}
