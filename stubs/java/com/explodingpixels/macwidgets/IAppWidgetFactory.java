// Stand-in for mac_widgets' IAppWidgetFactory. The served mac_widgets 0.9.5 lacks
// setIAppScrollBarButtonsSeparate, which SW calls, so this class takes the jar's class's place (it comes
// first on the class path) and builds the scroll bars from the jar's own IAppScrollBarUI. That UI has its
// arrow buttons together at one end; with separate buttons the look and feel's own scroll bars, whose
// buttons are at each end, are kept.
package com.explodingpixels.macwidgets;

import javax.swing.JScrollPane;

import com.explodingpixels.macwidgets.plaf.IAppScrollBarUI;

public class IAppWidgetFactory
{
	private static boolean buttonsSeparate;
	
	public static void setIAppScrollBarButtonsSeparate(boolean separate)
	{
		buttonsSeparate = separate;
	}
	
	public static JScrollPane makeIAppScrollPane(JScrollPane pane)
	{
		if(!buttonsSeparate)
		{
			pane.getVerticalScrollBar().setUI(new IAppScrollBarUI());
			pane.getHorizontalScrollBar().setUI(new IAppScrollBarUI());
		}
		return pane;
	}
}
