package callera.core.lib.bundle;

import org.w3c.dom.Element;

/**
 * The stores a game can be published to; name is what game.xml stores.
 */
public enum AppStore
{
	MAC_APP_STORE("macappstore"),
	APP_STORE("appstore"),
	GOOGLE_PLAY("googleplay"),
	WINDOWS_STORE("windowsstore");

	public final String name;

	AppStore(String name)
	{
		this.name = name;
	}

	/**
	 * Accepts the stored name or the constant name; an unknown name throws
	 * IllegalArgumentException.
	 */
	public static AppStore fromName(String name)
	{
		for(AppStore s : values())
		{
			if(s.name.equals(name) || s.name().equals(name))
			{
				return s;
			}
		}

		throw new IllegalArgumentException("Unknown app store: " + name);
	}

	/**
	 * Reads this store's bundle data from its bundle element.
	 */
	public BundleInfo readBundle(Element e)
	{
		BundleInfo b = this == WINDOWS_STORE ? new WindowsStoreBundleInfo() : new BundleInfo();
		b.readFromXML(e);
		return b;
	}
}
