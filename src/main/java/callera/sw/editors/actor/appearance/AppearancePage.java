/*
 * Lets the user manage an actor sprite's animations in a list and edit the frames of the selected
 * one. The list model is filled from the sprite once and then kept in step by hand: each add and
 * remove changes both the sprite and the model. Selecting an entry swaps in a new AnimationEditor.
 * Structural changes and frame edits end in spriteChanged(), which resizes the sprite, marks its
 * files for writing and dirties the document.
 */
package callera.sw.editors.actor.appearance;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.util.HashMap;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import callera.core.lib.Game.Scale;
import callera.sw.data.EditableAnimation;
import callera.sw.data.EditableSprite;
import callera.sw.data.Frame;
import callera.sw.editors.actor.ActorTab;
import callera.sw.editors.animation.AnimationEditor;
import callera.sw.loc.LanguagePack;

/**
 * An actor's animations: a list (add, rename, remove, make default) and the frames of the
 * selected one in an AnimationEditor.
 */
public class AppearancePage extends JPanel
{
	private static final LanguagePack lang = LanguagePack.get();

	private final ActorTab tab;
	private final EditableSprite sprite;
	/**
	 * Mirrors the sprite's animations in order. It is never refreshed from the sprite, so changes
	 * have to go through this page.
	 */
	private final DefaultListModel<EditableAnimation> model = new DefaultListModel<EditableAnimation>();
	private final JList<EditableAnimation> list = new JList<EditableAnimation>(model);
	private final JPanel framesHolder = new JPanel(new BorderLayout());

	public AppearancePage(ActorTab tab, EditableSprite sprite)
	{
		super(new BorderLayout());
		this.tab = tab;
		this.sprite = sprite;
		setOpaque(false);
		framesHolder.setOpaque(false);

		for(EditableAnimation a : sprite.getAnimations())
		{
			model.addElement(a);
		}

		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.addListSelectionListener(e -> showSelected());

		JButton add = new JButton(lang.get("actor.anim.new"));
		add.addActionListener(e -> newAnimation(null));
		JButton rename = new JButton(lang.get("actor.anim.rename"));
		rename.addActionListener(e -> rename());
		JButton remove = new JButton(lang.get("actor.anim.remove"));
		remove.addActionListener(e -> remove());
		JButton makeDefault = new JButton(lang.get("actor.anim.default"));
		makeDefault.addActionListener(e ->
		{
			if(list.getSelectedValue() != null)
			{
				sprite.setDefaultAnimation(list.getSelectedValue().getID());
				spriteChanged();
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.setOpaque(false);
		buttons.add(add);
		buttons.add(rename);
		buttons.add(remove);
		buttons.add(makeDefault);

		JPanel left = new JPanel(new BorderLayout());
		left.add(new JScrollPane(list), BorderLayout.CENTER);
		left.add(buttons, BorderLayout.SOUTH);

		add(left, BorderLayout.WEST);
		add(framesHolder, BorderLayout.CENTER);

		// Selecting index 0 fires the listener, which shows the first animation's editor.
		if(!model.isEmpty())
		{
			list.setSelectedIndex(0);
		}
	}

	/**
	 * Adds an animation, with the image as its first frame when one is given, and selects it.
	 */
	public void newAnimation(BufferedImage img)
	{
		int id = sprite.nextAnimationID();
		// The name comes from the language pack with the ID filled in. The animation loops, is not
		// synced and starts with no shapes.
		EditableSprite.Animation a = new EditableSprite.Animation(sprite.getReferenceCopy(), id, lang.get("actor.anim.name", String.valueOf(id)), new HashMap<>(), true, false);

		if(img != null)
		{
			// The image becomes one 100 ms frame, at scale X1 only.
			a.addFrame(new Frame(img, 100), Scale.X1);
		}

		sprite.addAnimation(a);

		// Once every animation was removed, the default names none: the new one takes its place.
		if(sprite.getAnimation(sprite.getDefaultAnimation()) == null)
		{
			sprite.setDefaultAnimation(id);
		}

		// Selecting the new entry fires showSelected(), so its editor opens at once.
		model.addElement(a);
		list.setSelectedValue(a, true);
		spriteChanged();
	}

	private void rename()
	{
		EditableAnimation a = list.getSelectedValue();
		// A cancelled dialog returns null, and a blank name is ignored; names are trimmed.
		String name = a == null ? null : JOptionPane.showInputDialog(this, lang.get("actor.anim.rename"), a.getName());

		if(name != null && !name.trim().isEmpty())
		{
			a.setName(name.trim());
			list.repaint();
			// Only the name changed, so the document is dirtied without marking the sprite's
			// images for writing.
			tab.changed();
		}
	}

	private void remove()
	{
		EditableAnimation a = list.getSelectedValue();

		if(a != null)
		{
			sprite.removeAnimation(a.getID());
			// Removing the selected element clears the selection, which empties the editor area.
			model.removeElement(a);

			// The default moves to the first remaining animation. With none left, it keeps the
			// removed ID until newAnimation() replaces it.
			if(sprite.getDefaultAnimation() == a.getID() && !model.isEmpty())
			{
				sprite.setDefaultAnimation(model.get(0).getID());
			}

			spriteChanged();
		}
	}

	private void showSelected()
	{
		framesHolder.removeAll();
		EditableAnimation a = list.getSelectedValue();

		if(a != null)
		{
			framesHolder.add(new AnimationEditor(a, this::spriteChanged), BorderLayout.CENTER);
		}

		// Needed after removeAll/add so that layout and painting show the swapped editor.
		framesHolder.revalidate();
		framesHolder.repaint();
	}

	/**
	 * The sprite takes the frame size of its default animation.
	 */
	private void spriteChanged()
	{
		EditableAnimation def = sprite.getAnimation(sprite.getDefaultAnimation());
		// Frame 0 may be null when images are not loaded or the animation is empty; the sprite
		// then keeps its size.
		Image first = def == null ? null : def.getImage(0);

		if(first != null)
		{
			sprite.setSize(first.getWidth(null), first.getHeight(null));
		}

		// setSize() has already cleared the memory estimate. Marking for writing then stops loads
		// and unloads from replacing the edited images.
		sprite.markAsMustWrite();
		tab.changed();
	}
}
