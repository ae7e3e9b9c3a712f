/*
 * Builds a mobile game settings panel from several pages, each created once in the constructor
 * from the current Game's values and shown one at a time in a viewport picked by toolbar toggle
 * buttons. Edits flow back into the Game and its Android and iOS bundle info through save, which
 * copies every widget at once. Some widgets call save on every change; others save and push the
 * game config only when live updates are on and a client is connected. A changed bundle id
 * schedules background deletion of existing Android build folders, and the second certificates
 * page runs keytool to create keystores and read SHA1 fingerprints.
 */
package callera.sw.editors.game.mobile;

import com.jidesoft.combobox.ColorComboBox;
import com.jidesoft.swing.PaintPanel;
import com.polydes.common.comp.UpdatingCombo;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import misc.ShortVersion;
import misc.Version;

import org.apache.commons.io.FileUtils;

import callera.core.lib.Game;
import callera.core.lib.bundle.BundleInfo;
import callera.sw.SW;
import callera.sw.Session;
import callera.sw.app.App;
import callera.sw.app.Platform;
import callera.sw.app.gamecontroller.GameInterfaceServer;
import callera.sw.app.issues.Issue;
import callera.sw.app.issues.Severity;
import callera.sw.app.tasks.buildgame.GameBuilder;
import callera.sw.editors.font.FontPage;
import callera.sw.editors.game.GameSettingsDialog;
import callera.sw.editors.game.GameSettingsPage;
import callera.sw.editors.game.settings.GameLogoAction;
import callera.sw.editors.game.settings.GamePropertiesDialog;
import callera.sw.lnf.Theme;
import callera.sw.loc.LanguagePack;
import callera.sw.prefs.runconfigs.BuildConfig;
import callera.sw.prefs.runconfigs.LaunchConfigurations;
import callera.sw.util.FileHelper;
import callera.sw.util.HTML;
import callera.sw.util.Loader;
import callera.sw.util.Locations;
import callera.sw.util.UI;
import callera.sw.util.Util;
import callera.sw.util.VerificationHelper;
import callera.sw.util.comp.CapsuleButton;
import callera.sw.util.comp.DecoratedPanel;
import callera.sw.util.comp.GroupButton;
import callera.sw.util.comp.RoundedPanel;
import callera.sw.util.comp.text.AutoVerifyField;
import callera.sw.util.comp.text.FieldVerifier;
import callera.sw.util.dg.DialogPanel;
import callera.sw.util.dg.GenericDialog;
import callera.sw.util.dg.MessageDialog;
import callera.sw.util.dg.MessageDialogWithTextArea;
import callera.sw.util.platform.JDK;
import callera.sw.util.platform.XCode;
import callera.sw.util.platform.android.AndroidToolchain;
import callera.sw.util.platform.android.AndroidVersions;
import callera.sw.util.platform.haxe.OpenFL;

/**
 * Mobile-specific game settings. This creates all the pages.
 */

public final class MobilePage extends JPanel implements ActionListener, FieldVerifier, GameSettingsPage
{
	/**
	 * Shared localization source: page titles, field labels and the toolbar keys that
	 * actionPerformed compares against all come from it.
	 */
	private static final LanguagePack lang = LanguagePack.get();
	
	/**
	 * Side length in pixels of the square preview panels behind each image selector on the
	 * joystick and splash pages.
	 */
	private static final int IMAGE_SELECTOR_SIZE = 80;
	/**
	 * Maximum display width and height for the joystick previews, so a 64-pixel image sits inside
	 * the 80-pixel preview panel with 8 pixels to spare on each side.
	 */
	private static final int IMAGE_SELECTOR_SIZE_SMALL = 64;
	
	/**
	 * Holds only the page currently shown, which switchTo swaps. It is created in createEditPanel,
	 * so it is null until that has run.
	 */
	private JPanel viewport;
	
	/**
	 * Each page is built once in the constructor and kept for the panel's lifetime. Switching only
	 * moves pages in and out of the viewport, so unsaved widget state survives a page change.
	 */
	private DialogPanel mainPage;
	private DialogPanel logoPage;
	private DialogPanel touchPage;
	private DialogPanel joystickPage;
	private DialogPanel versionPage;
	private DialogPanel moneyPage;
	private DialogPanel certsPage;
	private DialogPanel certsPage2;
	private DialogPanel graphicsPage;
	
	/**
	 * iOS SDK choices filled from the XCode lists in createVersionPage. When nothing is selected,
	 * save writes ShortVersion "0.0" instead.
	 */
	private JComboBox<Version> iOSRootSDK;
	private JComboBox<Version> iOSTargetSDK;
	/**
	 * Android version choosers. Each has a hint label beside it whose icon and tooltip
	 * refreshAndroidVersionHint keeps in step with the selection.
	 */
	private UpdatingCombo<AndroidVersions.AndroidVersion> androidMinVersion;
	private UpdatingCombo<AndroidVersions.AndroidVersion> androidTargetVersion;
	private JLabel androidTargetHint;
	private JLabel androidMinimumHint;
	
	private JComboBox<Game.Orientation> orientation;
	private JComboBox<Game.AppType> appType;
	private JComboBox<Game.ScaleMode> scaleModeIOS;
	private JComboBox<Game.ScaleMode> scaleModeAndroid;
	/**
	 * One checkbox per Game.Scale, filled by GamePropertiesDialog.createScaleFields from the
	 * game's current scales and read back through setScales in save. The EnumMap iterates in enum
	 * order, so checkbox rows always lay out the same way.
	 */
	private final EnumMap<Game.Scale, JCheckBox> scaleFieldsIOS = new EnumMap<>(Game.Scale.class);
	private final EnumMap<Game.Scale, JCheckBox> scaleFieldsAndroid = new EnumMap<>(Game.Scale.class);
	private JSpinner framerate;
	private JSpinner accelFramerate;
	
	private AutoVerifyField appName;
	private AutoVerifyField bundleID;
	private AutoVerifyField bundleVersion;
	private JSpinner internalVersion;
	private JSpinner internalVersionIOS;
	
	private JCheckBox autoRotate;
	private JCheckBox multitouch;
	private JCheckBox disableBackButton;
	
	private AutoVerifyField googleAppID;
	private JCheckBox enableGPG;

	/**
	 * Shared by widgets whose every change must reach the game at once. It calls save for the
	 * whole page, not just for the field that changed.
	 */
	private final RefreshListener listener = new RefreshListener();
	
	private ColorComboBox splashBackground;
	private JComboBox<Game.ScaleMode> splashScaleMode;
	/**
	 * splashIphone and splashIpad stay null when the app type leaves out their row, and save
	 * checks for that. The two thumbstick actions are always built.
	 */
	private GameLogoAction splashIphone;
	private GameLogoAction splashIpad;
	private GameLogoAction innerThumbstick;
	private GameLogoAction outerThumbstick;
	
	private JCheckBox purchases;
	private JCheckBox ads;
	private JCheckBox adsTest;
	private JComboBox<String> adsPosition;
	/**
	 * Free text copied to the game's products field as-is in save.
	 */
	private JTextArea products;

	/**
	 * Key fields copied as-is into game fields with matching names. verifyText accepts any text
	 * for them, so they get no format check.
	 */
	private AutoVerifyField whirl;
	private AutoVerifyField whirl1;
	private AutoVerifyField ioswhirl;
	private AutoVerifyField ioswhirl1;
	
	/**
	 * iOS signing inputs. The three path fields can be typed in or set through the choose buttons
	 * on certsPage.
	 */
	private AutoVerifyField certificate;
	private AutoVerifyField password;
	private AutoVerifyField provision;
	private AutoVerifyField provisionAdHoc;
	private AutoVerifyField iosTeamID;
	
	/**
	 * Android signing inputs. An empty androidCertificate makes getKeystoreLocation fall back to
	 * the default keystore path.
	 */
	private AutoVerifyField androidCertificate;
	private AutoVerifyField androidPassword;
	private AutoVerifyField androidAlias;
	private AutoVerifyField androidPublicKey;
	
	/**
	 * Opens the game settings dialog on the page registered under "Certificates". The string must
	 * match the name GameSettingsDialog uses for this page.
	 */
	public static void showCertsPage()
	{
		GameSettingsDialog.showGameSettings(SW.get(), "Certificates");
	}
	
	/**
	 * Same as showCertsPage, but for the page registered under "Certificates2".
	 */
	public static void showCertsPage2()
	{
		GameSettingsDialog.showGameSettings(SW.get(), "Certificates2");
	}
	
	public MobilePage()
	{
		setLayout(new BorderLayout());
		setBackground(Theme.BG_COLOR);
		add(new TitlePanel(), BorderLayout.NORTH);
		
		createMainPage();
		createGraphicsPage();
		// createGraphicsPage must run before createLogoPage, because the logo page reads appType's
		// selection to decide which splash rows to build.
		createLogoPage();
		createTouchPage();
		createJoystickPage();
		createVersionPage();
		createMoneyPage();
		createCertsPage();
		createCertsPage2();

		// The edit panel creates the viewport, so it has to exist before switchToMain puts the
		// first page in it.
		add(createEditPanel(), BorderLayout.CENTER);
		switchToMain();
		// save runs once before the listeners are attached. This writes the defaults that
		// createMainPage filled in, such as a blank app name becoming "My Game", into both
		// bundles. Attaching listeners afterwards keeps the initial setSelected and setValue calls
		// above from firing extra saves.
		save();
		
		addListeners();
	}
	
