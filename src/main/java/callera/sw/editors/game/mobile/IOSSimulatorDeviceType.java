/*
 * Builds a device type from a bundle folder in fromFile, reading its property lists through the
 * runtime class's shared plist reader; the getters only hand back what the constructor stored.
 */
package callera.sw.editors.game.mobile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An iOS simulator device type bundle (iPhone 12.simdevicetype): identifier and name from
 * Contents/Info.plist, supported architectures from Contents/Resources/profile.plist.
 */
public class IOSSimulatorDeviceType
{
	private final String identifier;
	private final String name;
	private final List<String> supportedArchs;

	public IOSSimulatorDeviceType(String identifier, String name, List<String> supportedArchs)
	{
		this.identifier = identifier;
		this.name = name;
		this.supportedArchs = supportedArchs;
	}

	public static IOSSimulatorDeviceType fromFile(File bundle)
	{
		Map<String, Object> info = IOSSimulatorRuntime.readPlist(new File(bundle, "Contents/Info.plist"));

		// A bundle without a string identifier is rejected outright, while a missing or non-string
		// name only falls back to the folder name.
		if(info == null || !(info.get("CFBundleIdentifier") instanceof String))
		{
			return null;
		}

		Object name = info.get("CFBundleName");
		ArrayList<String> archs = new ArrayList<String>();
		// The profile is optional: when it is missing, unreadable or has no supportedArchs array,
		// the type gets an empty list, and each entry is stored as its String.valueOf text.
		Map<String, Object> profile = IOSSimulatorRuntime.readPlist(new File(bundle, "Contents/Resources/profile.plist"));

		if(profile != null && profile.get("supportedArchs") instanceof List)
		{
			for(Object o : (List<?>) profile.get("supportedArchs"))
				archs.add(String.valueOf(o));
		}

		return new IOSSimulatorDeviceType((String) info.get("CFBundleIdentifier"), name instanceof String ? (String) name : bundle.getName().replace(".simdevicetype", ""), archs);
	}

	public String getIdentifier()
	{
		return identifier;
	}

	public String getName()
	{
		return name;
	}

	public List<String> getSupportedArchs()
	{
		return supportedArchs;
	}
}
