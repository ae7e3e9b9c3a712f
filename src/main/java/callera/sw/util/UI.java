/*
 * Static factory and helper methods that build the application's Swing pieces so that screens
 * share one look: prompt dialogs, white labels, scroll panes, gradient button bars, buttons and
 * menu items styled per operating system, JIDE docking frames and docking-manager setup, file,
 * image and sound choosers, extension filters, source-list items, a clipboard image reader and a
 * combined change listener. Most builders read fonts from SW.get(), colors from Theme and
 * localized text from the shared LanguagePack, and many branch on Util's operating-system checks.
 * The only mutable shared state is lastDirectoryUsed, which every chooser reads as its start
 * folder and updates after an approved choice.
 */
package callera.sw.util;

import com.explodingpixels.macwidgets.IAppWidgetFactory;
import com.explodingpixels.macwidgets.MacButtonFactory;
import com.explodingpixels.macwidgets.SourceListItem;
import com.explodingpixels.macwidgets.plaf.EmphasizedLabelUI;
import com.explodingpixels.macwidgets.plaf.PreferencesTabBarButtonUI;
import com.explodingpixels.macwidgets.plaf.UnifiedToolbarButtonUI;
import com.explodingpixels.painter.ImagePainter;
import com.explodingpixels.widgets.WindowDragger;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.PaintPanel;
import com.jidesoft.swing.StyledLabelBuilder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.basic.BasicGraphicsUtils;

import misc.comp.ImagePreview;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

import callera.core.engine.sound.ISoundClip;
import callera.core.lib.Folder;
import callera.sw.SW;
import callera.sw.actions.Actions;
import callera.sw.actions.SAction;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.loc.Mnemonic;
import callera.sw.util.comp.GenQuickListFilterField;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.GroupToggleButton;
import callera.sw.util.comp.TabGroupButton;
import callera.sw.util.comp.TabGroupButton2;
import callera.sw.util.dg.YesNoCancelQuestionDialog;
import callera.sw.util.dg.YesNoQuestionDialog;
import callera.sw.util.filechooser.ImageFileView;

public final class UI 
{
	/**
	 * Private so the class is used only through its static members.
	 */
	private UI()
	{		
	}

	private static final Logger log = Logger.getLogger(UI.class);
	/**
	 * Fetched once at class load and shared by every builder that localizes a key or a title.
	 */
	private static final LanguagePack lang = LanguagePack.get();
		
	
	/**
	 * Answer returned by every prompt helper below; the two-button prompts can return only two of
	 * the three values.
	 */
	public static enum Choice
	{
		YES,
		NO,
		CANCEL
	}
	
	public static Choice showYesNoPrompt(String title, String msg)
	{
		return YesNoQuestionDialog.showYesNoPrompt(title, msg);
	}
	
	public static Choice showYesNoPrompt(String title, String msg, String yesText, String noText)
	{
		return YesNoQuestionDialog.showYesNoPrompt(title, msg, yesText, noText);
	}
	
	public static Choice showYesCancelPrompt(String title, String msg)
	{
		return YesNoQuestionDialog.showYesCancelPrompt(title, msg);
	}
	
	public static Choice showYesCancelPrompt(String title, String msg, String yesText, String cancelText)
	{
		return YesNoQuestionDialog.showYesCancelPrompt(title, msg, yesText, cancelText);
	}
	
	public static Choice showYesNoCancelPrompt(String title, String msg)
	{
		return YesNoCancelQuestionDialog.showYesNoCancelPrompt(title, msg);
	}
	
	public static Choice showYesNoCancelPrompt(String title, String msg, String yesText, String noText, String cancelText)
	{
		return YesNoCancelQuestionDialog.showYesNoCancelPrompt(title, msg, yesText, noText, cancelText);
	}
	
	//Utilities
	
	public static JLabel createLabel(String text)
	{ 
		// Wraps the text in JIDE styled-label markup that sets a white color, so characters in the
		// text that the markup syntax uses are read as markup, not shown.
		return StyledLabelBuilder.createStyledLabel("{" + text + ":f:white}");
	}
	
	public static JLabel createBoldLabel(String text)
	{
		// An empty string gives a plain JLabel with default font and color; a null text throws
		// NullPointerException here.
		if(text.length() == 0)
		{
			return new JLabel();
		}
		
		JLabel label = new JLabel(text);
		label.setFont(SW.get().getFonts().getBoldFont());
		label.setForeground(Color.WHITE);		
		return label;
	}

