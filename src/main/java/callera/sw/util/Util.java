/*
 * Gathers static helpers: host and Java tests, parsing with defaults, ID allocation, clipboard,
 * MIME, hash, URL and network lookups, Java-to-engine key names, and running external programs.
 * Commands go through CommandRunner: buildCommand or runCommand create one, and chained setters
 * fill working folder, extra environment, scanner and error merging. start then builds a
 * ProcessBuilder from them. runAndWait and runForOutput read the output and error streams on
 * StreamGobbler threads while waiting, so a full pipe does not stall the process, and runAsync
 * runs runAndWait on a daemon thread.
 */
package callera.sw.util;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.Transferable;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import callera.core.lib.AbstractResource;
import misc.Version;

public class Util
{
	private static final Logger log = Logger.getLogger(Util.class);
	
	/**
	 * Read once at class load; the OS tests below compare lowercase prefixes of it.
	 */
	public static final String OS_NAME = System.getProperty("os.name");
	public static final String OS_VERSION = System.getProperty("os.version");
	public static final String JAVA_VERSION = System.getProperty("java.version");
	public static final String JAVA_HOME_ENV_VAR = System.getenv("JAVA_HOME");
	
	/* OS and Java tests */
	
	public static boolean isWindows()
	{
		return OS_NAME.toLowerCase().startsWith("windows");
	}
	
	public static boolean isWindows64Bit()
	{
		// 64-bit Windows is judged by whether the ProgramFiles(x86) environment variable is set.
		return isWindows() && System.getenv("ProgramFiles(x86)") != null;
	}
	
	public static boolean isMacOSX()
	{
		return OS_NAME.toLowerCase().startsWith("mac");
	}
	
	public static boolean isLinux()
	{
		return OS_NAME.toLowerCase().startsWith("linux");
	}
	
	private static boolean isMacOSXMinor(int minor)
	{
		if(!isMacOSX())
			return false;
		// Example: "10.11.6" gives major 10 and minor 11, which passes for minor 10 and 11 but not
		// 12; "11.2" passes for any minor since its major is above 10. An unreadable major counts
		// as 10, a missing or unreadable minor as 0.
		String[] parts = OS_VERSION.split("\\.");
		int major = parseInt(parts[0], 10);
		int min = parts.length > 1 ? parseInt(parts[1], 0) : 0;
		return major > 10 || (major == 10 && min >= minor);
	}
	
	public static boolean isMacOSXSnowLeopardOrNewer()
	{
		return isMacOSXMinor(6);
	}
	
	public static boolean isMacOSXYosemiteOrNewer()
	{
		return isMacOSXMinor(10);
	}
	
	public static boolean isMacOSXElCapitanOrNewer()
	{
		return isMacOSXMinor(11);
	}
	
	private static int javaFeature()
	{
		return Runtime.version().feature();
	}
	
	public static boolean isJava6orNewer()
	{
		return javaFeature() >= 6;
	}
	
	public static boolean isJava7orNewer()
	{
		return javaFeature() >= 7;
	}
	
	/* Misc */
	
	public static void center(Window w)
	{
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		// Half the screen minus half the window: a 1920x1080 screen and an 800x600 window give
		// (560, 240). A window larger than the screen is clamped to 0 so its top-left corner stays
		// on screen.
		w.setLocation(Math.max(0, (screen.width - w.getWidth()) / 2), Math.max(0, (screen.height - w.getHeight()) / 2));
	}
	
	public static String now()
	{
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}
	
	public static int parseInt(String s, int defaultValue)
	{
		try
		{
			// RuntimeException covers NumberFormatException and the NullPointerException of a null
			// s, so both give the default; " 42 " is trimmed and gives 42.
			return Integer.parseInt(s.trim());
		}
		catch(RuntimeException e)
		{
			return defaultValue;
		}
	}
	
	public static Version parseVersion(String s, Version defaultValue)
	{
		try
		{
			return Version.parseVersion(s);
		}
		catch(RuntimeException e)
		{
			return defaultValue;
		}
	}
	
	/**
	 * One above the highest key, and never below min.
	 */
	public static int nextID(Map<Integer, ?> map, int min)
	{
		// Example: keys {0, 3, 7} with min 0 give 8, with min 10 give 10; an empty map gives min,
		// and null keys are skipped.
		int next = min;
		for(Integer key : map.keySet())
		{
			if(key != null && key >= next)
				next = key + 1;
		}
		return next;
	}
	
	public static int nextID(Map<Integer, ?> map)
	{
		return nextID(map, 0);
	}
	
