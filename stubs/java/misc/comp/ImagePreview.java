// Stand-in for the bundled third-party helper misc.comp.ImagePreview: a file chooser accessory showing a thumbnail of the selected image.
package misc.comp;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

public class ImagePreview extends JComponent implements PropertyChangeListener
{
	private static final int SIZE = 100;

	private Image thumbnail;

	public ImagePreview(JFileChooser fc)
	{
		setPreferredSize(new Dimension(SIZE + 10, SIZE + 10));
		fc.addPropertyChangeListener(JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, this);
	}

	public void propertyChange(PropertyChangeEvent e)
	{
		File f = (File) e.getNewValue();
		thumbnail = null;
		if(f != null && f.isFile())
		{
			ImageIcon icon = new ImageIcon(f.getPath());
			int w = icon.getIconWidth(), h = icon.getIconHeight();
			if(w > 0 && h > 0)
			{
				double scale = Math.min(1.0, (double) SIZE / Math.max(w, h));
				thumbnail = icon.getImage().getScaledInstance(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)), Image.SCALE_SMOOTH);
				thumbnail = new ImageIcon(thumbnail).getImage();
			}
		}
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		if(thumbnail != null)
			g.drawImage(thumbnail, (getWidth() - thumbnail.getWidth(null)) / 2, (getHeight() - thumbnail.getHeight(null)) / 2, null);
	}
}
