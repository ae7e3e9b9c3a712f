/*
 * Finds an installed Xcode on macOS by running `xcodebuild -version` against candidate developer
 * directories, and keeps the accepted directory and its version in static state and in the
 * session. Each accepted directory triggers loadVersions, which scans it for simulator SDKs,
 * device-support versions, simulator runtimes and device types, and for the user's simulator
 * devices; loadDefaultRunConfigurations turns those devices into launch configuration entries.
 * getEnv, xcrun and setXCodePathInEnvironment pass the detected directory to child processes as
 * DEVELOPER_DIR, so detection has to run before them for a path to be set. The class can also stop
 * the simulator, delete the game's installed app from per-version simulator folders and start
 * Xcode through a script.
 */
package callera.sw.util.platform;

import com.polydes.common.nodes.DefaultBranch;
import com.polydes.common.nodes.DefaultLeaf;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import misc.NaturalOrderComparator;
import misc.ShortVersion;
import misc.Version;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import callera.core.lib.Game;
import callera.sw.Session;
import callera.sw.app.Platform;
import callera.sw.app.tasks.buildgame.GameBuilder;
import callera.sw.editors.game.mobile.IOSSimulatorDevice;
import callera.sw.editors.game.mobile.IOSSimulatorDeviceType;
import callera.sw.editors.game.mobile.IOSSimulatorRuntime;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.prefs.runconfigs.LaunchConfigurations;
import callera.sw.util.FileHelper;
import callera.sw.util.Locations;
import callera.sw.util.StreamGobbler;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;

public class XCode
{
	private static final Logger log = Logger.getLogger(XCode.class);
	private static final LanguagePack lang = LanguagePack.get();
	
	private XCode()
	{
		//not instantiable
	}
	
	private static final String OLD_APPLE_PREFIX = "/Developer";
	private static final String NEW_APPLE_PREFIX = "/Applications/Xcode.app/Contents/Developer";
	
	private static float xcodeVersion;
	private static String applePrefix;
	
	/**
	 * Searches for an installed version of Xcode.
	 */
	public static void detectXcode()
	{
		// Candidates are tried in order and short-circuit at the first success: the xcode-select
		// path (skipped when the session flag is set), the path saved in the session, the standard
		// /Applications location, then /Developer. Only when all of them fail is /Applications
		// searched.
		if((Session.instance().fetchBool(Session.XCODE_IGNORE_SELECT) || !detectXcodeAt(runXcodeSelect())) &&
				!detectXcodeAt(Session.instance().fetchString(Session.XCODE_PATH)) &&
				!detectXcodeAt(NEW_APPLE_PREFIX) &&
				!detectXcodeAt(OLD_APPLE_PREFIX))
		{
			// Each entry whose name contains "xcode", in any case, is probed in list order, and
			// the first one accepted ends detection.
			for(File file : findFile(new File("/Applications"), "xcode", 2))
			{
				if(detectXcodeAt(file.getAbsolutePath()))
					return;
			}
			
			log.warn("No Xcode found.");
		}
	}
	
	/**
	 * Recursive name search where depth is how many more levels may be entered. From /Applications
	 * with depth 2, entries up to three levels down are checked, for example
	 * /Applications/A/B/Xcode.app. .app bundles can match but are never entered. An unlistable
	 * directory yields an empty list.
	 */
	private static ArrayList<File> findFile(File parent, String pattern, int depth)
	{
		ArrayList<File> toReturn = new ArrayList<File>();

		File[] list = parent.listFiles();
		if (list == null)
			return toReturn;

		for (File file : list) 
		{
			String name = file.getName();

			// Recursion runs before the add, so matches inside a directory come before that
			// directory in the result.
			if (file.isDirectory() && !name.endsWith(".app") && depth > 0)
				toReturn.addAll(findFile(file, pattern, depth - 1));

			if(StringUtils.containsIgnoreCase(name, pattern))
				toReturn.add(file);
		}

		return toReturn;
	}
	
