/*
 * The constructor runs on the caller's thread and settles the credentials, possibly through a
 * modal prompt; doInBackground posts them and keeps the parsed answer; done(boolean) then applies
 * it to the Session and saves it. Fields carry state from one step to the next: a null username
 * marks a cancelled or blank prompt, answer is set only when a reply arrived, and prompted decides
 * whether failures are shown to the user. Returning null from doInBackground is how failure
 * reaches done.
 */
package callera.sw.app.tasks;

import java.awt.GridLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.TaskManager;
import callera.sw.loc.LanguagePack;
import callera.sw.util.Addresses;
import callera.sw.util.dg.MessageDialog;

/**
 * Signs the user in with the sign-in service (Addresses.getSignInURL): a form POST of username and
 * password, answered by key=value lines: signedin (true/false), group (user group), plan (none,
 * indie or studio), hadplan (true when a plan has lapsed) and message. The answer sets the
 * session's sign-in state and the plan flags the build gates read. A silent task (the sign-in
 * command) asks for credentials when none are stored and reports a failed sign-in; the start-up
 * check without credentials asks nothing and only learns that no one is signed in.
 */
public class AuthenticateTask extends CalleraWorker
{
	private static final Logger log = Logger.getLogger(AuthenticateTask.class);
	private static final LanguagePack lang = LanguagePack.get();

	private final TaskManager taskManager;
	/**
	 * Set only after the dialog has been shown; without it, failures are logged but not shown to
	 * the user.
	 */
	private boolean prompted;
	private String username;
	private String password;
	private Properties answer;
	private String error;

	public AuthenticateTask(TaskManager taskManager, boolean silent)
	{
		this.taskManager = taskManager;
		username = Session.instance().getUsername();
		password = Session.instance().getPassword();

		// A stored username that is empty or equals "a" counts as no credentials, and both values
		// are cleared.
		if(username.isEmpty() || username.equals("a"))
		{
			username = "";
			password = "";

			// Without this flag the username stays "" rather than null, so the request is still
			// sent with empty fields.
			if(silent)
			{
				askForCredentials();
			}
		}
	}

	private void askForCredentials()
	{
		JTextField user = new JTextField(20);
		JPasswordField pass = new JPasswordField(20);
		JPanel p = new JPanel(new GridLayout(2, 2, 6, 6));
		p.add(new JLabel(lang.get("signin.username")));
		p.add(user);
		p.add(new JLabel(lang.get("signin.password")));
		p.add(pass);

		TaskManager.preShowDialog();
		int r = JOptionPane.showConfirmDialog(SW.get(), p, lang.get("signin.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		TaskManager.postShowDialog();

		prompted = true;
		// The username must be non-blank after trimming; the password may be empty. A cancel or
		// blank name leaves both values null.
		boolean given = r == JOptionPane.OK_OPTION && !user.getText().trim().isEmpty();
		username = given ? user.getText().trim() : null;
		password = given ? new String(pass.getPassword()) : null;
	}

	@Override
	public Integer doInBackground()
	{
		// Only a cancelled or blank prompt gets here; returning null makes the base class report
		// failure, and no request is made.
		if(username == null)
		{
			return null;
		}

		taskManager.showProgress(lang.get("signin.progress"));

		try
		{
			HttpURLConnection c = (HttpURLConnection) new URL(Addresses.getSignInURL()).openConnection();
			// The same session timeout bounds both connecting and reading.
			c.setConnectTimeout(Session.instance().getTimeout());
			c.setReadTimeout(Session.instance().getTimeout());
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Both values are form-encoded, so "ann lee" is sent as "ann+lee" and "&" becomes
			// "%26".
			String body = "username=" + URLEncoder.encode(username, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");

			try(OutputStream out = c.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}

			try(InputStream in = c.getInputStream())
			{
				answer = new Properties();
				// The whole body is read as UTF-8 text first, then Properties parses its key=value
				// lines.
				answer.load(new StringReader(IOUtils.toString(in, StandardCharsets.UTF_8)));
			}

			// Zero only means an answer arrived; whether the user is signed in is decided in done.
			return 0;
		}
		catch(IOException e)
		{
			log.warn("Sign-in failed: " + e.getMessage());
			error = e.getMessage();
			return null;
		}
	}

	@Override
	public void done(boolean status)
	{
		super.done(status);
		Session s = Session.instance();

		// No answer arrived. The error dialog appears only when the user was prompted and gave a
		// name, so cancelling the prompt stays quiet.
		if(!status)
		{
			s.put(Session.SIGN_IN, false);
			SW.get().getToolbar().showSignIn();

			if(prompted && username != null)
			{
				MessageDialog.showErrorDialog(lang.get("signin.error"), String.valueOf(error));
			}

			return;
		}

		// Missing keys default to signed out and plan none.
		boolean signedIn = Boolean.parseBoolean(answer.getProperty("signedin", "false"));
		String plan = answer.getProperty("plan", "none");
		s.put(Session.SIGN_IN, signedIn);
		// With plan=indie and signed in, FLASH_CACHE is true and IOS_CACHE false; studio sets
		// both; a signed-out answer clears both.
		s.put(Session.FLASH_CACHE, signedIn && (plan.equals("indie") || plan.equals("studio")));
		s.put(Session.IOS_CACHE, signedIn && plan.equals("studio"));
		// Unlike the plan flags, this one is taken from the answer whether or not the user is
		// signed in.
		s.put(Session.PLANS_CACHE, Boolean.parseBoolean(answer.getProperty("hadplan", "false")));

		if(signedIn)
		{
			// A missing group falls back to 3.
			s.put(Session.USERGROUP, Integer.parseInt(answer.getProperty("group", "3").trim()));
			s.put(Session.USERNAME, username);
			s.put(Session.PASSWORD, password);
			log.info("Signed in as " + username + " (plan: " + plan + ")");
		}
		else
		{
			SW.get().getToolbar().showSignIn();

			if(prompted)
			{
				MessageDialog.showErrorDialog(lang.get("signin.error"), answer.getProperty("message", ""));
			}
		}

		// Both answer branches persist the session; the failure branch returns before this and
		// does not save.
		s.save();
	}
}
