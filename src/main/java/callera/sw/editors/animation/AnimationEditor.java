/*
 * Edits the X1 frame list of one animation through a thumbnail strip, a duration spinner and add,
 * paste and remove buttons. The list model mirrors anim.getFrames(Scale.X1) index for index, so a
 * list selection index is a frame index, and refresh rebuilds the model after each structural
 * change. Structural edits go through Handler.framesChanged, which lays the animation out as one
 * row, drops its scaled images, redraws the strip and runs onChange. Duration edits write the
 * frame directly and run onChange without a rebuild.
 */
package callera.sw.editors.animation;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;

import callera.core.lib.Game.Scale;
import callera.sw.app.TaskManager;
import callera.sw.data.EditableAnimation;
import callera.sw.data.Frame;
import callera.sw.editors.font.FontPage;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.UI;
import callera.sw.util.gfx.ImageUtil;

/**
 * The frames of one animation (at X1) in a strip: add a frame from a file or the clipboard,
 * remove one, set a frame's duration. Every change is reported to the owner, which marks its
 * document dirty; the other scales are remade from X1 when the resource is written.
 */
public class AnimationEditor extends JPanel
{
	private static final Logger log = Logger.getLogger(AnimationEditor.class);
	private static final LanguagePack lang = LanguagePack.get();
	private static final int ICON_SIZE = 64;

	private final EditableAnimation anim;
	private final Runnable onChange;
	private final DefaultListModel<ImageIcon> model = new DefaultListModel<ImageIcon>();
	private final JList<ImageIcon> list = new JList<ImageIcon>(model);
	/**
	 * createSpinner takes max first, so this spinner runs from 1 to 100000 and starts at 1.
	 */
	private final JSpinner duration = FontPage.createSpinner(100000, 1);
	private final Handler handler = new Handler();

	public AnimationEditor(EditableAnimation anim, Runnable onChange)
	{
		super(new BorderLayout());
		this.anim = anim;
		this.onChange = onChange;
		setOpaque(false);

		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		list.setVisibleRowCount(1);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Selecting a frame loads its duration into the spinner; the spinner listener then finds
		// the value equal to the frame's, so it neither writes nor runs onChange.
		list.addListSelectionListener(e ->
		{
			int i = list.getSelectedIndex();
			if(i >= 0)
				duration.setValue(anim.getDuration(i));
		});
		duration.addChangeListener(e ->
		{
			int i = list.getSelectedIndex();
			// The equality check keeps programmatic setValue calls from marking the document
			// dirty; i < 0 means no frame is selected, so the value is ignored.
			if(i >= 0 && anim.getDuration(i) != (Integer) duration.getValue())
			{
				anim.getFrames(Scale.X1).get(i).setDuration((Integer) duration.getValue());
				onChange.run();
			}
		});

		JButton add = new JButton(lang.get("anim.frame.add"));
		add.addActionListener(e -> handler.addFromFile());
		JButton paste = new JButton(lang.get("anim.frame.paste"));
		paste.addActionListener(e -> handler.pasteImage());
		JButton remove = new JButton(lang.get("anim.frame.remove"));
		remove.addActionListener(e -> handler.removeFrame());

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.setBackground(Theme.EDITOR_BG_COLOR);
		buttons.add(add);
		buttons.add(paste);
		buttons.add(remove);
		buttons.add(UI.createLabel(lang.get("anim.frame.duration")));
		buttons.add(FontPage.wrapSpinner(duration, "ms"));

		add(new JScrollPane(list), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		refresh();
	}

	public Handler getHandler()
	{
		return handler;
	}

	public EditableAnimation getAnimation()
	{
		return anim;
	}

	public void refresh()
	{
		model.clear();
		ArrayList<Frame> frames = anim.getFrames(Scale.X1);

		// A null frame list leaves the strip empty instead of failing.
		for(int i = 0; frames != null && i < frames.size(); i++)
		{
			Image img = frames.get(i).getImage();
			// A frame without an image still gets an empty icon, so model indexes stay aligned
			// with frame indexes.
			model.addElement(img == null ? new ImageIcon() : new ImageIcon(ImageUtil.downsize(img, ICON_SIZE)));
		}
	}

	/**
	 * The frame operations (also reached from a drop on the editor).
	 */
	public class Handler
	{
		/**
		 * Adds the image on the clipboard as a frame after the selected one (or at the end).
		 */
		public void pasteImage()
		{
			try
			{
				Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);

				if(t != null && t.isDataFlavorSupported(DataFlavor.imageFlavor))
				{
					// The clipboard Image goes through ImageUtil.getBufferedImage because addFrame
					// takes a BufferedImage.
					addFrame(ImageUtil.getBufferedImage((Image) t.getTransferData(DataFlavor.imageFlavor)));
				}
			}
			catch(UnsupportedFlavorException | IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}

		void addFromFile()
		{
			TaskManager.preShowDialog();
			File f = UI.showOpenImageChooser(lang.get("anim.frame.add"));
			TaskManager.postShowDialog();

			try
			{
				if(f != null)
					addFrame(ImageUtil.readRasterImage(f));
			}
			catch(IOException e)
			{
				log.error(e.getMessage(), e);
			}
		}

		void removeFrame()
		{
			int i = list.getSelectedIndex();

			if(i >= 0)
			{
				anim.removeFrame(i);
				framesChanged();
			}
		}

		private void addFrame(BufferedImage img)
		{
			ArrayList<Frame> frames = anim.getFrames(Scale.X1);
			// Inserts after the selection or appends when nothing is selected: with three frames
			// and frame 0 selected the new one lands at index 1, and with none selected at index
			// 3. Each new frame starts at 100 ms.
			int at = list.getSelectedIndex() < 0 ? frames.size() : list.getSelectedIndex() + 1;
			frames.add(at, new Frame(img, 100));
			framesChanged();
			// Selecting comes after framesChanged because refresh clears the model and with it the
			// selection; it also loads the new frame's duration into the spinner.
			list.setSelectedIndex(at);
		}

		/**
		 * The frames are written as one strip, and the other scales are remade from X1.
		 */
		private void framesChanged()
		{
			// Math.max keeps the layout one column wide after the last frame is removed.
			anim.setLayout(Math.max(1, anim.getNumFrames()), 1);
			anim.unloadScaledImages();
			refresh();
			onChange.run();
		}
	}
}
