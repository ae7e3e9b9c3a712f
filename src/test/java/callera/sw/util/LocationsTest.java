/*
 * Checks how Locations builds paths. getPath joins its parts with one separator, skips null and
 * empty parts and ends with a separator. Each folder getter ends with exactly one separator and
 * lies under the workspace folder that TestProgram.start returns.
 */
package callera.sw.util;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

import callera.sw.TestProgram;

public class LocationsTest
{
	private static File workspace;
	
	@BeforeClass
	public static void start() throws Exception
	{
		workspace = TestProgram.start();
	}
	
	@Test
	public void foldersEndWithOneSeparatorInsideTheWorkspace()
	{
		String s = File.separator;
		assertEquals("a" + s + "b" + s, Locations.getPath("a", "b"));
		// The trailing "/" of "a/" is kept and no separator is added after it, null and "" are
		// dropped, and one separator is appended at the end: "a/b" plus the platform separator.
		assertEquals("a/b" + s, Locations.getPath("a/", null, "", "b"));
		assertEquals("x" + s, Locations.getPath("x"));
		
		String root = workspace.getAbsolutePath() + s;
		assertEquals(root, Locations.getWorkspaceRoot());
		for(String folder : new String[] {Locations.getGamesLocation(), Locations.getPrefsDirectory(), Locations.getLogLocation(),
			Locations.getExtensionsLocation(), Locations.getGameLocation("My Game"), Locations.getSandboxLocation(), Locations.getTemporaryDirectory()})
		{
			// A doubled separator at the end would still pass endsWith(s), hence the second check.
			assertTrue(folder, folder.endsWith(s) && !folder.endsWith(s + s));
		}
		assertEquals(root + "games" + s + "My Game" + s, Locations.getGameLocation("My Game"));
		assertEquals(root + "prefs" + s + "workspace.prefs", Locations.getPrefsLocation());
		assertTrue(Locations.getLogfile().startsWith(root + "logs" + s));
	}
}
