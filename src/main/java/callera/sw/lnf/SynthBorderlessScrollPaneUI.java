package callera.sw.lnf;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicScrollPaneUI;

/**
 * A scroll pane UI without the border the GTK look and feel draws around every scroll pane.
 */
public class SynthBorderlessScrollPaneUI extends BasicScrollPaneUI
{
	public static ComponentUI createUI(JComponent c)
	{
		return new SynthBorderlessScrollPaneUI();
	}
	
	@Override
	protected void installDefaults(javax.swing.JScrollPane scrollpane)
	{
		super.installDefaults(scrollpane);
		scrollpane.setBorder(BorderFactory.createEmptyBorder());
		scrollpane.setViewportBorder(null);
	}
}
