/*
 * Builds a two-column grid of labels and editors for a scene's X and Y gravity and its background
 * colour. Each change is written straight into the scene's model, and then the caller's onChange
 * callback runs so the owner can mark the document changed and repaint. It also works out the next
 * free scene ID from both the game's saved scenes and the workspace's open scenes.
 */
package callera.sw.editors.scene.dialogs;

import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import com.jidesoft.combobox.ColorComboBox;

import callera.core.lib.Game;
import callera.sw.SW;
import callera.core.lib.background.ColorBackground;
import callera.core.lib.scene.SceneModel;
import callera.sw.editors.font.FontPage;
import callera.sw.editors.scene.EditorSceneModel;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;

/**
 * A scene's gravity and background colour.
 */
public class ScenePropertiesPanel extends JPanel
{
	private static final LanguagePack lang = LanguagePack.get();

	public ScenePropertiesPanel(final EditorSceneModel scene, final Runnable onChange)
	{
		super(new GridLayout(0, 2, 6, 6));
		setOpaque(false);
		final SceneModel m = scene.getModel();

		final JSpinner gravX = new JSpinner(new SpinnerNumberModel(m.getXGravity(), -1000.0, 1000.0, 1.0));
		final JSpinner gravY = new JSpinner(new SpinnerNumberModel(m.getYGravity(), -1000.0, 1000.0, 1.0));
		// Both listeners pass both spinner values because setGravity takes the pair, so the axis
		// that did not change is sent again with its shown value.
		gravX.addChangeListener(e ->
		{
			m.setGravity(((Number) gravX.getValue()).floatValue(), ((Number) gravY.getValue()).floatValue());
			onChange.run();
		});
		gravY.addChangeListener(e ->
		{
			m.setGravity(((Number) gravX.getValue()).floatValue(), ((Number) gravY.getValue()).floatValue());
			onChange.run();
		});

		final ColorComboBox color = FontPage.createColorBox(true);

		// The box is left unselected for an empty colour background or for a background of any
		// other kind.
		if(m.getColorBackground() instanceof ColorBackground && !((ColorBackground) m.getColorBackground()).isEmpty())
		{
			ColorBackground c = (ColorBackground) m.getColorBackground();
			color.setSelectedColor(new Color(c.getRed(), c.getGreen(), c.getBlue()));
		}

		color.addActionListener(e ->
		{
			Color c = color.getSelectedColor();

			// A cleared selection gives null, and the scene's background then stays as it was.
			if(c != null)
			{
				scene.setColorBackground(new ColorBackground(c.getRed(), c.getGreen(), c.getBlue()));
				onChange.run();
			}
		});

		add(UI.createLabel(lang.get("scene.props.gravx")));
		add(gravX);
		add(UI.createLabel(lang.get("scene.props.gravy")));
		add(gravY);
		add(UI.createLabel(lang.get("scene.props.bg")));
		add(color);
	}

	/**
	 * One more than the highest scene ID of the game (0 for a game without scenes).
	 */
	public static int nextSceneID(Game game)
	{
		// Starting at -1 makes the result 0 when neither loop finds an ID; for example, saved IDs
		// 0 and 3 with an unsaved open scene 5 give 6.
		int id = -1;

		for(int i : game.getSceneMap().keySet())
		{
			id = Math.max(id, i);
		}

		// A new scene joins the game when first saved, so new scenes still unsaved hold IDs too.
		for(int open : SW.get().getWorkspace().getAllOpenedResourcesOfType(SceneModel.class).keySet())
		{
			id = Math.max(id, open);
		}

		return id + 1;
	}
}
