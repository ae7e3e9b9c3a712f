/*
 * Runs the dialog that either creates a new game or kit (pick a kit or tutorial source, then enter
 * name and screen size) or edits the loaded game's settings across switchable pages. The
 * constructor flags choose the mode and starting page. next() rebuilds the main page through
 * createContentPanel and rebinds the shared OK/Next button to either create or save.
 * AutoVerifyField callbacks into verifyText and SizePanel.verifyText keep that button enabled only
 * while the name and size are valid. Creating either builds a fresh Game from defaults or copies a
 * source folder and rewrites its game.xml; saving writes the field values back into
 * Game.getGame().
 */
package callera.sw.editors.game.settings;

import com.explodingpixels.macwidgets.HudWidgetFactory;
import com.jidesoft.swing.PaintPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import callera.core.engine.actor.ActorGroup;
import callera.core.engine.actor.CollisionGroup;
import callera.core.engine.input.IControl;
import callera.core.lib.FolderMap;
import callera.core.lib.Game;
import callera.core.lib.Game.AppType;
import callera.core.lib.Game.Orientation;
import callera.core.lib.Game.PreloaderStyle;
import callera.core.lib.Game.Scale;
import callera.core.lib.Game.ScaleMode;
import callera.core.lib.Game.ScaleSettings;
import callera.core.lib.tile.AutotileFormat;
import callera.sw.Launcher;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.TaskManager;
import callera.sw.app.callbacks.GameCreatedCallback;
import callera.sw.app.callbacks.GameSettingsCallback;
import callera.sw.app.gamecontroller.GameInterfaceServer;
import callera.sw.app.lists.AbstractList;
import callera.sw.app.lists.ListListener;
import callera.sw.app.lists.game.GameListModel;
import callera.sw.app.lists.game.KitItemRenderer;
import callera.sw.app.lists.game.KitListModel;
import callera.sw.app.modes.AppCapabilities;
import callera.sw.editors.font.FontPage;
import callera.sw.editors.game.GameSettingsDialog;
import callera.sw.editors.game.GameSettingsPage;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.util.FileHelper;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.NotifierHashMap;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.VerificationHelper.LabelType;
import callera.sw.util.comp.ButtonBarFactory;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.CalleraDialog;
import callera.sw.util.platform.android.AndroidVersions;

/**
 * Serves as its own FieldVerifier for the name and description fields, ListListener and
 * ListSelectionListener for the kit list, and ActionListener for the page toolbar buttons; the
 * static factories are the only way to construct it.
 */
@SuppressWarnings("serial")
public final class GamePropertiesDialog extends CalleraDialog implements FieldVerifier, ListListener, ListSelectionListener, ActionListener
{	
    /** 
	 * Logging
	 */
	private static final Logger log = Logger.getLogger(GamePropertiesDialog.class);
	
	/** 
	 * Localization
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	/** 
	 * Dialog dimensions
	 */
	private static final int WIDTH = 460;
	/**
	 * Used as the height in the plain new-game flow; the edit flow uses 570 and the welcome and
	 * tutorial flows use their own sizes.
	 */
	private static final int HEIGHT = 550;
	
	/** 
	 * Default screen size
	 */
	private static final int DEFAULT_SCREEN_WIDTH = 640;
	/**
	 * Initial text of the size fields and the fallback SizePanel returns when a field does not
	 * parse, so "abc" in the width field yields 640.
	 */
	private static final int DEFAULT_SCREEN_HEIGHT = 480;

	/**
	 * Configuration
	 */
	private final boolean creatingNewGame;
	/**
	 * When true, createNewGame always takes the blank branch and passes true as the kit flag of
	 * the new Game.
	 */
	private final boolean creatingNewKit;
	private final boolean fromWelcomePage;
	private final boolean fromTutorialPage;
	/**
	 * Set when a project scale checkbox is ticked; finishSaveSettings shows a reopen notice once
	 * and clears it. Unticking never sets it.
	 */
	private boolean dirtyScales;
	/**
	 * Only read when fromTutorialPage is true, as the window title, the source folder and the
	 * location of the intro text.
	 */
	private final String tutorialGameName;

	/** 
	 * Buttons
	 */
	private JButton okButton;
	/**
	 * Refers to the same button object as okButton, so rebinding either one in next() changes what
	 * this button does.
	 */
	private JButton nextButton;
	
	/** 
	 * Dialog result
	 */
	private int result = 0;
	
	/** 
	 * Fields
	 */
	private AutoVerifyField nameField;
	private JLabel errorRow;
	private JButton saveAsButton;
	/**
	 * Created only when a game is loaded, so it stays null in flows without one;
	 * finishSaveSettings checks for that.
	 */
	private GameLogoAction act;
	private SizePanel sizePanel;
	
	private JComboBox<String> physicsField;
	private JComboBox<String> aaField;
	private JComboBox<String> pixelsnapField;
	private JComboBox<String> allowScaleSwitching;
    private JComboBox<String> disposeImagesField;
    private JComboBox<String> telemetryField;
    /**
     * Only built in the edit flow, together with the extras text areas and the scale checkboxes
     * that finishSaveSettings reads.
     */
    private JComboBox<Scale> defaultScaleField;
	private AutoVerifyField descriptionField;
	private JTextArea haxeExtras;
    private JTextArea openflExtras;

    /**
     * One checkbox per Scale, refilled by createProjectScaleFields on every rebuild; put replaces
     * earlier boxes under the same key. EnumMap iterates in enum order, which gives the
     * default-scale combo its order.
     */
    private final EnumMap<Scale, JCheckBox> scaleFields = new EnumMap<Scale, JCheckBox>(Scale.class);
	
	/** 
	 * Page contents
	 */
	private final JPanel viewport;
	/**
	 * Replaced on every switchToMainPage, so every field below is a fresh object after each call
	 * to next().
	 */
	private JComponent mainPage;
	/**
	 * Built once in the constructor and reused each time the dialog returns to the kit page.
	 */
	private final JComponent kitPage;
	
	/** 
	 * Kit page
	 */
	private AbstractList<String> kitList;
	private KitListModel kitListModel;
	/**
	 * Shown above both pages only in the plain new-game flow; next() rewrites its labels for step
	 * two.
	 */
	private final InstructionPanel instPanel;
	/**
	 * Filled by next() with the chosen source's logo and, for tutorials, the intro text.
	 */
	private JLabel iconPlaceholder;
	
	/**
	 * The application-icon action, created only in the edit flow; the ImageIcon local in
	 * createKitPage with the same name is unrelated.
	 */
	private GameLogoAction icon;

	/**
	 * Exists only in the edit flow and holds whichever page the toolbar selected.
	 */
	private JPanel settingsViewport;
	private DialogPanel settingsPage;
	private DialogPanel screenPage;
	private DialogPanel otherPage;
	private JScrollPane otherPageScroller;
	
	/**
	 * Image selector sizes
	 */
	private static final int IMG_SELECTOR_SIZE = 80;
	/**
	 * The small size is passed to the kit list renderer and to the icon action; the large one
	 * sizes the icon preview box.
	 */
	private static final int IMG_SELECTOR_SIZE_SMALL = 64;
	
	/**
	 * Show the dialog for a game generated by a tutorial
	 */
	public static int showTutorialGameDialog(JFrame owner, String gameName)
	{
		// Flags are: new game, not a kit, not from welcome, from tutorial, shown. The return value
		// is result as it stands after setVisible returns.
		return new GamePropertiesDialog(owner, true, false, false, true, true, gameName).getResult();
	}
	
	/**
	 * Show the dialog for creating a new game
	 */
	public static int showNewGameDialog(JFrame owner)
	{
		// A plain new game starts on the kit page, because it matches the first branch in the
		// constructor.
		return new GamePropertiesDialog(owner, true, false, false, false, true, null).getResult();
	}
	
	
	/**
	 * Show the dialog for creating a new kit
	 */
	public static int showNewKitDialog(JFrame owner)
	{
		// Marking both creatingNewGame and creatingNewKit skips the kit page and preselects the
		// blank entry.
		return new GamePropertiesDialog(owner, true, true, false, false, true, null).getResult();
	}
	
	
	/**
	 * Get the dialog used for editing a game
	 */
	public static GamePropertiesDialog getEditGameDialog(JFrame owner)
	{
		// Passes show as false, so the caller must display the returned dialog or embed its main
		// page.
		return new GamePropertiesDialog(owner, false, false, false, false, false, null);
	}
    
