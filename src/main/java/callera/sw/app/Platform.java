package callera.sw.app;

import callera.sw.util.Util;

/**
 * The targets a game can be built for. The build string is the toolchain's target name.
 */
public enum Platform
{
	FLASH("flash"),
	HTML5("html5"),
	IOS("ios"),
	ANDROID("android"),
	WINDOWS("windows"),
	LINUX("linux"),
	MAC("mac"),
	CPPIA("cppia");

	private final String buildString;

	private Platform(String buildString)
	{
		this.buildString = buildString;
	}

	public String getBuildString()
	{
		return buildString;
	}

	public boolean isWeb()
	{
		return this == FLASH || this == HTML5;
	}

	public boolean isStandalone()
	{
		return this == WINDOWS || this == LINUX || this == MAC;
	}

	public boolean isMobile()
	{
		return this == IOS || this == ANDROID;
	}

	public boolean isHTML5()
	{
		return this == HTML5;
	}

	public boolean isIOS()
	{
		return this == IOS;
	}

	public boolean isAndroid()
	{
		return this == ANDROID;
	}

	public boolean isWindows()
	{
		return this == WINDOWS;
	}

	public boolean isLinux()
	{
		return this == LINUX;
	}

	public boolean isMac()
	{
		return this == MAC;
	}

	public boolean isCppia()
	{
		return this == CPPIA;
	}

	/**
	 * The desktop platform of the machine this runs on.
	 */
	public static Platform standalone()
	{
		if(Util.isWindows())
		{
			return WINDOWS;
		}

		return Util.isMacOSX() ? MAC : LINUX;
	}

	/**
	 * Whether this machine can build and run this target: Apple targets need macOS, and a desktop
	 * target needs that desktop.
	 */
	public boolean isAvailableOnHost()
	{
		if(this == IOS || this == MAC)
		{
			return Util.isMacOSX();
		}

		if(isStandalone())
		{
			return this == standalone();
		}

		return true;
	}
}
