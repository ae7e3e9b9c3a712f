package callera.sw.util.platform;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import callera.sw.Session;
import callera.sw.util.Util;
import callera.sw.util.platform.android.AndroidToolchain;

/**
 * Keeps the list of Android devices that adb reaches, scanned when the program starts.
 */
public class DeviceManager
{
	private static final Logger log = Logger.getLogger(DeviceManager.class);
	
	private final List<String> devices = new ArrayList<String>();
	
	public DeviceManager()
	{
		new Thread(this::scanConnectedDevices, "device-scan").start();
	}
	
	/**
	 * Reads "adb devices": one line per device, its serial then its state.
	 */
	public synchronized void scanConnectedDevices()
	{
		devices.clear();
		if(Session.instance().getAndroidSDKPath().isEmpty())
			return;
		String out = Util.runCommand(true, AndroidToolchain.getSDKFile("platform-tools/" + Util.asExe("adb")).getAbsolutePath(), "devices");
		for(String line : out.split("\n"))
		{
			String[] parts = line.trim().split("\\s+");
			if(parts.length == 2 && parts[1].equals("device"))
				devices.add(parts[0]);
		}
		log.info("Android devices: " + devices);
	}
}
