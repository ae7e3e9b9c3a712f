/*
 * Maps Android API levels to display names. NAMES holds one name per consecutive level starting at
 * FIRST_API, getAllVersions lists each of those levels, and toString finds a level's name by its
 * offset from FIRST_API.
 */
package callera.sw.util.platform.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The Android versions a game can require or target, by API level.
 */
public class AndroidVersions
{
	/**
	 * Index i names API level FIRST_API + i, so the entries must stay in level order with no gaps.
	 */
	private static final String[] NAMES = {"4.0", "4.0.3", "4.1", "4.2", "4.3", "4.4", "4.4W", "5.0", "5.1", "6.0", "7.0", "7.1", "8.0", "8.1", "9", "10", "11", "12", "12L", "13", "14", "15"};
	private static final int FIRST_API = 14;
	
	private AndroidVersions()
	{
	}
	
	public static List<AndroidVersion> getAllVersions()
	{
		List<AndroidVersion> versions = new ArrayList<AndroidVersion>();
		for(int api = FIRST_API; api < FIRST_API + NAMES.length; api++)
			versions.add(new AndroidVersion(api));
		return versions;
	}
	
	public static class AndroidVersion
	{
		/** The API level; 0 when none is chosen. */
		public final int code;
		
		public AndroidVersion(int code)
		{
			this.code = code;
		}
		
		public static AndroidVersion fromAPI(int api)
		{
			return new AndroidVersion(api);
		}
		
		public int getAPI()
		{
			return code;
		}
		
		@Override
		public boolean equals(Object o)
		{
			return o instanceof AndroidVersion && ((AndroidVersion) o).code == code;
		}
		
		@Override
		public int hashCode()
		{
			return Objects.hashCode(code);
		}
		
		@Override
		public String toString()
		{
			int i = code - FIRST_API;
			// Levels outside the table get no name: 14 gives "Android 4.0 (API 14)", while 0 gives
			// "(API 0)".
			return (i >= 0 && i < NAMES.length ? "Android " + NAMES[i] + " " : "") + "(API " + code + ")";
		}
	}
}
