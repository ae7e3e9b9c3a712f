package callera.sw.editors.snippet.designer;

import javax.swing.JComponent;
import javax.swing.JPanel;

import callera.sw.util.comp.menus.DelayedMenu;

/**
 * Makes the entry of a block menu for one definition.
 */
public interface MenuPanelFactory
{
	public JPanel createMenuPanel(JComponent popupMenu, DelayedMenu parentMenu, Definition d);
}