	public static JScrollPane createScrollPane(Component component)
	{
		// The vertical bar is always shown, so content width does not jump when the content grows
		// past the viewport.
		JScrollPane pane = new JScrollPane(component);
		pane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		if(Util.isMacOSXYosemiteOrNewer()) {
			pane.setBorder(BorderFactory.createEmptyBorder());
		} else {
			// On older systems the pane is replaced by the iApp-styled one, and the later calls
			// act on the returned pane.
			pane = IAppWidgetFactory.makeIAppScrollPane(pane);
		}
		
		// 24 pixels per arrow or wheel step in both directions.
		pane.getHorizontalScrollBar().setUnitIncrement(24);
		pane.getVerticalScrollBar().setUnitIncrement(24);
		
		// The lower-right corner gets an image that matches the scroll-bar style picked above, so
		// the gap between the two bars is not left blank.
		if(Util.isMacOSXYosemiteOrNewer()) {
			pane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, new ImageComp(Loader.loadIcon("res/ui/scrollpane_corner.png").getImage()));
		} else {
			pane.setCorner(JScrollPane.LOWER_RIGHT_CORNER, new ImageComp(new ImageIcon(IAppWidgetFactory.class.getResource("/com/explodingpixels/macwidgets/images/iapp_scrollpane_corner.png")).getImage()));
		}
		return pane;
	}
	
	public static PaintPanel createButtonPanel()
	{
		PaintPanel buttonPanel = new PaintPanel();
		// Horizontal bar: children run left to right on BoxLayout X_AXIS over the theme's
		// button-bar gradient.
		buttonPanel.setVertical(true);
		buttonPanel.setStartColor(Theme.BUTTON_BAR_START);
		buttonPanel.setEndColor(Theme.BUTTON_BAR_END);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		return buttonPanel;
	}
	
	public static PaintPanel createButtonPanel(Border b)
	{
		// Reuses the plain bar so gradient and layout match; only the border is added.
		PaintPanel buttonPanel = UI.createButtonPanel();
		buttonPanel.setBorder(b);
		return buttonPanel;		
	}

	public static PaintPanel createVerticalButtonPanel(Border b)
	{
		PaintPanel buttonPanel = new PaintPanel();
		buttonPanel.setBorder(b);
		// The gradient flag is the opposite of the horizontal bar's, while children stack top to
		// bottom.
		buttonPanel.setVertical(false);
		buttonPanel.setStartColor(Theme.BUTTON_BAR_START);
		buttonPanel.setEndColor(Theme.BUTTON_BAR_END);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		return buttonPanel;		
	}
	
	public static PaintPanel createVerticalButtonPanel1()
	{
		return UI.createVerticalButtonPanel(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 1, 1, 1, Theme.BORDER_COLOR),
				BorderFactory.createEmptyBorder(5, 4, 5, 4)));
	}
	
	public static PaintPanel createLightButtonPanel(Border b)
	{
		PaintPanel buttonPanel = UI.createButtonPanel(b);
		// The colors are overwritten after createButtonPanel set the dark ones, so border and
		// layout stay the same.
		buttonPanel.setStartColor(Theme.LIGHT_BUTTON_BAR_START);
		buttonPanel.setEndColor(Theme.LIGHT_BUTTON_BAR_END);
		return buttonPanel;	
	}
	
	public static PaintPanel createLightButtonPanel1()
	{
		return UI.createLightButtonPanel(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Theme.BG_COLOR), 
				BorderFactory.createEmptyBorder(0, 6, 0, 6)));
	}
	
	public static PaintPanel createLightButtonPanel2()
	{
		return UI.createLightButtonPanel(BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Theme.BG_COLOR), 
				BorderFactory.createEmptyBorder(8, 6, 6, 6)));
	}
	
	public static PaintPanel createBlankBottomBar()
	{
		// Two one-pixel top lines, the border color outside and the text color inside, draw a
		// two-pixel top edge and no other sides.
		PaintPanel bottomBar = createButtonPanel(BorderFactory.createCompoundBorder(
				BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.BORDER_COLOR),
				BorderFactory.createMatteBorder(1, 0, 0, 0, Theme.TEXT_COLOR)));
		
		// Width 1 lets the parent layout stretch the bar; only the 35-pixel height matters.
		bottomBar.setPreferredSize(new Dimension(1, 35));
		
		//Lets the window be dragged by the bottom bar.
		new WindowDragger(SW.get(), bottomBar);
		
		return bottomBar;
	}
	
	public static JPanel createZoomToolbar(ActionListener listener)
	{
		PaintPanel buttonPanel = createLightButtonPanel2();
		
		// The shared action is copied so the listener set next does not change the global zoom
		// action used elsewhere.
		SAction zoomIn = Actions.getAction("tools.zoom.in").getCopy();
		zoomIn.setListener(listener);
		
		AbstractButton b;
		buttonPanel.add(b = createMacButton(zoomIn, lang.get("tools.zoom.in")));
		buttonPanel.add(Box.createHorizontalStrut(8));
		// The text is cleared after creation so the button shows only its icon, while the tooltip
		// set in createMacButton keeps the localized label.
		b.setText("");
		
		SAction zoomOut = Actions.getAction("tools.zoom.out").getCopy();
		zoomOut.setListener(listener);

		buttonPanel.add(b = createMacButton(zoomOut, lang.get("tools.zoom.out")));
		buttonPanel.add(Box.createHorizontalStrut(8));
		b.setText("");
		
		return buttonPanel;		
	}
	
	public static JComponent createSmallButton(SAction a, Icon icon, ActionListener listener)
	{
		// Clicks go to the given listener, not to the action; the action supplies only its command
		// string.
		JComponent button = MacButtonFactory.createGradientButton(icon, listener);
		button.setBorder(BorderFactory.createEmptyBorder());
		((JButton) button).setActionCommand((String) a.getValue(SAction.ACTION_COMMAND_KEY));
		
		return button;
	}
	
	public static AbstractButton createMacButton(SAction a)
	{
		// The action's short description serves as both label and tooltip.
		return createMacButton(a, (String) a.getValue(SAction.SHORT_DESCRIPTION));
	}
		
	public static AbstractButton createMacButton(SAction a, String text)	
	{
		AbstractButton b = new JButton();		
		// setAction is called first because it copies the action's own properties onto the button;
		// text and tooltip set after it take priority.
		b.setAction(a);
		b.setText(text);
		b.setToolTipText(text);
		b.setOpaque(false);		

		// The custom UI draws antialiased text whose color follows the enabled state.
		b.setUI(new SmoothButtonUI());
		b.setFont(SW.get().getFonts().getToolbarFont());
		
		b.setIconTextGap(4);
		
		return b;
	}
	
	private static JToggleButton createMacToggleButton(SAction a, String text)
	{	
		JToggleButton b = new JToggleButton();
		b.setAction(a);
		b.setText(text);
		b.setToolTipText(text);
		b.setOpaque(false);		
		
		if(Util.isMacOSX())
		{
			// On macOS the library returns the restyled button, cast back to keep the toggle type;
			// other systems get the smooth UI and toolbar font instead.
			b = (JToggleButton) MacButtonFactory.makeUnifiedToolBarButton(b);
		}

		else
		{
			b.setUI(new SmoothButtonUI());
			b.setFont(SW.get().getFonts().getToolbarFont());
		}
		
		b.setIconTextGap(4);

		return b;
	}
	
	private static JToggleButton createMacPreferencesButton(SAction a, String text)
	{		
		JToggleButton b = createMacToggleButton(a, text);
		// The preferences tab-bar style is applied over the toggle styling, then macOS swaps in
		// the antialiased subclass of that UI.
		MacButtonFactory.makePreferencesTabBarButton(b);
		
		if(Util.isMacOSX())
		{
			b.setUI(new MacSmoothButtonUI());
		}
		
		if(Util.isLinux())
		{
			b.setFont(SW.get().getFonts().getToolbarFont());			
		}
		
		return b;
	}
	
	//TODO: Remove extra adjustments
	public static JToggleButton addMacPreferencesButton(String actionKey, JPanel buttonPanel, ButtonGroup group, int strut, ActionListener listener)
	{
		// A copy of the registered action carries this caller's listener, so many panels can share
		// one action key.
		SAction action = Actions.getAction(actionKey).getCopy();
		action.setListener(listener);
		
		JToggleButton button = createMacPreferencesButton(action, lang.get(actionKey));
		button.setBorder(BorderFactory.createEmptyBorder(3, 7, 3, 7));
		button.setIconTextGap(5);
		buttonPanel.add(button);
		// A strut follows each button, so repeated calls lay buttons out with the given gap; the
		// group makes only one selected at a time.
		buttonPanel.add(Box.createHorizontalStrut(strut));
		
		group.add(button);
		return button;
	}
	
	public static JToggleButton addMacPreferencesButton(String actionKey, JPanel buttonPanel, ButtonGroup group, ActionListener listener)
	{
		// Default gap of 8 pixels.
		return addMacPreferencesButton(actionKey, buttonPanel, group, 8, listener);
	}
	
	public static JToggleButton addMacPreferencesButton(String actionKey, JPanel buttonPanel, ButtonGroup group, String iconPath, ActionListener listener)
	{
		JToggleButton button = addMacPreferencesButton(actionKey, buttonPanel, group, listener);
		button.setIcon(Loader.loadIcon(iconPath));
		
		return button;
	}
	
	//TODO: Fix to be able to remove extra adjustments
	public static JToggleButton addSimpleMacPreferencesButton(String text, JPanel buttonPanel, ButtonGroup group, String iconPath, int strut, ActionListener listener)
	{	
		// Unlike the action-based variant, the text is a language key and the listener is added
		// directly, with no action involved.
		JToggleButton button = new JToggleButton(lang.get(text));
		button.setIcon(Loader.loadIcon(iconPath));
		button.addActionListener(listener);

		MacButtonFactory.makePreferencesTabBarButton(button);
		
		if(Util.isMacOSX())
		{
			button.setUI(new MacSmoothButtonUI());
		}
		
		// macOS and Linux get the toolbar font; other systems keep the font chosen by the tab-bar
		// style.
		if(Util.isMacOSX() || Util.isLinux())
		{
			button.setFont(SW.get().getFonts().getToolbarFont());			
		}
		
		buttonPanel.add(button);
		buttonPanel.add(Box.createHorizontalStrut(strut));		
		group.add(button);

		return button;
	}
	
	public static JToggleButton addSimpleMacPreferencesButton(String text, JPanel buttonPanel, ButtonGroup group, String iconPath, ActionListener listener)
	{
		return addSimpleMacPreferencesButton(text, buttonPanel, group, iconPath, 8, listener);
	}

	public static AbstractButton createGroupButton(int style, SAction a, String text)
	{
		GroupButton b = new GroupButton(style);
		b.setAction(a);
		b.setText(text);
		b.setToolTipText(text);
		b.setIconTextGap(5);
		
		return b;
	}
	
	private static JToggleButton createToggleButton(SAction a, Insets i)
	{
		// Style 0 with rollover-only painting; the text is cleared after setAction so the button
		// shows just the icon.
		GroupToggleButton button = new GroupToggleButton(0);
		button.switchToRolloverOnly();
		button.setAction(a);
		button.setText("");
		button.setMargin(i);
		button.setIconTextGap(4);
		
		if(Util.isMacOSX() && Util.isJava6orNewer())
		{
			button.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		}
		
		// When a mnemonic entry exists its text becomes the tooltip; otherwise the tooltip stays
		// as setAction set it from the action.
		Mnemonic m = Mnemonic.getMnemonic((String) a.getValue(SAction.SHORT_DESCRIPTION));
		if(m != null)
		{
			button.setToolTipText(m.value);
		}
		
		return button;
	}
	
	public static JToggleButton createToggleButton(SAction a)
	{
		return createToggleButton(a, new Insets(3, 5, 3, 5));
	}
	
	public static JToggleButton createToggleButtonNoMnemonic(int style, SAction a)
	{
		// Same platform border as the other group toggles, but text and tooltip come only from the
		// action.
		JToggleButton button = new GroupToggleButton(style);
		button.setAction(a);
		
		if(Util.isMacOSX() && Util.isJava6orNewer())
		{
			button.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		}
		
		return button;
	}
	
	public static JToggleButton createGroupToggleButton(int style, SAction a, String text)
	{
		GroupToggleButton button = new GroupToggleButton(style);
		button.setAction(a);
		
		if(Util.isMacOSX() && Util.isJava6orNewer())
		{
			button.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		}
		
		button.setText(text);
		button.setToolTipText(text);
		return button;
	}
	
	public static TabGroupButton addButton(int style, String s, JPanel panel, ButtonGroup group)
	{
		TabGroupButton b = new TabGroupButton(style, s);
		panel.add(b);

		// The group is optional; with null the button toggles on its own.
		if(group != null)
		{
			group.add(b);
		}
		
		b.switchToBlueTheme();

		return b;
	}
	
	public static TabGroupButton2 addButton2(int style, String s, JPanel panel)
	{
		TabGroupButton2 b = new TabGroupButton2(style, s);
		panel.add(b);
		return b;
	}
	
	public static TabGroupButton2 addButton2(int style, String s, JPanel panel, ButtonGroup group)
	{
		TabGroupButton2 b = new TabGroupButton2(style, s);
		panel.add(b);
		
		if(group != null)
		{
			group.add(b);
		}
		
		b.switchToBlueTheme();

		return b;
	}
	
	public static Border createShadowBorder(boolean top, boolean left, boolean bottom, boolean right) 
	{
		// Each side is one pixel per matte when its flag is true and zero otherwise.
		int topMin = top ? 1 : 0;
		int leftMin = left ? 1 : 0;
		int bottomMin = bottom ? 1 : 0;
		int rightMin = right ? 1 : 0;		
		
		// Three nested one-pixel mattes give each chosen side a three-pixel edge that darkens
		// inward, gray 87 outside, then 72, then 57 innermost.
		return BorderFactory.createCompoundBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createMatteBorder(topMin, leftMin, bottomMin, rightMin, new Color(87, 87, 87)),
						BorderFactory.createMatteBorder(topMin, leftMin, bottomMin, rightMin, new Color(72, 72, 72))),
						BorderFactory.createMatteBorder(topMin, leftMin, bottomMin, rightMin, new Color(57, 57, 57)));
	}
	
	public static JMenuItem createMenuItem(SAction a)
	{
		JMenuItem item = new JMenuItem(a);
		
		if(Util.isMacOSX())
		{
			// macOS menus drop the icon; other systems keep it and get a 175 by 20 minimum size.
			item.setIcon(null);
		}
		
		else
		{
			item.setMinimumSize(new Dimension(175, 20));
		}
		
		// Without a mnemonic entry the item keeps the text from its action and gets no
		// accelerator.
		Mnemonic m = Mnemonic.getMnemonic((String) a.getValue(SAction.SHORT_DESCRIPTION));
		if(m != null)
		{
			item.setText(m.value);
			item.setToolTipText(m.value);
			
			// A plain modifier maps to the Command key on macOS and Control elsewhere, so "S"
			// becomes "meta S" or "control S"; control-shift uses Control on every system.
			if(m.isCtrl())
			{
				if(Util.isMacOSX())
				{
					item.setAccelerator(KeyStroke.getKeyStroke("meta " + m.m));
				}
			
				else
				{
					item.setAccelerator(KeyStroke.getKeyStroke("control " + m.m));
				}
			}
			
			else
			if(m.isCtrlShift())
			{
				item.setAccelerator(KeyStroke.getKeyStroke("control shift " + m.m));
			}
			
			else
			if(m.isNone())
			{
				// Kind "none" binds the bare key with no modifier.
				item.setAccelerator(KeyStroke.getKeyStroke(String.valueOf(m.m)));				
			}
		}
		
		return item;
	}
	
	/*
	 * Binds the action to the key stroke anywhere in the component's window.
	 */
	public static void addKeyBinding(JComponent component, KeyStroke keyStroke, Action action) 
	{
		// The action's NAME is the map key, so two actions with the same name bound on one
		// component replace each other.
		Object name = action.getValue(Action.NAME);
		component.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(keyStroke, name);		
		component.getActionMap().put(name, action);
	}
	
	public static DockableFrame createDockableFrame(String key, Icon icon, int width, int height)
	{
		// A null icon picks the constructor without one; both paths set the same preferred size.
		if(icon == null)
		{
			DockableFrame frame = new DockableFrame(key);
			frame.setPreferredSize(new Dimension(width, height));
			
			return frame;
		}
		
		else
		{		
			DockableFrame frame = new DockableFrame(key, icon);
			frame.setPreferredSize(new Dimension(width, height));
			
			return frame;
		}		
	}	
	
	public static void setupDockingManager(DockingManager dm, String layoutKey, int splitPriority, Worker initializeModules)
	{
		// Layout is stored as files in the prefs directory under layoutKey instead of Java
		// preferences.
		dm.setEasyTabDock(true);
		dm.setUsePref(false);
		dm.setLayoutDirectory(Locations.getPrefsDirectory()); 
		dm.setProfileKey(layoutKey);	
		dm.setOutlineMode(3);
		// Frames must be added between beginLoadLayoutData and loadLayoutDataFrom, so the worker
		// that adds module frames runs between those two calls.
		dm.beginLoadLayoutData();	
		dm.setInitSplitPriority(splitPriority); 
		
		dm.setContinuousLayout(true);
		dm.setShowContextMenu(false);
		dm.setShowTitleBar(false);
		
		dm.getWorkspace().setLayout(new BorderLayout());
		
		// A null worker sets up an empty docking manager.
		if(initializeModules != null)
		{
			initializeModules.doWork();
		}
		
		// Set after the modules are added, so the workspace keeps its BorderLayout content and
		// takes no dockable frames.
		dm.getWorkspace().setAcceptDockableFrame(false);

		//In case layout changes in the future, this will force a reset for users.
		dm.setVersion((short) 21);
		// Loads the saved layout for this key and applies it to the frames added above.
		dm.loadLayoutDataFrom(layoutKey);
	}	
	
	public static DockableFrame createDockableFrame(String title, String iconURL, int width, int height, int side, int index, boolean autoHide, Border border, JComponent component, Color background)
	{
		// A null URL gives a blank icon, so the icon-taking constructor is always used from here.
		ImageIcon icon = iconURL != null ? Loader.loadIcon(iconURL) : Loader.getBlankIcon();
		
		if(border == null)
		{
			// A null border becomes an empty one, so the component's own border is always
			// replaced.
			border = BorderFactory.createEmptyBorder();
		}
		
		DockableFrame frame = createDockableFrame(title, icon, width, height);
		frame.setBackground(background);
		frame.getContentPane().setBackground(background);
 		
		frame.getContext().setInitSide(side);
		frame.getContext().setInitIndex(index);
		
		// The title is a language key: it stays the frame's key while its localized text fills
		// title, tab and side labels.
		frame.setTitle(lang.get(title));
		frame.setTabTitle(lang.get(title));
		frame.setSideTitle(lang.get(title));
		
		component.setBorder(border);
		
		if(autoHide)
		{
			// Only applied when autoHide is true; other frames keep the docking manager's default
			// starting mode.
			frame.getContext().setInitMode(2);
		}		
		
		frame.setAvailableButtons(0);
		frame.getContentPane().add(component);		
		
		frame.setFloatable(false);
		frame.setHidable(true);
		frame.setAutohidable(false);
		frame.setShowContextMenu(false);
		
		// Minimum and preferred sizes are both set on frame and component so the docking layout
		// does not shrink the panel below the requested size.
		frame.setMinimumSize(new Dimension(width, height));
		frame.setPreferredSize(new Dimension(width, height));
		
		component.setMinimumSize(new Dimension(width, height));
		component.setPreferredSize(new Dimension(width, height));
		
		return frame;
	}	
	
	
	//Spinner stuff
	
	public static JFormattedTextField getTextFieldForSpinner(JSpinner spinner)
	{
		JComponent editor = spinner.getEditor();
		
	    // Only default editors expose a text field; any custom editor yields null, which callers
	    // must check.
	    if(editor instanceof JSpinner.DefaultEditor)
	    {
	    	return ((JSpinner.DefaultEditor)editor).getTextField();
	    }
	    
	    else
	    {
	    	return null;
	    }
	}
	
	/*
	 * Used for filtering lists.
	 */
	
	public static <T> GenQuickListFilterField<T> createFilterField(ListModel<T> model)
	{
		GenQuickListFilterField<T> field = new GenQuickListFilterField<>(model);
		field.setBackground(Theme.TEXT_COLOR);
		field.setOpaque(false);
		field.getTextField().setBackground(Theme.TEXT_COLOR);
		field.getTextField().setOpaque(false);
		field.getTextField().setForeground(Color.DARK_GRAY);
		field.getTextField().setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		
		// Typed text is matched from the start of each entry.
		field.setFromStart(true);
		
		return field;
	}
	
	public static void scrollPaneToBottom(JScrollPane s)
	{
		// The scroll model clamps the value to maximum minus visible extent, so MAX_VALUE lands at
		// the very end without computing it; the content must be laid out first.
		s.getVerticalScrollBar().setValue(Integer.MAX_VALUE);		
	}
	
	/**
	 * Paints one image stretched to the component, used to fill a scroll pane corner.
	 */
	private static class ImageComp extends JComponent {
		private final ImagePainter p;
		
		private ImageComp(Image image) {
			this.p = new ImagePainter(image);
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			// Paints on a copy and disposes it, so the caller's Graphics keeps its state.
			Graphics2D g2d = (Graphics2D) g.create();
			this.p.paint(g2d, this, this.getWidth(), this.getHeight());
			g2d.dispose();
		}
		
		@Override
		public Dimension getPreferredSize() {
			// Preferred size is the image's own size; Image returns -1 for a dimension not yet
			// known.
			return new Dimension(this.p.getImage().getWidth(null), this.p.getImage().getHeight(null));
		}
	}
	
	private static class SmoothButtonUI extends UnifiedToolbarButtonUI
	{
		@Override
		protected void paintText(Graphics g, JComponent c, Rectangle r, String text)
		{
			Graphics2D g2d = (Graphics2D) g.create();	

			// Antialiasing is set on a copy, so it affects only this text.
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); 
			
			AbstractButton b = (AbstractButton) c;
			ButtonModel model = b.getModel();
			FontMetrics fm = c.getFontMetrics(c.getFont());
			
			g2d.setColor(model.isEnabled() ? EmphasizedLabelUI.DEFAULT_FOCUSED_FONT_COLOR : EmphasizedLabelUI.DEFAULT_DISABLED_FONT_COLOR);
			// Index -1 draws no mnemonic underline; the baseline is the text box top plus the font
			// ascent.
			BasicGraphicsUtils.drawStringUnderlineCharAt(g2d, text, -1, r.x, r.y + fm.getAscent());
			
			g2d.dispose();
		}
	}
	
	private static class MacSmoothButtonUI extends PreferencesTabBarButtonUI
	{
		@Override
		public void paint(Graphics g, JComponent c) 
		{
			Graphics2D g2 = (Graphics2D) g;
			// The hint is set on the passed Graphics itself, not a copy, so it stays set after
			// this paint.
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			super.paint(g, c);
		}
	}

	public static File showSaveFileChooser(String selectedFile)
	{
		return showSaveFileChooser(lang.get("globals.save"), selectedFile);
	}
	
	public static File showSaveFileChooser(String title, String selectedFile)
	{
		return showFileChooser(title, null, selectedFile, false, true, null);
	}
	
	public static File showOpenFileChooser(String title)
	{
		return showOpenFileChooser(title, null, null);
	}

	public static File showOpenFileChooser(String title, FileFilter filter)
	{
		return showOpenFileChooser(title, null, filter);
	}

	/**
	 * 
	 * @param title The title of the dialog
	 * @param selectedDir The predefined selected directory (null or empty to use the last directory used)
	 * @param filter The file filter to use (accept all files if null)
	 * @return The file chosen by the user
	 */
	public static File showOpenFileChooser(String title, String selectedDir, FileFilter filter)
	{
		return showFileChooser(title, selectedDir, null, false, false, filter);
	}

	public static File showOpenFolderChooser(String title)
	{
		return showFileChooser(title, null, null, true, false, ExtensionFilter.FOLDER_FILTER);
	}
	
	private static File showFileChooser(String title, String selectedDir, String selectedFile, boolean dirsOnly, boolean save, FileFilter filter)
	{
		File file = null;
		// A null or empty directory falls back to the last folder any chooser approved.
		if (selectedDir == null || selectedDir.isEmpty())
			selectedDir = lastDirectoryUsed;
		
		// Swing's chooser runs on systems other than macOS and Windows, and on Windows for
		// folders; macOS always, and Windows for files, use the native FileDialog. For example,
		// Windows with dirsOnly false goes to FileDialog.
		if(!Util.isMacOSX() && (!Util.isWindows() || dirsOnly))
		{
			JFileChooser fc = new JFileChooser(selectedDir);
			fc.setFileSelectionMode(dirsOnly ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
			if (filter != null)
			{
				// With a filter, the accept-all choice is removed so the filter is the only
				// option.
				fc.setAcceptAllFileFilterUsed(false);
				fc.addChoosableFileFilter(filter);
			}
			if (selectedFile != null)
				fc.setSelectedFile(new File(selectedFile));
			
			// The title is passed as the approve button text.
			int returnVal = fc.showDialog(SW.get(), title);
			if (returnVal == JFileChooser.APPROVE_OPTION) 
			{
				file = fc.getSelectedFile();
				// Remembered only on approval; for a chosen folder the parent of that folder is
				// stored.
				lastDirectoryUsed = file.getParent();
			}
		}
		else
		{
			if(Util.isMacOSX() && dirsOnly)
			{
				// This property makes the macOS native dialog pick folders; it is reset to false
				// once the dialog closes.
				System.setProperty("apple.awt.fileDialogForDirectories", "true");
			}
			
			FileDialog fc = new FileDialog(SW.get(), title, save ? FileDialog.SAVE : FileDialog.LOAD);
			fc.setPreferredSize(new Dimension(FILE_CHOOSER_WIDTH, FILE_CHOOSER_HEIGHT));
			fc.setDirectory(selectedDir);
			fc.setFile(selectedFile);
			if (filter != null)
				fc.setFilenameFilter(new FilenameFilter()
				{
					@Override
					public boolean accept(File dir, String name)
					{
						return filter.accept(new File(dir, name));
					}
				});
			// FileDialog is modal, so this blocks until the user closes it; a cancel leaves
			// getFile null and the method returns null.
			fc.setVisible(true);
			if(fc.getFile() != null)
			{
				file = new File(fc.getDirectory(), fc.getFile());
				lastDirectoryUsed = file.getParent();
			}
			
			if(Util.isMacOSX() && dirsOnly)
			{
				System.setProperty("apple.awt.fileDialogForDirectories", "false");
			}
		}
		return file;
	}
	
	public static File showOpenImageChooser(String title)
	{
		return showOpenImageChooser(title, null);
	}

	public static File showOpenImageChooser(String title, String selectedDir)
	{
		// Swing's chooser runs only off macOS and Windows, adding image preview and image file
		// icons; those two systems use the native path with the image filter.
		if(!Util.isMacOSX() && !Util.isWindows())
		{
			if (selectedDir == null || selectedDir.isEmpty())
				selectedDir = lastDirectoryUsed;
			
			File file = null;		
			JFileChooser fc = new JFileChooser(selectedDir);	
			fc.setAcceptAllFileFilterUsed(false);
	        fc.addChoosableFileFilter(ExtensionFilter.IMAGE_FILTER);
			fc.setFileView(new ImageFileView());
			fc.setAccessory(new ImagePreview(fc));
		

			int returnVal = fc.showDialog(SW.get(), title);
			if (returnVal == JFileChooser.APPROVE_OPTION) 
			{
				file = fc.getSelectedFile();
				lastDirectoryUsed = file.getParent();
			}
			
			return file;
		}
		else
		{
			return showOpenFileChooser(title, selectedDir, ExtensionFilter.IMAGE_FILTER);
		}
	}	
	
	public static File showOpenSoundChooser(ISoundClip.SoundFormat format)
	{
		// Any format other than MP3 gets the ogg title.
		String title = (format == ISoundClip.SoundFormat.MP3) ? lang.get("sound.choose.mp3") : lang.get("sound.choose.ogg");
		return showOpenFileChooser(title, new SoundFileFilter(format));
	}
	
	/**
	 * Shared by all choosers; starts at the user's home and changes only after an approved
	 * selection.
	 */
	private static String lastDirectoryUsed = Locations.getUserHome();
	private static final int FILE_CHOOSER_WIDTH = 800;
	private static final int FILE_CHOOSER_HEIGHT = 600;

	/**
	 * Accepts folders, so the user can browse into them, and files whose extension is in the set.
	 */
	public static final class ExtensionFilter extends FileFilter
	{
		/**
		 * A public mutable set; IMAGE_FILTER holds this same set, so changes to it change what
		 * that filter accepts.
		 */
		public static final Set<String> IMAGE_EXTENTIONS = new HashSet<>(); 
		static {
			IMAGE_EXTENTIONS.add("jpeg");
			IMAGE_EXTENTIONS.add("jpg");
			IMAGE_EXTENTIONS.add("gif");
			IMAGE_EXTENTIONS.add("tiff");
			IMAGE_EXTENTIONS.add("tif");
			IMAGE_EXTENTIONS.add("png");
			IMAGE_EXTENTIONS.add("svg");
			IMAGE_EXTENTIONS.add("svgz");
		}
		
		public static final ExtensionFilter IMAGE_FILTER = new ExtensionFilter("Image", IMAGE_EXTENTIONS);
		/**
		 * An empty set means this filter accepts only directories.
		 */
		public static final ExtensionFilter FOLDER_FILTER = new ExtensionFilter("Folder", new HashSet<String>());
		public static final ExtensionFilter ZIP_FILTER = new ExtensionFilter("zip");
		public static final ExtensionFilter CALLERA_FILTER = new ExtensionFilter("Callera Project", new String[]{"callera", "zip"});
		public static final ExtensionFilter TTF_FILTER = new ExtensionFilter("TrueType Font", new String[]{"ttf", "otf"});

		private final String description;
		private final Set<String> extensions;
		
		public ExtensionFilter(String ext)
		{
			extensions = new HashSet<>();
			extensions.add(ext);
			// The description is the extension upper-cased with a dot, for example "zip" gives
			// ".ZIP".
			description = "." + ext.toUpperCase(Locale.ENGLISH);
		}
		
		public ExtensionFilter(String description, Set<String> exts)
		{
			// The given set is kept as is, not copied.
			this.extensions = exts;
			this.description = description;
		}
		
		public ExtensionFilter(String description, String[] exts)
		{
			this.extensions = new HashSet<>(Arrays.asList(exts));
			this.description = description;
		}

		@Override
		public boolean accept(File f)
		{
			// The extension is lower-cased before lookup, so "PHOTO.JPG" matches "jpg"; only the
			// last part counts, so "a.tar.gz" gives "gz". Set entries must be lower case to match.
			String extension = FilenameUtils.getExtension(f.getName()).toLowerCase(Locale.ENGLISH);
			// TODO: Accept dirs?
			return f.isDirectory() || extensions.contains(extension);
		}

		@Override
		public String getDescription()
		{
			// The description is inserted into a localized template.
			return lang.get("menu.file.importgame.filter", description);
		}
	}
	
	private static final class SoundFileFilter extends FileFilter
	{
		private final ISoundClip.SoundFormat format;
		
		public SoundFileFilter(ISoundClip.SoundFormat format)
		{
			this.format = format;
		}

		@Override
		public boolean accept(File f)
		{
			// Directories always pass so the user can browse; files are tested by the format.
			if(f.isDirectory())
			{
				return true;
			}			
			
			return format.isFileOfFormat(f);
		}

		@Override
		public String getDescription()
		{			
			// Unlike ExtensionFilter, this text is not localized and uses the format's own string
			// form.
			return "Sounds (" + format + ")";
		}
	}
	
	public static SourceListItem createItem(String url, String name)
	{
		// The icon is read from "res/libraries/" plus url plus ".png".
		Icon projectIcon = Loader.loadIcon("res/libraries/" + url + ".png");
		return new SourceListItem(name, projectIcon);
	}
	
	public static SourceListItem createFolderItem(Folder f)
	{
		//TODO: Not the best place to put this. 
		//Would be nice to replace this with small icons persisted with folder data.
		
		Icon projectIcon;
		
		// Folders without an image get the bundled small folder icon; others get their image
		// scaled to 16 by 16 on each call.
		if(f.getIcon() == null)
		{
			projectIcon = Loader.loadIcon("res/libraries/folder-small.png");
		}
		
		else
		{
			projectIcon = new ImageIcon(f.getIcon().getScaledInstance(16, 16, Image.SCALE_DEFAULT));			
		}
		
		return new SourceListItem(f.getName(), projectIcon);
	}
	
	public static Image getImageFromClipboard()
	{
		Transferable transferable = Util.getClipboardContent();
		
		// A null clipboard or non-image content logs at debug level and returns null.
		if(transferable != null && transferable.isDataFlavorSupported(DataFlavor.imageFlavor)) 
		{
			try 
			{
				// Read failures are logged and also give null, so callers see one "no image"
				// result for every failure.
				return (Image) transferable.getTransferData(DataFlavor.imageFlavor);
			} 
			catch (UnsupportedFlavorException e) 
			{
				log.error(e.getMessage(), e);
				return null;
			}
			catch (IOException e) 
			{
				log.error(e.getMessage(), e);
				return null;
			}
		}
		
		log.debug("That wasn't an image.");
		return null;
	}
	
	/*
	 * For throwing some common listeners into one.
	 * Useful for binding to validation methods.
	 */
	public static class ComponentUpdateListener implements ActionListener, DocumentListener
	{
		/**
		 * While false, events are dropped, not queued, so code can change fields without firing
		 * updated().
		 */
		private boolean enabled;

		public ComponentUpdateListener()
		{
			this.enabled = true;
		}

		public void setEnabled(boolean b)
		{
			enabled = b;
		}
		
		/**
		 * The four event methods are final and all funnel into updated(), so subclasses override
		 * only that one method.
		 */
		@Override
		public final void actionPerformed(ActionEvent e)
		{
			if(enabled)
			{
				updated();
			}
		}
	
		@Override
		public final void removeUpdate(DocumentEvent e)
		{
			if(enabled)
			{
				updated();
			}
		}
	
		@Override
		public final void insertUpdate(DocumentEvent e)
		{
			if(enabled)
			{
				updated();
			}
		}
	
		@Override
		public final void changedUpdate(DocumentEvent e)
		{
			if(enabled)
			{
				updated();
			}
		}

		public void updated()
		{			
		}
	}
	
	/**
	 * Runs the worker on every action and document event while enabled, so one typed character
	 * runs it once.
	 */
	public static ComponentUpdateListener createUpdateListener(final Worker worker)
	{
		return new ComponentUpdateListener()
		{
			@Override
			public void updated()
			{
				worker.doWork();
			}
		};
	}
}