	/**
	 * A copy sorted by name from Z to A (case ignored), ties by ID.
	 */
	public static <T extends AbstractResource> List<T> sortBackward(Collection<T> items)
	{
		List<T> list = new ArrayList<T>(items);
		Collections.sort(list, (a, b) ->
		{
			// b before a gives the Z-to-A order; String.valueOf turns a null name into "null" so
			// it sorts rather than throws. Equal names put the higher ID first.
			int c = String.valueOf(b.getName()).compareToIgnoreCase(String.valueOf(a.getName()));
			return c != 0 ? c : Integer.compare(b.getID(), a.getID());
		});
		return list;
	}
	
	/**
	 * The clipboard's contents, or null when it is empty or cannot be read.
	 */
	public static Transferable getClipboardContent()
	{
		try
		{
			// Getting or reading the clipboard can throw unchecked exceptions such as
			// IllegalStateException when it is in use, hence the catch.
			Clipboard clip = Toolkit.getDefaultToolkit().getSystemClipboard();
			return clip.getContents(null);
		}
		catch(RuntimeException e)
		{
			log.warn("Could not read the clipboard: " + e.getMessage());
			return null;
		}
	}
	
	public static String getMimeType(File f)
	{
		String type = null;
		try
		{
			// The platform's content-type probe goes first; when it finds nothing or fails, the
			// type is guessed from the file name, and "" means neither found one.
			type = Files.probeContentType(f.toPath());
		}
		catch(IOException e)
		{
			log.debug(e.getMessage());
		}
		if(type == null)
			type = URLConnection.guessContentTypeFromName(f.getName());
		return type == null ? "" : type;
	}
	
	public static String getSystemProperties()
	{
		StringBuilder sb = new StringBuilder();
		// The TreeMap orders the properties by key so the dump reads alphabetically.
		for(Map.Entry<Object, Object> e : new TreeMap<Object, Object>(System.getProperties()).entrySet())
			sb.append(e.getKey()).append('=').append(e.getValue()).append(System.lineSeparator());
		return sb.toString();
	}
	
	public static String getSystemPathVariable()
	{
		return System.getenv("PATH");
	}
	
