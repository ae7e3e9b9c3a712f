/*
 * Edits a background's frames through an AnimationEditor and its repeat flag through a checkbox,
 * and both report through changed(). After frame edits, the background takes its size from the
 * first frame and its scaled images are dropped. markAsMustWrite forwards to the background.
 */
package callera.sw.editors.background;

import java.awt.BorderLayout;
import java.awt.Image;

import javax.swing.JCheckBox;

import callera.sw.app.doc.CalleraDoc;
import callera.sw.data.EditableBackground;
import callera.sw.editors.ResourceTab;
import callera.sw.editors.animation.AnimationEditor;
import callera.sw.editors.scene.SceneTab;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;

/**
 * The tab of a background: its frames and whether it repeats.
 */
public class BackgroundTab extends ResourceTab
{
	private static final LanguagePack lang = LanguagePack.get();

	private final EditableBackground background;

	public BackgroundTab(CalleraDoc doc, final EditableBackground background)
	{
		super(doc);
		this.background = background;
		// Images load before the AnimationEditor is built, because its constructor reads frame
		// images at once to draw the thumbnails.
		background.loadImages();

		final JCheckBox repeats = new JCheckBox(lang.get("background.repeats"), background.isRepeating());
		repeats.setOpaque(false);
		repeats.setForeground(Theme.TEXT_COLOR);
		repeats.addActionListener(e ->
		{
			background.setRepeating(repeats.isSelected());
			changed();
		});

		add(new AnimationEditor(background.getAnimation(), this::framesChanged), BorderLayout.CENTER);
		add(repeats, BorderLayout.NORTH);
	}

	/**
	 * The background takes the size of its first frame.
	 */
	private void framesChanged()
	{
		Image first = background.getAnimation().getImage(0);

		// With no first-frame image the size stays as it was.
		if(first != null)
		{
			background.setSize(first.getWidth(null), first.getHeight(null));
		}

		background.unloadScaledImages();
		changed();
	}

	@Override
	protected void markAsMustWrite()
	{
		background.markAsMustWrite();
	}

	/**
	 * Adds the background as the bottom layer of a scene the user picks.
	 */
	public static void attach(final EditableBackground background)
	{
		SceneTab.openChosenScene(tab -> tab.getCanvas().getModel().addBackgroundLayer(background));
	}
}