	/**
	 * Gradient title strip 35 pixels tall. The preferred width of 1 is a placeholder, since the
	 * BorderLayout north slot stretches it to the panel's width.
	 */
	private static final class TitlePanel extends PaintPanel
	{
		public TitlePanel()
		{
			setVertical(true);
			setStartColor(Theme.COMMAND_BAR_START);
			setEndColor(Theme.COMMAND_BAR_END);
			setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
			setPreferredSize(new Dimension(1, 35));
			
			JLabel title = new JLabel(lang.get("library.mobile"));
			title.setFont(SW.get().getFonts().getTitleBoldFont());
			title.setForeground(Theme.TEXT_COLOR);
			
			add(Box.createHorizontalStrut(10));
			title.setAlignmentY(0.5f);
			add(title);
			
			add(Box.createHorizontalGlue());
		}
	}
	
	/**
	 * Wires widgets to one of two save paths. The shared listener saves on every change, while the
	 * conditional listener below saves only when there is a live client to notify.
	 */
	private void addListeners()
	{
		// Saves and sends the game config only when automatic game-interface updates are on and at
		// least one client is connected. Otherwise the change stays in the widget until some other
		// path calls save.
		ActionListener gamePropertyUpdatedListener = e ->
		{
			if (Session.instance().isGCIAutoupdateEnabled())
			{
				GameInterfaceServer server = SW.get().getGameInterfaceServer();
				if (!server.getClients().isEmpty())
				{
					save();
					server.sendGameConfig();
				}
			}
		};
		
		orientation.addActionListener(gamePropertyUpdatedListener);
		// App type, SDK, Android version, framerate and ads changes always save at once through
		// the shared listener.
		appType.addActionListener(listener);
		scaleModeIOS.addActionListener(gamePropertyUpdatedListener);
		scaleModeAndroid.addActionListener(gamePropertyUpdatedListener);
		for (JCheckBox field : scaleFieldsIOS.values())
			field.addActionListener(gamePropertyUpdatedListener);
		for (JCheckBox field : scaleFieldsAndroid.values())
			field.addActionListener(gamePropertyUpdatedListener);
		iOSRootSDK.addActionListener(listener);
		iOSTargetSDK.addActionListener(listener);

		androidMinVersion.addActionListener(listener);
		androidTargetVersion.addActionListener(listener);
		framerate.addChangeListener(listener);
		accelFramerate.addChangeListener(listener);
		// A ChangeListener on a checkbox also fires for rollover and press state changes, not only
		// selection, so save can run several times for a single click.
		ads.addChangeListener(listener);
		adsTest.addActionListener(gamePropertyUpdatedListener);
		adsPosition.addActionListener(gamePropertyUpdatedListener);
	}

