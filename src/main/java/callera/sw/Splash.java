/*
 * Shows a borderless window with an image in the center and, in the startup form, a status label
 * at the bottom that setMessage updates. The private constructor places only the image, so the
 * About form from displaySplash has no status line and closes on a click.
 */
package callera.sw;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import callera.sw.util.Loader;

/**
 * The splash window shown while the program starts: the splash image and a status line.
 */
public class Splash extends JWindow
{
	private final JLabel status = new JLabel(" ");
	
	public Splash() throws IOException
	{
		this(Loader.getResource("res/global/splash.png"));
		add(status, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
	}
	
	private Splash(URL image)
	{
		getContentPane().setBackground(Color.WHITE);
		add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
		status.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
	}
	
	public void setMessage(String message)
	{
		// The text change is queued on the event dispatch thread, so startup code on other threads
		// can call this, and the label updates after the call returns.
		SwingUtilities.invokeLater(() -> status.setText(message));
	}
	
	public void disposeSplash()
	{
		setVisible(false);
		dispose();
	}
	
	/**
	 * Shows the image alone (the About box); a click closes it.
	 */
	public static void displaySplash(URL image)
	{
		Splash s = new Splash(image);
		s.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				s.disposeSplash();
			}
		});
		s.pack();
		s.setLocationRelativeTo(null);
		s.setVisible(true);
	}
}
