/*
 * Downloads the text file for the session's language into a side file, checks that it is not
 * blank, copies it over the installed file, then on completion reloads the language pack or shows
 * the failure. The constructor shows the progress message, doInBackground does the network and
 * disk work and keeps any error message, and done reads the status and that message.
 * doInBackground returns 0 on success and null when any step throws.
 */
package callera.sw.app.tasks;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.dg.MessageDialog;

/**
 * Downloads the current language's text file (Addresses.getLanguageURL) over the installed one,
 * then reloads the texts. Windows already built keep their texts until the program restarts.
 */
public class UpdateLanguageTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(UpdateLanguageTask.class);

	/**
	 * Read once when the task is created, so the download address and the target file name the
	 * same language even if the session locale changes while the task runs.
	 */
	private final String language = Session.instance().getLocale().getLanguage();
	/**
	 * Set only when the background step fails. String.valueOf shows a null message as the text
	 * "null".
	 */
	private String error;

	public UpdateLanguageTask()
	{
		// Called from the constructor, so the progress message appears as soon as the task is
		// created, before it is started.
		SW.get().getTaskManager().showProgress(LanguagePack.get().get("lang.update.progress"));
	}

	/**
	 * Appended to download addresses so the server knows the signed-in user.
	 */
	public static String getAuthenticationSuffix()
	{
		String user = Session.instance().getUsername();

		// An empty name or the name "a" adds nothing, and the bare address is used. Otherwise the
		// name is form-encoded; for example "jo smith" becomes "?username=jo+smith".
		if(user.isEmpty() || user.equals("a"))
		{
			return "";
		}

		try
		{
			return "?username=" + URLEncoder.encode(user, "UTF-8");
		}
		catch(IOException e)
		{
			// UnsupportedEncodingException is an IOException. Returning no suffix lets the
			// download go ahead without the user name.
			return "";
		}
	}

	@Override
	public Integer doInBackground()
	{
		File target = new File(LanguagePack.getLanguageFile(language));
		// The download lands in this side file, so a failed or partial transfer never overwrites
		// the installed texts.
		File temp = new File(target.getPath() + ".download");

		try
		{
			FileUtils.copyURLToFile(new URL(Addresses.getLanguageURL(language) + getAuthenticationSuffix()), temp, Session.instance().getTimeout(), Session.instance().getTimeout());

			// A body that is empty or only whitespace counts as a failure, which keeps the
			// installed file.
			if(FileUtils.readFileToString(temp, StandardCharsets.UTF_8).trim().isEmpty())
			{
				throw new IOException("Empty language file");
			}

			FileUtils.copyFile(temp, target);
			return 0;
		}
		catch(IOException e)
		{
			log.error("Language update failed: " + e.getMessage(), e);
			error = e.getMessage();
			return null;
		}
		finally
		{
			// Runs on both success and failure, so no side file is left behind.
			FileUtils.deleteQuietly(temp);
		}
	}

	@Override
	public void done(boolean status)
	{
		super.done(status);

		if(status)
		{
			// Reloaded before the texts are fetched, so the dialog itself already uses the new
			// file.
			LanguagePack.reload();
			LanguagePack lang = LanguagePack.get();
			MessageDialog.showGenericDialog(lang.get("lang.update.done"), lang.get("lang.update.restart"));
		}
		else
		{
			MessageDialog.showErrorDialog(LanguagePack.get().get("lang.update.error"), String.valueOf(error));
		}
	}
}
