package callera.sw.editors.game.mobile;

import java.io.File;
import java.util.Map;

/**
 * A simulator device made in Xcode (a folder under CoreSimulator/Devices), read from its
 * device.plist and resolved against the known device types and runtimes.
 */
public class IOSSimulatorDevice
{
	public final IOSSimulatorDeviceType deviceType;
	public final IOSSimulatorRuntime runtime;

	public IOSSimulatorDevice(IOSSimulatorDeviceType deviceType, IOSSimulatorRuntime runtime)
	{
		this.deviceType = deviceType;
		this.runtime = runtime;
	}

	/**
	 * The device, or null when its plist is unreadable or names an unknown device type or runtime.
	 */
	public static IOSSimulatorDevice fromFile(File dir, Map<String, IOSSimulatorDeviceType> deviceTypes, Map<String, IOSSimulatorRuntime> runtimes)
	{
		Map<String, Object> plist = IOSSimulatorRuntime.readPlist(new File(dir, "device.plist"));

		if(plist == null)
		{
			return null;
		}

		IOSSimulatorDeviceType type = deviceTypes.get(plist.get("deviceType"));
		IOSSimulatorRuntime runtime = runtimes.get(plist.get("runtime"));

		if(type == null || runtime == null)
		{
			return null;
		}

		return new IOSSimulatorDevice(type, runtime);
	}
}