    /**
     * Create a new dialog window
     */
    private GamePropertiesDialog(JFrame owner,
    				boolean creatingNewGame, 
    				boolean creatingNewKit, 
    				boolean fromWelcomePage, 
    				boolean fromTutorialPage, 
    				boolean show, 
    				String tutorialGameName)
    {
 		// Title and size depend on the mode. A tutorial gets its game name as the title and
 		// 400x300; welcome gets 400x450; a plain new game gets 740x550; editing gets 460x570, or
 		// 500x570 on Linux.
 		super
        (
            owner,  
            fromTutorialPage 
            	? 
            		tutorialGameName
            	:
            		(creatingNewGame 
            			?
            			(creatingNewKit ? lang.get("dg.kit.new.title") : lang.get("dg.game.new.title"))
            			:
            			(lang.get("gamecenter.props"))),
            !fromTutorialPage && !fromWelcomePage ? (creatingNewGame ? 740 : ((Util.isLinux()) ? 500 : WIDTH)) : 400,
            fromTutorialPage 
            	? 
            		300
            	:
            		(fromWelcomePage ? 450 : (creatingNewGame ? HEIGHT : 570)), 
            false
        );
        
        this.tutorialGameName = tutorialGameName;
        this.creatingNewGame = creatingNewGame;
        this.creatingNewKit = creatingNewKit;
        this.fromWelcomePage = fromWelcomePage;
        this.fromTutorialPage = fromTutorialPage;
        
        // The kit page must exist before the branches below, because they read kitList through
        // setSelectedValue and next().
        instPanel = new InstructionPanel();
        kitPage = createKitPage();
        
        // Builds every field once so that nameField, sizePanel and the combos are non-null before
        // any branch runs; next() builds them again afterwards.
        mainPage = createContentPanel();
        viewport = new JPanel();
        viewport.setOpaque(false);
        viewport.setLayout(new BorderLayout());
        
        // A plain new game starts at kit selection; a new kit selects the blank entry and goes
        // straight to the main page; every other flow goes straight to the main page.
        if(creatingNewGame && !creatingNewKit && !fromWelcomePage && !fromTutorialPage)
        {
        	switchToKitPage();
        }
        
        else if(creatingNewKit)
        {
        	// Gives next() a selected value so the step-two label and the logo placeholder have a
        	// source name.
        	kitList.setSelectedValue(lang.get("dg.game.kits.blank"), true);
        	next();
        }
        
        else
        {
        	next();
        }
        
        add(viewport, BorderLayout.CENTER);
        
        // Runs after next() has rebuilt the page, so these values land in the fields that are
        // actually displayed. The button text must be set after next() too, since next() replaces
        // the button's action and with it the text.
        if(!creatingNewGame) 
        {
        	okButton.setText(lang.get("globals.savechanges"));
		    nameField.setText(Game.getGame().getName());
		    descriptionField.setText(Game.getGame().getDescription());
		    
		    // Set the current value during the initial run of page creation
		    // doing it here instead of in createContentPanel to clarify what instances are accessed externally...

		    int sWidth = Game.getGame().getScreenWidth();
	        int sHeight = Game.getGame().getScreenHeight();
	
	        sizePanel.wField.setText(String.valueOf(sWidth));
	        sizePanel.hField.setText(String.valueOf(sHeight));
	
	        // Re-enables both size fields for editing the existing game's dimensions.
	        sizePanel.wField.getTextField().setEnabled(true);
	        sizePanel.hField.getTextField().setEnabled(true);
		}
		
	    // Selecting a row fires both kit-list listeners, which enable the Next button and fill the
	    // details pane.
	    kitList.setSelectedIndex(0);
	    setVisible(show);
    }	
    
    /**
     * Overwrites whatever the name field holds with the loaded game's current name.
     */
    public void resetGameName()
    {
    	nameField.setText(Game.getGame().getName());
    }

	/**
	 * This panel exists so that the game's title panel and main page panel are
	 * bundled into the same object.
	 */
	public class GamePropertiesMainPage extends JPanel implements GameSettingsPage
	{
		/**
		 * @param layout The layout manager to use.
		 */
		public GamePropertiesMainPage(LayoutManager layout)
		{
			// Only forwards the layout; the title bar and page are added by getMainPage.
			super(layout);
		}

		/**
		 * Refresh and reset do nothing here, because the fields are read straight from the dialog
		 * when saving.
		 */
		@Override public void refresh(GameSettingsDialog settings)
		{}

		@Override public void reset()
		{}

		@Override public void save()
		{
			// Saving from the host settings dialog goes through the same rename check as the
			// dialog's own save button.
			GamePropertiesDialog.this.saveChanges();
		}
	}

	public GamePropertiesMainPage getMainPage()
	{
		// Builds a new wrapper on each call. Swing removes a component from its old parent when it
		// is added elsewhere, so mainPage leaves the viewport when it is placed here.
		GamePropertiesMainPage p = new GamePropertiesMainPage(new BorderLayout());
		p.add(new TitlePanel(), BorderLayout.NORTH);
		p.add(mainPage, BorderLayout.CENTER);
		return p;
	}

	public JButton getSaveAsButton()
	{
		// Non-null only after a page was built in the edit flow, where the name field is read-only
		// and paired with this button.
		return saveAsButton;
	}
	
	private int getResult()
    {
    	// 0 after a create or save attempt, 2 after cancel.
    	return result;
    }

	/** 
     * Method for switching to main page
     */
	public void switchToMainPage()
	{
	    // Clears the viewport first, because BorderLayout keeps only one component per position
	    // and the old page would otherwise linger.
	    viewport.removeAll();
	    
	    if(creatingNewGame && !creatingNewKit && !fromWelcomePage && !fromTutorialPage)
	    {
	    	viewport.add(instPanel, BorderLayout.NORTH);
	    }
	    
	    // Rebuilding discards every earlier field object, so values entered on the old page do not
	    // carry over.
	    mainPage = createContentPanel();
	    viewport.add(mainPage, BorderLayout.CENTER);
	    viewport.revalidate();
        viewport.repaint();
	}
	
	/** 
	 * Method for switching to kit page
	 */
	public void switchToKitPage()
	{
	    viewport.removeAll();
	    
	    if(creatingNewGame && !creatingNewKit && !fromWelcomePage && !fromTutorialPage)
	    {
	    	viewport.add(instPanel, BorderLayout.NORTH);
	    }
	    
	    // The kit page is reused as built, so the earlier kit selection stays in place when the
	    // dialog returns to it.
	    viewport.add(kitPage, BorderLayout.CENTER);
	    viewport.revalidate();
        viewport.repaint();
        
        // Next stays enabled even if nothing is selected; the list selection listener disables it
        // again once the selection empties.
        nextButton.setEnabled(true);
	}
	
	/** 
	 * Method for instruction panel
	 */
	private static final class InstructionPanel extends PaintPanel
	{
		/**
		 * Package-private so next() can replace both texts when the dialog moves to step two.
		 */
		JLabel label;
		JLabel label2;
		
		/**
		 * Create the instruction panel
		 */
		public InstructionPanel()
		{
			setVertical(true);
	        setStartColor(Theme.COMMAND_BAR_START);
	        setEndColor(Theme.COMMAND_BAR_END);
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setBorder(BorderFactory.createMatteBorder(0, 1, 1, 0, Theme.BORDER_COLOR));
			
			label = HudWidgetFactory.createHudLabel(lang.get("dg.game.step1"));
			label.setForeground(Theme.TEXT_COLOR);
			label.setFont(SW.get().getFonts().getTitleBoldFont());
			
			// The 30 px rigid area fixes the strip's height and indents the first label by 5 px.
			add(Box.createRigidArea(new Dimension(5, 30)));
			add(label);
			add(Box.createHorizontalGlue());
	
			label2 = HudWidgetFactory.createHudLabel(lang.get("dg.game.step1.info"));
			label2.setForeground(Theme.TEXT_COLOR);
			label2.setFont(SW.get().getFonts().getNormalFont());
			
			add(label2);
			add(Box.createHorizontalStrut(5));
		}
	}
	