	public static String getSHA1Hash(String s)
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			// Each digest byte becomes two lowercase hex digits (%02x treats a negative byte as
			// unsigned), so the 20-byte SHA-1 gives 40 characters.
			for(byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		}
		catch(NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	public static boolean doesURLExist(String url)
	{
		try
		{
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			// HEAD asks for headers only; each timeout is 5000 ms, and only a 200 response counts
			// as existing, so a 404 or other code gives false.
			con.setRequestMethod("HEAD");
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			return con.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch(IOException | ClassCastException e)
		{
			// A malformed URL is an IOException and a non-HTTP URL fails the HttpURLConnection
			// cast; both give false.
			return false;
		}
	}
	
	/**
	 * The first IPv4 address of an active network interface other than loopback, else loopback's.
	 */
	public static String getLocalIpv4Address()
	{
		try
		{
			for(NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
			{
				// Down and loopback interfaces are skipped; the first IPv4 address of the first
				// remaining interface wins, in the order the platform lists them.
				if(!ni.isUp() || ni.isLoopback())
					continue;
				for(InetAddress a : Collections.list(ni.getInetAddresses()))
				{
					if(a instanceof Inet4Address)
						return a.getHostAddress();
				}
			}
		}
		catch(IOException e)
		{
			log.error(e.getMessage(), e);
		}
		// Reached when no interface has an IPv4 address or the listing fails.
		return "127.0.0.1";
	}
	
	private static final Map<Integer, String> HX_KEYS = new HashMap<Integer, String>();
	static
	{
		// Alternating key code and name; the loop below reads them two at a time, so the array
		// must keep an even length.
		Object[] pairs = {
			KeyEvent.VK_LEFT, "LEFT", KeyEvent.VK_RIGHT, "RIGHT", KeyEvent.VK_UP, "UP", KeyEvent.VK_DOWN, "DOWN",
			KeyEvent.VK_SPACE, "SPACE", KeyEvent.VK_ENTER, "ENTER", KeyEvent.VK_ESCAPE, "ESCAPE",
			KeyEvent.VK_SHIFT, "SHIFT", KeyEvent.VK_CONTROL, "CONTROL", KeyEvent.VK_ALT, "ALTERNATE",
			KeyEvent.VK_BACK_SPACE, "BACKSPACE", KeyEvent.VK_TAB, "TAB", KeyEvent.VK_DELETE, "DELETE",
			KeyEvent.VK_INSERT, "INSERT", KeyEvent.VK_HOME, "HOME", KeyEvent.VK_END, "END",
			KeyEvent.VK_PAGE_UP, "PAGE_UP", KeyEvent.VK_PAGE_DOWN, "PAGE_DOWN", KeyEvent.VK_CAPS_LOCK, "CAPS_LOCK",
			KeyEvent.VK_COMMA, "COMMA", KeyEvent.VK_PERIOD, "PERIOD", KeyEvent.VK_SLASH, "SLASH",
			KeyEvent.VK_SEMICOLON, "SEMICOLON", KeyEvent.VK_QUOTE, "QUOTE", KeyEvent.VK_OPEN_BRACKET, "LEFTBRACKET",
			KeyEvent.VK_CLOSE_BRACKET, "RIGHTBRACKET", KeyEvent.VK_BACK_SLASH, "BACKSLASH", KeyEvent.VK_MINUS, "MINUS",
			KeyEvent.VK_EQUALS, "EQUAL", KeyEvent.VK_BACK_QUOTE, "BACKQUOTE", KeyEvent.VK_ADD, "NUMPAD_ADD",
			KeyEvent.VK_SUBTRACT, "NUMPAD_SUBTRACT", KeyEvent.VK_MULTIPLY, "NUMPAD_MULTIPLY",
			KeyEvent.VK_DIVIDE, "NUMPAD_DIVIDE", KeyEvent.VK_DECIMAL, "NUMPAD_DECIMAL"
		};
		for(int i = 0; i < pairs.length; i += 2)
			HX_KEYS.put((Integer) pairs[i], (String) pairs[i + 1]);
	}
	
	/**
	 * The name the engine's keyboard constants use for a Java key code.
	 */
	public static String javaToHXKey(int keyCode)
	{
		// The table is checked first, then the ranges. VK_A..VK_Z and VK_0..VK_9 equal the
		// character codes of 'A'..'Z' and '0'..'9', so a cast gives the character: VK_Q gives "Q",
		// VK_5 gives "NUMBER_5". Numpad digits and F-keys use offsets: VK_NUMPAD3 gives
		// "NUMPAD_3", VK_F5 gives "F5". Any other code comes back as its decimal number.
		if(HX_KEYS.containsKey(keyCode))
			return HX_KEYS.get(keyCode);
		if(keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z)
			return String.valueOf((char) keyCode);
		if(keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)
			return "NUMBER_" + (char) keyCode;
		if(keyCode >= KeyEvent.VK_NUMPAD0 && keyCode <= KeyEvent.VK_NUMPAD9)
			return "NUMPAD_" + (keyCode - KeyEvent.VK_NUMPAD0);
		if(keyCode >= KeyEvent.VK_F1 && keyCode <= KeyEvent.VK_F12)
			return "F" + (keyCode - KeyEvent.VK_F1 + 1);
		return String.valueOf(keyCode);
	}
	
	/* Commands */
	
	/**
	 * The name of a program as the host runs it: ".exe" is added on Windows.
	 */
	public static String asExe(String program)
	{
		return isWindows() ? program + ".exe" : program;
	}
	
	public static CommandRunner buildCommand(String... command)
	{
		return new CommandRunner(command);
	}
	
	public static CommandRunner buildCommand(boolean mergeErrors, List<String> command)
	{
		// The list is copied to an array, so later changes to it do not reach the runner.
		return new CommandRunner(command.toArray(new String[0])).mergeErrors(mergeErrors);
	}
	
	/**
	 * Runs the command, waits for it and returns its output (with its errors when mergeErrors is
	 * set). A command that cannot start gives "".
	 */
	public static String runCommand(boolean mergeErrors, String... command)
	{
		return new CommandRunner(command).mergeErrors(mergeErrors).runForOutput();
	}
	
	public static String runCommand(String... command)
	{
		return runCommand(false, command);
	}
	
	public static int runCommand(StreamGobbler.StreamRunnable scanner, File workingDir, String... command)
	{
		// Errors are merged into the output stream, so the scanner sees both in one order; returns
		// the exit code, or -1 if the command could not run.
		return new CommandRunner(command).workingDir(workingDir).scanner(scanner).mergeErrors(true).runAndWait();
	}
	
	public static class CommandRunner
	{
		private final String[] command;
		private File workingDir;
		/**
		 * Only the variables added through environment(); start lays them over the environment the
		 * process inherits.
		 */
		private final Map<String, String> env = new HashMap<String, String>();
		private StreamGobbler.StreamRunnable scanner;
		private boolean mergeErrors;
		
		public CommandRunner(String... command)
		{
			this.command = command;
		}
		
		public CommandRunner workingDir(String dir)
		{
			return workingDir(dir == null ? null : new File(dir));
		}
		
		public CommandRunner workingDir(File dir)
		{
			workingDir = dir;
			return this;
		}
		
		public CommandRunner environment(Map<String, String> vars)
		{
			if(vars != null)
			{
				// Null keys or values are skipped; repeated calls add to or overwrite earlier
				// entries.
				for(Map.Entry<String, String> e : vars.entrySet())
					if(e.getKey() != null && e.getValue() != null)
						env.put(e.getKey(), e.getValue());
			}
			return this;
		}
		
		public CommandRunner scanner(StreamGobbler.StreamRunnable scanner)
		{
			this.scanner = scanner;
			return this;
		}
		
		public CommandRunner mergeErrors(boolean merge)
		{
			mergeErrors = merge;
			return this;
		}
		
		/**
		 * A bare program name is looked up on the PATH given through environment() first, so a
		 * toolchain put on that PATH is the one that runs.
		 */
		private String[] resolvedCommand()
		{
			// Cloned so the stored command, which start logs, keeps the name as given.
			String[] cmd = command.clone();
			String path = env.get("PATH");
			// Only a bare name is looked up: with PATH "/opt/sdk/bin:/usr/bin" and command "adb",
			// an executable /opt/sdk/bin/adb replaces the name with that absolute path. Without a
			// PATH in env the name is left for the operating system. The file name must match
			// exactly, so on Windows ".exe" (see asExe) must already be there.
			if(path != null && cmd.length > 0 && !cmd[0].contains("/") && !cmd[0].contains("\\"))
			{
				for(String dir : path.split(File.pathSeparator))
				{
					File f = new File(dir, cmd[0]);
					if(f.isFile() && f.canExecute())
					{
						cmd[0] = f.getAbsolutePath();
						break;
					}
				}
			}
			return cmd;
		}
		
		public Process start() throws IOException
		{
			ProcessBuilder pb = new ProcessBuilder(resolvedCommand());
			if(workingDir != null)
				pb.directory(workingDir);
			// These override inherited variables of the same name.
			pb.environment().putAll(env);
			// With merging, error lines come through the output stream and the process's error
			// stream reads as empty.
			pb.redirectErrorStream(mergeErrors);
			log.info("Running: " + String.join(" ", Arrays.asList(command)) + (workingDir == null ? "" : " (in " + workingDir + ")"));
			return pb.start();
		}
		
		/**
		 * Runs the command and waits for it; each output line goes to the scanner, then the line
		 * "<EOF>", then the exit code. Returns the exit code, -1 if the command could not run.
		 */
		public int runAndWait()
		{
			StreamGobbler.StreamRunnable sc = scanner;
			// Stays -1 when start fails, or when the wait is interrupted before the process ends.
			int code = -1;
			try
			{
				Process p = start();
				// Both gobblers share the scanner, so its parse may be called from two threads at
				// once; the levels are used only when there is no scanner.
				StreamGobbler out = new StreamGobbler(command[0], p.getInputStream(), false, Level.INFO, sc);
				StreamGobbler err = new StreamGobbler(command[0], p.getErrorStream(), false, Level.WARN, sc);
				out.start();
				err.start();
				code = p.waitFor();
				// Joining after waitFor ensures every line has reached the scanner before "<EOF>"
				// is sent.
				out.join();
				err.join();
			}
			catch(IOException e)
			{
				log.warn(e.getMessage());
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			if(sc != null)
			{
				// The scanner learns that the output has ended before it gets the exit code.
				sc.parse("<EOF>");
				sc.done(code);
			}
			return code;
		}
		
		public void runAsync()
		{
			// Daemon, so a running command does not keep the JVM alive at exit; the exit code is
			// dropped.
			Thread t = new Thread(this::runAndWait, "command-" + command[0]);
			t.setDaemon(true);
			t.start();
		}
		
		public String runForOutput()
		{
			try
			{
				Process p = start();
				// Only standard output is kept, logged at DEBUG; error lines are logged at WARN
				// and returned only when mergeErrors sent them into the output.
				StreamGobbler out = new StreamGobbler(command[0], p.getInputStream(), true, Level.DEBUG);
				StreamGobbler err = new StreamGobbler(command[0], p.getErrorStream(), false, Level.WARN);
				out.start();
				err.start();
				p.waitFor();
				// getOutput joins the output thread, so the whole output has been read before it
				// is returned.
				return out.getOutput();
			}
			catch(IOException e)
			{
				log.warn(e.getMessage());
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			return "";
		}
	}
}
