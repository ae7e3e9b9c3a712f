package callera.sw.util;

import java.io.IOException;
import java.net.URL;

import callera.sw.Session;
import pulpcore.net.Upload;

/**
 * The web addresses the program calls. They are built on the Session's URL settings, which a
 * preferences file can point at another server (such as a local one for tries and tests).
 */
public class Addresses
{
	private static String setting(Session.SessionKey key)
	{
		String url = Session.instance().fetchString(key);
		return url.endsWith("/") ? url : url + "/";
	}
	
	public static String getForgeZipURL(int resourceID)
	{
		return setting(Session.URL_FORGE_STATIC) + "resources/" + resourceID + ".zip";
	}
	
	public static String getForgeSWFURL(int resourceID)
	{
		return setting(Session.URL_FORGE_STATIC) + "resources/" + resourceID + ".swf";
	}
	
	public static String getForgeThumbnailURL(int resourceID)
	{
		return setting(Session.URL_FORGE_STATIC) + "thumbs/" + resourceID + ".png";
	}
	
	public static String getSignInURL()
	{
		return setting(Session.URL_BASE) + "signin/";
	}
	
	public static String getLanguageURL(String languageCode)
	{
		return setting(Session.URL_LANG) + languageCode + ".properties";
	}
	
	public static String getForgeListURL()
	{
		return setting(Session.URL_FORGE) + "api/list/";
	}
	
	public static String getForgeUploadURL()
	{
		return setting(Session.URL_FORGE) + "api/upload/";
	}
	
	/**
	 * Moves the address onto the forge server of the settings, keeping its path.
	 */
	public static String toForgeServer(String url) throws IOException
	{
		URL u = new URL(url);
		URL forge = new URL(setting(Session.URL_FORGE));
		return new URL(forge.getProtocol(), forge.getHost(), forge.getPort(), u.getFile()).toString();
	}
	
	/**
	 * A request to the forge server, carrying the signed-in user.
	 */
	public static Upload createForgeRequest(String url) throws IOException
	{
		Upload u = new Upload(new URL(toForgeServer(url)));
		String user = Session.instance().getUsername();
		if(!user.isEmpty())
			u.addField("username", user);
		return u;
	}
}
