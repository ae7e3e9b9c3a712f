/*
 * Signs in through AuthenticateTask while a TestServer runs, then starts a publishing build for a
 * standalone platform and checks that it is refused. The refusal shows as a GenericImageDialog,
 * and no Haxe project directory is written. The session keys the test changes are saved first and
 * put back in the finally block, so later tests keep the earlier sign-in state. Keys that held
 * null before are left as the test set them.
 */
package callera.sw.app.tasks;

import static callera.sw.TestProgram.onEdt;
import static callera.sw.TestProgram.waitFor;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import com.polydes.common.nodes.DefaultBranch;
import com.polydes.common.nodes.DefaultLeaf;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.TestProgram;
import callera.sw.TestServer;
import callera.sw.TestUI;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.util.Locations;
import callera.sw.util.comp.GenericImageDialog;

/**
 * Signed in with the service's stand-in, a user has no paid plan: publishing builds stay refused.
 */
public class AuthenticateTaskTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		TestProgram.start();
	}
	
	@Test
	public void signedInWithoutPlanPublishingIsRefused() throws Exception
	{
		Session.SessionKey[] keys = {Session.USERNAME, Session.PASSWORD, Session.SIGN_IN, Session.FLASH_CACHE, Session.IOS_CACHE, Session.PLANS_CACHE, Session.USERGROUP};
		Map<Session.SessionKey, Object> saved = new HashMap<Session.SessionKey, Object>();
		for(Session.SessionKey k : keys)
			saved.put(k, Session.instance().getMap().get(k.id));
		TestServer server = new TestServer();
		try
		{
			TestProgram.createGame("Gate Game");
			Session.instance().put(Session.USERNAME, "tester");
			Session.instance().put(Session.PASSWORD, "secret");
			Session.instance().put(Session.SIGN_IN, false);
			AuthenticateTask task = new AuthenticateTask(SW.get().getTaskManager(), false);
			// Only the start of the task happens inside onEdt; the sign-in flag is polled
			// afterwards because the result arrives later.
			onEdt(() -> { SW.get().getTaskManager().run(task); return null; });
			// The task's result reaches the session on the event thread, after the task is done.
			waitFor(() -> Session.instance().fetchBool(Session.SIGN_IN));
			
			// A desktop build for publishing shows the offer instead: no Haxe project is written.
			LaunchConfig lc = find(SW.get().getLaunchConfigurations().getPublishConfigurations());
			// invokeLater rather than onEdt leaves the test thread free to find and close the
			// dialog that the build call shows.
			SwingUtilities.invokeLater(() -> SW.get().getApp().runGenericHX(lc, lc.getBuildConfig()));
			TestUI.close(GenericImageDialog.class, null);
			// The path is taken from the current game, so it checks that exactly this game got no
			// project folder.
			assertFalse(new File(Locations.getHXProjectDir(Game.getGame())).exists());
		}
		finally
		{
			TestProgram.closeGame();
			server.stop();
			for(Session.SessionKey k : keys)
				if(saved.get(k) != null)
					Session.instance().put(k, saved.get(k));
		}
	}
	
	/**
	 * Searches depth-first through nested branches and returns the first config that is both
	 * standalone and publishing, or null. A sub-branch with no match returns null, and the loop
	 * then goes on to the next item.
	 */
	private static LaunchConfig find(DefaultBranch branch)
	{
		for(DefaultLeaf leaf : branch.getItems())
		{
			LaunchConfig lc = leaf instanceof DefaultBranch ? find((DefaultBranch) leaf) : (LaunchConfig) leaf.getUserData();
			if(lc != null && lc.getBuildConfig().platform.isStandalone() && lc.getBuildConfig().isPublishing())
				return lc;
		}
		return null;
	}
}