	/** 
	 * Method for creating the kit panel
	 */
	public JComponent createKitPage()
	{
		// Details text for the selected entry, rebuilt as HTML by the selection listener below.
		final JLabel l = new JLabel();
		l.setForeground(Theme.TEXT_COLOR);
		l.setFont(SW.get().getFonts().getPlainFont());
		
        // A single ImageIcon shared with the details label; the listener swaps its image in place,
        // so the label needs a repaint rather than a new icon.
        ImageIcon icon = new ImageIcon();
		JPanel wrapper = new JPanel(new BorderLayout());		
		
		int ITEM_WIDTH = IMG_SELECTOR_SIZE_SMALL;
		int ITEM_HEIGHT = IMG_SELECTOR_SIZE_SMALL;
		
		KitItemRenderer renderer = new KitItemRenderer(IMG_SELECTOR_SIZE_SMALL, IMG_SELECTOR_SIZE_SMALL, ITEM_WIDTH, ITEM_HEIGHT);
		
		// The model is assigned to the field inline so the blank entry can be appended right
		// after.
		kitList = new AbstractList<String>(null, renderer, this, kitListModel = new KitListModel(false, false), 160, 34);
		kitList.enablePlainMode();
		kitList.setFixedCellWidth(340);
		// Appended after whatever the model already holds, so it is not guaranteed to be row 0.
		kitListModel.addElement(lang.get("dg.game.kits.blank"));				
		kitList.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		kitList.setBackground(Theme.EDITOR_BG_COLOR);
		// The dialog itself only handles Next enabling; the anonymous listener added next fills
		// the details pane.
		kitList.addListSelectionListener(this);
		kitList.addListSelectionListener(new ListSelectionListener()
		{
			@Override
			public void valueChanged(ListSelectionEvent e)
			{
				// Skips intermediate drag events and a cleared selection, which would otherwise
				// make toString throw on null.
				if(!e.getValueIsAdjusting() && kitList.getSelectedValue() != null)
				{
					String desc = "";
					String gameName = kitList.getSelectedValue().toString();
					
					// The blank entry has no source folder, so its description comes from the
					// language pack.
					if(gameName.equals(lang.get("dg.game.kits.blank")))
					{
						desc = lang.get("dg.game.kits.blank.desc");
					}
					
					else
					{
						try
						{
							// Reads the desc attribute of the root element of the source's
							// game.xml; DOM returns an empty string when the attribute is absent.
							// On an IOException the error is logged and the description stays
							// empty.
							String url = Locations.getGameLocation(gameName);
							String str = FileUtils.readFileToString(new File(url + "game.xml"));
							Document doc = FileHelper.readXMLFromString(str);
							Element root = doc.getDocumentElement();
							desc = root.getAttribute("desc");
						}
						
						catch(IOException ex)
						{
							log.error(ex.getMessage(), ex);
						}
					}
					
					// Produces the name in a huge bold font, two line breaks, then the description
					// in a small font.
					l.setText(HTML.wrap(new HTML(gameName).hugeFont().bold() + "<br>" + "<br>" + new HTML(desc).smallFont()));
					
					// Logo lookup order is logo-big.png, then logo.png, then a bundled default
					// icon.
					String locBig = Locations.getGameLocation(gameName) + "logo-big.png";
					String loc = Locations.getGameLocation(gameName) + "logo.png";
					
					File file = new File(loc);
					File fileBig = new File(locBig);
					
					if(fileBig.exists())
					{
			            Image img = new ImageIcon(locBig).getImage();
			            icon.setImage(img);
					}
					
					else if(file.exists())
					{
			            Image img = new ImageIcon(loc).getImage();
			            icon.setImage(img);
					}
					
					else
					{
			            Image img = Loader.loadIcon("res/dialogs/game/icon_default.png").getImage();
			            icon.setImage(img);
					}
					
					// Repaints the whole dialog because the shared ImageIcon changed without the
					// label being told.
					GamePropertiesDialog.this.repaint();
				}
			}
		});
		
		kitList.disableCreateNew();
			
		// The scroller sits in the west of the wrapper, so the details pane takes the remaining
		// width.
		JScrollPane scroller = UI.createScrollPane(kitList);
		scroller.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, Theme.BORDER_COLOR));
		
		JPanel details = new JPanel();
		details.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		details.setLayout(new BoxLayout(details, BoxLayout.Y_AXIS));
		details.setOpaque(true);
		details.setBackground(Theme.BG_COLOR);
		
		details.add(new JLabel(icon));
		details.add(Box.createVerticalStrut(20));
		details.add(l);
		details.add(Box.createVerticalGlue());
			
		JPanel westWrapper = new JPanel(new BorderLayout());
		westWrapper.add(scroller, BorderLayout.CENTER);
			
		wrapper.add(westWrapper, BorderLayout.WEST);
		wrapper.add(details, BorderLayout.CENTER);
		
		return wrapper;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e)
	{
		// Only settled selection changes update the Next button.
		if(e.getValueIsAdjusting())
		{
			return;
		}
		
		refreshButtonStates();
	}
	
	private void refreshButtonStates()
	{
		// An index of -1 means nothing is selected, which disables Next.
		if(kitList.getSelectedIndex() != -1)
		{
			somethingSelected();
		}
		
		else
		{
			nothingSelected();
		}
	}
	
	private void somethingSelected()
	{
		nextButton.setEnabled(true);
	}
	
	private void nothingSelected()
	{
		nextButton.setEnabled(false);
	}
	
	@Override
	public void pickedItem(Object value)
	{
		// Picking an item in the list has the same effect as pressing Next.
		next();
	}

	private void switchTo(JComponent p)
	{
		// Only valid in the edit flow, since settingsViewport is created only there.
		settingsViewport.removeAll();
	    settingsViewport.add(p, BorderLayout.CENTER);
	    settingsViewport.revalidate();
	    settingsViewport.repaint();
	}

	private JPanel createSettingsToolbar()
	{
		PaintPanel buttonPanel = UI.createLightButtonPanel1();
		ButtonGroup group = new ButtonGroup();
		
		// Each button is created from a language key; actionPerformed compares the action command
		// against the localized text of the same keys. The main page button starts selected to
		// match the page shown first.
		JToggleButton b = UI.addMacPreferencesButton("general.pages.main", buttonPanel, group, this);
		b.setSelected(true);
		UI.addMacPreferencesButton("general.pages.screen", buttonPanel, group, this);
		
		// Without advanced settings there is no button for the third page, although that page is
		// still built.
		if(AppCapabilities.get().advancedSettingsEnabled())
		{
			UI.addMacPreferencesButton("general.pages.other", buttonPanel, group, this);
		}
		
		buttonPanel.add(Box.createHorizontalGlue());
		
        return buttonPanel;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Commands that match none of the three page names are ignored.
		String msg = e.getActionCommand();

		if(msg.equals(lang.get("general.pages.main")))
		{
			switchTo(settingsPage);
		}

		else if(msg.equals(lang.get("general.pages.screen")))
		{
			switchTo(screenPage);
		}
		
		else if(msg.equals(lang.get("general.pages.other")))
        {
            // The third page is shown through its scroll pane, because it holds the most rows.
            switchTo(otherPageScroller);
        }
	}
	
	/** 
	 * Method for creating the content panel
	 */
	public JComponent createContentPanel()
	{
		// True only when editing an existing game. In that case the content is split over three
		// pages, and the local panel variable moves from settingsPage to screenPage to otherPage
		// as sections are added.
		boolean fromSettingsPage = !creatingNewGame && !fromTutorialPage;
		
		// Darker background when opened from the welcome page.
		DialogPanel panel = new DialogPanel(fromWelcomePage ? new Color(82, 80, 78) : Theme.LIGHT_BG_COLOR);
		settingsPage = panel;
		screenPage = new DialogPanel(Theme.LIGHT_BG_COLOR);

        otherPage = new DialogPanel(Theme.LIGHT_BG_COLOR);
        otherPageScroller = UI.createScrollPane(otherPage);
		
		iconPlaceholder = new JLabel("", JLabel.CENTER);
		
		// A tutorial closes two blocks after the logo placeholder, a new game closes one, and
		// editing closes one block with no placeholder row.
		if(fromTutorialPage)
		{
			panel.addGenericRow(iconPlaceholder);
			panel.finishBlock();
			panel.finishBlock();
		}

		else if(creatingNewGame)
		{
			panel.addGenericRow(iconPlaceholder);
			panel.finishBlock();
		}
		
		if(!creatingNewGame)
		{
			panel.finishBlock();
		}
		
		// Reached only in the non-tutorial new-game flows, since fromSettingsPage being false
		// means creating a game or coming from a tutorial.
		if(!fromTutorialPage && !fromSettingsPage)
		{
			panel.addHeader(lang.get("dg.game.new.info.basic"));
		}
		
		errorRow = new JLabel();
		errorRow.setForeground(Theme.TEXT_COLOR.darker());
		errorRow.setIconTextGap(8);
		
		// Passing this routes every change through verifyText, which updates errorRow and the OK
		// button.
		nameField = new AutoVerifyField(16, this, "");
		nameField.disableErrorIcon();

		// In the edit flow the name is read-only and paired with the save-as button; errorRow is
		// not placed in this layout, although verifyText still updates it.
		if(fromSettingsPage)
		{
			saveAsButton = new GroupButton(4);
			nameField.getTextField().setEditable(false);
			panel.addExpandableTextFieldButtonCombo(lang.get("dg.game.new.info.name"), nameField, saveAsButton);
		}

		else
		{
			panel.addTextField(lang.get("dg.game.new.info.name"), nameField, errorRow, 200);
		}
		
		JLabel l = new JLabel(HTML.wrap("Only use letters, numbers and spaces."));
		l.setForeground(Theme.TEXT_COLOR.darker());
		
		panel.addGenericRow("", l);
		panel.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));

		// Shown only when editing, yet createNewGame still reads it, so a new game gets whatever
		// the field holds, empty by default.
		descriptionField = new AutoVerifyField(16, this, "");
        descriptionField.disableErrorIcon();
        descriptionField.setText("");
        
        if(!fromWelcomePage && !fromTutorialPage && !creatingNewGame)
        {
        	panel.addTextField(lang.get("actor.description"), descriptionField);
        }
		
		JPanel logoPanel = new JPanel();
        logoPanel.setOpaque(false);
        logoPanel.setLayout(new BoxLayout(logoPanel, BoxLayout.X_AXIS));
        
        RoundedPanel imgPanel = new RoundedPanel(0);
	    imgPanel.setLayout(new BorderLayout());
	    // Lighter box when a game is loaded, matching the row that will hold a logo.
	    imgPanel.setBackground(Game.getGame() == null ? Theme.BG_COLOR : Theme.LIGHT_BG_COLOR);
	    
	    Dimension d = new Dimension(160, 120);
	    imgPanel.setPreferredSize(d);
	    imgPanel.setMinimumSize(d);
	    imgPanel.setMaximumSize(d);
	    
	    JLabel imageLabel = new JLabel();
	    imageLabel.setHorizontalAlignment(JLabel.CENTER); 
	    imageLabel.setVerticalAlignment(JLabel.CENTER); 
	    imageLabel.setHorizontalTextPosition(JLabel.CENTER);
	    imageLabel.setVerticalTextPosition(JLabel.BOTTOM);
	    imageLabel.setForeground(Theme.TEXT_COLOR);
	    imgPanel.add(imageLabel, BorderLayout.CENTER);
	    
	    // The logo row needs a loaded game, since the action loads that game's existing "logo"
	    // image into the preview label.
	    if(Game.getGame() != null)
	    {
		    GroupButton button = new GroupButton(0);
			button.disableEtching();
			Dimension d2 = new Dimension(160, 25);
		    button.setPreferredSize(d2);
		    button.setMinimumSize(d2);
		    button.setMaximumSize(d2);
		    
			act = new GameLogoAction(imageLabel);	
			button.setAction(act);
		        
			logoPanel.add(imgPanel);
        	logoPanel.add(Box.createHorizontalStrut(10));
        	logoPanel.add(button);
        	logoPanel.add(Box.createHorizontalStrut(25));
        	l = new JLabel(HTML.wrap(lang.get("dg.game.logo.info")));
        	l.setForeground(Theme.TEXT_COLOR.darker());
        	l.setIcon(Loader.loadIcon("res/common/validate/required.png"));
        	l.setIconTextGap(5);
        	logoPanel.add(l);
        	logoPanel.add(Box.createHorizontalGlue());
            panel.addGenericRow(lang.get("dg.game.logo"), logoPanel);
	        act.setGameImage("logo");
	    }

		// The application icon row exists only in the edit flow: an 80 px preview box with the
		// action told to use 64x64 images.
		if(fromSettingsPage)
		{
            JPanel iconPanel = new JPanel();
        	iconPanel.setOpaque(false);
        	iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
            
		    imgPanel = new RoundedPanel(0);
		    imgPanel.setLayout(new BorderLayout());
		    
		    if(Game.getGame() == null)
		    {
		    	imgPanel.setBackground(Theme.BG_COLOR);
		    }
		    
		    else
		    {
		    	imgPanel.setBackground(Theme.LIGHT_BG_COLOR);
		    }
		    
		    d = new Dimension(IMG_SELECTOR_SIZE, IMG_SELECTOR_SIZE);
		    imgPanel.setPreferredSize(d);
		    imgPanel.setMinimumSize(d);
		    imgPanel.setMaximumSize(d);
		    
		    imageLabel = new JLabel();
		    imageLabel.setHorizontalAlignment(JLabel.CENTER); 
		    imageLabel.setVerticalAlignment(JLabel.CENTER); 
		    imageLabel.setHorizontalTextPosition(JLabel.CENTER);
		    imageLabel.setVerticalTextPosition(JLabel.BOTTOM);
		    imageLabel.setForeground(Theme.TEXT_COLOR);
		    imgPanel.add(imageLabel, BorderLayout.CENTER);
		    
            GroupButton button = new GroupButton(0);
            button.disableEtching();
            Dimension d2 = new Dimension(160, 25);
            button.setPreferredSize(d2);
            button.setMinimumSize(d2);
            button.setMaximumSize(d2);
            
            icon = new GameLogoAction(imageLabel, IMG_SELECTOR_SIZE_SMALL, IMG_SELECTOR_SIZE_SMALL);    
            button.setAction(icon);
                    
            iconPanel.add(imgPanel);
            iconPanel.add(Box.createHorizontalStrut(10));
            iconPanel.add(button);
            panel.addGenericRow(lang.get("dg.game.icon"), iconPanel);
            icon.setGameImage("master-icon");
            
            l = new JLabel(HTML.wrap(lang.get("dg.game.icon.info")));
            l.setForeground(Theme.TEXT_COLOR.darker());
            panel.addGenericRow("", l);
		}
		
		panel.finishBlock();
		
		/**
		 * Size of game
		 */
		if(fromSettingsPage)
		{
		    panel.addVerticalGlue();
		    panel = screenPage;
		}
		
		if(!fromTutorialPage)
		{
			panel.addHeader(lang.get("dg.game.new.info.size"));
		}

		JPanel sPanel = new JPanel();
		sPanel.setOpaque(false);
		sPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));
		// The SizePanel constructor builds the width and height fields with 640 and 480 already
		// entered.
		sizePanel = new SizePanel();
		sizePanel.setOpaque(false);
		sPanel.add(sizePanel);

		// Size fields on the left, required-field hint filling the rest of the row.
		JPanel test = new JPanel();
        test.setLayout(new BorderLayout());
        test.setOpaque(false);
        test.setBackground(Theme.LIGHT_BG_COLOR);
           
        test.add(sPanel, BorderLayout.WEST);
        
        l = new JLabel(HTML.wrap(lang.get("dg.game.new.info.size.info")));
        l.setIcon(Loader.loadIcon("res/common/validate/required.png"));
        l.setIconTextGap(5);
        l.setForeground(Theme.TEXT_COLOR.darker());
        l.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));
        test.add(l, BorderLayout.CENTER);

        // Tutorials never show the size row, but the fields still exist so verify() can check
        // them, with their default values.
        if(!fromTutorialPage)
        {
        	panel.addGenericRow(test);
        }
        
		panel.finishBlock();
		panel.finishBlock();
		
		/**
		 * Physics / AA mode
		 */

		if(fromSettingsPage)
		{
			panel.addVerticalGlue();
		    panel = otherPage;
		}
		
		// For the On/Off combos, index 0 means on and index 1 means off; physics index maps
		// directly to physicsMode.
		physicsField = new JComboBox<String>(new String[] {lang.get("dg.game.phys1"), lang.get("dg.game.phys2")});
		aaField = new JComboBox<String>(new String[] {lang.get("globals.on"), lang.get("globals.off")});
		pixelsnapField = new JComboBox<String>(new String[] {lang.get("globals.on"), lang.get("globals.off")});
		allowScaleSwitching = new JComboBox<String>(new String[] {lang.get("globals.on"), lang.get("globals.off")});
		telemetryField = new JComboBox<String>(new String[] {lang.get("globals.on"), lang.get("globals.off")});
        disposeImagesField = new JComboBox<String>(new String[] {lang.get("globals.on"), lang.get("globals.off")});
        
		// Without a loaded game the combos keep index 0, the first option.
		if(Game.getGame() != null)
        {
			physicsField.setSelectedIndex(Game.getGame().physicsMode);
			aaField.setSelectedIndex(Game.getGame().antialias ? 0 : 1);
			pixelsnapField.setSelectedIndex(Game.getGame().pixelsnap ? 0 : 1);
			// The mapping is inverted here: forceHiResAssets true selects index 1, so "Allow Scale
			// Switching: Off" stores forceHiResAssets as true.
			allowScaleSwitching.setSelectedIndex(Game.getGame().forceHiResAssets ? 1 : 0);
			telemetryField.setSelectedIndex(Game.getGame().telemetry ? 0 : 1);
            disposeImagesField.setSelectedIndex(Game.getGame().disposeImages ? 0 : 1);
        }
		
		// In new-game and tutorial flows the combos are built but never added to a page, and the
		// scale and extras fields are never created.
		if(!creatingNewGame && !fromTutorialPage)
		{
			// Applies only when auto-update is enabled in the session and at least one client is
			// connected: the current values are saved, then the game config is sent to the
			// clients.
			ActionListener gamePropertyUpdatedListener = e ->
			{
				if(Session.instance().isGCIAutoupdateEnabled())
				{
					GameInterfaceServer server = SW.get().getGameInterfaceServer();
					
					if(!server.getClients().isEmpty())
					{
						saveChanges();
						server.sendGameConfig();
					}
				}
			};
			
			physicsField.addActionListener(gamePropertyUpdatedListener);
			aaField.addActionListener(gamePropertyUpdatedListener);
			pixelsnapField.addActionListener(gamePropertyUpdatedListener);
			allowScaleSwitching.addActionListener(gamePropertyUpdatedListener);
			telemetryField.addActionListener(gamePropertyUpdatedListener);
			disposeImagesField.addActionListener(gamePropertyUpdatedListener);
			
        	l = new JLabel(HTML.wrap(lang.get("dg.game.phys")));
        	l.setForeground(Theme.TEXT_COLOR.darker());
        	l.setIcon(Loader.loadIcon("res/common/validate/required.png"));
        	l.setIconTextGap(10);
			panel.addDropdownIconCombo(lang.get("globals.physics"), physicsField, l, 200);
			
			l = new JLabel(HTML.wrap("Keeps the image smooth when rotating or scaling actors."));
        	l.setForeground(Theme.TEXT_COLOR.darker());
        	l.setIcon(Loader.loadIcon("res/common/validate/required.png"));
        	l.setIconTextGap(10);
			panel.addDropdownIconCombo(lang.get("globals.aa"), aaField, l, 200);
			
			l = new JLabel(HTML.wrap("Snap actor images to the pixel grid."));
        	l.setForeground(Theme.TEXT_COLOR.darker());
        	l.setIcon(Loader.loadIcon("res/common/validate/required.png"));
        	l.setIconTextGap(10);
			panel.addDropdownIconCombo("Pixel-Snapping", pixelsnapField, l, 200);
			
			l = new JLabel(HTML.wrap("Allow asset scale to be changed at runtime depending on game window size."));
        	l.setForeground(Theme.TEXT_COLOR.darker());
        	l.setIcon(Loader.loadIcon("res/common/validate/required.png"));
        	l.setIconTextGap(10);
			panel.addDropdownIconCombo("Allow Scale Switching", allowScaleSwitching, l, 200);
			
			l = new JLabel(HTML.wrap("Free up memory taken by graphics after sending them to the gpu."));
        	l.setForeground(Theme.TEXT_COLOR.darker());
        	l.setIcon(Loader.loadIcon("res/common/validate/required.png"));
        	l.setIconTextGap(10);
			panel.addDropdownIconCombo("Dispose Images", disposeImagesField, l, 200);
			
			l = new JLabel(HTML.wrap("Enable frame-by-frame performance analysis."));
        	l.setForeground(Theme.TEXT_COLOR.darker());
        	l.setIcon(Loader.loadIcon("res/common/validate/required.png"));
        	l.setIconTextGap(10);
			panel.addDropdownIconCombo("Telemetry", telemetryField, l, 200);
			panel.finishBlock();
			
			// Requires a loaded game, because each checkbox reads the game's project scale
			// settings.
			createProjectScaleFields();
			
			// Checkbox actions for scale fields
			for(JCheckBox box : scaleFields.values())
			{
				box.addActionListener(gamePropertyUpdatedListener);
			}
			
			panel.addCheckboxRow("Project Scales", scaleFields.values());
			panel.addDescriptionNoSpace("Exclude high-resolution assets to reduce the project size.<br>Use Debug > Game > Clean Unused Files to delete the assets after excluding a scale.");
			
			
			l = new JLabel(HTML.wrap("Default scale for importing and editing graphics."));
        	l.setForeground(Theme.TEXT_COLOR.darker());
        	l.setIcon(Loader.loadIcon("res/common/validate/required.png"));
        	l.setIconTextGap(10);
        	
        	// The model lists only the ticked scales, so a default can only be chosen from scales
        	// the project keeps.
        	defaultScaleField = new JComboBox<Scale>(new DefaultScaleComboBoxModel(scaleFields));
        	panel.addDropdownIconCombo("Default Scale", defaultScaleField, l, 200);
        	defaultScaleField.setSelectedItem(Game.getGame().defaultProjectScale);
			
			panel.finishBlock();
			
			/**
			 * More options
			 */
						
			haxeExtras = new JTextArea(10, 5);
			// The extras text is copied from the game here and written back verbatim by
			// finishSaveSettings.
			haxeExtras.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			haxeExtras.setText(Game.getGame().haxeExtras);
			haxeExtras.setLineWrap(true);
			haxeExtras.setWrapStyleWord(true);
			
			JScrollPane scroll = UI.createScrollPane(haxeExtras);            
			scroll.setMinimumSize(new Dimension(100, 80));
			scroll.setPreferredSize(new Dimension(100, 120));
			
	        panel.addGenericRow("Haxe Flags", scroll);
	        panel.addDescriptionNoSpace("Add additional lines to the Haxe project file.");
			panel.addSpacerRow();  

			openflExtras = new JTextArea(10, 5);
    		openflExtras.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    		openflExtras.setText(Game.getGame().openflExtras);
    		openflExtras.setLineWrap(true);
    		openflExtras.setWrapStyleWord(true);

    		JScrollPane scroll2 = UI.createScrollPane(openflExtras);
    		scroll2.setMinimumSize(new Dimension(100, 80));
    		scroll2.setPreferredSize(new Dimension(100, 120));
            
			panel.addGenericRow("OpenFL Settings", scroll2);
			panel.addDescriptionNoSpace("Add additional lines to the OpenFL project file.");

			panel.finishBlock();
		}

		panel.finishBlock();
		panel.addVerticalGlue();
	    
	    // Sets the OK button's enabled state for the freshly created fields.
	    verify();
	    
	    if(fromSettingsPage)
	    {
	    	// The edit flow returns a wrapper with the toolbar on top and the main page shown
	    	// first; other flows return the single panel.
	    	settingsViewport = new JPanel(new BorderLayout());
	    	JPanel p = new JPanel(new BorderLayout());
	    	p.add(createSettingsToolbar(), BorderLayout.NORTH);
	    	p.add(settingsViewport, BorderLayout.CENTER);
	    	switchTo(settingsPage);
	    	return p;
	    }

	    return panel;
	}

	public void next()
	{
		// The page is rebuilt on every call, so each field is new before the labels and the button
		// action are set.
		switchToMainPage();
		
		if(kitList != null && kitList.getSelectedValue() != null)
		{
            String selectedValue = kitList.getSelectedValue();
			// Puts the selected source's name into the step-two heading.
			instPanel.label.setText(lang.get("dg.game.step2", selectedValue));
			instPanel.label2.setText(lang.get("dg.game.step2.info"));
			// Placeholder shows the source folder's logo.png; a missing file simply yields an
			// empty icon.
			String img = Locations.getGameLocation(selectedValue) + File.separator + "logo.png";
			iconPlaceholder.setIcon(new ImageIcon(img));
		}
		
		if(fromTutorialPage)
		{
			String img = Locations.getGameLocation(tutorialGameName) + File.separator + "logo.png";
			iconPlaceholder.setIcon(new ImageIcon(img));
			iconPlaceholder.setForeground(Theme.TEXT_COLOR);
			iconPlaceholder.setIconTextGap(10);
			
			try
			{
				// Intro text comes from intro.txt in the tutorial's help folder; if it cannot be
				// read, a generic localized message is shown instead.
				String s = FileUtils.readFileToString(new File(Locations.getPath(Locations.getGameLocation(tutorialGameName), "help") + "intro.txt"));
				s = HTML.wrap(s);
				iconPlaceholder.setText(s);
			}
			
			catch(IOException e)
			{
				iconPlaceholder.setText(HTML.wrap(lang.get("dg.game.new.tutorial")));
			}
		}
		
		String buttonText = lang.get("globals.create");
		
		if(fromTutorialPage)
		{
			buttonText = lang.get("globals.continue");
		}
		
		// Because okButton and nextButton are the same button, this replaces the Next action, and
		// setAction also resets the text to the action's name.
		okButton.setAction(new AbstractAction(buttonText)
  		{ 
      		public void actionPerformed(ActionEvent e) 
      		{
      			// The action rechecks the name and size on click; when they fail, nothing happens.
      			if(verify())
      			{
      				if(creatingNewGame)
    				{
      					createNewGame();
    				}
    						
    				else
    				{
    					saveChanges();
    				}
					
					// Opened from the welcome page, the task manager is asked to show its dialog
					// again afterwards.
					if(fromWelcomePage)
					{
						TaskManager.postShowDialog();
					}
  				}
  			}  
  		});
		
		// A fresh verify after the action swap, so the button reflects the rebuilt fields.
		verify();
	}
	
	/**
	 * Method for creating button panel
	 */
	public JPanel createButtonPanel()
 	{
		// set up buttons
		nextButton = new GroupButton(0);
		// One button plays both roles: Next on the kit page, then Create, Continue or Save once
		// next() rebinds it.
		okButton = nextButton;
		JButton cancelButton = new GroupButton(0);
		JButton getButton = new GroupButton(0);
		
		String buttonText = "Get Sample Games / Kits";
		
		getButton.setAction(new AbstractAction(buttonText)
  		{ 
      		public void actionPerformed(ActionEvent e) 
      		{
      			// Opens the samples web page and closes the dialog as a cancel, so result becomes
      			// 2.
      			App.showWebpage("http://www.vendor.example/developers/samples/");
      			cancel();
      			
      			if(fromWelcomePage)
				{
					TaskManager.postShowDialog();
				}
  			}  
  		});
		
		// set up buttons
		buttonText = lang.get("globals.next");
		
		nextButton.setAction(new AbstractAction(buttonText)
  		{ 
      		public void actionPerformed(ActionEvent e) 
      		{
      			next();
  			}  
  		});

		cancelButton.setAction(new AbstractAction(lang.get("globals.cancel"))
  		{ 
      		public void actionPerformed(ActionEvent e) 
      		{
      			cancel();
      			
      			if(fromWelcomePage)
        		{
        			TaskManager.postShowDialog();
        		}
    		}  
    	});

		// The sample-games button sits in the left group; Next/OK and Cancel sit in the right
		// group.
		return ButtonBarFactory.createCurvedButtonBar
                (
                    new AbstractButton[] { getButton },
                    new AbstractButton[] { nextButton, cancelButton }, 0, true
                );
 	}
	
	/**
	 * Method for cancel sequence
	 */
	public void cancel()
	{
		// 2 is the cancel code read by the static show methods; create and save set 0.
		result = 2;
		setVisible(false);
	}

	/**
	 * Method to verify that the entered name and size are valid
	 */
    private boolean verify()
    {
    	// && short-circuits, so the size fields are not checked while the name is invalid.
    	boolean ok = nameField.verify() && sizePanel.verify();
        okButton.setEnabled(ok);
        return ok;
    }

    /**
	 * Method to verify that the entered name is valid
	 */
    public boolean verifyText(JTextField field, String text)
    {
        // Called for both the name and description fields; for the description the result stays
        // true and only the button state is refreshed.
        boolean result = true;
        
        if(field.equals(nameField.getTextField()))
        {
        	boolean empty = VerificationHelper.isNullOrEmpty(text);
        	// A new game clashes with any listed game. When editing, gameExists ignores a match
        	// with the current game's own name.
        	boolean duplicateName = creatingNewGame ? new GameListModel(true).contains(text) : gameExists(text);
        	boolean invalidChars = !VerificationHelper.isValidGameName(text);
        	
        	result = !empty && !duplicateName && !invalidChars;
        	
        	// Only one message shows at a time, in priority order: duplicate, blank, invalid
        	// characters, then OK.
        	if(duplicateName)
	        {
	        	VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.name"), LabelType.ERROR); 
	        }
	        else if(empty)
			{
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.blank"), LabelType.REQUIRED); 
			}
			else if(invalidChars)
			{
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("actor.warning.name.invalid"), LabelType.ERROR); 
			}
			else if(result)
			{
				VerificationHelper.refreshErrorLabel(errorRow, lang.get("globals.ok"), LabelType.OK); 
			}
        	
        	nameField.setState(result);
        }
            	
        // The OK button here follows only the name field's state, whichever field triggered the
        // call.
        boolean ok = !nameField.isBadInput();
        okButton.setEnabled(ok);

        return result;
    }
    
    // Return true if another game already uses the name
    private static boolean gameExists(String name)
    {
    	// Returns false when the name equals the loaded game's name, ignoring case. With "Maze"
    	// loaded, entering "maze" counts as free even though the list contains it.
    	return
    		new GameListModel(true).contains(name) && 
    			(Game.getGame() == null || 
    			!name.equalsIgnoreCase(Game.getGame().getName()));
    }
    
    /**
	 * General: Method for creating a new game using the data
	 * in the dialog.
	 */
	public void createNewGame()
	{ 
		// Reset to 0 up front; the early return for a missing source also leaves 0.
		result = 0;

		File newGameFolder = null;

		try
		{
			// Creating a kit always builds a blank game, even if a different list entry is
			// selected.
			if(creatingNewKit || kitList.getSelectedValue().equals(lang.get("dg.game.kits.blank")))
			{
				log.info("Creating a " + (creatingNewKit ? "new kit" : "blank game."));
								
	            // Each IControl takes a name, a key code and an index that matches its map key.
	            HashMap<Integer, IControl> controls = new HashMap<Integer, IControl>();
	            controls.put(0, new IControl("up",    38, 0));
	            controls.put(1, new IControl("down",  40, 1));
	            controls.put(2, new IControl("left",  37, 2));
	            controls.put(3, new IControl("right", 39, 3));
	            controls.put(4, new IControl("action1", 90, 4));
	            controls.put(5, new IControl("action2", 88, 5));
	            controls.put(6, new IControl("enter",   10, 6));
				
				ArrayList<CollisionGroup> cgroups = new ArrayList<CollisionGroup>();
				// Default collision pairs: player with tiles, actors with tiles, and actors with
				// each other.
				cgroups.add(new CollisionGroup(ActorGroup.PLAYER_GROUP.getID(), ActorGroup.TILE_GROUP.getID()));
				cgroups.add(new CollisionGroup(ActorGroup.ACTOR_GROUP.getID(), ActorGroup.TILE_GROUP.getID()));
				cgroups.add(new CollisionGroup(ActorGroup.ACTOR_GROUP.getID(), ActorGroup.ACTOR_GROUP.getID()));
								
				ScaleSettings projectScales = new ScaleSettings();
				ScaleSettings webScales = new ScaleSettings();
                ScaleSettings desktopScales = new ScaleSettings();
				ScaleSettings iOSScales = new ScaleSettings();
				ScaleSettings androidScales = new ScaleSettings();

				// Every target starts with all scales enabled, so no asset resolution is excluded
				// initially.
				projectScales.enableAllScales();
				webScales.enableAllScales();
				desktopScales.enableAllScales();
				iOSScales.enableAllScales();
				androidScales.enableAllScales();

				HashMap<Integer, AutotileFormat> autotileFormats = new HashMap<Integer, AutotileFormat>();

				// Only the location, name, description, format, screen size and kit flag come from
				// the dialog; every other argument is a fixed starting value. The location is
				// derived from the entered name.
				new Game
				(
						Locations.getGameLocation(nameField.getText()), 
						-1,
						nameField.getText(), //Name
						descriptionField.getText(), 
						Launcher.GAME_FORMAT,  
						sizePanel.getScreenWidth(), 
						sizePanel.getScreenHeight(), 
						0,
                        creatingNewKit, //Kit
                        "",
                        0,
                        -1,
                        -1,
                        false,
						new HashMap<>(),
						new HashMap<>(),
						cgroups, //Collision Groups 
						controls, //Keyboard Controls
						new HashMap<>(),
						new HashMap<>(),
						new NotifierHashMap<>(),
						autotileFormats,
						new HashMap<>(), 
						new HashMap<>(),
						new FolderMap(), 
						new HashMap<>(), 
						new HashMap<>(), 
						new Color(0x121212), 
						new Color(0x888888), 
						new Color(0x444444), 
						new Color(0x444444), 
						2,
						120,
						8,
						0,
						0,
						0,
						0,
						0,
						1.0f,
						0, 
						0,
						2.0f,
						"",
						"",
						0,
						new HashMap<>(),
						Orientation.PORTRAIT,
						60,
						0,
						AppType.UNIVERSAL,
						projectScales,
						webScales,
						desktopScales,
						iOSScales,
						androidScales,
						ScaleMode.NO_SCALING,
						ScaleMode.NO_SCALING,
						ScaleMode.NO_SCALING,
						ScaleMode.NO_SCALING,
						Scale.X1,
						Scale.X1,
						Scale.X4,
						false,
						false,
						true,
						"0.0",
						"0.0",
						AndroidVersions.AndroidVersion.fromAPI(14).code,
						AndroidVersions.AndroidVersion.fromAPI(28).code,
						ScaleMode.NO_SCALING,
						Color.BLACK,
						false,
						false,
						false,
						false,
						0,
						false,
						null,
						false,
						false,
						false,
						true,
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						PreloaderStyle.NORMAL,
						"",
						0,
						0,
						0,
						0,
						"Name",
						"Description",
						"1.0",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						true,
						false,
						false,
						false,
						"",
						""
				);
				
				GameCreatedCallback callback = new GameCreatedCallback(SW.get().getApp());
				// The new game reaches disk through the app's save with the game-created callback.
				SW.get().getApp().saveGame(callback);
			}
			
			else
			{
				// The copy path uses the selected kit, or the tutorial folder when coming from a
				// tutorial, as the source.
				String oldName = kitList.getSelectedValue();
				
				String newName = nameField.getText();
				
				if(fromTutorialPage)
				{
					oldName = tutorialGameName;
					log.info("Creating a game from a Tutorial");
				}
				
				else
				{
					log.info("Creating a game from a Kit.");
				}
				
				// A vanished source hides the dialog, reports the missing kit and stops before
				// anything is copied.
				if(!new File(Locations.getGameLocation(oldName)).exists())
				{
					setVisible(false);
					MessageDialog.showErrorDialog
					(
						lang.get("dg.game.kit.missing", oldName), 
						lang.get("dg.game.kit.missing.i")
					);

					return;
				}
				
				File target = new File(Locations.getGameLocation(newName));
				// Remembered only if the target did not exist before, so a failure deletes only a
				// folder this call created and never one already on disk.
				newGameFolder = target.exists() ? null : target;
				FileHelper.copyDirectory(new File(Locations.getGameLocation(oldName)), target);
	
				String url = Locations.getGameLocation(newName);
				
				// Both files are read from the new copy; the source folder is never modified.
				Document doc = FileHelper.readXMLFromFile(new File(url + "game.xml"));
				Element root = doc.getDocumentElement();
				
				Document kitDoc = FileHelper.readXMLFromFile(new File(url + "kit.xml"));
				Element kitRoot = kitDoc.getDocumentElement();
				
				// The copy becomes a normal game under the new name, with the entered description
				// replacing the source's.
				root.setAttribute("name", newName);
				root.setAttribute("kit", String.valueOf(false));
				root.setAttribute("desc", descriptionField.getText());
				
				NodeList itemList = root.getChildNodes();
				Element props = null;
				
				// Uses the first child element named props under the root.
				for(int i = 0; i < itemList.getLength(); i++)
				{
					if(itemList.item(i) instanceof Element)
					{
						Element e = (Element) itemList.item(i);
						
						if(e.getTagName().equals("props"))
						{
							props = e;
							break;
						}
					}
				}
				
				itemList = kitRoot.getChildNodes();
				
				// Each element of kit.xml becomes a p element carrying its name and value
				// attributes, appended to props.
				for(int i = 0; i < itemList.getLength(); i++)
				{
					if(itemList.item(i) instanceof Element)
					{
						Element e = (Element) itemList.item(i);
						Element newElement = root.getOwnerDocument().createElement("p");
						
						newElement.setAttribute("name", e.getAttribute("name"));
						newElement.setAttribute("value", e.getAttribute("value"));
						
						props.appendChild(newElement);
					}
				}
	
				// kit.xml is deleted before game.xml is written, so the finished game contains no
				// kit file.
				FileHelper.delete(new File(url + "kit.xml"));
				
				FileHelper.writeXMLToFile(root.getOwnerDocument(), new File(url + "game.xml"));
				// The copy is complete, so the cleanup in the catch block no longer applies.
				newGameFolder = null;
				
				SW.get().getApp().tryOpenGame(newName);
			}
	
			// The dialog closes only when no exception occurred. An IOException is logged,
			// reported to the user, and leaves it open.
			setVisible(false);
		}
		
		catch (IOException ex)
		{
			// The partial copy is deleted quietly, then the exception message is shown;
			// String.valueOf guards a null message.
			log.error(ex.getMessage(), ex);
			
			if(newGameFolder != null)
			{
				FileUtils.deleteQuietly(newGameFolder);
			}
			
			MessageDialog.showErrorDialog(lang.get("dg.game.new.error"), String.valueOf(ex.getMessage()));
		}
	}
	
	public void saveChanges()
	{
		result = 0;
		// Trimmed before comparing, so trailing spaces alone do not count as a rename.
		String newName = nameField.getText().trim();
		
	    if(!Game.getGame().getName().equals(nameField.getText().trim()))
	    {
	        // A rename asks first. Yes saves the game through a settings callback given this
	        // dialog plus the old and new names. No applies nothing and leaves the dialog open.
	        UI.Choice yn = UI.showYesCancelPrompt(lang.get("dg.game.rename"), lang.get("dg.game.rename2"), lang.get("globals.yes"), lang.get("globals.no"));
	        
	    	if(yn == UI.Choice.YES)
	    	{
	    		GameSettingsCallback callback = new GameSettingsCallback
								(
									SW.get().getApp(), 
									GamePropertiesDialog.this, 
									Game.getGame().getName(), 
									newName, 
									false
								);
				SW.get().getApp().saveGame(callback);			 
			}	
		}
	    
	    else 
	    {
	    	// With an unchanged name the values are applied at once.
	    	finishSaveSettings();
	    }
	}
	
	/**
	 * Applies the settings entered in the dialog to the
	 * current game and closes the dialog.
	 */
	public void finishSaveSettings()
	{
		// Relies on the edit-flow fields such as the extras and default scale combo, so it only
		// works after a page was built with a loaded game.
		Game.getGame().setDescription(descriptionField.getText());
        Game.getGame().setScreenWidth(sizePanel.getScreenWidth());
        Game.getGame().setScreenHeight(sizePanel.getScreenHeight());
        Game.getGame().physicsMode = physicsField.getSelectedIndex();
        Game.getGame().antialias = aaField.getSelectedIndex() == 0 ? true : false;
        Game.getGame().pixelsnap = pixelsnapField.getSelectedIndex() == 0 ? true : false;
        // The inverse of the constructor mapping: index 1 ("Off") stores forceHiResAssets as true.
        Game.getGame().forceHiResAssets = allowScaleSwitching.getSelectedIndex() == 1 ? true : false;
        Game.getGame().telemetry = telemetryField.getSelectedIndex() == 0 ? true : false;
        Game.getGame().disposeImages = disposeImagesField.getSelectedIndex() == 0 ? true : false;
		Game.getGame().haxeExtras = haxeExtras.getText();
        Game.getGame().openflExtras = openflExtras.getText();
        
        Game.getGame().projectScales.setScales(scaleFields);
        Game.getGame().defaultProjectScale = (Scale) defaultScaleField.getSelectedItem();
		
		// Make sure the slave settings aren't finer resolution than the master
		refreshScales(Game.getGame().projectScales, Game.getGame().webScales);
		// Each export target keeps only scales the project keeps; see refreshScales.
		refreshScales(Game.getGame().projectScales, Game.getGame().desktopScales);
		refreshScales(Game.getGame().projectScales, Game.getGame().androidScales);
		refreshScales(Game.getGame().projectScales, Game.getGame().iOSScales);
        
        if(act != null)
        {
        	// Each image action stores its image only if the user changed it.
        	act.cacheIfModified();
        }

        if(icon != null)
        {
        	icon.cacheIfModified();
        }
        
        // The dialog is hidden before the scale notice appears.
        setVisible(false);

        if(dirtyScales)
        {
        	MessageDialog.showGenericDialog("Close and reopen your game", "In order to recreate high-resolution assets, close and reopen your game.");
			dirtyScales = false;
        }
	}

	/** 
	 * Game screen dimenion fields
	 */
	private final class SizePanel extends JPanel implements FieldVerifier
    {
        /**
         * Read directly by the outer constructor to load the game's current size.
         */
        private AutoVerifyField wField;
        private AutoVerifyField hField;
        
        // -------------------------------------------------
        // Constructor
        // -------------------------------------------------
        
        public SizePanel()
        {
            setLayout(new BorderLayout());
            setBackground(Theme.LIGHT_BG_COLOR);
            setOpaque(false);
            add(createContentPanel(), BorderLayout.CENTER);
        }

        public int getScreenWidth()
        {
            // Util.parseInt falls back to the default, so unparsable text gives 640 instead of
            // throwing.
            return Util.parseInt(wField.getText(), DEFAULT_SCREEN_WIDTH);
        }

        public int getScreenHeight()
        {
            return Util.parseInt(hField.getText(), DEFAULT_SCREEN_HEIGHT);
        }

        // -------------------------------------------------
        // Methods
        // -------------------------------------------------
        
        public JComponent createContentPanel()
        {
			// Matches the outer page's background in the welcome flow.
			DialogPanel panel = new DialogPanel(fromWelcomePage ? new Color(82, 80, 78) :Theme.LIGHT_BG_COLOR);
			panel.setOpaque(false);
			panel.setBorder(BorderFactory.createEmptyBorder());
			
			Dimension d = new Dimension(40, 22);
			
			// SizePanel verifies its own fields, while its verifyText also drives the outer OK
			// button.
			wField = new AutoVerifyField(6, this, "");
			wField.setText(String.valueOf(DEFAULT_SCREEN_WIDTH));
			// Requests initial focus for the width field.
			wField.requestFocusInWindow();
			wField.setPreferredSize(d);
			wField.setMinimumSize(d);
			wField.setMaximumSize(d);
			wField.setBackground(null);
			wField.setOpaque(false);
			
            panel.addGenericRow(lang.get("dg.game.new.info.width"), FontPage.wrapSpinner(wField, "px"));
			
			hField = new AutoVerifyField(6, this, "");
			hField.setText(String.valueOf(DEFAULT_SCREEN_HEIGHT));
			hField.setPreferredSize(d);
			hField.setMinimumSize(d);
			hField.setMaximumSize(d);
			hField.setBackground(null);
			hField.setOpaque(false);
			
			if(!creatingNewGame)
			{
				// When editing, pressing Enter in a size field pushes the config to connected
				// clients, under the same conditions as the combo listener in the outer class.
				ActionListener gamePropertyUpdatedListener = e ->
				{
					if(Session.instance().isGCIAutoupdateEnabled())
					{
						GameInterfaceServer server = SW.get().getGameInterfaceServer();
						
						if(!server.getClients().isEmpty())
						{
							saveChanges();
							server.sendGameConfig();
						}
					}
				};
				
				wField.getTextField().addActionListener(gamePropertyUpdatedListener);
				hField.getTextField().addActionListener(gamePropertyUpdatedListener);
			}
			
            panel.addGenericRow(lang.get("dg.game.new.info.height"), FontPage.wrapSpinner(hField, "px"));

			// Extra leading spacing of 10 on macOS only.
			panel.finishBlock(Util.isMacOSX() ? 10 : 0, 5, true);
			// Runs after both fields have their default text, so both are checked.
			verify();
			return panel;
        }

        // -------------------------------------------------
        // Helper Methods
        // -------------------------------------------------
        
        private boolean verify()
        {
        	// Short-circuits: the height is not checked while the width fails.
        	return wField.verify() && hField.verify();
        }
        
        // -------------------------------------------------
        // Events
        // -------------------------------------------------
        
        @Override
        public boolean verifyText(JTextField field, String text)
        {
        	// Returns false until both fields exist, since the width field can be checked while
        	// hField is still null.
        	if(wField == null || hField == null)
        	{
        		return false;
        	}
        	
        	// The OK button needs both values to be positive integers. Width "0" with height "480"
        	// disables it, and only the height field is then reported valid.
        	boolean result = VerificationHelper.isPositiveInteger(wField.getText()) && VerificationHelper.isPositiveInteger(hField.getText());
			okButton.setEnabled(result);
			
        	// The return value judges only the field being checked, for its own error display.
        	return VerificationHelper.isPositiveInteger(text);
        }
    }
	
	/**
	 * Title bar placed above the main page by getMainPage.
	 */
	private static final class TitlePanel extends PaintPanel
	{		
		/**
		 * Initializes the title panel.
		 */
		public TitlePanel()
		{
			setVertical(true);
	        setStartColor(Theme.COMMAND_BAR_START);
	        setEndColor(Theme.COMMAND_BAR_END);
			
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			// The preferred width of 1 lets the enclosing layout stretch the bar; the height is
			// fixed at 35.
			setPreferredSize(new Dimension(1, 35));
			
			JLabel title = new JLabel("Settings");
			title.setFont(SW.get().getFonts().getTitleBoldFont());
			title.setForeground(Theme.TEXT_COLOR);
			
			add(Box.createHorizontalStrut(10));
			title.setAlignmentY(JComponent.CENTER_ALIGNMENT);
			add(title);
			add(Box.createHorizontalGlue());
		}
	}
	
	/**
	 * Builds the project-level scale checkboxes from the loaded game.
	 */
	private void createProjectScaleFields()
	{
		for(Scale scale : Scale.values())
		{
			JCheckBox field = new JCheckBox();
			
			// X1 is always ticked and cannot be changed, so at least one scale stays enabled and
			// refreshDefaultScale always has a fallback.
			if(scale == Scale.X1)
			{
				field.setSelected(true);
				field.setEnabled(false);
			}
			else
			{
				field.setSelected(Game.getGame().projectScales.isScaleEnabled(scale));
			}
			
			field.setName(scale.name);
			field.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					if(field.isSelected())
					{
						// Only ticking marks the scales dirty, because a newly included scale
						// needs its assets recreated; unticking does not.
						dirtyScales = true;
					}
					
					// Every click rebuilds the default-scale list so a removed scale can no longer
					// be the default.
					refreshDefaultScale();
				}
			});
			
			scaleFields.put(scale, field);
		}
	}
	
	/**
	 * Builds export-target checkboxes. X1 is forced on; any scale the project excludes is forced
	 * off and disabled; the rest follow the target's status.
	 */
	public static void createScaleFields(EnumMap<Scale, JCheckBox> fields, ScaleSettings status)
	{
		for(Scale scale : Scale.values())
		{
			JCheckBox field = new JCheckBox();
			
			if(scale == Scale.X1)
			{
				field.setSelected(true);
				field.setEnabled(false);
			}
			else if(!Game.getGame().projectScales.isScaleEnabled(scale))
			{
				field.setSelected(false);
				field.setEnabled(false);
			}
			else 
			{
				field.setSelected(status.isScaleEnabled(scale));
			}
			
			field.setName(scale.name);
			fields.put(scale, field);
		}
	}
	
	/**
	 * Syncs another set of checkboxes with the project boxes. If project X4 is unticked, the
	 * target's X4 box is unticked and disabled; if it is ticked, the target box becomes editable
	 * but keeps its tick state.
	 */
	public void refreshScaleFields(EnumMap<Scale, JCheckBox> fields)
	{
		for(Map.Entry<Scale, JCheckBox> entry : fields.entrySet())
		{
			if(entry.getKey() != Scale.X1)
			{
				if(scaleFields.get(entry.getKey()).isSelected())
				{
					entry.getValue().setEnabled(true);
				}
				
				else
				{
					entry.getValue().setEnabled(false);
					entry.getValue().setSelected(false);
				}
			}
		}
	}
	
	// Set the export versions' scale use to no greater than the master scale
	public void refreshScales(ScaleSettings base, ScaleSettings settings)
	{
		// Only clears scales; if the project excludes X4, the target's X4 is switched off, but
		// nothing excluded by a target is ever switched back on.
		for(Scale scale : Scale.values())
		{
			if(!base.isScaleEnabled(scale))
			{
				settings.setScale(scale, false);
			}
		}
	}
	
	public void refreshDefaultScale()
	{
		DefaultScaleComboBoxModel model = (DefaultScaleComboBoxModel) defaultScaleField.getModel();
		Scale selectedDefault = null;
		// Read before the list is rebuilt, so the previous choice can be kept if still ticked.
		selectedDefault = (Scale) model.getSelectedItem();
		model.refreshEnabledScales(scaleFields);
		
		// A default whose checkbox was just unticked falls back to X1, which is always ticked.
		if(!scaleFields.get(selectedDefault).isSelected())
		{
			selectedDefault = Scale.X1;
		}

		model.setSelectedItem(selectedDefault);
		// Type 0 is ListDataEvent.CONTENTS_CHANGED. Listeners are notified by hand because
		// refreshEnabledScales replaces the array without firing any events itself.
		ListDataEvent e = new ListDataEvent(model, 0, 0, model.getSize());
		// Invoke all the listeners
		for(ListDataListener l : model.getListDataListeners())
		{
			l.contentsChanged(e);
		}
	}
	
	private static final class DefaultScaleComboBoxModel extends DefaultComboBoxModel<Scale>
	{
		/**
		 * Backs getSize and getElementAt; the base model's own list is not used, but the selection
		 * is still stored by the base class.
		 */
		private Scale[] list;
		
		public DefaultScaleComboBoxModel(EnumMap<Scale, JCheckBox> scales)
		{
			// The array is filled on construction, so getSize never sees it null.
			refreshEnabledScales(scales);
		}
		
		public void refreshEnabledScales(EnumMap<Scale, JCheckBox> scales)
		{
			EnumSet<Scale> enabledScales = EnumSet.noneOf(Scale.class);
			
			for(Map.Entry<Scale, JCheckBox> entry : scales.entrySet())
			{
				if(entry.getValue().isSelected())
				{
					enabledScales.add(entry.getKey());
				}
			}
			
			// EnumSet iterates in enum order, so ticked X1 and X4 become [X1, X4], whatever order
			// they were ticked in.
			list = enabledScales.toArray(new Scale[enabledScales.size()]);
		}
		
		@Override
		public Scale getElementAt(int index)
		{
			// Out-of-range indexes log an error and return null rather than throwing.
			if(index >= 0 && index < list.length)
			{
				return list[index];
			}
			
			log.error("Index out of bounds in " + DefaultScaleComboBoxModel.class.getSimpleName() + ".");
			return null;
		}
		
		@Override public int getSize()
		{
			return list.length;
		}
		
	}
}
