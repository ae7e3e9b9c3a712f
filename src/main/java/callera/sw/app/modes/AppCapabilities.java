package callera.sw.app.modes;

import callera.sw.Session;

/**
 * Which optional parts of the toolset this run offers, read once at startup from the session's
 * feature switches and mode.
 */
public class AppCapabilities
{
	private static AppCapabilities instance;

	private final boolean gci;
	private final boolean buildRecords;
	private final boolean deviceManager;
	private final boolean forge;
	private final boolean advancedSettings;

	public AppCapabilities()
	{
		Session s = Session.instance();
		gci = s.fetchBool(Session.FEATURE_GCI);
		buildRecords = s.fetchBool(Session.FEATURE_BUILD_RECORDS);
		deviceManager = s.fetchBool(Session.FEATURE_DEVICE_MANAGER);
		forge = s.isCalleraForgeEnabled();
		// Education mode keeps students to the basic game settings.
		advancedSettings = !s.isEducationMode();
		instance = this;
	}

	public static AppCapabilities get()
	{
		return instance;
	}

	public boolean gciEnabled()
	{
		return gci;
	}

	public boolean buildRecordsEnabled()
	{
		return buildRecords;
	}

	public boolean deviceManagerEnabled()
	{
		return deviceManager;
	}

	public boolean forgeEnabled()
	{
		return forge;
	}

	public boolean advancedSettingsEnabled()
	{
		return advancedSettings;
	}
}