	/**
	 * Accepts a path only when xcodebuild, run with that path as DEVELOPER_DIR, prints output
	 * starting with "Xcode ". On success it sets applePrefix, saves it to the session, parses the
	 * version and reloads the SDK lists. Any other output or a process error returns false.
	 */
	private static boolean detectXcodeAt(String path)
	{
		try
		{
			String output = runXcodebuild(path);
			
			if(output != null && output.startsWith("Xcode "))
			{
				log.info("Xcode found in the " + path + " directory.");
				
				//Path reported here is always the Developer folder. Sometimes, it's not the root.
				if(!path.endsWith("Developer"))
					path += "/Contents/Developer";
				
				applePrefix = path;
				Session.instance().put(Session.XCODE_PATH, applePrefix);
				
				try
				{
					// Takes exactly three characters after "Xcode ": "Xcode 9.4.1" gives "9.4",
					// which is 9.4, and "Xcode 11.3" gives "11.", which is 11.0. Shorter output
					// throws and leaves xcodeVersion at its previous value, 0 at first.
					// loadVersions only compares it against 9 and 11.
					xcodeVersion =
							Float.parseFloat(output.substring(

									"Xcode ".length(),
									"Xcode ".length() + 3
									));
					log.info("Xcode Version: " + xcodeVersion);
				}
				catch(NumberFormatException nfe)
				{
					log.debug("Could not parse Xcode Version.");
				}
				catch(IndexOutOfBoundsException ioobe)
				{
					log.debug("Could not parse Xcode Version.");
				}
				
				// Must come after applePrefix and xcodeVersion are set, because loadVersions reads
				// both.
				loadVersions();
				
				return true;
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
			return false;
		}
		
		return false;
	}
	
	/**
	 * Returns the trimmed path that xcode-select prints. On no output or a process error it
	 * returns "", which detectXcodeAt then probes and rejects.
	 */
	private static String runXcodeSelect()
	{
		try
		{
			ProcessBuilder pb = new ProcessBuilder("xcode-select", "--print-path");
			// stderr is merged, so error text lands in the output too; detectXcodeAt rejects it
			// because it does not start with "Xcode ".
			pb.redirectErrorStream(true);
			Process p = pb.start();
			StreamGobbler inputGobbler = new StreamGobbler("xcode-select", p.getInputStream(), true, Level.DEBUG);
			
			inputGobbler.start();
			p.waitFor();
			
			String output = inputGobbler.getOutput();
			
			if(output == null)
				return "";
			
			return output.trim();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return "";
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
			return "";
		}
	}
	
    public static void setXCodePathInEnvironment(Map<String, String> env)
    {
    	env.put("DEVELOPER_DIR", applePrefix);
    }
	
	/**
	 * Setting DEVELOPER_DIR makes xcodebuild use the candidate directory instead of the
	 * system-selected one, so each probe tests only that path.
	 */
	private static String runXcodebuild(String developerDir) throws IOException, InterruptedException
	{
		ProcessBuilder pb = new ProcessBuilder("xcodebuild", "-version");
		pb.redirectErrorStream(true);
		
		final Map<String, String> env = pb.environment();
		env.put("DEVELOPER_DIR", developerDir);
		
		Process p = pb.start();
		StreamGobbler inputGobbler = new StreamGobbler("xcodebuild", p.getInputStream(), true, Level.DEBUG);
		
		inputGobbler.start();
		p.waitFor();
		
		return inputGobbler.getOutput();
	}
	
	public static String getApplePrefix()
	{
		return applePrefix;
	}

	public static String getAppleDevFolder()
	{
		if(applePrefix == null)
			return null;
		
		return applePrefix + "/Platforms/";
	}
	
	/**
	 * Prepends "xcrun" to the given arguments and runs them with the detected DEVELOPER_DIR.
	 */
	public static Util.CommandRunner xcrun(String ... command)
	{
		return Util.buildCommand(ArrayUtils.add(command, 0, "xcrun")).environment(XCode.getEnv());
	}

	public static final String IOS_SIMULATOR_EXTRA_RUNTIMES = "/Library/Developer/CoreSimulator/Profiles/Runtimes";

	/**
	 * Returns the list of environment variables that we use to run OS X commands.
	 * At the moment, this only contains $DEVELOPER_DIR (the place where XCode is
	 * installed).
	 */
	public static Map<String, String> getEnv()
	{
    	Map<String, String> env = new HashMap<String, String>();
    	env.put("DEVELOPER_DIR", applePrefix);
    	return env;
	}
	
	/**
	 * Detects lazily on first need. If detection still finds nothing, it shows an error dialog and
	 * returns false.
	 */
	public static boolean checkXCode()
	{
		if(applePrefix == null)
		{
			detectXcode();
			if(applePrefix == null)
			{
				MessageDialog.showGenericDialog(
						lang.get("build.hx.error.mac.xc"),
						lang.get("build.hx.error.mac.xc2"));
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Keyed by identifier and ordered by a natural-order comparator, so embedded numbers compare
	 * numerically ("x-9" before "x-10").
	 */
	private static TreeMap<String, IOSSimulatorDeviceType> simdevicetypes = new TreeMap<>(new NaturalOrderComparator());
	private static TreeMap<String, IOSSimulatorRuntime> simruntimeVersions = new TreeMap<>(new NaturalOrderComparator());
	private static ArrayList<IOSSimulatorDevice> simdevices = new ArrayList<IOSSimulatorDevice>();
	private static ArrayList<Version> rootSDKVersions = new ArrayList<Version>();
	private static ArrayList<Version> targetSDKVersions = new ArrayList<Version>();
	
	/**
	 * Returns the live list, which loadVersions clears and refills newest first.
	 */
	public static ArrayList<Version> getRootSDKVersions()
	{
		return rootSDKVersions;
	}
	
	public static ArrayList<Version> getTargetSDKVersions()
	{
		return targetSDKVersions;
	}
	
	public static Map<String, IOSSimulatorDeviceType> getSimdevicetypes()
	{
		return simdevicetypes;
	}
	
	public static float getVersion()
	{
		return xcodeVersion;
	}
	
	/**
	 * Clears all five collections first, so repeated calls don't accumulate entries. Without a
	 * usable Mac setup or developer folder, each SDK list gets a single "0.0" placeholder.
	 */
	public static void loadVersions()
	{
		simdevicetypes.clear();
		rootSDKVersions.clear();
		targetSDKVersions.clear();
		simruntimeVersions.clear();
		simdevices.clear();

		if(Util.isMacOSXSnowLeopardOrNewer() && getAppleDevFolder() != null)
		{
			File plaf = new File(getAppleDevFolder());
			File iOSPlaf = new File(plaf, "iPhoneOS.platform");
			File isimPlaf = new File(plaf, "iPhoneSimulator.platform");
			// Xcode changed the location where the simulator runtimes are stored from Xcode 9 down to 8
			File simrundev = xcodeVersion >= 9 ? iOSPlaf : isimPlaf;

			for(File dir : FileHelper.listFiles(new File(isimPlaf, "Developer/SDKs")))
			{
				String dirName = dir.getName();

				// Skips the unversioned "iPhoneSimulator.sdk". For example,
				// "iPhoneSimulator12.1.sdk" loses its prefix to give "12.1.sdk", then its suffix
				// to give "12.1".
				if(!dirName.equals("iPhoneSimulator.sdk") &&
						dirName.startsWith("iPhoneSimulator") &&
						dirName.contains(".sdk"))
				{
					String version = dirName.substring("iPhoneSimulator".length());
					version = version.substring(0, version.length() - ".sdk".length());

					try
					{
						rootSDKVersions.add(ShortVersion.parseVersion(version));
					}
					catch(IllegalArgumentException ex)
					{
						log.warn("Could not parse the version number of one of your iPhoneSimulator SDKs: " + dirName);
					}
				}
			}
			// Sorted ascending for the log, then reversed so index 0 holds the newest SDK.
			Collections.sort(rootSDKVersions);
			log.debug("Found the following xcode iOS root SDKs: " + rootSDKVersions);
			Collections.reverse(rootSDKVersions);

			for(File dir : FileHelper.listFiles(new File(iOSPlaf, "DeviceSupport")))
			{
				String dirName = dir.getName();

				// Keeps only the text before the first space, so "12.1 (x)" is parsed as "12.1".
				if(dirName.contains(" "))
					dirName = dirName.substring(0, dirName.indexOf(" "));

				try
				{
					targetSDKVersions.add(ShortVersion.parseVersion(dirName));
				} catch(IllegalArgumentException ex)
				{
					log.warn("Couldn't parse iOS target SDK: " + dirName);
				}
			}
			Collections.sort(targetSDKVersions);
			log.debug("Found the following xcode iOS target SDKs: " + targetSDKVersions);
			Collections.reverse(targetSDKVersions);

			// With an unparsed version of 0, the older path under the simulator platform is used.
			String profilesPath = xcodeVersion >= 11 ? "Library/Developer/CoreSimulator/Profiles" : "Developer/Library/CoreSimulator/Profiles";
			File[] xcodeRuntimes = FileHelper.listFiles(new File(simrundev, profilesPath + "/Runtimes"));
			File[] extraRuntimes = FileHelper.listFiles(new File(IOS_SIMULATOR_EXTRA_RUNTIMES));
			// Runtimes bundled with Xcode are read first and the system-wide ones after them, so a
			// system-wide runtime with the same identifier replaces the bundled one.
			for(File dir : ArrayUtils.addAll(xcodeRuntimes, extraRuntimes))
			{
				String dirName = dir.getName();

				if(dirName.startsWith("iOS") && dirName.endsWith(".simruntime"))
				{
					IOSSimulatorRuntime runtime = IOSSimulatorRuntime.fromFile(dir);
					if(runtime != null)
						simruntimeVersions.put(runtime.identifier, runtime);
				}
			}

			log.debug("Found the following xcode iOS simulator runtimes: " + simruntimeVersions.values().stream().map(r -> r.version).collect(Collectors.toList()));

			for(File dir : FileHelper.listFiles(new File(simrundev, profilesPath + "/DeviceTypes")))
			{
				String dirName = dir.getName();

				if(dirName.endsWith(".simdevicetype"))
				{
					IOSSimulatorDeviceType devicetype = IOSSimulatorDeviceType.fromFile(dir);
					if(devicetype != null)
						simdevicetypes.put(devicetype.getIdentifier(), devicetype);
				}
			}

			log.debug("Found the following xcode iOS simulator device types: " + simdevicetypes.values().stream().map(dt -> dt.getName()).collect(Collectors.toList()));

			// Each folder under the user's CoreSimulator Devices is resolved against the type and
			// runtime maps filled above; folders for which fromFile returns null are skipped.
			for(File dir : FileHelper.listFiles(new File(System.getProperty("user.home"), "Library/Developer/CoreSimulator/Devices")))
			{
				IOSSimulatorDevice device = IOSSimulatorDevice.fromFile(dir, simdevicetypes, simruntimeVersions);
				if(device != null)
					simdevices.add(device);
			}
		}
		else
		{
			rootSDKVersions.add(new ShortVersion("0.0"));
			targetSDKVersions.add(new ShortVersion("0.0"));
		}
	}
	
	/**
	 * Reloads only when device types or runtimes are empty, and expects an "iOS Simulator" branch
	 * to exist. Devices are grouped under one branch per device type name, with labels such as
	 * "(12.1) iPhone 8". The build arch is x86_64 when the type lists it, otherwise i386.
	 */
	public static void loadDefaultRunConfigurations(LaunchConfigurations runConfigs)
	{
		if (simdevicetypes.isEmpty() || simruntimeVersions.isEmpty())
			loadVersions();

		DefaultBranch branch = (DefaultBranch) runConfigs.getReleaseConfigurations().getItemByName("iOS Simulator");

		NaturalOrderComparator comp = new NaturalOrderComparator();

		for (IOSSimulatorDevice device : simdevices)
		{
			DefaultBranch deviceBranch = (DefaultBranch) branch.getItemByName(device.deviceType.getName());

			if (deviceBranch == null) {
				deviceBranch = new DefaultBranch(device.deviceType.getName());
				branch.addItem(deviceBranch);
			}

			String label = String.format("(%s) %s", device.runtime.version, device.deviceType.getName());
			String arch = device.deviceType.getSupportedArchs().contains("x86_64") ? "-x86_64" : "-i386";
			BuildConfig rc = new BuildConfig(Platform.IOS, GameBuilder.BuildType.TESTING, false, "-simulator", arch);
			LaunchConfig.IOSSimLaunchConfig lc = new LaunchConfig.IOSSimLaunchConfig(label, rc, device);
			lc.registerAction();
			deviceBranch.addItem(new DefaultLeaf(label, lc));
		}

		// Sorts device-type branches, then the leaves in each one, by natural name order. The cast
		// assumes every child of the branch is a branch.
		branch.getItems().sort((dt1, dt2) -> comp.compare(dt1.getName(), dt2.getName()));
		for (DefaultLeaf deviceTypeLeaf : branch.getItems())
		{
			DefaultBranch deviceTypeBranch = (DefaultBranch) deviceTypeLeaf;
			deviceTypeBranch.getItems().sort((rt1, rt2) -> comp.compare(rt1.getName(), rt2.getName()));
		}
	}
	
	/**
	 * Runs killall through an AppleScript `do shell script` call via osascript.
	 */
	public static void killSimulator()
	{
		Util.runCommand(true,
				"osascript",
				"-e",
				"do shell script \"killall iOS Simulator\"");
	}
	
	/**
	 * Looks only at folders whose names start with a digit from 4 to 9. Inside each
	 * Applications/<dir>, it deletes the first entry named after the iOS bundle appName or the
	 * game name with ".app".
	 */
	public static void cleanSimulatorFolder()
	{
		File simHome = new File(Locations.getUserHome() + "/Library/Application Support/iPhone Simulator/");
		Collection<File> dirs = FileHelper.listDirs(simHome);

		for(File dir : dirs)
		{
			if
			(
				dir.getName().startsWith("4")
				||
				dir.getName().startsWith("5")
				||
				dir.getName().startsWith("6")
				||
				dir.getName().startsWith("7")
				||
				dir.getName().startsWith("8")
				||
				dir.getName().startsWith("9")
			)
			{
				File loc = new File(simHome, dir.getName() + "/Applications");
				Collection<File> dirs2 = FileHelper.listDirs(loc);
				
				for(File dir2 : dirs2)
				{
					Collection<File> dirs3 = FileHelper.listDirs(dir2);
					
					for(File dir3 : dirs3)
					{
						if(dir3.getName().equals(Game.getGame().getIosBundle().appName + ".app") || dir3.getName().equals(Game.getGame().getName() + ".app"))
						{
							FileHelper.delete(dir3);
							// Stops at the first match in each app directory.
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Launches Xcode through the haxe_xcode script in the platform folder.
	 */
	public static void launchWithCalleraEnvironment()
	{
		File plaf = new File(Locations.PLAF_FOLDER);
		File launchXcode = new File(plaf, "haxe_xcode");
		// Marks the script executable before running it, then starts it asynchronously from the
		// platform folder with its output discarded.
		FileHelper.makeFileExecutable(launchXcode);
		new Util.CommandRunner(launchXcode.getAbsolutePath()).scanner(StreamGobbler.IGNORE_STREAM).workingDir(plaf).runAsync();
	}
}
