package callera.sw.app.doc;

import com.jidesoft.swing.JideTabbedPane;

/**
 * Set up by the Workspace on each tabbed pane that its DocumentPane creates.
 */
public interface TabbedPaneCustomizer
{
	public void customize(JideTabbedPane tabbedPane);
}
