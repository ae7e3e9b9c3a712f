/*
 * Builds a toolbar panel with action buttons, a combo box of launch configurations and a sign-in
 * button that starts hidden, and paints a vertical gradient behind them. refreshTestGame fills the
 * combo box from the visible configurations in the quick list and selects the one whose path key
 * matches the session's current-platform value, falling back to the default configuration. When
 * the user picks an item, its path key is written back to the session. The refreshing flag keeps
 * refreshTestGame's own model changes from being written back. gainedFocus and lostFocus switch
 * the gradient between two colour pairs.
 */
package callera.sw.app;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import com.polydes.common.nodes.NodeUtils;

import callera.sw.SW;
import callera.sw.Session;
import callera.sw.actions.Actions;
import callera.sw.lnf.Theme;
import callera.sw.prefs.runconfigs.LaunchConfig;
import callera.sw.prefs.runconfigs.LaunchConfigurations;
import callera.sw.util.UI;

/**
 * The bar above the workspace: save, the test game button with the launch config it uses (from
 * the Quick List; the choice is kept in the session), and sign-in.
 */
public class ApplicationToolbar extends JPanel
{
	private final DefaultComboBoxModel<LaunchConfig> configs = new DefaultComboBoxModel<LaunchConfig>();
	private final JComboBox<LaunchConfig> configChooser = new JComboBox<LaunchConfig>(configs);
	private final AbstractButton signIn;
	/**
	 * Chooses the gradient colour pair in paintComponent; the bar starts out painted as focused.
	 */
	private boolean focused = true;
	/**
	 * True only while refreshTestGame rebuilds the model. Removing, adding and selecting elements
	 * there all fire SELECTED item events, and without this guard they would overwrite the stored
	 * choice.
	 */
	private boolean refreshing;

	public ApplicationToolbar()
	{
		super(new FlowLayout(FlowLayout.LEFT, 6, 4));
		setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Theme.BORDER_COLOR));

		add(UI.createMacButton(Actions.getAction("menu.file.new.game")));
		add(UI.createMacButton(Actions.getAction("menu.file.savegame")));
		add(Box.createHorizontalStrut(12));
		add(UI.createMacButton(Actions.getAction("menu.file.preview")));
		add(configChooser);
		add(Box.createHorizontalStrut(12));
		signIn = UI.createMacButton(Actions.getAction("menu.file.signin"));
		signIn.setVisible(false);
		add(signIn);

		configChooser.addItemListener(e ->
		{
			if(!refreshing && e.getStateChange() == ItemEvent.SELECTED)
			{
				String key = ((LaunchConfig) e.getItem()).getPathkey();
				// A configuration with no path key is stored as an empty string, which no
				// configuration's non-null key is compared against in refreshTestGame.
				Session.instance().put(Session.CURR_PLATFORM, key == null ? "" : key);
			}
		});
	}

	/**
	 * Offers the sign-in button, for a session without a signed-in user.
	 */
	public void showSignIn()
	{
		signIn.setVisible(true);
		revalidate();
	}

	public void gainedFocus()
	{
		focused = true;
		// This line can hide the button but never show it: it stays visible only if it already was
		// and no user is signed in. showSignIn is the only call that makes it visible.
		signIn.setVisible(!Session.instance().isSignedIn() && signIn.isVisible());
		repaint();
	}

	public void lostFocus()
	{
		focused = false;
		repaint();
	}

	public LaunchConfig getPreviewLaunchConfig()
	{
		LaunchConfig lc = (LaunchConfig) configChooser.getSelectedItem();
		// The selected item is null when the quick list gave no entries, so the default
		// configuration is used instead.
		return lc != null ? lc : SW.get().getLaunchConfigurations().getDefaultLaunchConfig();
	}

	/**
	 * Refills the chooser from the Quick List, keeping the stored choice when it is still there.
	 */
	public void refreshTestGame()
	{
		LaunchConfigurations lcs = SW.get().getLaunchConfigurations();

		if(lcs.getQuickList() == null)
		{
			return;
		}

		List<LaunchConfig> found = new ArrayList<LaunchConfig>();
		NodeUtils.recursiveRun(lcs.getQuickList(), leaf ->
		{
			// The same configuration can sit under several leaves; contains (equals) keeps one
			// entry per configuration, in first-seen order.
			if(leaf.getUserData() instanceof LaunchConfig && ((LaunchConfig) leaf.getUserData()).isVisible() && !found.contains(leaf.getUserData()))
			{
				found.add((LaunchConfig) leaf.getUserData());
			}
		});

		String stored = Session.instance().fetchString(Session.CURR_PLATFORM);
		LaunchConfig selected = lcs.getDefaultLaunchConfig();

		for(LaunchConfig lc : found)
		{
			// The loop does not break, so if several configurations share the stored key, the last
			// one wins.
			if(lc.getPathkey() != null && lc.getPathkey().equals(stored))
			{
				selected = lc;
			}
		}

		refreshing = true;
		configs.removeAllElements();

		for(LaunchConfig lc : found)
		{
			configs.addElement(lc);
		}

		// The fallback default is selected only if it is in the list. Otherwise the model keeps
		// the first element, which DefaultComboBoxModel selects when an element is added to an
		// empty model.
		if(selected != null && found.contains(selected))
		{
			configs.setSelectedItem(selected);
		}

		refreshing = false;
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		Color top = focused ? Theme.BUTTON_BAR_START : Theme.LIGHT_BUTTON_BAR_START;
		Color bottom = focused ? Theme.BUTTON_BAR_END : Theme.LIGHT_BUTTON_BAR_END;
		// Runs from y = 0 to the panel height, so the colour changes top to bottom and is uniform
		// across the width.
		g2.setPaint(new GradientPaint(0, 0, top, 0, getHeight(), bottom));
		g2.fillRect(0, 0, getWidth(), getHeight());
	}
}
