package callera.sw.util.comp;

import java.awt.Graphics;

import javax.swing.JToggleButton;

/**
 * A toggle button painted as a GroupButton; selected means pressed in.
 */
public class GroupToggleButton extends JToggleButton
{
	private final GroupButton painter;
	private boolean rolloverOnly;
	
	public GroupToggleButton(int position)
	{
		painter = new GroupButton(position);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setBorderPainted(false);
		setOpaque(false);
		setForeground(painter.getForeground());
		setBorder(painter.getBorder());
	}
	
	/**
	 * Paints the button only while the mouse is over it or it is selected.
	 */
	public void switchToRolloverOnly()
	{
		rolloverOnly = true;
		setRolloverEnabled(true);
		repaint();
	}
	
	@Override
	protected void paintComponent(Graphics g)
	{
		if(!rolloverOnly || getModel().isRollover() || isSelected())
		{
			painter.setSize(getSize());
			painter.getModel().setSelected(isSelected());
			painter.getModel().setRollover(getModel().isRollover());
			painter.getModel().setPressed(getModel().isPressed());
			painter.setEnabled(isEnabled());
			painter.setText(null);
			painter.setIcon(null);
			painter.paint(g);
		}
		super.paintComponent(g);
	}
}
