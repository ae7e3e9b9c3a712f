package callera.sw.util;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import callera.sw.loc.LanguagePack;

/**
 * A small window (not modal: the caller starts its work after showing it) that shows the file
 * being downloaded, its size and time left, and a progress bar. Updates may come from any thread.
 */
public class ProgressDialog extends JDialog
{
	private static final LanguagePack lang = LanguagePack.get();
	
	private final JLabel fileLabel = new JLabel(" ");
	private final JLabel sizeLabel = new JLabel(" ");
	private final ProgressBar bar = new ProgressBar();
	
	public ProgressDialog(Frame owner, String title)
	{
		super(owner, title, false);
		JPanel p = new JPanel(new BorderLayout(0, 6));
		p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		p.add(fileLabel, BorderLayout.NORTH);
		p.add(bar, BorderLayout.CENTER);
		p.add(sizeLabel, BorderLayout.SOUTH);
		add(p);
		setSize(360, 120);
		setResizable(false);
		setLocationRelativeTo(owner);
	}
	
	public void updateFile(int index, int count, String name)
	{
		String text = lang.get("progress.file", String.valueOf(index), String.valueOf(count), name);
		SwingUtilities.invokeLater(() -> fileLabel.setText(text));
	}
	
	public void updateFileSize(long kbRead, long kbTotal, long secondsLeft)
	{
		String text = lang.get("progress.size", String.valueOf(kbRead), String.valueOf(kbTotal), String.valueOf(Math.max(0, secondsLeft)));
		SwingUtilities.invokeLater(() -> sizeLabel.setText(text));
	}
	
	public void update(double percent)
	{
		SwingUtilities.invokeLater(() -> bar.update(percent));
	}
}