	/**
	 * Lets one object serve both combo boxes (action events) and spinners and checkboxes (change
	 * events), routing every event to save.
	 */
	private final class RefreshListener implements ActionListener, ChangeListener
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			save();
		}

		@Override
		public void stateChanged(ChangeEvent e)
		{
			save();
		}
	}

	/**
	 * Builds the display block of orientation, app type and framerate, followed by per-platform
	 * scale modes and the high-resolution scale checkboxes.
	 */
	private void createGraphicsPage()
	{
		graphicsPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		graphicsPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		JLabel title = new JLabel(new HTML(lang.get("web.pages.main")).biggerFont().bold().wrap());
		title.setForeground(Theme.TEXT_COLOR);
		sWrapper.addGenericRow(title);

		// The combo's items are values() in declaration order, so selecting by ordinal picks the
		// game's current orientation. For example, ordinal 1 selects the second entry.
		orientation = new JComboBox<>(Game.Orientation.values());
		sWrapper.addDropdown(lang.get("mobile.settings.basic.orient"), orientation, 150);
		orientation.setSelectedIndex(Game.getGame().orientation.ordinal());
		
		appType = new JComboBox<>(Game.AppType.values());
		sWrapper.addDropdown(lang.get("mobile.settings.basic.apptype"), appType, 150);
		appType.setSelectedIndex(Game.getGame().appType.ordinal());
		
		// Shown with an "fps" suffix. save reads the value back by parsing its toString into
		// defaultFramerate.
		framerate = FontPage.createSpinner(60, 0);
		sWrapper.addGenericRow(lang.get("mobile.settings.basic.fps"), FontPage.wrapSpinner(framerate, "fps"));
		framerate.setValue(Game.getGame().defaultFramerate);
		
		sWrapper.addSpacerRow();
		sWrapper.finishBlock();
		
		title = new JLabel(new HTML(lang.get("mobile.settings.basic.scale")).biggerFont().bold().wrap());
		title.setForeground(Theme.TEXT_COLOR);
		sWrapper.addGenericRow(title);
		
		// Selected by item rather than by index, so the choice does not depend on where the mode
		// sits in the getScaleModes list.
		scaleModeIOS = new JComboBox<>(Game.getScaleModes());
		scaleModeIOS.setSelectedItem(Game.getGame().scaleModeIOS);
		
		scaleModeAndroid = new JComboBox<>(Game.getScaleModes());
		scaleModeAndroid.setSelectedItem(Game.getGame().scaleModeAndroid);
		
		sWrapper.addDropdownIconCombo("iOS", scaleModeIOS, DialogPanel.createDescriptionIconLink("http://www.callera.com/help/view/mobile-app-scaling"), 200);
		sWrapper.addDropdownIconCombo("Android", scaleModeAndroid, DialogPanel.createDescriptionIconLink("http://www.callera.com/help/view/mobile-app-scaling"), 200);
		
		sWrapper.addDescriptionNoSpace(lang.get("mobile.settings.basic.scale.i"));
		sWrapper.addSpacerRow();
		sWrapper.finishBlock();
		
		title = new JLabel(new HTML("Scales").biggerFont().bold().wrap());
		title.setForeground(Theme.TEXT_COLOR);
		sWrapper.addGenericRow(title);
		
		// createScaleFields fills the map from the game's current iOS scales, and the checkbox row
		// is then built from the map's values.
		GamePropertiesDialog.createScaleFields(scaleFieldsIOS, Game.getGame().iOSScales);
		sWrapper.addCheckboxRow("iOS", scaleFieldsIOS.values());
		
		GamePropertiesDialog.createScaleFields(scaleFieldsAndroid, Game.getGame().androidScales);
		sWrapper.addCheckboxRow("Android", scaleFieldsAndroid.values());
		
		sWrapper.addDescriptionNoSpace("Choose which high-resolution assets you want to use in your game.");
		sWrapper.addSpacerRow();
		sWrapper.finishBlock();
		
		sWrapper.addFinalRow(new JLabel());

		graphicsPage.addGenericRow(sGroup);
		graphicsPage.finishBlock();
		graphicsPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the iOS signing page: a help link, then path fields with choose buttons for the
	 * certificate and two provisioning profiles, plus password and team ID fields, each followed
	 * by an info line.
	 */
	private void createCertsPage()
	{
		certsPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		certsPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		CapsuleButton help = new CapsuleButton();
		help.setText(lang.get("mobile.settings.help"));
		help.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				App.showWebpage("http://www.callera.com/help/view/ios-certificates-guide");
			}		
		});
		
		// finishBlock closes the help row's block before startBlock opens a new one for the
		// fields.
		sWrapper.addGenericRowNoFillCenter(help);
		sWrapper.finishBlock();
		
		sWrapper.startBlock();	
		GroupButton button = new GroupButton(0);
		button.setText(lang.get("globals.choose2"));
		button.disableEtching();
		
		// Picks a file with the native AWT dialog on macOS and a Swing JFileChooser elsewhere.
		// Cancelling either leaves the path field untouched. The field it writes is created after
		// this listener, which works because the listener only reads it when clicked.
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{				
				File file = null;
				
				if(Util.isMacOSX())
				{	
		            FileDialog fc = new FileDialog(SW.get(), lang.get("globals.choose2"));
		            fc.setPreferredSize(new Dimension(800, 600));
		            fc.setVisible(true);
		            
		            // FileDialog reports a cancel as a null file name. Otherwise the directory
		            // plus the name gives the full path.
		            if(fc.getFile() != null)
		            {
	 	                file = new File(fc.getDirectory(), fc.getFile());
		            }
		        }
		        
		        else
		        {
		        	JFileChooser fc = new JFileChooser();
		        	fc.setAcceptAllFileFilterUsed(true);
		        	
		        	int returnVal = fc.showDialog(SW.get(), lang.get("globals.choose2"));
		        	
		        	// Only an approved selection counts; a cancel or an error leaves file null.
		        	if(returnVal == JFileChooser.APPROVE_OPTION)
		        	{	
    	                file =  fc.getSelectedFile();
		        	}
		        }
		        
		        
		        if(file != null)
		        {
		        	certificate.setText(file.getAbsolutePath());
		        }
			}
			
		});
		
		// The error icon is hidden, and since verifyText accepts any text here, the path is never
		// flagged. The initial text comes from the game's p12 value.
		certificate = new AutoVerifyField(16, this, "");
		certificate.disableErrorIcon();
		certificate.setText(Game.getGame().p12);
		
		sWrapper.addExpandableTextFieldButtonCombo(lang.get("mobile.settings.certs.ios"), certificate, button);
		
		JLabel l = new JLabel(HTML.wrap(lang.get("mobile.settings.certs.ios.info")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		// Copied to the game's p12Password in save.
		password = new AutoVerifyField(0, this, "", true);
		password.disableErrorIcon();
		password.setText(Game.getGame().p12Password);
		sWrapper.addTextField(lang.get("mobile.settings.certs.pass"), password);
		
		JLabel l1 = new JLabel(HTML.wrap(lang.get("mobile.settings.certs.pass.info")));
		l1.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l1);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		GroupButton button1 = new GroupButton(0);
		button1.setText(lang.get("globals.choose2"));
		button1.disableEtching();
		
		// Same chooser flow as the certificate button, but it writes the store provisioning
		// profile path.
		button1.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{				
				File file = null;
				
				if(Util.isMacOSX())
				{	
		            FileDialog fc = new FileDialog(SW.get(), lang.get("globals.choose2"));
		            fc.setPreferredSize(new Dimension(800, 600));
		            fc.setVisible(true);
		            
		            if(fc.getFile() != null)
		            {
	 	                file = new File(fc.getDirectory(), fc.getFile());
		            }
		        }
		        
		        else
		        {
		        	JFileChooser fc = new JFileChooser();
		        	fc.setAcceptAllFileFilterUsed(true);
		        	
		        	int returnVal = fc.showDialog(SW.get(), lang.get("globals.choose2"));
		        	
		        	if(returnVal == JFileChooser.APPROVE_OPTION)
		        	{	
    	                file =  fc.getSelectedFile();
		        	}
		        }
		        
		        
		        if(file != null)
		        {
		        	provision.setText(file.getAbsolutePath());
		        }
			}
			
		});
		
		provision = new AutoVerifyField(16, this, "");
		provision.disableErrorIcon();
		provision.setText(Game.getGame().mobileProvisionStore);
		
		sWrapper.addExpandableTextFieldButtonCombo(lang.get("mobile.settings.certs.profile"), provision, button1);
		
		JLabel l2 = new JLabel(HTML.wrap(lang.get("mobile.settings.certs.profile.info")));
		l2.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l2);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));

		GroupButton button2 = new GroupButton(0);
		button2.setText(lang.get("globals.choose2"));
		button2.disableEtching();
		
		// Same chooser flow again, writing the ad hoc provisioning profile path.
		button2.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{				
				File file = null;
				
				if(Util.isMacOSX())
				{	
		            FileDialog fc = new FileDialog(SW.get(), lang.get("globals.choose2"));
		            fc.setPreferredSize(new Dimension(800, 600));
		            fc.setVisible(true);
		            
		            if(fc.getFile() != null)
		            {
	 	                file = new File(fc.getDirectory(), fc.getFile());
		            }
		        }
		        
		        else
		        {
		        	JFileChooser fc = new JFileChooser();
		        	fc.setAcceptAllFileFilterUsed(true);
		        	
		        	int returnVal = fc.showDialog(SW.get(), lang.get("globals.choose2"));
		        	
		        	if(returnVal == JFileChooser.APPROVE_OPTION)
		        	{	
    	                file =  fc.getSelectedFile();
		        	}
		        }
		        
		        
		        if(file != null)
		        {
		        	provisionAdHoc.setText(file.getAbsolutePath());
		        }
			}
			
		});
		
		provisionAdHoc = new AutoVerifyField(16, this, "");
		provisionAdHoc.disableErrorIcon();
		provisionAdHoc.setText(Game.getGame().mobileProvisionAdHoc);
		
		sWrapper.addExpandableTextFieldButtonCombo(lang.get("mobile.settings.certs.adhoc"), provisionAdHoc, button2);
		
		JLabel l3 = new JLabel(HTML.wrap(lang.get("mobile.settings.certs.adhoc.info")));
		l3.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l3);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));		
		
		// Copied to the game in save only. verifyText accepts any text for it, so no format is
		// enforced.
		iosTeamID = new AutoVerifyField(0, this, "", false);
		iosTeamID.disableErrorIcon();
		iosTeamID.setText(Game.getGame().iosTeamID);
		sWrapper.addTextField(lang.get("mobile.settings.certs.teamid"), iosTeamID);
		
		JLabel l4 = new JLabel(HTML.wrap(lang.get("mobile.settings.certs.teamid.info")));
		l4.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l4);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));	
		
		sWrapper.finishBlock();
		
		sWrapper.addFinalRow(new JLabel());

		certsPage.addGenericRow(sGroup);
		certsPage.finishBlock();
		certsPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the Android signing page: buttons to generate, reveal, fingerprint and delete a
	 * keystore, followed by certificate path, alias and password fields and the Google Play Games
	 * settings.
	 */
	private void createCertsPage2()
	{
		certsPage2 = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		certsPage2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		CapsuleButton reveal = new CapsuleButton();
		reveal.setText("View Certificate");
		reveal.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{				
				// Resolves to the path typed in the certificate field, or to the default keystore
				// location when the field is empty.
				String keystoreLocation = getKeystoreLocation();

				File f = new File(keystoreLocation);
				// Reveals the file only if it exists; otherwise a dialog says so.
				if(f.exists())
					FileHelper.revealInExplorer(f, FileHelper.RevealAction.SELECT);
				else
					MessageDialog.showGenericDialog("Can't locate certificate", "No certificate exists yet.");
			}			
		});

		CapsuleButton fingerprints = new CapsuleButton();
		fingerprints.setText("View Fingerprints");
		fingerprints.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{				
				// The release fingerprint is read with the password typed in the field, the debug
				// one with "android", the usual Android debug keystore password. Either result
				// shows "Not Found" when keytool's output has no SHA1 line.
				String releaseFinger = getSHA1Fingerprint(getKeystoreLocation(), androidPassword.getText());
				String debugFinger = getSHA1Fingerprint(Locations.getDebugKeystoreLocation(), "android");
				new MessageDialogWithTextArea(
					"", 
					"Certificate SHA1 Fingerprints", 
					"", 
						"Release: " + releaseFinger + "\nDebug: " + debugFinger
				);
			}		
		});

		CapsuleButton delete = new CapsuleButton();
		delete.setText("Delete Certificate");
		delete.useRedTheme();
		delete.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{				
				// Deletion happens only if the file exists and the user answers yes. A dialog then
				// reports whether FileHelper.delete succeeded.
				String keystoreLocation = getKeystoreLocation();

				File f = new File(keystoreLocation);
				if(f.exists())
				{
					if(UI.Choice.YES == UI.showYesCancelPrompt("Delete certificate?", "Do you want to delete your certificate stored at the following location:<br>" + f.getAbsolutePath() + "?"))
					{
						if(FileHelper.delete(f))
							MessageDialog.showGenericDialog("", "Certificate has been successfully deleted.");
						else
							MessageDialog.showGenericDialog("Could not delete certificate", "Failed to delete certificate: " + f.getAbsolutePath());
					}
				}
				else
				{
					MessageDialog.showGenericDialog("Can not delete certificate", "No certificate exists in the default location: " + f.getAbsolutePath());
				}
			}
			
		});


		CapsuleButton help = new CapsuleButton();
		help.setText(lang.get("mobile.settings.android.keystore.title"));
		help.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{				
				// Key generation goes ahead only when checkJavaJDK(8) passes, since it runs
				// keytool below.
				if(JDK.checkJavaJDK(8))	
				{
					GenericDialog dg = new GenericDialog(lang.get("mobile.settings.android.keystore.title"),
							new String[]{
									lang.get("mobile.settings.android.keystore.alias"), 
									lang.get("mobile.settings.android.keystore.pass"),
									lang.get("mobile.settings.android.keystore.name"),
									lang.get("mobile.settings.android.keystore.company"),
									lang.get("mobile.settings.android.keystore.country")
							},
							new String[]{
									lang.get("mobile.settings.android.keystore.alias.i"), 
									lang.get("mobile.settings.android.keystore.pass.i"),
									"",
									lang.get("mobile.settings.android.keystore.company.i"),
									""
							});
					
					// A null map means the dialog was dismissed, in which case nothing happens.
					HashMap<String, String> values = dg.getValues();
					
					if(values != null)
					{
						// The form has five labelled inputs, and any result with fewer than five
						// entries is treated as incomplete.
						if(values.size() < 5)
						{
							MessageDialog.showGenericDialog(lang.get("mobile.settings.android.keystore.error1"), lang.get("mobile.settings.android.keystore.error2"));
							return;
						}
						
						String aliasName = values.get(lang.get("mobile.settings.android.keystore.alias"));
						String pwd = values.get(lang.get("mobile.settings.android.keystore.pass"));
						// The new keystore goes wherever getKeystoreLocation points: the path
						// already in the field, or the default location when the field is empty.
						String keystoreLocation = getKeystoreLocation();	
						
						// Builds the distinguished name from the dialog values. For example, name
						// X, company Y and country Z give "cn=X, ou=Y, o=Y, c=Z".
						String details = String.format("cn=%s, ou=%s, o=%s, c=%s", 
							values.get(lang.get("mobile.settings.android.keystore.name")),
							values.get(lang.get("mobile.settings.android.keystore.company")),
							values.get(lang.get("mobile.settings.android.keystore.company")),
							values.get(lang.get("mobile.settings.android.keystore.country"))
						);
						
						// 50 * 365 = 18250 days, about fifty years ignoring leap days.
						int validityInDays = 50*365;
						
						// The key password and store password are both set to pwd. This is why
						// getSHA1Fingerprint can later read the store with that single value, and
						// why the fields below are filled with it.
						Util.runCommand(true, new String[]{
							"keytool",
							"-genkeypair",
							"-keyalg",  "RSA",
							"-dname",   details, 
							"-alias"   , aliasName,
							"-keypass" , pwd, 
							"-keystore", keystoreLocation,
							"-storepass", pwd,
							"-validity" , String.valueOf(validityInDays)
						});
						
						// keytool's own result is not inspected. Success is judged by reading a
						// fingerprint back from the new keystore, with "Not Found" meaning it
						// could not be opened.
						if("Not Found".equals(getSHA1Fingerprint(keystoreLocation, pwd)))
						{
							MessageDialog.showGenericDialog("Could not create certificate", "The keystore could not be created at: " + keystoreLocation);
							return;
						}
						
						MessageDialog.showGenericDialog(lang.get("mobile.settings.android.keystore.success1"), lang.get("mobile.settings.android.keystore.success2"));
						FileHelper.revealInExplorer(new File(keystoreLocation), FileHelper.RevealAction.SELECT);
						
						// Fills the fields with the new keystore's path, password and alias. They
						// reach the game on the next save, because these fields do not call save
						// themselves.
						androidCertificate.setText(keystoreLocation);
						androidPassword.setText(pwd);
						androidAlias.setText(aliasName);
					}
				}
			}
			
		});
		
		// Transparent horizontal row holding the four action buttons with 10-pixel gaps, centred
		// by addGenericRowNoFillCenter.
		JPanel buttonPanel = new JPanel();
		buttonPanel.setBackground(null);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		
		buttonPanel.add(help);
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(reveal);
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(fingerprints);
		buttonPanel.add(Box.createHorizontalStrut(10));
		buttonPanel.add(delete);
		
		sWrapper.addGenericRowNoFillCenter(buttonPanel);
		sWrapper.finishBlock();
		
		sWrapper.startBlock();	
		GroupButton button = new GroupButton(0);
		button.setText(lang.get("globals.choose2"));
		button.disableEtching();
		
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{				
				File file = null;
				
				if(Util.isMacOSX())
				{	
		            FileDialog fc = new FileDialog(SW.get(), lang.get("globals.choose2"));
		            fc.setPreferredSize(new Dimension(800, 600));
		            fc.setVisible(true);
		            
		            if(fc.getFile() != null)
		            {
	 	                file = new File(fc.getDirectory(), fc.getFile());
		            }
		        }
		        
		        else
		        {
		        	JFileChooser fc = new JFileChooser();
		        	fc.setAcceptAllFileFilterUsed(true);
		        	
		        	int returnVal = fc.showDialog(SW.get(), lang.get("globals.choose2"));
		        	
		        	if(returnVal == JFileChooser.APPROVE_OPTION)
		        	{	
    	                file =  fc.getSelectedFile();
		        	}
		        }
		        
		        
		        if(file != null)
		        {
		        	androidCertificate.setText(file.getAbsolutePath());
		        }
			}
			
		});
		
		// Empty text here makes getKeystoreLocation, and so the reveal, fingerprint, delete and
		// generate buttons, use the default keystore location.
		androidCertificate = new AutoVerifyField(16, this, "");
		androidCertificate.disableErrorIcon();
		androidCertificate.setText(Game.getGame().androidCert);
		
		sWrapper.addExpandableTextFieldButtonCombo(lang.get("mobile.settings.android.cert"), androidCertificate, button);
		
		JLabel l = new JLabel(HTML.wrap(lang.get("mobile.settings.android.cert.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		androidAlias = new AutoVerifyField(16, this, "");
		androidAlias.disableErrorIcon();
		androidAlias.setText(Game.getGame().androidAlias);
		sWrapper.addTextField(lang.get("mobile.settings.android.alias"), androidAlias);

		JLabel l1 = new JLabel(HTML.wrap(lang.get("mobile.settings.android.alias.i")));
		l1.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l1);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		androidPassword = new AutoVerifyField(0, this, "", true);
		androidPassword.disableErrorIcon();
		androidPassword.setText(Game.getGame().androidPassword);
		sWrapper.addTextField(lang.get("mobile.settings.android.pass"), androidPassword);
		
		JLabel l2 = new JLabel(HTML.wrap(lang.get("mobile.settings.android.pass.i")));
		l2.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l2);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		// The Google Play Games flag and app ID are copied to the game only in save.
		enableGPG = new JCheckBox();
		enableGPG.setSelected(Game.getGame().enableGPG);
		sWrapper.addCheckbox("Enable Google Play Games", enableGPG);
		
		googleAppID = new AutoVerifyField(16, this, "");
		googleAppID.disableErrorIcon();
		googleAppID.setText(Game.getGame().googleAppID);
		sWrapper.addTextFieldRestrictedWidth("Google App ID", googleAppID, 300);
		
		JLabel l3 = new JLabel(HTML.wrap("Google App ID associated with this game"));
		l3.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l3);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		sWrapper.finishBlock();
		
		sWrapper.addFinalRow(new JLabel());

		certsPage2.addGenericRow(sGroup);
		certsPage2.finishBlock();
		certsPage2.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the input page: rotation, multitouch and back-button checkboxes, plus the
	 * accelerometer framerate spinner.
	 */
	private void createTouchPage()
	{
		touchPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		touchPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		// Each checkbox mirrors a boolean game field and is read back only in save.
		autoRotate = new JCheckBox();
		autoRotate.setSelected(Game.getGame().autoRotate);
		sWrapper.addCheckbox(lang.get("mobile.settings.input.rotate"), autoRotate);	
		
		multitouch = new JCheckBox();
		multitouch.setSelected(Game.getGame().multitouch);
		sWrapper.addCheckbox(lang.get("mobile.settings.input.multi"), multitouch);
		
		disableBackButton = new JCheckBox();
		disableBackButton.setSelected(Game.getGame().disableBackButton);
		sWrapper.addCheckbox(lang.get("mobile.settings.input.back"), disableBackButton);
		
		JLabel al = new JLabel(HTML.wrap(lang.get("mobile.settings.input.back2")));
		al.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", al);

		// Unlike the checkboxes above, this spinner saves on every change through the shared
		// listener. A value of 0 is the case the hint below describes.
		accelFramerate = FontPage.createSpinner(60, 0);
		accelFramerate.setValue(Game.getGame().accelFramerate);
		sWrapper.addGenericRow("Accelerometer Framerate", FontPage.wrapSpinner(accelFramerate, "fps"));
		
		al = new JLabel(HTML.wrap("Set to 0 FPS to increase game performance if the accelerometer is unused."));
		al.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", al);
		
		sWrapper.finishBlock();
		
		touchPage.addGenericRow(sGroup);
		touchPage.finishBlock();
		touchPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the joystick page: two image selectors, for the outer and inner thumbstick, each with
	 * a preview panel, a choose button and an info line.
	 */
	private void createJoystickPage()
	{
		joystickPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		joystickPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		JPanel iconPanel = new JPanel();
		iconPanel.setOpaque(false);
		iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
		RoundedPanel imgPanel = new RoundedPanel(0);
		imgPanel.setLayout(new BorderLayout());

		// The preview background depends on whether a game is loaded when the page is built.
		if(Game.getGame() == null)
			imgPanel.setBackground(Theme.BG_COLOR);
		else
			imgPanel.setBackground(Theme.LIGHT_BG_COLOR);

		Dimension d = new Dimension(IMAGE_SELECTOR_SIZE, IMAGE_SELECTOR_SIZE);
		imgPanel.setPreferredSize(d);
		imgPanel.setMinimumSize(d);
		imgPanel.setMaximumSize(d);
		
		JLabel imageLabel = new JLabel();
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setVerticalAlignment(SwingConstants.CENTER);
		imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
		imageLabel.setForeground(Theme.TEXT_COLOR);
		imgPanel.add(imageLabel, BorderLayout.CENTER);
		
		GroupButton button = new GroupButton(0);
		button.disableEtching();
		
		// Both thumbstick previews are capped at the small size so they fit inside the larger
		// preview panel.
		int maxDisplaySize = IMAGE_SELECTOR_SIZE_SMALL;
		// The GameLogoAction becomes the button's action, so a click runs the image choice, and
		// the action draws its preview into imageLabel.
		outerThumbstick = new GameLogoAction(imageLabel, maxDisplaySize, maxDisplaySize);
		button.setAction(outerThumbstick);
		
		iconPanel.add(imgPanel);
		iconPanel.add(Box.createHorizontalStrut(10));
		iconPanel.add(button);
		
		sWrapper.addGenericRow(lang.get("mobile.settings.input.joystick.outer"), iconPanel);
		// Binds the action to the game image named "outer-joystick@4x". save later calls
		// cacheIfModified on it.
		outerThumbstick.setGameImage("outer-joystick@4x");
		
		// This listener runs on the same click as the button's action, in addition to it.
		button.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The image lives in the first atlas, so that atlas needs rebuilding
				Game.getGame().getAtlases().get(0).markAsDirty();
			}			
		});
		
		JLabel l = new JLabel(HTML.wrap(lang.get("mobile.settings.input.joystick.outer.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);

		sWrapper.finishBlock();
		
		JPanel iconPanel1 = new JPanel();
		iconPanel1.setOpaque(false);
		iconPanel1.setLayout(new BoxLayout(iconPanel1, BoxLayout.X_AXIS));
		RoundedPanel imgPanel1 = new RoundedPanel(0);
		imgPanel1.setLayout(new BorderLayout());
		if(Game.getGame() == null)
			imgPanel1.setBackground(Theme.BG_COLOR);
		else
			imgPanel1.setBackground(Theme.LIGHT_BG_COLOR);
		Dimension d1 = new Dimension(IMAGE_SELECTOR_SIZE, IMAGE_SELECTOR_SIZE);
		imgPanel1.setPreferredSize(d1);
		imgPanel1.setMinimumSize(d1);
		imgPanel1.setMaximumSize(d1);
		
		JLabel imageLabel1 = new JLabel();
		imageLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel1.setVerticalAlignment(SwingConstants.CENTER);
		imageLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
		imageLabel1.setVerticalTextPosition(SwingConstants.BOTTOM);
		imageLabel1.setForeground(Theme.TEXT_COLOR);
		imgPanel1.add(imageLabel1, BorderLayout.CENTER);
		
		
		GroupButton button1 = new GroupButton(0);
		button1.disableEtching();
		// The inline assignment stores the inner thumbstick action in its field while attaching it
		// to the button.
		button1.setAction(innerThumbstick = new GameLogoAction(imageLabel1, maxDisplaySize, maxDisplaySize));
		
		iconPanel1.add(imgPanel1);
		iconPanel1.add(Box.createHorizontalStrut(10));
		iconPanel1.add(button1);
		
		sWrapper.addGenericRow(lang.get("mobile.settings.input.joystick.inner"), iconPanel1);
		innerThumbstick.setGameImage("inner-joystick@4x");
		
		button1.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// The image lives in the first atlas, so that atlas needs rebuilding
				Game.getGame().getAtlases().get(0).markAsDirty();
			}			
		});
		
		JLabel l1 = new JLabel(HTML.wrap(lang.get("mobile.settings.input.joystick.inner.i")));
		l1.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l1);
		
		sWrapper.finishBlock();
		
		joystickPage.addGenericRow(sGroup);
		joystickPage.finishBlock();
		joystickPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the launch screen page: scale mode and background colour, then one splash image row
	 * per device family that the app type allows.
	 */
	private void createLogoPage()
	{
		logoPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		logoPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		// The launch screen offers only these four scale modes, listed explicitly instead of taken
		// from getScaleModes.
		splashScaleMode = new JComboBox<>(new Game.ScaleMode[] {
			Game.ScaleMode.NO_SCALING, Game.ScaleMode.STRETCH_TO_FIT,
			Game.ScaleMode.SCALE_TO_FIT_LETTERBOX, Game.ScaleMode.SCALE_TO_FIT_FILL
		});
		
		sWrapper.addDropdown("Scale Mode", splashScaleMode, 200);
		
		// If the stored mode is not among the four, a non-editable JComboBox keeps its first entry
		// selected, and save then writes that entry back.
		splashScaleMode.setSelectedItem(Game.getGame().iosLaunchScreenScaleMode);
		
		splashBackground = FontPage.createColorBox(true);
		
		sWrapper.addColorPicker("Background Color", splashBackground);		
		splashBackground.setSelectedColor(Game.getGame().iosLaunchScreenBackground);
		
		// The rows are decided once, from appType at construction. The phone row appears unless
		// the type is TABLET_ONLY, the tablet row unless it is PHONE_ONLY, so any other type gets
		// both. Changing the app type later does not rebuild these rows.
		if(appType.getSelectedItem() != Game.AppType.TABLET_ONLY)
		{
			JPanel iconPanel = new JPanel();
			iconPanel.setOpaque(false);
			iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
			RoundedPanel imgPanel = new RoundedPanel(0);
			imgPanel.setLayout(new BorderLayout());
			imgPanel.setBackground(Theme.LIGHT_BG_COLOR);
			Dimension d = new Dimension(IMAGE_SELECTOR_SIZE, IMAGE_SELECTOR_SIZE);
			imgPanel.setPreferredSize(d);
			imgPanel.setMinimumSize(d);
			imgPanel.setMaximumSize(d);
			
			JLabel imageLabel = new JLabel();
			imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
			imageLabel.setVerticalAlignment(SwingConstants.CENTER);
			imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
			imageLabel.setForeground(Theme.TEXT_COLOR);
			imgPanel.add(imageLabel, BorderLayout.CENTER);
			
			iconPanel.add(imgPanel);
			
			iconPanel.add(Box.createHorizontalStrut(10));
			
			splashIphone = new GameLogoAction(imageLabel, 64, 64);
			
			// In education mode the preview is shown but no button is added to change it.
			if(!Session.instance().isEducationMode())
			{
				GroupButton button = new GroupButton(0);
				button.disableEtching();
				
				button.setAction(splashIphone);
				iconPanel.add(button);
				
				// macOS-only generator button. Its supplier reads orientation and scale mode when
				// invoked, so it uses the current choices, with the device family fixed to
				// PHONE_ONLY.
				if(Util.isMacOSX())
				{
					iconPanel.add(Box.createHorizontalStrut(10));
					
					button = new GroupButton(0);
					button.disableEtching();
					
					button.setAction(new IOSLaunchStoryboardTemplateGenerator.GeneratorAction( 
						() -> new IOSLaunchStoryboardTemplateGenerator.MobileDeviceSplashInfo(
							(Game.Orientation)orientation.getSelectedItem(),
							Game.AppType.PHONE_ONLY,
							(Game.ScaleMode)splashScaleMode.getSelectedItem()
						)
					));
					
					iconPanel.add(button);
				}
				
				
			}
			
			sWrapper.addGenericRow(lang.get("mobile.settings.splash1"), iconPanel);
			
			// Binds the phone preview to the game image "iphone-splash-sb", whose changes save
			// stores through cacheIfModified.
			splashIphone.setGameImage("iphone-splash-sb");	
		}
		
		if(appType.getSelectedItem() != Game.AppType.PHONE_ONLY)
		{
			JPanel iconPanel = new JPanel();
			iconPanel.setOpaque(false);
			iconPanel.setLayout(new BoxLayout(iconPanel, BoxLayout.X_AXIS));
			RoundedPanel imgPanel = new RoundedPanel(0);
			imgPanel.setLayout(new BorderLayout());
			imgPanel.setBackground(Theme.LIGHT_BG_COLOR);
			Dimension d = new Dimension(IMAGE_SELECTOR_SIZE, IMAGE_SELECTOR_SIZE);
			imgPanel.setPreferredSize(d);
			imgPanel.setMinimumSize(d);
			imgPanel.setMaximumSize(d);
			
			JLabel imageLabel = new JLabel();
			imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
			imageLabel.setVerticalAlignment(SwingConstants.CENTER);
			imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
			imageLabel.setForeground(Theme.TEXT_COLOR);
			imgPanel.add(imageLabel, BorderLayout.CENTER);
			
			iconPanel.add(imgPanel);
			
			iconPanel.add(Box.createHorizontalStrut(10));
			
			splashIpad = new GameLogoAction(imageLabel, 64, 64);
			
			
			if(!Session.instance().isEducationMode())
			{
				GroupButton button = new GroupButton(0);
				button.disableEtching();
				
				button.setAction(splashIpad);
				iconPanel.add(button);
				
				if(Util.isMacOSX())
				{
					iconPanel.add(Box.createHorizontalStrut(10));
					
					button = new GroupButton(0);
					button.disableEtching();
					
					// Tablet counterpart of the phone generator, passing TABLET_ONLY with the
					// current orientation and splash scale mode.
					button.setAction(new IOSLaunchStoryboardTemplateGenerator.GeneratorAction( 
						() -> new IOSLaunchStoryboardTemplateGenerator.MobileDeviceSplashInfo(
							(Game.Orientation)orientation.getSelectedItem(),
							Game.AppType.TABLET_ONLY,
							(Game.ScaleMode)splashScaleMode.getSelectedItem()
						)
					));
					
					iconPanel.add(button);
				}
			}
			
			sWrapper.addGenericRow(lang.get("mobile.settings.splash3"), iconPanel);
			
			splashIpad.setGameImage("ipad-splash-sb");
		}
		
		sWrapper.finishBlock();
		
		logoPage.addGenericRow(sGroup);
		logoPage.finishBlock();
		logoPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the identity page: app name, bundle id and version shared by both platforms, plus
	 * separate iOS and Android build numbers.
	 */
	private void createMainPage()
	{
		// Defaults below are written into these bundle objects themselves, not just into the
		// fields, so the game changes as soon as the page is built.
		BundleInfo androidBundle = Game.getGame().getAndroidBundle();
		BundleInfo iosBundle = Game.getGame().getIosBundle();
		mainPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		mainPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);

		bundleID = new AutoVerifyField(16, this, "");
		
		appName = new AutoVerifyField(16, this, "");
		appName.disableErrorIcon();
		
		// A blank name becomes "My Game" in androidBundle. The constructor's save then copies it
		// to the iOS bundle too.
		if(androidBundle.appName.isEmpty())
			androidBundle.appName = "My Game";
		
		appName.setText(androidBundle.appName);
		sWrapper.addTextFieldRestrictedWidth(lang.get("mobile.settings.basic.name"), appName, 300);
		
		JLabel l = new JLabel(HTML.wrap(lang.get("mobile.settings.basic.name.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		// bundleID keeps its error icon, so the isValidBundleID check in verifyText is shown on
		// this field. It is the only field validated that way.
		if(androidBundle.id.isEmpty())
			androidBundle.id = "com.yourname.gamename";
		
		bundleID.setText(androidBundle.id);
		sWrapper.addTextFieldRestrictedWidth(lang.get("mobile.settings.basic.id"), bundleID, 300);
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.basic.id.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		bundleVersion = new AutoVerifyField(16, this, "");
		bundleVersion.disableErrorIcon();
		
		if(androidBundle.version.isEmpty())
			androidBundle.version = "1.0";
		
		bundleVersion.setText(androidBundle.version);
		sWrapper.addTextFieldRestrictedWidth(lang.get("mobile.settings.basic.version"), bundleVersion, 300);
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.basic.version.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		// iOS build number. Stored values of zero or below are raised to 1 before display, so both
		// 0 and -3 show as 1.
		internalVersionIOS = FontPage.createSpinner(Integer.MAX_VALUE, 0);
		
		if(iosBundle.internalVersion <= 0)
			iosBundle.internalVersion = 1;
		
		internalVersionIOS.setValue(iosBundle.internalVersion);
		sWrapper.addGenericRow(lang.get("mobile.settings.basic.versioncode2"), FontPage.wrapSpinner(internalVersionIOS, ""));
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.basic.versioncode2.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		// Android version code. It follows the same at-least-1 rule but is stored separately from
		// the iOS number.
		internalVersion = FontPage.createSpinner(Integer.MAX_VALUE, 0);
		
		if(androidBundle.internalVersion <= 0)
			androidBundle.internalVersion = 1;
		
		internalVersion.setValue(androidBundle.internalVersion);
		sWrapper.addGenericRow(lang.get("mobile.settings.basic.versioncode"), FontPage.wrapSpinner(internalVersion, ""));
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.basic.versioncode.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		RoundedPanel imgPanel = new RoundedPanel(0);
		imgPanel.setLayout(new BorderLayout());
		imgPanel.setBackground(Theme.LIGHT_BG_COLOR);
		Dimension d = new Dimension(120, 90);
		imgPanel.setPreferredSize(d);
		imgPanel.setMinimumSize(d);
		imgPanel.setMaximumSize(d);
		
		JLabel imageLabel = new JLabel();
		imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
		imageLabel.setVerticalAlignment(SwingConstants.CENTER);
		imageLabel.setHorizontalTextPosition(SwingConstants.CENTER);
		imageLabel.setVerticalTextPosition(SwingConstants.BOTTOM);
		imageLabel.setForeground(Theme.TEXT_COLOR);
		imgPanel.add(imageLabel, BorderLayout.CENTER);
		
		sWrapper.finishBlock();
		
		mainPage.addGenericRow(sGroup);
		mainPage.finishBlock();
		mainPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the monetization page: ad toggles and position, four key fields, a purchases toggle,
	 * the Android public key and the product list with a help link.
	 */
	private void createMoneyPage()
	{
		moneyPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		moneyPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		JLabel sTitle = new JLabel(new HTML(lang.get("mobile.settings.money.title")).biggerFont().bold().wrap());
		sTitle.setHorizontalTextPosition(SwingConstants.LEFT);
		sTitle.setIconTextGap(6);
		sTitle.setIcon(Loader.loadIcon("res/global/pro-orange.png"));
		sTitle.setForeground(Theme.TEXT_COLOR);
		sWrapper.addGenericRow(sTitle);
		sWrapper.finishBlock();

		// The ads checkbox saves on every change; adsTest and adsPosition save only through the
		// conditional listener in addListeners.
		ads = new JCheckBox();
		ads.setSelected(Game.getGame().showAds);
		sWrapper.addCheckbox("Enable Admob Ads", ads);
		
		JLabel l = new JLabel(HTML.wrap("To use Admob in your game, you must enable Admob first. If it's disabled the blocks and Testads will not be working."));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);

		adsTest = new JCheckBox();
		adsTest.setSelected(Game.getGame().testAds);
		sWrapper.addCheckbox("Enable Test Ads", adsTest);
		
		adsPosition = new JComboBox<>(new String[]{
			lang.get("globals.bottom"), 
			lang.get("globals.top")
			});
		// A stored 0 selects the first entry (bottom) and any other value selects index 1 (top).
		// save writes the index back, so a stored 5 shows top and is saved as 1.
		adsPosition.setSelectedIndex(Game.getGame().adsPosition == 0 ? 0 : 1);
		sWrapper.addDropdown("Ads Position", adsPosition, 150);
		
		whirl = new AutoVerifyField(16, this, "");
		whirl.disableErrorIcon();
		whirl.setText(Game.getGame().whirlKey);
		sWrapper.addTextFieldRestrictedWidth(lang.get("mobile.settings.money.whirl"), whirl, 300);
		
		whirl1 = new AutoVerifyField(16, this, "");
		whirl1.disableErrorIcon();
		whirl1.setText(Game.getGame().whirlKey1);
		sWrapper.addTextFieldRestrictedWidth(lang.get("mobile.settings.money.whirl1"), whirl1, 300);
		
		ioswhirl = new AutoVerifyField(16, this, "");
		ioswhirl.disableErrorIcon();
		ioswhirl.setText(Game.getGame().ioswhirlKey);
		sWrapper.addTextFieldRestrictedWidth(lang.get("mobile.settings.money.ioswhirl"), ioswhirl, 300);
		
		ioswhirl1 = new AutoVerifyField(16, this, "");
		ioswhirl1.disableErrorIcon();
		ioswhirl1.setText(Game.getGame().ioswhirlKey1);
		sWrapper.addTextFieldRestrictedWidth(lang.get("mobile.settings.money.ioswhirl1"), ioswhirl1, 300);
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.money.whirl.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));

		purchases = new JCheckBox();
		purchases.setSelected(Game.getGame().enablePurchases);
		sWrapper.addCheckbox("Enable Purchases", purchases);
		
		l = new JLabel(HTML.wrap("Android-only. Defaults to off because Google blocks apps with purchases from some countries."));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		androidPublicKey = new AutoVerifyField(16, this, "");
		androidPublicKey.disableErrorIcon();
		androidPublicKey.setText(Game.getGame().androidPublicKey);
		sWrapper.addTextField(lang.get("mobile.settings.money.android"), androidPublicKey);
		
		l = new JLabel(HTML.wrap(lang.get("mobile.settings.money.android.i")));
		l.setForeground(Theme.TEXT_COLOR.darker());
		sWrapper.addGenericRow("", l);
		
		// Ten rows by five columns, wrapping at word boundaries. The text is saved verbatim into
		// the game's products field.
		products = new JTextArea(10, 5);
		products.setBorder( BorderFactory.createEmptyBorder(3,3,3,3));
		products.setText(Game.getGame().products);
		
		products.setLineWrap(true);
		products.setWrapStyleWord(true);
		JScrollPane scroll = UI.createScrollPane(products);
		scroll.setMinimumSize(new Dimension(100, 100));
		
		GroupButton docButton = new GroupButton(0);
		docButton.disableEtching();
		docButton.setText(lang.get("mobile.settings.money.help"));		
		docButton.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				App.showWebpage("http://www.callera.com/help/view/in-app-purchases/");
			}		
		});
		sWrapper.addGenericRow("", docButton);
		
		sWrapper.addGenericRow("", new JLabel(HTML.WRAPPED_BREAK));
		
		sWrapper.finishBlock();
		
		moneyPage.addGenericRow(sGroup);
		moneyPage.finishBlock();
		moneyPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Builds the SDK page: iOS target and root SDK choosers, Android minimum and target version
	 * choosers with issue hints, and a button that opens the tools preferences.
	 */
	private void createVersionPage()
	{
		versionPage = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		versionPage.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		DialogPanel sWrapper = new DialogPanel(Theme.LIGHT_BG_COLOR3);
		
		JPanel sGroup = new DecoratedPanel();
		sGroup.setLayout(new BorderLayout());
		sGroup.add(sWrapper, BorderLayout.CENTER);
		
		iOSTargetSDK = new JComboBox<>(XCode.getTargetSDKVersions().toArray(new Version[XCode.getTargetSDKVersions().size()]));
		sWrapper.addDropdown(lang.get("mobile.settings.version.targetsdk"), iOSTargetSDK, 150);
		// If the stored SDK is not in the list, setSelectedItem leaves the default selection, and
		// save then writes that default back in place of the stored version.
		iOSTargetSDK.setSelectedItem(Game.getGame().iosTargetSDK);
		
		iOSRootSDK = new JComboBox<>(XCode.getRootSDKVersions().toArray(new Version[XCode.getRootSDKVersions().size()]));
		sWrapper.addDropdown(lang.get("mobile.settings.version.rootsdk"), iOSRootSDK, 150);
		iOSRootSDK.setSelectedItem(Game.getGame().iosRootSDK);
		
		androidTargetHint = new JLabel();
		androidMinimumHint = new JLabel();
		
		androidMinVersion    = new UpdatingCombo<>(AndroidVersions.getAllVersions(), null);
		sWrapper.addDropdownIconCombo(lang.get("mobile.settings.version.android.min"), androidMinVersion, androidMinimumHint, 250);
		androidMinVersion.setSelectedItem(Game.getGame().androidMinVersion);
		
		androidTargetVersion = new UpdatingCombo<>(AndroidVersions.getAllVersions(), null);
		sWrapper.addDropdownIconCombo(lang.get("mobile.settings.version.android.target"), androidTargetVersion, androidTargetHint, 250);
		androidTargetVersion.setSelectedItem(Game.getGame().androidTargetVersion);
		
		// These hint listeners are registered before addListeners attaches the save listener to
		// the same combos.
		androidTargetVersion.addActionListener(evt -> {
			refreshAndroidVersionHint(androidTargetVersion);
		});
		
		androidMinVersion.addActionListener(evt -> {
			refreshAndroidVersionHint(androidMinVersion);
		});
		
		// Sets both hint icons and tooltips before the page is first shown.
		refreshAndroidVersionHint(androidTargetVersion);
		refreshAndroidVersionHint(androidMinVersion);

		JButton installToolsButton = new JButton(lang.get("mobile.settings.version.android.install"));
		// Opens the tools preferences page and then re-evaluates only the target hint. The minimum
		// hint keeps its state until its combo changes.
		installToolsButton.addActionListener(e -> {
			SW.get().getApp().getPreferencesDialog().displayToolsPage();
			refreshAndroidVersionHint(androidTargetVersion);
		});
		sWrapper.addButton("", installToolsButton);
		
		sWrapper.finishBlock();
		
		versionPage.addGenericRow(sGroup);
		versionPage.finishBlock();
		versionPage.addFinalRow(new JLabel());
	}
	
	/**
	 * Wraps the toolbar and a viewport in a 450-pixel-wide panel with a one-pixel right border,
	 * and stores the viewport for switchTo.
	 */
	public JPanel createEditPanel()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.setBackground(Theme.LIGHT_BG_COLOR);
		panel.setBorder(BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(0, 0, 0, 0),
				BorderFactory.createMatteBorder(0, 0, 0, 1, Theme.BORDER_COLOR))
		);
		panel.setPreferredSize(new Dimension(450,1));
		
		panel.add(createToolbar(), BorderLayout.NORTH);

		viewport = new JPanel();
		viewport.setLayout(new BorderLayout());
		panel.add(viewport, BorderLayout.CENTER);
		
		return panel;
	}
	
	/**
	 * Adds one toggle per page to a ButtonGroup, so only one stays selected. Glue on both ends
	 * centres the buttons.
	 */
	public JPanel createToolbar()
	{
		PaintPanel buttonPanel = UI.createLightButtonPanel1();
		ButtonGroup group = new ButtonGroup();
		
	    buttonPanel.add(Box.createHorizontalGlue());
		
		// Gap between buttons: 2 pixels on Linux, 8 elsewhere.
		int strut = Util.isLinux() ? 2 : 8;
		JToggleButton b = UI.addMacPreferencesButton("loader.cat.main", buttonPanel, group, strut, this);
		// The first button is preselected to match the constructor, which shows the main page.
		b.setSelected(true);
		UI.addMacPreferencesButton("general.pages.screen", buttonPanel, group, strut, this);
		UI.addMacPreferencesButton("mobile.pages.logo", buttonPanel, group, strut, this);
		UI.addMacPreferencesButton("mobile.pages.touch", buttonPanel, group, strut, this);
		UI.addMacPreferencesButton("mobile.pages.joystick", buttonPanel, group, strut, this);
		UI.addMacPreferencesButton("mobile.pages.version", buttonPanel, group, strut, this);
		
		// In education mode the money button is never added, so moneyPage is unreachable from the
		// toolbar.
		if(!Session.instance().isEducationMode())
			UI.addMacPreferencesButton("mobile.pages.money", buttonPanel, group, strut, this);
		
		UI.addMacPreferencesButton("mobile.pages.certs", buttonPanel, group, strut, this);
		UI.addMacPreferencesButton("mobile.pages.certs2", buttonPanel, group, strut, this);
	
	    buttonPanel.add(Box.createHorizontalGlue());
	    return buttonPanel;
	}
	
	/**
	 * Compares the toggle's action command with the localized label for each toolbar key and
	 * switches to the matching page. An unmatched command does nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent e)
	{
		String msg = e.getActionCommand();
		
		if(msg.equals(lang.get("loader.cat.main")))
		{
			switchToMain();
		}
		
		else if(msg.equals(lang.get("general.pages.screen")))
		{
			switchToGraphics();
		}
		
		else if(msg.equals(lang.get("mobile.pages.version")))
		{
			switchToVersion();
		}
		
		else if(msg.equals(lang.get("mobile.pages.logo")))
		{
			switchToSplash();
		}
		
		else if(msg.equals(lang.get("mobile.pages.touch")))
		{
			switchToTouch();
		}
		
		else if(msg.equals(lang.get("mobile.pages.joystick")))
		{
			switchToJoystick();
		}
		
		else if(msg.equals(lang.get("mobile.pages.money")))
		{
			switchToMoney();
		}
		
		else if(msg.equals(lang.get("mobile.pages.certs")))
		{
			switchToCerts();
		}
		
		else if(msg.equals(lang.get("mobile.pages.certs2")))
		{
			switchToCerts2();
		}
	}

	private void switchTo(JPanel p)
	{
		// Removing first keeps the viewport holding only one page. revalidate lays out the newly
		// added page, and repaint clears what the previous page drew.
		viewport.removeAll();
	    viewport.add(p, BorderLayout.CENTER);
	    viewport.revalidate();
	    viewport.repaint();
	}

	public void switchToMain()
	{
		switchTo(mainPage);
	}
	
	public void switchToGraphics()
	{
		switchTo(graphicsPage);
	}
	
	public void switchToVersion()
	{
		switchTo(versionPage);
	}

	public void switchToSplash()
	{
		switchTo(logoPage);
	}
	
	public void switchToTouch()
	{
		switchTo(touchPage);
	}
	
	public void switchToJoystick()
	{
		switchTo(joystickPage);
	}
	
	public void switchToMoney()
	{
		switchTo(moneyPage);
	}
	
	public void switchToCerts()
	{
		switchTo(certsPage);
	}
	
	public void switchToCerts2()
	{
		switchTo(certsPage2);
	}
	
	/**
	 * Only the bundle id field is checked; every other field passes. It reads bundleID's own text
	 * rather than the text argument.
	 */
	@Override
	public boolean verifyText(JTextField field, String text)
	{
		if(field == bundleID.getTextField())
		{
			return VerificationHelper.isValidBundleID(bundleID.getText());
		}
	
		return true;
	}
    
    /**
     * Runs keytool -list -v on the keystore and pulls out the value after the first "SHA1:" label,
     * or returns "Not Found". Callers compare against that exact string.
     */
    private String getSHA1Fingerprint(String location, String password)
    {
    	if (location != null && password != null)
    	{
    		String output = Util.runCommand(true, new String[] {
				"keytool", "-list", "-v",
				"-keystore", location,
				"-storepass", password
			});
    		// For output containing "SHA1: AB:CD\n", the substring starts 5 characters past the
    		// label and stops at the newline, and trimming gives "AB:CD".
    		int shaLoc = output.indexOf("SHA1:");
    		if (shaLoc != -1)
    		{
    			int shaEnd = output.indexOf('\n', shaLoc);
    			String fingerprint = output.substring(shaLoc + 5, shaEnd).trim();
    			return fingerprint;
    		}
    	}
    	return "Not Found";
    }

    /**
     * Returns the certificate field's text, or the default keystore location when that text is
     * null or empty.
     */
    private String getKeystoreLocation()
    {
    	if (VerificationHelper.isNullOrEmpty(androidCertificate.getText())) {
    		return Locations.getKeystoreLocation();
    	} else {
    		return androidCertificate.getText();
    	}
    }

	/**
	 * Copies every widget on every page into the game and its two bundles, saves modified images,
	 * refreshes launch menus, and cleans old Android builds when the bundle id has changed.
	 */
	@Override
	public void save()
	{
		boolean requiresCleanAndroidBuild = false;
		BundleInfo androidBundle = Game.getGame().getAndroidBundle();
		BundleInfo iosBundle = Game.getGame().getIosBundle();
		
		// Must be compared before the bundle id is overwritten below; otherwise the change could
		// never be detected.
		if(!androidBundle.id.equals(bundleID.getText()))
		{
			requiresCleanAndroidBuild = true;
		}
		
		// The chained assignments give both bundles the same name, id and version, while the
		// internal version numbers stay separate.
		androidBundle.appName = iosBundle.appName = appName.getText();
		androidBundle.id = iosBundle.id = bundleID.getText();
		androidBundle.version = iosBundle.version = bundleVersion.getText();
		// Spinner values are parsed from their toString, which matches the integer values the
		// spinners hold.
		androidBundle.internalVersion = Integer.parseInt(internalVersion.getValue().toString());
		iosBundle.internalVersion = Integer.parseInt(internalVersionIOS.getValue().toString());
		Game.getGame().orientation = (Game.Orientation)orientation.getSelectedItem();
		Game.getGame().appType = (Game.AppType)appType.getSelectedItem();
		Game.getGame().defaultFramerate = Integer.parseInt(framerate.getValue().toString());
		Game.getGame().accelFramerate = Integer.parseInt(accelFramerate.getValue().toString());

		Game.getGame().enablePurchases = purchases.isSelected();
		Game.getGame().enableGPG = enableGPG.isSelected();
		Game.getGame().showAds = ads.isSelected();
		Game.getGame().testAds = adsTest.isSelected();
		Game.getGame().adsPosition = adsPosition.getSelectedIndex();
		Game.getGame().disableBackButton = disableBackButton.isSelected();
		Game.getGame().autoRotate = autoRotate.isSelected();
		Game.getGame().multitouch = multitouch.isSelected();
		
		Game.getGame().iosLaunchScreenBackground = splashBackground.getSelectedColor();
		Game.getGame().iosLaunchScreenScaleMode = (Game.ScaleMode) splashScaleMode.getSelectedItem();
		
		// Null when createLogoPage skipped this row for the app type.
		if (splashIphone != null)
			splashIphone.cacheIfModified();
		
		if (splashIpad != null)
			splashIpad.cacheIfModified();
		
		innerThumbstick.cacheIfModified();
		outerThumbstick.cacheIfModified();
		
		// An empty combo saves a zero version (ShortVersion "0.0", or AndroidVersion 0) instead of
		// null.
		Game.getGame().iosRootSDK = iOSRootSDK.getSelectedItem() == null ? new ShortVersion("0.0") : (Version)iOSRootSDK.getSelectedItem();
		Game.getGame().iosTargetSDK = iOSTargetSDK.getSelectedItem() == null ? new ShortVersion("0.0") : (Version)iOSTargetSDK.getSelectedItem();
		Game.getGame().androidMinVersion    = androidMinVersion.getSelectedItem() == null ? new AndroidVersions.AndroidVersion(0) : (AndroidVersions.AndroidVersion) androidMinVersion.getSelectedItem();
		Game.getGame().androidTargetVersion = androidTargetVersion.getSelectedItem() == null ? new AndroidVersions.AndroidVersion(0) : (AndroidVersions.AndroidVersion) androidTargetVersion.getSelectedItem();
		Game.getGame().products = products.getText();
		Game.getGame().googleAppID = googleAppID.getText();
		Game.getGame().whirlKey = whirl.getText();
		Game.getGame().whirlKey1 = whirl1.getText();
		Game.getGame().ioswhirlKey = ioswhirl.getText();
		Game.getGame().ioswhirlKey1 = ioswhirl1.getText();
		Game.getGame().p12 = certificate.getText();
		Game.getGame().p12Password = password.getText();
		Game.getGame().mobileProvisionStore = provision.getText();
		Game.getGame().mobileProvisionAdHoc = provisionAdHoc.getText();
		Game.getGame().iosTeamID = iosTeamID.getText();
		
		Game.getGame().androidCert = androidCertificate.getText();
		Game.getGame().androidPassword = androidPassword.getText();
		Game.getGame().androidAlias = androidAlias.getText();
		Game.getGame().androidPublicKey = androidPublicKey.getText();
		
		Game.getGame().scaleModeIOS     = (Game.ScaleMode) scaleModeIOS.getSelectedItem();
		Game.getGame().scaleModeAndroid = (Game.ScaleMode) scaleModeAndroid.getSelectedItem();
		Game.getGame().iOSScales.setScales(scaleFieldsIOS);
		Game.getGame().androidScales.setScales(scaleFieldsAndroid);

		// Refreshes the launch configuration menus after the game's settings have been updated.
		LaunchConfigurations.refreshMenus();
		
		if(requiresCleanAndroidBuild)
		{
			// Both the generated export folder for an Android testing build and the per-game
			// Android builds folder are removed, so the next build starts clean under the new
			// bundle id.
			final File generatedGameDir = new File(OpenFL.getExportFolder(new BuildConfig(Platform.ANDROID, GameBuilder.BuildType.TESTING, false)));
			final File androidBuildsDir = new File(Session.instance().getAndroidBuildPath(), Game.getGame().getName());
			
			// The background task is scheduled only when at least one of the folders exists.
			if(generatedGameDir.exists() || androidBuildsDir.exists())
			{
				SW.get().getTaskManager().run(new SwingWorker<Integer, Void>()
				{
					@Override
					protected Integer doInBackground() throws Exception
					{
						SW.get().getTaskManager().showProgress("Cleaning Android Builds.");
						try
						{
							// Existence is checked again inside the worker, because it runs later
							// on a background thread.
							if(generatedGameDir.exists())
								FileUtils.deleteDirectory(generatedGameDir);
							if(androidBuildsDir.exists())
								FileUtils.deleteDirectory(androidBuildsDir);
						}
						catch(IOException e)
						{
						}
						// An IOException is caught above, so the progress indicator is still
						// hidden after a failed deletion.
						SW.get().getTaskManager().hideProgress();
						return 0;
					}
				});
			}
		}
	}
	
	/**
	 * There is nothing to undo, since widgets were filled from the game at construction and save
	 * writes straight into it.
	 */
	@Override
	public void reset()
	{
		//Nothing to do here
	}

	/**
	 * Re-syncs both sets of scale checkboxes through the game dialog and re-evaluates the Android
	 * target hint; the minimum hint is left as it is.
	 */
	@Override
	public void refresh(GameSettingsDialog settings)
	{
		settings.getGameDialog().refreshScaleFields(scaleFieldsIOS);
		settings.getGameDialog().refreshScaleFields(scaleFieldsAndroid);

		refreshAndroidVersionHint(androidTargetVersion);
	}

	/**
	 * Picks the target or minimum hint label by comparing references, then shows an error or alert
	 * icon and a tooltip listing the toolchain issues for the selected version. With no issues,
	 * both icon and tooltip are cleared.
	 */
	private void refreshAndroidVersionHint(UpdatingCombo<AndroidVersions.AndroidVersion> combo)
	{
		boolean isTarget = combo == androidTargetVersion;
		JLabel hintLabel = isTarget ? androidTargetHint : androidMinimumHint;

		AndroidVersions.AndroidVersion version = combo.getSelected();
		// With nothing selected, the check uses the version stored in the game.
		if(version == null)
			version = isTarget ? Game.getGame().androidTargetVersion : Game.getGame().androidMinVersion;
		
		List<AndroidToolchain.AndroidToolchainIssue> issues = isTarget ? AndroidToolchain.checkForAndroidTargetIssues(version) : AndroidToolchain.checkForAndroidMinimumVersionIssues(version);

		if(issues.isEmpty())
		{
			hintLabel.setIcon(null);
			hintLabel.setToolTipText(null);
		}
		else
		{
			// A single ERROR-severity issue is enough to show the error icon; lower severities
			// show the alert icon.
			if(issues.stream().anyMatch((issue) -> issue.getSeverity() == Severity.ERROR))
				hintLabel.setIcon(Loader.loadIcon("res/common/validate/error.png"));
			else
				hintLabel.setIcon(Loader.loadIcon("res/common/validate/alert.png"));

			StringBuilder errorBuilder = new StringBuilder();
			for (Issue issue : issues)
				errorBuilder.append(issue.getInfoText()).append("<br>");
			
			// The issue list is known to be non-empty here, so the trailing tag exists. For
			// example, "A<br>B<br>" becomes "A<br>B".
			errorBuilder.setLength(errorBuilder.length() - "<br>".length()); // Erase last line break
			
			hintLabel.setToolTipText(HTML.wrap(errorBuilder.toString()));
		}
	}
}
