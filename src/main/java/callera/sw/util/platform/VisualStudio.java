/*
 * Runs the bundled build tools installer in the background, adding the C++ build tools workload
 * and its recommended components; when not on Windows, or when the installer file is absent, it
 * only shows an error dialog.
 */
package callera.sw.util.platform;

import java.io.File;

import callera.sw.util.Locations;
import callera.sw.util.StreamGobbler;
import callera.sw.util.Util;
import callera.sw.util.dg.MessageDialog;

/**
 * The Visual Studio build tools that Windows builds compile with; their installer is bundled under
 * plaf/windows/.
 */
public class VisualStudio
{
	private VisualStudio()
	{
	}
	
	public static void reinstallVisualStudio()
	{
		File installer = new File(Locations.PLAF_FOLDER + "windows", "vs_buildtools.exe");
		if(!Util.isWindows() || !installer.exists())
		{
			MessageDialog.showErrorDialog("Visual Studio", "The Visual Studio build tools installer runs on Windows only.");
			return;
		}
		new Util.CommandRunner(installer.getAbsolutePath(), "--add", "Microsoft.VisualStudio.Workload.VCTools", "--includeRecommended")
			.scanner(StreamGobbler.IGNORE_STREAM)
			.runAsync();
	}
}
