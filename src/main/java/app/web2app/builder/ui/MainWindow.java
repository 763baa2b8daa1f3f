/*
 * Builds the single Swing window that holds every project setting, the keystore and signing
 * controls, the build buttons and a log, and moves settings between those controls and a
 * ProjectConfig through toUi and fromUi. Projects are loaded and saved through ProjectIO. A JSON
 * snapshot taken at each load, save or reset lets confirmDiscard detect unsaved changes before
 * anything replaces the form. A build checks the licence, validates the config, gets a signer from
 * the keystore and runs BuildEngine on a SwingWorker that streams its output into the log.
 * Background threads refresh licence and update data at start and every six hours, then report
 * back on the event thread. A small properties file in the home folder remembers the last project
 * and the last folder used.
 */
package app.web2app.builder.ui;

import app.web2app.builder.Main;
import app.web2app.builder.core.ApkInfo;
import app.web2app.builder.core.BuildEngine;
import app.web2app.builder.core.Images;
import app.web2app.builder.core.Keystores;
import app.web2app.builder.core.Licence;
import app.web2app.builder.core.Online;
import app.web2app.builder.core.ProjectConfig;
import app.web2app.builder.core.ProjectIO;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/** The single main window: the whole app on one page. */
public final class MainWindow extends JFrame {

    // --- controls (fields so load/save and the builder can both see them)
    private final JRadioButton rbUrl = new JRadioButton("Web URL", true);
    private final JRadioButton rbLocal = new JRadioButton("Local HTML");
    private final JTextField tfUrl = new JTextField();
    private final Widgets.PathField pfLocal = new Widgets.PathField("dir", null);
    private final JTextField tfLocalIndex = new JTextField("index.html", 9);
    private final JLabel lbSite = new JLabel("Website URL");
    /**
     * Holds two cards, "url" with tfUrl and "local" with the folder picker and start page. The
     * site runnable in wire and the end of toUi switch between them, and both relabel lbSite to
     * match.
     */
    private final JPanel siteCards = new JPanel(new CardLayout());

    private final JTextField tfTitle = new JTextField();
    private final JTextField tfPackage = new JTextField();
    private final JTextField tfVersionName = new JTextField(6);
    /**
     * Accepts 1 to 2,100,000,000 in steps of one. toUi raises a stored value below 1 to 1, and
     * compareWithApk can raise it above an old APK's code.
     */
    private final JSpinner spVersionCode = new JSpinner(new SpinnerNumberModel(1, 1, 2100000000, 1));
    private final JRadioButton rbAuto = new JRadioButton("Auto", true);
    private final JRadioButton rbPortrait = new JRadioButton("Portrait");
    private final JRadioButton rbLandscape = new JRadioButton("Landscape");
    private final Widgets.PathField pfOutput = new Widgets.PathField("dir", null);
    private final Widgets.ImageBox iconBox = new Widgets.ImageBox(104, 104, "No icon");
    private final JButton btIcon = new JButton("Change Icon");
    /**
     * Path of the chosen icon image, kept as a plain string rather than in a path field. Empty
     * means no icon. refreshPreview compares it with cachedIconPath to decide whether the image
     * must be decoded again.
     */
    private String iconPath = "";
    private final Widgets.ColorField cfIconBg = new Widgets.ColorField("Icon background");
    private final JCheckBox cbIconFull = new JCheckBox("Fill whole icon");

    private final JTextField tfAbout = new JTextField();
    private final JTextField tfShare = new JTextField();
    private final JTextField tfExit = new JTextField();

    private final JCheckBox cbHideWv = new JCheckBox("Hide WebView UA");
    private final JCheckBox cbHideMobile = new JCheckBox("Hide Mobile UA");
    private final JCheckBox cbDesktop = new JCheckBox("Desktop Mode");
    private final JRadioButton rbErrDefault = new JRadioButton("Default", true);
    private final JRadioButton rbErrCustom = new JRadioButton("Custom");
    private final Widgets.PathField pfError = new Widgets.PathField("file", "HTML page", "html", "htm");
    private final JRadioButton rbCacheNone = new JRadioButton("No Cache");
    private final JRadioButton rbCacheDefault = new JRadioButton("Default", true);
    private final JRadioButton rbCacheHigh = new JRadioButton("Highly Cached");

    private final JTextField tfInternalHosts = new JTextField();
    private final JCheckBox cbAdsense = new JCheckBox("Show my website's AdSense ads inside the app", true);
    private final JCheckBox cbAdmob = new JCheckBox("Enable AdMob (optional, separate from AdSense)");
    private final JTextField tfAdmobApp = new JTextField();
    private final JTextField tfAdmobBanner = new JTextField();
    private final JTextField tfAdmobInter = new JTextField();
    /**
     * Shows an interstitial every N pages, N from 1 to 100, default 5. toUi clamps loaded values
     * into the same range before setting it.
     */
    private final JSpinner spAdmobEvery = new JSpinner(new SpinnerNumberModel(5, 1, 100, 1));
    private final JCheckBox cbPush = new JCheckBox("Enable Firebase push notifications");
    private final Widgets.PathField pfGoogleJson = new Widgets.PathField("file", "google-services.json", "json");
    private final JCheckBox cbPushAsk = new JCheckBox("Ask permission", true);
    private final JCheckBox cbPushOverlap = new JCheckBox("Prevent overlap", true);
    private final JTextField tfPushTopic = new JTextField("all", 6);
    private final Widgets.PathField pfPushIcon = new Widgets.PathField("file", "Images", "png", "jpg", "jpeg");
    private final JCheckBox cbDrawer = new JCheckBox("Enable side menu");
    private final JTextField tfDrawerTitle = new JTextField();
    private final JTextField tfDrawerSub = new JTextField();
    private final JButton btDrawer = new JButton("Configure items...");
    private final JLabel lbDrawerCount = new JLabel("0 items");
    /**
     * Replaced as a whole when the drawer dialog returns an edited list. toUi and fromUi each copy
     * it into a new ArrayList, so a ProjectConfig never holds this same list object.
     */
    private java.util.List<ProjectConfig.DrawerItem> drawerItems = new ArrayList<>();

    private final Widgets.PhonePreview phone = new Widgets.PhonePreview();
    /**
     * Splash duration in milliseconds, 0 to 15000 in steps of 100. Zero is allowed, and toUi
     * clamps stored values into this range.
     */
    private final JSpinner spSplashMs = new JSpinner(new SpinnerNumberModel(1500, 0, 15000, 100));
    private final JRadioButton rbSplashDefault = new JRadioButton("Default", true);
    private final JRadioButton rbSplashCustom = new JRadioButton("Custom");
    private final Widgets.PathField pfSplash = new Widgets.PathField("file", "Images", "png", "jpg", "jpeg");
    private final JRadioButton rbFit = new JRadioButton("Fit", true);
    private final JRadioButton rbFill = new JRadioButton("Fill");
    private final Widgets.ColorField cfSplashBg = new Widgets.ColorField("Splash background");
    private final JRadioButton rbWheel = new JRadioButton("Wheel", true);
    private final JRadioButton rbBar = new JRadioButton("Bar");
    private final JRadioButton rbNoProgress = new JRadioButton("None");
    private final Widgets.ColorField cfPrimary = new Widgets.ColorField("Primary colour");
    private final Widgets.ColorField cfDark = new Widgets.ColorField("Dark colour (status bar)");
    private final Widgets.ColorField cfAccent = new Widgets.ColorField("Accent colour");

    /**
     * Each x box maps one to one onto a boolean ProjectConfig field in toUi and fromUi. xFile and
     * xCross are enabled only for a local site and xDeep only for a URL site. xLive and xHome are
     * enabled only while the toolbar or the drawer is on.
     */
    private final JCheckBox xZoom = new JCheckBox("Support Zoom");
    private final JCheckBox xZoomButtons = new JCheckBox("Zoom Buttons");
    private final JCheckBox xScroll = new JCheckBox("Side ScrollBars");
    private final JCheckBox xText = new JCheckBox("Text Selection");
    private final JCheckBox xForm = new JCheckBox("Save Form Data");
    private final JCheckBox xFull = new JCheckBox("Full Screen");
    private final JCheckBox xJs = new JCheckBox("JavaScript APIs");
    private final JCheckBox xHttps = new JCheckBox("HTTPs Only Content");
    private final JCheckBox xExternal = new JCheckBox("Allow External URLs");
    private final JCheckBox xConfirm = new JCheckBox("Confirm on Exit");
    private final JCheckBox xGps = new JCheckBox("Enable GPS Prompt");
    private final JCheckBox xNoShot = new JCheckBox("Disallow Screenshot");
    private final JCheckBox xFile = new JCheckBox("Allow File Access");
    private final JCheckBox xCross = new JCheckBox("Cross-Origin (Local)");
    private final JCheckBox xToolbar = new JCheckBox("Show Toolbar (Title)");
    private final JCheckBox xLive = new JCheckBox("Live Toolbar Title");
    private final JCheckBox xHome = new JCheckBox("Home Button");
    private final JCheckBox xPull = new JCheckBox("Pull to Refresh");
    private final JCheckBox xDeep = new JCheckBox("Deep-linking");
    private final JCheckBox xPopup = new JCheckBox("Pop-up Blocker");

    /**
     * Permission boxes, each mapped one to one onto a perm field of ProjectConfig in toUi and
     * fromUi.
     */
    private final JCheckBox pCamera = new JCheckBox("Camera");
    private final JCheckBox pMic = new JCheckBox("Microphone");
    private final JCheckBox pLocation = new JCheckBox("Location (GPS)");
    private final JCheckBox pStorage = new JCheckBox("Storage");
    private final JCheckBox pVibrate = new JCheckBox("Vibrate");

    private final Widgets.PathField pfKeystore = new Widgets.PathField("file", "Keystore (*.keystore, *.jks, *.p12)",
            "keystore", "jks", "p12", "pfx", "bks");
    private final JPasswordField pwStore = new JPasswordField(12);
    private final JPasswordField pwKey = new JPasswordField(12);
    private final JComboBox<String> cbAlias = new JComboBox<>();
    private final JButton btLoadKs = new JButton("Load");
    private final JButton btNewKs = new JButton("New Keystore...");
    /**
     * When ticked, toUi refills both password fields from the project and snapshot keeps the
     * passwords, so they become part of the state compared for unsaved changes.
     */
    private final JCheckBox cbRemember = new JCheckBox("Remember passwords");
    private final JTextArea taCert = new JTextArea(4, 40);
    /**
     * The keystore opened last. It is null until a load succeeds, and it is reset to null by a
     * failed load and by toUi. currentSigner reloads it when it is null or when the path field
     * names another file.
     */
    private Keystores.Loaded loadedKs;

    private final JButton btApk = new JButton("Build Android APK");
    private final JButton btAab = new JButton("Build App Bundle (AAB)");
    private final JButton btBoth = new JButton("Build Both");
    private final JButton btOpenOut = new JButton("Open Folder");
    private final JProgressBar progress = new JProgressBar();
    private final JTextArea taLog = new JTextArea(6, 80);
    private final JLabel lbLicence = new JLabel(" ");
    private final JLabel lbUpdate = new JLabel("");
    /**
     * Download address from the last licence refresh. When it is empty, the update label and the
     * update dialog fall back to the website's download page.
     */
    private String updateUrl = "";
    /**
     * The notice text and update version already written to the log by the periodic check. A
     * repeat of either, six hours later, is not logged again.
     */
    private String shownNotice = "";
    private String shownUpdate = "";

    private File projectFile;             // current .acproj (null = new project)
    private String savedSnapshot = "";   // state at the last load/save, for "unsaved changes"
    /**
     * True while toUi fills the controls. refreshPreview returns at once while it is set, so
     * listeners fired by the field setters don't decode images. toUi then redraws once itself
     * after clearing the flag.
     */
    private boolean loading;

    /** @param project optional .acproj to open on start; null for a blank project */
    public static void launch(File project) {
        // keep bundletool's logging to warnings and above
        try { Logger.getLogger("com.android.tools.build.bundletool").setLevel(Level.WARNING); } catch (Throwable ignore) { }
        // Window creation happens on the event thread. setupLook runs before the constructor, so
        // every component, field initialisers included, is created under the new look. The
        // constructor may already have reopened the last project; a project passed here is opened
        // afterwards, so it replaces that one, and its errors are shown.
        SwingUtilities.invokeLater(() -> {
            setupLook();
            MainWindow w = new MainWindow();
            if (project != null) w.openProject(project, true);
            w.setVisible(true);
        });
    }

    /** Flat look with rounded corners. */
    static void setupLook() {
        // Any failure in this block is ignored and leaves the default look in place. The bold
        // titled-border font is derived only when a default font is defined.
        try {
            FlatLightLaf.setup();
            UIManager.put("Component.arc", 8);
            UIManager.put("Button.arc", 8);
            UIManager.put("TextComponent.arc", 6);
            UIManager.put("ScrollBar.width", 12);
            UIManager.put("TitledBorder.titleColor", new Color(0x1A5FB4));
            java.awt.Font f = UIManager.getFont("defaultFont");
            if (f != null) UIManager.put("TitledBorder.font", f.deriveFont(java.awt.Font.BOLD));
        } catch (Throwable ignore) { }
    }

    public MainWindow() {
        // Closing is left to the window listener added below. It disposes and exits only after
        // confirmDiscard agrees, so a cancelled save prompt keeps the window open.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setIconImages(appIcons());          // taskbar / title bar logo
        setLayout(new BorderLayout());

        add(toolbar(), BorderLayout.NORTH);

        // four columns side by side, scrollable together
        JPanel content = new Widgets.ScrollablePanel(new GridBagLayout());
        content.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        GridBagConstraints c = new GridBagConstraints();
        // Every column shares row 0 and fills its cell both ways, anchored to the top, with 3
        // pixels on each side.
        c.gridy = 0; c.fill = GridBagConstraints.BOTH; c.anchor = GridBagConstraints.NORTH;
        c.weighty = 1; c.insets = new java.awt.Insets(0, 3, 0, 3);
        // Extra width goes only to columns A and B, by weights 1 and 0.8. For example, 180 spare
        // pixels give about 100 to A and 80 to B, while C and D keep their set widths.
        c.gridx = 0; c.weightx = 1; content.add(Widgets.width(columnA(), 520), c);
        c.gridx = 1; c.weightx = 0.8; content.add(Widgets.width(columnB(), 420), c);
        c.gridx = 2; c.weightx = 0.0; content.add(Widgets.width(columnC(), 250), c);
        c.gridx = 3; c.weightx = 0.0; content.add(Widgets.width(columnD(), 195), c);

        JScrollPane sp = new JScrollPane(content);
        sp.setBorder(BorderFactory.createEmptyBorder());
        // Each scroll-arrow or wheel step moves the page 18 pixels instead of the much smaller
        // default.
        sp.getVerticalScrollBar().setUnitIncrement(18);
        add(sp, BorderLayout.CENTER);

        add(bottom(), BorderLayout.SOUTH);

        // Listeners are attached before the first toUi. Any preview listener that fires while toUi
        // fills the fields is stopped by the loading flag.
        wire();

        // The window starts from a blank config with the default output folder. The snapshot is
        // taken right after it, so an untouched blank form counts as saved.
        ProjectConfig p = new ProjectConfig();
        p.outputDir = defaultOutputDir();
        toUi(p);
        savedSnapshot = snapshot();
        updateTitle();

        // open at a comfortable size that respects the screen
        java.awt.Rectangle b = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
        // Sizes are capped by the usable screen area. On a 1366 by 728 area the window opens at
        // 1366 by 728 with a minimum of 1000 by 620. On a large screen it opens at 1480 by 920.
        setSize(Math.min(1480, b.width), Math.min(920, b.height));
        setMinimumSize(new Dimension(Math.min(1000, b.width), Math.min(620, b.height)));
        setLocationRelativeTo(null);

        addWindowListener(new WindowAdapter() {
            @Override public void windowClosing(WindowEvent e) {
                // System.exit also ends the daemon check threads and the repeating timer started
                // in startOnlineChecks.
                if (confirmDiscard()) { dispose(); System.exit(0); }
            }
        });

        // open the last project automatically
        String last = prefs().getProperty("lastProject", "");
        // The last project is reopened with showErrors false. A missing path skips the reopen, and
        // an unreadable file leaves the blank form in place without a dialog.
        if (!last.isEmpty() && new File(last).isFile()) openProject(new File(last), false);

        log("Ready. Fill in the details, load or create a keystore, then press Build.");
        // The licence line may be held back here until the first online check. startOnlineChecks,
        // called next, starts that check and prints the line when it finishes.
        refreshLicence(true);
        startOnlineChecks();
    }

    /** The shipped multi-size logo, for the title bar and taskbar. */
    private static java.util.List<Image> appIcons() {
        // Reads the logo from the class path at six sizes. A size that is missing or fails to
        // decode is skipped, so the list may be shorter than six or even empty.
        java.util.List<Image> out = new ArrayList<>();
        for (int s : new int[]{16, 32, 48, 64, 128, 256}) {
            try (java.io.InputStream in = MainWindow.class.getResourceAsStream("/icons/app-" + s + ".png")) {
                if (in != null) out.add(javax.imageio.ImageIO.read(in));
            } catch (Exception ignore) { }
        }
        return out;
    }

    // ===================================================================
    //  Layout pieces
    // ===================================================================

    private JToolBar toolbar() {
        JToolBar tb = new JToolBar();
        tb.setFloatable(false);
        tb.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(0, 0, 1, 0, Widgets.LINE),
                BorderFactory.createEmptyBorder(4, 8, 4, 8)));
        JLabel name = new JLabel("ApkCrafter  ");
        name.setFont(name.getFont().deriveFont(java.awt.Font.BOLD, name.getFont().getSize2D() + 3));
        name.setForeground(new Color(0x1A5FB4));
        tb.add(name);
        // Actions that replace the form's contents ask confirmDiscard first. Save, Save As and
        // Compare keep the current form, so they don't ask.
        tb.add(tbButton("New Project", () -> { if (confirmDiscard()) newProject(); }));
        tb.add(tbButton("Open Project...", () -> { if (confirmDiscard()) chooseAndOpen(); }));
        tb.add(tbButton("Save", () -> saveProject(false)));
        tb.add(tbButton("Save As...", () -> saveProject(true)));
        tb.addSeparator();
        tb.add(tbButton("Import .webapp project...", () -> { if (confirmDiscard()) importWebapp(); }));
        tb.add(tbButton("Compare with old APK...", this::compareWithApk));
        tb.add(Box.createHorizontalGlue());
        // shows up when a newer version exists; clicking opens the download page
        lbUpdate.setForeground(new Color(0x1A5FB4));
        lbUpdate.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        lbUpdate.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        lbUpdate.setVisible(false);
        lbUpdate.addMouseListener(new java.awt.event.MouseAdapter() {
            @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                // Opens the address from the last licence refresh, or the website's download page
                // when no address was given.
                openUrl(updateUrl.isEmpty() ? Main.website() + "/download" : updateUrl);
            }
        });
        tb.add(lbUpdate);
        lbLicence.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
        lbLicence.setFont(lbLicence.getFont().deriveFont(java.awt.Font.BOLD));
        tb.add(lbLicence);
        // Licence, help, update and about actions sit at the right, after the horizontal glue.
        tb.add(tbButton("Licence...", this::openLicence));
        tb.add(tbButton("Help / Guide", () -> Dialogs.showHelp(this)));
        tb.add(tbButton("Check for updates", () -> checkForUpdates(this)));
        // The about dialog gets this window's update check and link opener as callbacks, so it
        // uses the same dialogs and fallbacks as the toolbar.
        tb.add(tbButton("About", () -> Dialogs.showAbout(this, this::checkForUpdates, this::openUrl)));
        return tb;
    }

    private JButton tbButton(String text, Runnable r) {
        // Toolbar buttons take no focus, so clicking one leaves keyboard focus in the field being
        // edited.
        JButton b = new JButton(text);
        b.setFocusable(false);
        b.addActionListener(e -> r.run());
        return b;
    }

    /** Section panels stacked in a column, extra space left at the bottom. */
    private static JPanel stack(JPanel... sections) {
        // Each section gets its own row with 6 pixels below it. The empty label in the last row
        // takes weighty 1, so all spare height gathers at the bottom and the sections stay
        // top-aligned. With three sections they fill rows 0 to 2 and the filler takes row 3.
        JPanel col = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = 0; c.weightx = 1; c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTH; c.insets = new java.awt.Insets(0, 0, 6, 0);
        for (int i = 0; i < sections.length; i++) { c.gridy = i; col.add(sections[i], c); }
        c.gridy = sections.length; c.weighty = 1; col.add(new JLabel(), c);
        return col;
    }

    // ---- Column A: metadata
    private JPanel columnA() {
        JPanel meta = Widgets.section("Project Metadata");
        JPanel left = new JPanel(new GridBagLayout());
        Widgets.Form f = new Widgets.Form(left);
        // group makes the two site choices exclusive. Their action listeners in wire swap the card
        // panel.
        group(rbUrl, rbLocal);
        f.row("Website type", Widgets.flow(rbUrl, rbLocal));

        // website: either a URL field, or a local folder with a start page
        JPanel localRow = new JPanel(new BorderLayout(6, 0));
        localRow.add(pfLocal, BorderLayout.CENTER);
        JPanel idx = new JPanel(new BorderLayout(4, 0));
        idx.add(new JLabel("Start page"), BorderLayout.WEST);
        idx.add(tfLocalIndex, BorderLayout.CENTER);
        localRow.add(idx, BorderLayout.EAST);
        siteCards.add(tfUrl, "url");
        siteCards.add(localRow, "local");
        // The label and the card panel are placed by hand, not through row(), because lbSite's
        // text changes with the website type.
        left.add(lbSite, f.gc(0, 1, 1, 0));
        left.add(siteCards, f.gc(1, 1, 1, 1));
        f.skip(1);
        f.row("App Title", tfTitle);
        f.row("Package Name", tfPackage);
        // version name + version code on one line
        JPanel ver = new JPanel(new BorderLayout(10, 0));
        // The version name field is held at 78 pixels wide, both preferred and minimum. The
        // version code panel in the centre of the BorderLayout takes the rest of the width.
        tfVersionName.setPreferredSize(new Dimension(78, tfVersionName.getPreferredSize().height));
        tfVersionName.setMinimumSize(new Dimension(78, tfVersionName.getPreferredSize().height));
        ver.add(tfVersionName, BorderLayout.WEST);
        JPanel vcode = new JPanel(new BorderLayout(6, 0));
        vcode.add(new JLabel("Version Code"), BorderLayout.WEST);
        vcode.add(spVersionCode, BorderLayout.CENTER);
        ver.add(vcode, BorderLayout.CENTER);
        f.row("Version Name", ver);
        group(rbAuto, rbPortrait, rbLandscape);
        f.row("App Orientation", Widgets.flow(rbAuto, rbPortrait, rbLandscape));
        f.row("Output Folder", pfOutput);

        // icon box beside the fields
        JPanel iconCol = new JPanel(new GridBagLayout());
        GridBagConstraints ic = new GridBagConstraints();
        ic.gridx = 0; ic.insets = new java.awt.Insets(2, 0, 4, 0);
        ic.gridy = 0; iconCol.add(iconBox, ic);
        ic.gridy = 1; ic.fill = GridBagConstraints.HORIZONTAL;
        iconCol.add(btIcon, ic);
        JLabel bgl = new JLabel("Icon background");
        bgl.setForeground(Widgets.MUTED);
        ic.gridy = 2; iconCol.add(bgl, ic);
        ic.gridy = 3; iconCol.add(cfIconBg, ic);
        ic.gridy = 4; iconCol.add(cbIconFull, ic);
        // An empty icon background field means the colour is chosen automatically, as the tooltip
        // says.
        cfIconBg.setToolTipText("Background colour behind the icon on Android 8+. "
                + "Leave empty for automatic.");
        cbIconFull.setToolTipText("Stretch the image over the whole icon. Edges will be cut by "
                + "the phone's icon shape.");

        // The form on the left takes all extra width. The icon column keeps its natural size (fill
        // NONE), sits 10 pixels to the right and is anchored to the top.
        GridBagConstraints mc = new GridBagConstraints();
        mc.gridy = 0; mc.fill = GridBagConstraints.BOTH; mc.anchor = GridBagConstraints.NORTH;
        mc.gridx = 0; mc.weightx = 1; meta.add(left, mc);
        mc.gridx = 1; mc.weightx = 0; mc.insets = new java.awt.Insets(0, 10, 0, 0);
        mc.fill = GridBagConstraints.NONE;
        meta.add(iconCol, mc);

        JPanel texts = Widgets.section("App Texts");
        Widgets.Form t = new Widgets.Form(texts);
        t.row("About Dialog Text", tfAbout);
        t.row("App Share Text", tfShare);
        t.row("App Exit Text", tfExit);

        JPanel browser = Widgets.section("Browser Config");
        Widgets.Form b = new Widgets.Form(browser);
        // The three user-agent options share one row of equal cells with 4-pixel gaps.
        JPanel uaRow = new JPanel(new GridLayout(1, 3, 4, 0));
        uaRow.add(cbHideWv);
        uaRow.add(cbHideMobile);
        uaRow.add(cbDesktop);
        b.full(uaRow);
        group(rbErrDefault, rbErrCustom);
        JPanel err = new JPanel(new BorderLayout(6, 0));
        err.add(Widgets.flow(rbErrDefault, rbErrCustom), BorderLayout.WEST);
        err.add(pfError, BorderLayout.CENTER);
        b.row("Error Page", err);
        group(rbCacheNone, rbCacheDefault, rbCacheHigh);
        b.row("Cache Mode", Widgets.flow(rbCacheNone, rbCacheDefault, rbCacheHigh));
        // Extra hosts are kept as one comma-separated string. fromUi trims only its outer spaces.
        b.row("Also inside app", tfInternalHosts);
        tfInternalHosts.setToolTipText("Other domains that should open inside the app (comma separated). "
                + "Sub-domains of your site are included automatically.");
        tfInternalHosts.putClientProperty("JTextField.placeholderText", "extra domains, e.g. mysecondsite.com (optional)");
        // The same advice is shown on both hide boxes. startBuild logs a matching note when either
        // box is on while the in-app ads box is ticked.
        String uaTip = "Leave OFF when you show AdSense ads: Google should see the real browser.";
        cbHideWv.setToolTipText(uaTip);
        cbHideMobile.setToolTipText(uaTip);
        return stack(meta, texts, browser);
    }

    // ---- Column B: ads, push, drawer, permissions
    private JPanel columnB() {
        JPanel ads = Widgets.section("Ads");
        Widgets.Form a = new Widgets.Form(ads);
        a.full(cbAdsense);
        a.full(Widgets.hint("Uses Google's WebView API for Ads: the AdSense code on your pages "
                + "keeps working. No AdMob needed."));
        a.full(cbAdmob);
        a.row("AdMob App ID", tfAdmobApp);
        a.row("Banner unit ID", tfAdmobBanner);
        // interstitial "every N pages" sits beside its own ID field
        JPanel inter = new JPanel(new BorderLayout(6, 0));
        inter.add(tfAdmobInter, BorderLayout.CENTER);
        JPanel every = Widgets.flow(new JLabel("every"), spAdmobEvery, new JLabel("pages"));
        inter.add(every, BorderLayout.EAST);
        a.row("Interstitial ID", inter);
        tfAdmobApp.putClientProperty("JTextField.placeholderText", "ca-app-pub-xxxxxxxxxxxxxxxx~xxxxxxxxxx");
        tfAdmobBanner.putClientProperty("JTextField.placeholderText", "ca-app-pub-xxxxxxxxxxxxxxxx/xxxxxxxxxx");
        tfAdmobInter.putClientProperty("JTextField.placeholderText", "ca-app-pub-xxxxxxxxxxxxxxxx/xxxxxxxxxx");

        JPanel push = Widgets.section("Push Notifications (Firebase)");
        Widgets.Form p = new Widgets.Form(push);
        p.full(cbPush);
        p.row("google-services.json", pfGoogleJson);
        p.full(Widgets.flow(cbPushAsk, cbPushOverlap,
                new JLabel("Topic"), tfPushTopic));
        p.row("Push icon (optional)", pfPushIcon);
        // The placeholder is set on the path field's inner text field, since the PathField itself
        // is a container.
        pfPushIcon.text.putClientProperty("JTextField.placeholderText", "default: bell");
        cbPushOverlap.setToolTipText("A new notification replaces the previous one instead of stacking.");
        tfPushTopic.setToolTipText("Every user is subscribed to this topic, so you can send "
                + "to all users from the Firebase console.");

        JPanel drawer = Widgets.section("Navigation Drawer");
        Widgets.Form d = new Widgets.Form(drawer);
        // The drawer toggle sits at the left, and the item count with its configure button at the
        // right of the same row.
        JPanel top = new JPanel(new BorderLayout(8, 0));
        top.add(cbDrawer, BorderLayout.WEST);
        top.add(Widgets.flow(lbDrawerCount, btDrawer), BorderLayout.EAST);
        d.full(top);
        JPanel ts = new JPanel(new GridLayout(1, 2, 8, 0));
        tfDrawerTitle.putClientProperty("JTextField.placeholderText", "Header title (default: app title)");
        tfDrawerSub.putClientProperty("JTextField.placeholderText", "Header subtitle (optional)");
        ts.add(tfDrawerTitle);
        ts.add(tfDrawerSub);
        d.full(ts);

        JPanel perms = Widgets.section("Customize App Permissions");
        Widgets.Form pf = new Widgets.Form(perms);
        JPanel grid = new JPanel(new GridLayout(0, 3, 4, 2));
        // GridLayout with zero rows and three columns fills rows of three in this order, so the
        // five permission boxes make two rows.
        for (JCheckBox cb : new JCheckBox[]{pCamera, pMic, pLocation, pVibrate, pStorage}) grid.add(cb);
        pf.full(grid);
        pf.full(Widgets.hint("Internet is always included. Tick Camera if your site has a scanner or photo upload."));
        pStorage.setToolTipText("Only needed for saving downloads on Android 9 and older. "
                + "Newer Android versions do not need it.");

        return stack(ads, push, drawer, perms);
    }

    // ---- Column C: splash preview + scheme
    private JPanel columnC() {
        JPanel splash = Widgets.section("Splash Preview");
        Widgets.Form s = new Widgets.Form(splash);
        // A centred FlowLayout with no gaps keeps the phone preview at its preferred size instead
        // of stretching it.
        JPanel ph = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        ph.add(phone);
        s.full(ph);
        s.row("Duration", Widgets.flow(spSplashMs, new JLabel("ms")));
        group(rbSplashDefault, rbSplashCustom);
        s.full(Widgets.flow(new JLabel("Image"), rbSplashDefault, rbSplashCustom));
        s.full(pfSplash);
        group(rbFit, rbFill);
        s.full(Widgets.flow(new JLabel("Scale"), rbFit, rbFill));
        s.row("Background", cfSplashBg);

        JPanel prog = Widgets.section("Progress Indicator");
        Widgets.Form pr = new Widgets.Form(prog);
        group(rbWheel, rbBar, rbNoProgress);
        pr.full(Widgets.flow(rbWheel, rbBar, rbNoProgress));

        JPanel colors = Widgets.section("Material Color Scheme");
        Widgets.Form cf = new Widgets.Form(colors);
        cf.row("Primary", cfPrimary);
        cf.row("Primary Dark", cfDark);
        cf.row("Accent / Light", cfAccent);

        return stack(splash, prog, colors);
    }

    // ---- Column D: extras
    private JPanel columnD() {
        JPanel extras = Widgets.section("Extras");
        Widgets.Form e = new Widgets.Form(extras);
        JPanel grid = new JPanel(new GridLayout(0, 1, 0, 0));
        // One column of twenty boxes; the order in this array is the order on screen.
        for (JCheckBox cb : new JCheckBox[]{xZoom, xZoomButtons, xScroll, xText, xForm,
                xFull, xJs, xHttps, xExternal, xConfirm, xGps, xNoShot,
                xFile, xCross, xToolbar, xLive, xHome, xPull, xDeep, xPopup}) grid.add(cb);
        e.full(grid);
        xExternal.setToolTipText("On: links to other websites open inside the app. "
                + "Off: they open in the phone's browser.");
        xJs.setToolTipText("Gives your website a small JavaScript API (window.ApkCrafter). See Help.");
        xDeep.setToolTipText("Links to your website open the app. Needs the assetlinks.json file "
                + "on your site (created with the build).");
        xHome.setToolTipText("Shows a Home button in the toolbar (needs 'Show Toolbar').");
        xGps.setToolTipText("Lets the website ask for location, and reminds the user to switch GPS on.");
        xCross.setToolTipText("Only for Local HTML websites.");
        xFile.setToolTipText("Only for Local HTML websites.");

        return stack(extras);
    }

    // ---- Bottom bar: signing, build buttons, log
    private JPanel bottom() {
        JPanel sign = Widgets.section("Keystore & Signing");
        GridBagConstraints g = new GridBagConstraints();
        g.insets = new java.awt.Insets(3, 3, 3, 3);
        g.fill = GridBagConstraints.HORIZONTAL; g.anchor = GridBagConstraints.WEST;
        // Row 0: the keystore path spans three grid columns, with the New Keystore button in
        // column 4.
        g.gridy = 0; g.gridx = 0; g.weightx = 0; sign.add(new JLabel("Keystore file"), g);
        g.gridx = 1; g.weightx = 1; g.gridwidth = 3; sign.add(pfKeystore, g);
        g.gridwidth = 1; g.gridx = 4; g.weightx = 0; sign.add(btNewKs, g);
        // Row 1: store password, Load button, then the alias combo, which gets 0.6 of the spare
        // width.
        g.gridy = 1; g.gridx = 0; g.weightx = 0; sign.add(new JLabel("Keystore password"), g);
        g.gridx = 1; g.weightx = 1; sign.add(pwStore, g);
        g.gridx = 2; g.weightx = 0; sign.add(btLoadKs, g);
        g.gridx = 3; g.weightx = 0; sign.add(new JLabel("  Key alias"), g);
        g.gridx = 4; g.weightx = 0.6; sign.add(cbAlias, g);
        // Row 2: the key password spans two columns, and the remember box spans the last two.
        g.gridy = 2; g.gridx = 0; g.weightx = 0; sign.add(new JLabel("Key password"), g);
        g.gridx = 1; g.weightx = 1; g.gridwidth = 2; sign.add(pwKey, g);
        g.gridwidth = 2; g.gridx = 3; g.weightx = 0; sign.add(cbRemember, g);
        g.gridwidth = 1;
        // An empty key password makes currentSigner use the store password for the key as well.
        pwKey.putClientProperty("JTextField.placeholderText", "empty = same as keystore");
        cbAlias.setPreferredSize(new Dimension(130, cbAlias.getPreferredSize().height));
        pwKey.setToolTipText("Leave empty if the key password is the same as the keystore password.");
        cbRemember.setToolTipText("Stores the passwords as plain text inside the project file. "
                + "Only use on your own PC.");

        // Read-only certificate text. loadKeystore, showCert and toUi replace the hint set here.
        taCert.setEditable(false);
        taCert.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 11));
        taCert.setBackground(new Color(0xF4F6F8));
        taCert.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        taCert.setText("No keystore loaded.\n"
                + "To UPDATE an existing app: Browse to your old keystore, type its password, press Load.\n"
                + "For a NEW app: press 'New Keystore...' and keep the file and password safe.");
        JScrollPane certScroll = new JScrollPane(taCert);
        certScroll.setBorder(BorderFactory.createLineBorder(Widgets.LINE));
        certScroll.setPreferredSize(new Dimension(400, 100));
        certScroll.setMinimumSize(new Dimension(330, 100));

        JPanel build = Widgets.section("Build");
        GridBagConstraints bc = new GridBagConstraints();
        bc.insets = new java.awt.Insets(3, 3, 3, 3);
        bc.fill = GridBagConstraints.HORIZONTAL; bc.weightx = 1; bc.gridx = 0;
        // Only the APK and AAB buttons are given the bold font, custom colours and a 220 by 32
        // preferred size. Both and Open Folder share a plain row below them.
        for (JButton b : new JButton[]{btApk, btAab}) {
            b.setFont(b.getFont().deriveFont(java.awt.Font.BOLD, b.getFont().getSize2D() + 1f));
            b.setBackground(new Color(0xD93025)); b.setForeground(Color.WHITE);
            b.setPreferredSize(new Dimension(220, 32));
        }
        bc.gridy = 0; build.add(btApk, bc);
        bc.gridy = 1; build.add(btAab, bc);
        JPanel two = new JPanel(new GridLayout(1, 2, 6, 0));
        two.add(btBoth);
        two.add(btOpenOut);
        bc.gridy = 2; build.add(two, bc);
        // The progress bar stays hidden until setBusy shows it, spinning indeterminately, for the
        // length of a build.
        progress.setIndeterminate(false);
        progress.setVisible(false);
        bc.gridy = 3; build.add(progress, bc);

        taLog.setEditable(false);
        taLog.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 12));
        // The log wraps long lines at word boundaries, so build output never scrolls sideways.
        taLog.setLineWrap(true);
        taLog.setWrapStyleWord(true);
        JScrollPane logScroll = new JScrollPane(taLog);
        logScroll.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(Widgets.LINE, 1, true), " Build Log "));
        logScroll.setPreferredSize(new Dimension(400, 108));

        // signing, certificate text and build buttons side by side
        JPanel row = new JPanel(new GridBagLayout());
        GridBagConstraints rc = new GridBagConstraints();
        rc.fill = GridBagConstraints.BOTH; rc.gridy = 0; rc.insets = new java.awt.Insets(0, 3, 0, 3);
        rc.gridx = 0; rc.weightx = 1; row.add(Widgets.width(sign, 600), rc);
        rc.gridx = 1; rc.weightx = 0.6; row.add(certScroll, rc);
        rc.gridx = 2; rc.weightx = 0; row.add(Widgets.width(build, 280), rc);

        // Signing, certificate and build panels form the top row of the south area, and the log
        // fills the rest.
        JPanel south = new JPanel(new BorderLayout(0, 4));
        south.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createMatteBorder(1, 0, 0, 0, Widgets.LINE),
                BorderFactory.createEmptyBorder(6, 8, 8, 8)));
        south.add(row, BorderLayout.NORTH);
        south.add(logScroll, BorderLayout.CENTER);
        return south;
    }

    private static void group(JRadioButton... items) {
        // A ButtonGroup allows one selected button at a time. The group isn't stored, because each
        // button's model keeps a reference to it.
        ButtonGroup g = new ButtonGroup();
        for (JRadioButton b : items) g.add(b);
    }

    // ===================================================================
    //  Behaviour
    // ===================================================================

    private void wire() {
        // website URL <-> local folder
        Runnable site = () -> {
            // Switching the site type swaps the card, relabels the field and changes which
            // local-only and URL-only extras may be used. refreshEnabled applies the same three
            // rules.
            boolean local = rbLocal.isSelected();
            ((CardLayout) siteCards.getLayout()).show(siteCards, local ? "local" : "url");
            lbSite.setText(local ? "Website folder" : "Website URL");
            xFile.setEnabled(local);
            xCross.setEnabled(local);
            xDeep.setEnabled(!local);
        };
        rbUrl.addActionListener(e -> site.run());
        rbLocal.addActionListener(e -> site.run());

        btIcon.addActionListener(e -> {
            // The chooser starts in the current icon's folder when there is one, else in the last
            // remembered folder.
            JFileChooser fc = new JFileChooser(iconPath.isEmpty() ? lastDir() : new File(iconPath).getParent());
            fc.setFileFilter(new FileNameExtensionFilter("Images (PNG, JPG) - 512x512 or larger", "png", "jpg", "jpeg"));
            if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                iconPath = fc.getSelectedFile().getAbsolutePath();
                rememberDir(fc.getSelectedFile().getParentFile());
                // A new iconPath no longer equals cachedIconPath, so this redraw decodes the new
                // image.
                refreshPreview();
            }
        });

        // enabling sub-controls
        // Each listed toggle changes what is enabled, what the preview shows, or both, so it runs
        // both updates.
        for (AbstractButton b : new AbstractButton[]{cbAdmob, cbPush, cbDrawer,
                rbErrDefault, rbErrCustom, rbSplashDefault, rbSplashCustom, rbFit, rbFill, xToolbar}) {
            b.addActionListener(e -> { refreshEnabled(); refreshPreview(); });
        }
        pfSplash.onChanged(this::refreshPreview);
        cfSplashBg.onChanged(this::refreshPreview);
        cfPrimary.onChanged(this::refreshPreview);
        cfDark.onChanged(this::refreshPreview);
        Widgets.onChange(tfTitle, this::refreshPreview);

        btDrawer.addActionListener(e -> {
            // The dialog gets the current list and the trimmed site URL. A null result means it
            // was cancelled, and the list and label stay as they were. The label reads "1 item"
            // for one entry, else "0 items", "3 items" and so on.
            java.util.List<ProjectConfig.DrawerItem> edited = Dialogs.editDrawer(this, drawerItems, tfUrl.getText().trim());
            if (edited != null) {
                drawerItems = edited;
                lbDrawerCount.setText(drawerItems.size() + (drawerItems.size() == 1 ? " item" : " items"));
            }
        });

        // keystore
        btLoadKs.addActionListener(e -> loadKeystore(true));
        // Pressing Enter in the store password field loads the keystore just like the Load button.
        pwStore.addActionListener(e -> loadKeystore(true));
        btNewKs.addActionListener(e -> {
            // The created keystore's path and password fill the fields. The key password is
            // cleared, so currentSigner uses the store password for the key too, and the keystore
            // is loaded at once to show its certificate.
            Dialogs.NewKeystore nk = Dialogs.createKeystore(this, tfPackage.getText().trim(), tfTitle.getText().trim());
            if (nk != null) {
                pfKeystore.set(nk.file.getAbsolutePath());
                pwStore.setText(new String(nk.password));
                pwKey.setText("");
                loadKeystore(true);
                log("New keystore created: " + nk.file.getAbsolutePath());
                JOptionPane.showMessageDialog(this, "Keystore created:\n" + nk.file.getAbsolutePath()
                        + "\n\nIMPORTANT: make a backup copy of this file and write down the password."
                        + "\nEvery future update of this app must be signed with the same keystore."
                        + "\nIf the file or the password is lost, the app cannot be updated.",
                        "Keep this keystore safe", JOptionPane.WARNING_MESSAGE);
            }
        });

        // Each build button only chooses which outputs to make; startBuild does all checks.
        btApk.addActionListener(e -> startBuild(true, false));
        btAab.addActionListener(e -> startBuild(false, true));
        btBoth.addActionListener(e -> startBuild(true, true));
        // The folder is created if missing before it is opened; see openFolder.
        btOpenOut.addActionListener(e -> openFolder(new File(pfOutput.get())));
    }

    private void refreshEnabled() {
        // Only enabled state changes here; values in disabled controls are kept and still saved by
        // fromUi.
        boolean admob = cbAdmob.isSelected();
        tfAdmobApp.setEnabled(admob); tfAdmobBanner.setEnabled(admob);
        tfAdmobInter.setEnabled(admob); spAdmobEvery.setEnabled(admob);
        boolean push = cbPush.isSelected();
        pfGoogleJson.setEnabled(push); cbPushAsk.setEnabled(push);
        cbPushOverlap.setEnabled(push); tfPushTopic.setEnabled(push);
        pfPushIcon.setEnabled(push);
        boolean drawer = cbDrawer.isSelected();
        tfDrawerTitle.setEnabled(drawer); tfDrawerSub.setEnabled(drawer); btDrawer.setEnabled(drawer);
        pfError.setEnabled(rbErrCustom.isSelected());
        boolean custom = rbSplashCustom.isSelected();
        pfSplash.setEnabled(custom); rbFit.setEnabled(custom); rbFill.setEnabled(custom);
        cfSplashBg.setEnabled(custom);
        // Title options depend on a toolbar being present, which the toolbar box or the drawer
        // provides.
        xLive.setEnabled(xToolbar.isSelected() || cbDrawer.isSelected());
        xHome.setEnabled(xToolbar.isSelected() || cbDrawer.isSelected());
        boolean local = rbLocal.isSelected();
        xFile.setEnabled(local); xCross.setEnabled(local); xDeep.setEnabled(!local);
    }

    private String cachedIconPath = null, cachedSplashPath = null;
    private BufferedImage cachedIcon, cachedSplash;
    private boolean startLineShown;
    private volatile boolean firstOnlineCheckDone;

    /** Redraws the icon box and the splash preview. Decoded images are cached
     *  by path, so they are only reread when the path changes. */
    private void refreshPreview() {
        // Skipped while toUi is filling fields. toUi calls this again once, after clearing the
        // flag and the caches.
        if (loading) return;
        try {
            // The image is decoded only when the path differs from the cached one. The path is
            // recorded before decoding, so a path that fails to decode leaves cachedIcon null and
            // isn't retried until the path changes or toUi clears the cache.
            if (!iconPath.equals(cachedIconPath)) {
                cachedIconPath = iconPath;
                cachedIcon = null;
                if (!iconPath.isEmpty() && new File(iconPath).isFile())
                    cachedIcon = Images.load(new File(iconPath));
            }
        } catch (Exception ex) { cachedIcon = null; }
        iconBox.setImage(cachedIcon);
        try {
            // The splash image follows the same caching rule as the icon. It is passed through
            // Images.splash after loading, so the cached copy is the processed image.
            String sp = pfSplash.get();
            if (!sp.equals(cachedSplashPath)) {
                cachedSplashPath = sp;
                cachedSplash = null;
                if (!sp.isEmpty() && new File(sp).isFile())
                    cachedSplash = Images.splash(Images.load(new File(sp)), 900);
            }
        } catch (Exception ex) { cachedSplash = null; }
        // The preview's public fields are set directly, then one repaint draws them together.
        phone.custom = rbSplashCustom.isSelected();
        phone.fill = rbFill.isSelected();
        phone.splash = cachedSplash;
        phone.icon = cachedIcon;
        phone.title = tfTitle.getText().trim();
        // Each colour field's argb call gets a fixed default value here, passed in for when the
        // field gives no colour.
        phone.background = new Color(cfSplashBg.argb(0xFFFFFFFF));
        phone.primary = new Color(cfPrimary.argb(0xFF1565C0));
        phone.primaryDark = new Color(cfDark.argb(0xFF0D47A1));
        phone.repaint();
    }

    // ===================================================================
    //  ProjectConfig <-> UI
    // ===================================================================

    private void toUi(ProjectConfig p) {
        // The flag is cleared in finally, so a failing setter doesn't leave previews off for good.
        loading = true;
        try {
            ("local".equals(p.siteType) ? rbLocal : rbUrl).setSelected(true);
            tfUrl.setText(nz(p.url));
            pfLocal.set(p.localFolder);
            // An empty or missing start page becomes index.html.
            tfLocalIndex.setText(nz(p.localIndex).isEmpty() ? "index.html" : p.localIndex);
            tfTitle.setText(nz(p.appTitle));
            tfPackage.setText(nz(p.packageName));
            tfVersionName.setText(nz(p.versionName));
            // Stored values below 1 are raised to 1, the spinner's lower bound.
            spVersionCode.setValue(Math.max(1, p.versionCode));
            ("portrait".equals(p.orientation) ? rbPortrait
                    : "landscape".equals(p.orientation) ? rbLandscape : rbAuto).setSelected(true);
            // An empty output folder falls back to the desktop or home default.
            pfOutput.set(nz(p.outputDir).isEmpty() ? defaultOutputDir() : p.outputDir);
            iconPath = nz(p.iconPath);
            cfIconBg.set(p.iconBackground);
            cbIconFull.setSelected(p.iconFullBleed);
            tfAbout.setText(nz(p.aboutText));
            tfShare.setText(nz(p.shareText));
            tfExit.setText(nz(p.exitText));
            cbHideWv.setSelected(p.uaHideWebView);
            cbHideMobile.setSelected(p.uaHideMobile);
            cbDesktop.setSelected(p.uaDesktop);
            (p.customErrorPage ? rbErrCustom : rbErrDefault).setSelected(true);
            pfError.set(p.errorPagePath);
            ("none".equals(p.cacheMode) ? rbCacheNone : "high".equals(p.cacheMode) ? rbCacheHigh : rbCacheDefault).setSelected(true);
            tfInternalHosts.setText(nz(p.internalHosts));
            cbAdsense.setSelected(p.adsenseInApp);
            cbAdmob.setSelected(p.admob);
            tfAdmobApp.setText(nz(p.admobAppId));
            tfAdmobBanner.setText(nz(p.admobBanner));
            tfAdmobInter.setText(nz(p.admobInterstitial));
            // Kept within 1 to 100 to match the spinner. A stored 0 shows as 1, and 250 as 100.
            spAdmobEvery.setValue(Math.max(1, Math.min(100, p.admobInterstitialEvery)));
            cbPush.setSelected(p.push);
            pfGoogleJson.set(p.googleServicesJson);
            cbPushAsk.setSelected(p.pushAsk);
            cbPushOverlap.setSelected(p.pushPreventOverlap);
            tfPushTopic.setText(nz(p.pushTopic));
            pfPushIcon.set(p.pushIconPath);
            cbDrawer.setSelected(p.drawer);
            tfDrawerTitle.setText(nz(p.drawerTitle));
            tfDrawerSub.setText(nz(p.drawerSubtitle));
            // A null list becomes empty. A non-null one is copied, so drawer edits don't change p.
            drawerItems = new ArrayList<>(p.drawerItems == null ? new ArrayList<ProjectConfig.DrawerItem>() : p.drawerItems);
            lbDrawerCount.setText(drawerItems.size() + (drawerItems.size() == 1 ? " item" : " items"));
            // Kept within 0 to 15000 ms to match the spinner; a stored 20000 shows as 15000.
            spSplashMs.setValue(Math.max(0, Math.min(15000, p.splashMs)));
            (p.splashCustom ? rbSplashCustom : rbSplashDefault).setSelected(true);
            pfSplash.set(p.splashPath);
            ("fill".equals(p.splashScale) ? rbFill : rbFit).setSelected(true);
            cfSplashBg.set(p.splashBg);
            ("bar".equals(p.progressStyle) ? rbBar : "none".equals(p.progressStyle) ? rbNoProgress : rbWheel).setSelected(true);
            cfPrimary.set(p.colorPrimary);
            cfDark.set(p.colorPrimaryDark);
            cfAccent.set(p.colorAccent);
            xZoom.setSelected(p.zoom); xZoomButtons.setSelected(p.zoomButtons); xScroll.setSelected(p.scrollbars);
            xText.setSelected(p.textSelection); xForm.setSelected(p.saveFormData); xFull.setSelected(p.fullScreen);
            xJs.setSelected(p.jsApis); xHttps.setSelected(p.httpsOnly); xExternal.setSelected(p.externalUrls);
            xConfirm.setSelected(p.confirmExit); xGps.setSelected(p.gpsPrompt); xNoShot.setSelected(p.noScreenshot);
            xFile.setSelected(p.fileAccess); xCross.setSelected(p.crossOrigin); xToolbar.setSelected(p.toolbar);
            xLive.setSelected(p.liveTitle); xHome.setSelected(p.homeButton); xPull.setSelected(p.pullToRefresh);
            xDeep.setSelected(p.deepLinking); xPopup.setSelected(p.popupBlocker);
            pCamera.setSelected(p.permCamera); pMic.setSelected(p.permMic); pLocation.setSelected(p.permLocation);
            pStorage.setSelected(p.permStorage); pVibrate.setSelected(p.permVibrate);
            pfKeystore.set(p.keystorePath);
            cbRemember.setSelected(p.rememberPasswords);
            // Passwords are refilled only when remembered, else the fields are cleared so a
            // previous project's password doesn't carry over.
            pwStore.setText(p.rememberPasswords ? nz(p.storePassword) : "");
            pwKey.setText(p.rememberPasswords ? nz(p.keyPassword) : "");
            // Until the keystore is loaded, the alias combo holds only the saved alias, or nothing
            // when none was saved.
            cbAlias.setModel(new DefaultComboBoxModel<>(nz(p.keyAlias).isEmpty()
                    ? new String[0] : new String[]{p.keyAlias}));
            // Dropping the loaded keystore makes the next currentSigner call reload from this
            // project's path.
            loadedKs = null;
            taCert.setText(nz(p.keystorePath).isEmpty()
                    ? "No keystore loaded.\nTo UPDATE an existing app: Browse to your old keystore, type its password, press Load.\nFor a NEW app: press 'New Keystore...' and keep the file and password safe."
                    : "Keystore: " + p.keystorePath + "\nType the password and press Load.");
        } finally {
            loading = false;
        }
        ((CardLayout) siteCards.getLayout()).show(siteCards, rbLocal.isSelected() ? "local" : "url");
        lbSite.setText(rbLocal.isSelected() ? "Website folder" : "Website URL");
        refreshEnabled();
        // Clearing both cached paths forces the redraw below to reread the images from disk, even
        // when a path is unchanged.
        cachedIconPath = null;
        cachedSplashPath = null;
        refreshPreview();
        // load the keystore right away when its password was remembered
        if (p.rememberPasswords && !nz(p.keystorePath).isEmpty() && !nz(p.storePassword).isEmpty()) loadKeystore(false);
    }

    private ProjectConfig fromUi() {
        // Builds a fresh config on every call. It is used for saving, snapshots, comparing and
        // building, so it has no side effects on the window.
        ProjectConfig p = new ProjectConfig();
        p.siteType = rbLocal.isSelected() ? "local" : "url";
        p.url = tfUrl.getText().trim();
        p.localFolder = pfLocal.get();
        p.localIndex = tfLocalIndex.getText().trim();
        p.appTitle = tfTitle.getText().trim();
        p.packageName = tfPackage.getText().trim();
        p.versionName = tfVersionName.getText().trim();
        // The spinner value is read as a Number and narrowed to int; the spinner's range keeps it
        // positive.
        p.versionCode = ((Number) spVersionCode.getValue()).intValue();
        p.orientation = rbPortrait.isSelected() ? "portrait" : rbLandscape.isSelected() ? "landscape" : "auto";
        p.outputDir = pfOutput.get();
        p.iconPath = iconPath;
        p.iconBackground = cfIconBg.get();
        p.iconFullBleed = cbIconFull.isSelected();
        // The three app texts are stored untrimmed, unlike most other text fields.
        p.aboutText = tfAbout.getText();
        p.shareText = tfShare.getText();
        p.exitText = tfExit.getText();
        p.uaHideWebView = cbHideWv.isSelected();
        p.uaHideMobile = cbHideMobile.isSelected();
        p.uaDesktop = cbDesktop.isSelected();
        p.customErrorPage = rbErrCustom.isSelected();
        p.errorPagePath = pfError.get();
        p.cacheMode = rbCacheNone.isSelected() ? "none" : rbCacheHigh.isSelected() ? "high" : "default";
        p.internalHosts = tfInternalHosts.getText().trim();
        p.adsenseInApp = cbAdsense.isSelected();
        p.admob = cbAdmob.isSelected();
        p.admobAppId = tfAdmobApp.getText().trim();
        p.admobBanner = tfAdmobBanner.getText().trim();
        p.admobInterstitial = tfAdmobInter.getText().trim();
        p.admobInterstitialEvery = ((Number) spAdmobEvery.getValue()).intValue();
        p.push = cbPush.isSelected();
        p.googleServicesJson = pfGoogleJson.get();
        p.pushAsk = cbPushAsk.isSelected();
        p.pushPreventOverlap = cbPushOverlap.isSelected();
        p.pushTopic = tfPushTopic.getText().trim();
        p.pushIconPath = pfPushIcon.get();
        p.drawer = cbDrawer.isSelected();
        p.drawerTitle = tfDrawerTitle.getText().trim();
        p.drawerSubtitle = tfDrawerSub.getText().trim();
        p.drawerItems = new ArrayList<>(drawerItems);
        p.splashMs = ((Number) spSplashMs.getValue()).intValue();
        p.splashCustom = rbSplashCustom.isSelected();
        p.splashPath = pfSplash.get();
        p.splashScale = rbFill.isSelected() ? "fill" : "fit";
        // An empty splash background is saved as white, so the project file always holds a colour.
        p.splashBg = cfSplashBg.get().isEmpty() ? "#FFFFFF" : cfSplashBg.get();
        p.progressStyle = rbBar.isSelected() ? "bar" : rbNoProgress.isSelected() ? "none" : "wheel";
        p.colorPrimary = cfPrimary.get();
        p.colorPrimaryDark = cfDark.get();
        p.colorAccent = cfAccent.get();
        p.zoom = xZoom.isSelected(); p.zoomButtons = xZoomButtons.isSelected(); p.scrollbars = xScroll.isSelected();
        p.textSelection = xText.isSelected(); p.saveFormData = xForm.isSelected(); p.fullScreen = xFull.isSelected();
        p.jsApis = xJs.isSelected(); p.httpsOnly = xHttps.isSelected(); p.externalUrls = xExternal.isSelected();
        p.confirmExit = xConfirm.isSelected(); p.gpsPrompt = xGps.isSelected(); p.noScreenshot = xNoShot.isSelected();
        p.fileAccess = xFile.isSelected(); p.crossOrigin = xCross.isSelected(); p.toolbar = xToolbar.isSelected();
        p.liveTitle = xLive.isSelected(); p.homeButton = xHome.isSelected(); p.pullToRefresh = xPull.isSelected();
        p.deepLinking = xDeep.isSelected(); p.popupBlocker = xPopup.isSelected();
        p.permCamera = pCamera.isSelected(); p.permMic = pMic.isSelected(); p.permLocation = pLocation.isSelected();
        p.permStorage = pStorage.isSelected(); p.permVibrate = pVibrate.isSelected();
        p.keystorePath = pfKeystore.get();
        // An empty alias combo gives a null selection, saved as an empty alias.
        Object alias = cbAlias.getSelectedItem();
        p.keyAlias = alias == null ? "" : alias.toString();
        p.rememberPasswords = cbRemember.isSelected();
        // Passwords are always copied here. snapshot removes them again when they are not
        // remembered.
        p.storePassword = new String(pwStore.getPassword());
        p.keyPassword = new String(pwKey.getPassword());
        return p;
    }

    /**
     * Maps null to an empty string, so text setters and isEmpty checks never see null.
     */
    private static String nz(String s) { return s == null ? "" : s; }

    private String snapshot() {
        ProjectConfig p = fromUi();
        // Without remember, passwords are blanked, so typing a password doesn't count as an
        // unsaved change. Ticking remember does, because the passwords then enter the JSON.
        if (!p.rememberPasswords) { p.storePassword = ""; p.keyPassword = ""; }
        return ProjectIO.toJson(p);
    }

    private void updateTitle() {
        // The title shows the open project's file name, or marks a new, never-saved project.
        setTitle("ApkCrafter " + Online.VERSION
                + (projectFile != null ? "  -  " + projectFile.getName() : "  -  New project"));
    }

    // ===================================================================
    //  Projects
    // ===================================================================

    private boolean confirmDiscard() {
        // Returns true when the form matches the last load or save. Otherwise Cancel or closing
        // the dialog gives false, Yes gives the result of a normal save (false if its file dialog
        // is cancelled or writing fails), and No gives true, dropping the changes.
        if (snapshot().equals(savedSnapshot)) return true;
        int r = JOptionPane.showConfirmDialog(this, "Save the changes to this project first?",
                "Unsaved changes", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (r == JOptionPane.CANCEL_OPTION || r == JOptionPane.CLOSED_OPTION) return false;
        if (r == JOptionPane.YES_OPTION) return saveProject(false);
        return true; // discarded
    }

    private void newProject() {
        // projectFile is cleared, so the next Save asks for a file name.
        projectFile = null;
        ProjectConfig p = new ProjectConfig();
        p.outputDir = defaultOutputDir();
        toUi(p);
        savedSnapshot = snapshot();
        updateTitle();
        log("New project.");
    }

    private void chooseAndOpen() {
        JFileChooser fc = new JFileChooser(lastDir());
        // Both listed extensions are offered for opening, while saveProject writes only .acproj.
        fc.setFileFilter(new FileNameExtensionFilter("ApkCrafter project (*.acproj, *.w2a)", "acproj", "w2a"));
        if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            rememberDir(fc.getSelectedFile().getParentFile());
            openProject(fc.getSelectedFile(), true);
        }
    }

    private void openProject(File f, boolean showErrors) {
        try {
            // The file is loaded before any state changes. A failed open leaves the current form,
            // projectFile and the saved snapshot untouched.
            ProjectConfig p = ProjectIO.load(f);
            projectFile = f;
            toUi(p);
            savedSnapshot = snapshot();
            updateTitle();
            // A successful open becomes the project the constructor reopens at the next start.
            setPref("lastProject", f.getAbsolutePath());
            log("Opened project: " + f.getAbsolutePath());
        } catch (Exception ex) {
            if (showErrors) error("Cannot open project", ex.getMessage());
        }
    }

    private boolean saveProject(boolean saveAs) {
        File f = projectFile;
        // A file dialog is needed for Save As and for a project that was never saved.
        if (f == null || saveAs) {
            JFileChooser fc = new JFileChooser(lastDir());
            fc.setFileFilter(new FileNameExtensionFilter("ApkCrafter project (*.acproj)", "acproj"));
            // Characters not allowed in file names are removed from the title for the suggested
            // name. "My App: Pro?" gives "My App Pro.acproj", and an empty result gives
            // "my-app.acproj".
            String base = tfTitle.getText().trim().replaceAll("[\\\\/:*?\"<>|]", "");
            fc.setSelectedFile(new File(lastDir(), (base.isEmpty() ? "my-app" : base) + ".acproj"));
            if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return false;
            f = fc.getSelectedFile();
            // The extension check ignores case, so "App.ACPROJ" is kept as it is, while "App"
            // becomes "App.acproj".
            if (!f.getName().toLowerCase().endsWith(".acproj")) f = new File(f.getParentFile(), f.getName() + ".acproj");
            // Overwriting asks only in the dialog path. Plain Save to the current projectFile
            // writes without asking.
            if (f.exists() && JOptionPane.showConfirmDialog(this, f.getName() + " already exists. Replace it?",
                    "Save", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) return false;
            rememberDir(f.getParentFile());
        }
        try {
            // The snapshot is taken from the form after writing, so it matches what confirmDiscard
            // will compute later.
            ProjectIO.save(fromUi(), f);
            projectFile = f;
            savedSnapshot = snapshot();
            updateTitle();
            setPref("lastProject", f.getAbsolutePath());
            log("Project saved: " + f.getAbsolutePath());
            return true;
        } catch (Exception ex) {
            // The failure is reported and false is returned, so confirmDiscard keeps the window or
            // the form as it was.
            error("Cannot save project", ex.getMessage());
            return false;
        }
    }

    private void importWebapp() {
        JFileChooser fc = new JFileChooser(lastDir());
        fc.setFileFilter(new FileNameExtensionFilter(".webapp project file (*.webapp)", "webapp"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        rememberDir(fc.getSelectedFile().getParentFile());
        try {
            ProjectIO.Imported imp = ProjectIO.importWebapp(fc.getSelectedFile());
            // An import without an output folder gets the default one, as a new project does.
            if (imp.project.outputDir == null || imp.project.outputDir.isEmpty()) imp.project.outputDir = defaultOutputDir();
            projectFile = null;
            toUi(imp.project);
            // An empty saved snapshot can't equal a non-empty JSON snapshot, so confirmDiscard
            // treats the imported form as unsaved.
            savedSnapshot = "";   // imported project is not saved yet
            updateTitle();
            log("----- Imported " + fc.getSelectedFile().getName() + " -----");
            // Each import note is written to the log and also shown together in one HTML dialog,
            // 480 pixels wide.
            for (String n : imp.notes) log(" * " + n);
            JOptionPane.showMessageDialog(this, "<html><body style='width:480px'>"
                    + String.join("<br><br>", imp.notes) + "</body></html>",
                    "Project imported", JOptionPane.INFORMATION_MESSAGE);
        } catch (Exception ex) {
            error("Cannot import this file", ex.getMessage());
        }
    }

    // ===================================================================
    //  Licence + update check
    // ===================================================================

    private Licence.Info refreshLicence(boolean atStart) {
        Licence.Info li;
        // If reading the licence throws, a blank Info marked as an expired trial is used, so
        // builds are refused rather than allowed.
        try { li = Licence.current(); }
        catch (Throwable t) {
            li = new Licence.Info();
            li.state = Licence.State.TRIAL_EXPIRED;
        }
        lbLicence.setText(li.summary());
        // The label colour is chosen by state: licensed, trial, or any other state.
        lbLicence.setForeground(li.state == Licence.State.LICENSED ? new Color(0x188038)
                : li.state == Licence.State.TRIAL ? new Color(0xB06000) : new Color(0xD93025));
        // The AAB button gets a tooltip only while this licence can't build bundles, and it is
        // cleared again when it can.
        btAab.setToolTipText(li.canBuildAab() ? null : "Needs a licence. The free trial builds APK files only.");
        // update notice
        boolean newer = Online.isNewer(li.updateVersion, Online.VERSION);
        updateUrl = li.updateUrl;
        lbUpdate.setText(newer ? "<html><u>Update available: " + li.updateVersion + "</u></html>" : "");
        // Update notes are shown as HTML. Only "<" is escaped and newlines become line breaks, and
        // an empty note removes the tooltip.
        lbUpdate.setToolTipText(newer && !li.updateNotes.isEmpty()
                ? "<html><div style='width:320px'>" + li.updateNotes.replace("<", "&lt;").replace("\n", "<br>") + "</div></html>" : null);
        lbUpdate.setVisible(newer);
        // Only the call made from the constructor passes true; later refreshes leave logging to
        // the online check.
        if (atStart) logLicenceAtStart(li);
        return li;
    }

    /** Prints the licence line to the log once; an unlicensed state waits
     *  for the first online check when online checks are enabled. */
    private void logLicenceAtStart(Licence.Info li) {
        // The start line is logged only once per run. While unlicensed, with online checks on and
        // no check finished yet, it waits, and the online check calls this again.
        if (startLineShown) return;
        if (li.state != Licence.State.LICENSED && Online.enabled() && !firstOnlineCheckDone) return; // wait; the check re-logs it
        startLineShown = true;
        if (li.state == Licence.State.TRIAL) {
            log("Free trial: " + li.daysLeft + (li.daysLeft == 1 ? " day" : " days") + " left. The trial builds"
                    + " APK files that show 'Trial version' and stop working after " + li.trialApkDays + " days."
                    + (li.canBuildAab() ? "" : " App Bundles (AAB) need a licence."));
        } else if (li.state == Licence.State.LICENSED) {
            log(li.summary() + (li.name.isEmpty() ? "" : "  -  " + li.name));
        } else {
            log(li.summary() + ". Press 'Licence...' to enter a licence code.");
            // The dialog is queued on the event thread. Called from the constructor inside launch,
            // it runs after launch has shown the window. It also opens only if the window is
            // visible.
            SwingUtilities.invokeLater(() -> {
                if (isVisible() && li.state != Licence.State.LICENSED) openLicence();
            });
        }
    }

    /** Asks the website for the newest version and reports the result. */
    private void checkForUpdates(Component owner) {
        // The wait dialog is not modal, so it appears at once while the refresh runs on a separate
        // thread.
        JDialog wait = new JDialog(this, "Check for updates", false);
        // The scheme is removed from the website address shown in the wait message.
        wait.add(new JLabel("  Asking " + Main.website().replaceFirst("^https?://", "") + " ...  ",
                SwingConstants.CENTER));
        wait.setSize(380, 110);
        wait.setLocationRelativeTo(owner);
        wait.setVisible(true);
        Thread t = new Thread(() -> {
            String problem;
            // A null result from the refresh means it worked. A returned text or an exception's
            // message becomes the reason shown to the user.
            try { problem = Online.refresh(); } catch (Throwable e) { problem = String.valueOf(e.getMessage()); }
            final String why = problem == null ? "" : problem;
            SwingUtilities.invokeLater(() -> {
                wait.dispose();
                // Refreshing the licence here updates the label and updateUrl from the new data
                // before the address is chosen.
                Licence.Info li = refreshLicence(false);
                String download = updateUrl.isEmpty() ? Main.website() + "/download" : updateUrl;
                // Three outcomes: the refresh failed, a newer version exists, or this is the
                // newest. Only the first two offer the download page.
                if (!why.isEmpty()) {
                    Object[] opts = {"Open download page", "Close"};
                    int r = JOptionPane.showOptionDialog(owner,
                            "The website could not be asked just now.\n\n" + why + "\n\n"
                            + "You have version " + Online.VERSION + ". The newest version is always on the download page.",
                            "Check for updates", JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, opts, opts[1]);
                    if (r == 0) openUrl(download);
                } else if (Online.isNewer(li.updateVersion, Online.VERSION)) {
                    Object[] opts = {"Download version " + li.updateVersion, "Later"};
                    String notes = li.updateNotes.isEmpty() ? "" : "\n\nWhat is new:\n" + li.updateNotes;
                    int r = JOptionPane.showOptionDialog(owner,
                            "Version " + li.updateVersion + " of ApkCrafter is available."
                            + " You have " + Online.VERSION + "." + notes + "\n\n"
                            + "Your projects, keystores and licence stay as they are: install the new version over this one.",
                            "Update available", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, opts, opts[0]);
                    if (r == 0) openUrl(download);
                } else {
                    JOptionPane.showMessageDialog(owner, "You have the newest version of ApkCrafter ("
                            + Online.VERSION + ").", "Check for updates", JOptionPane.INFORMATION_MESSAGE);
                }
            });
        }, "update-check");
        // As a daemon thread, the check doesn't keep the program alive after the window exits.
        t.setDaemon(true);
        t.start();
    }

    /** Silent background check at start and every six hours: new version notice and website notice. */
    private void startOnlineChecks() {
        // Each run starts a new daemon thread, so the network call stays off the event thread, and
        // the results are applied back on it.
        Runnable check = () -> {
            Thread t = new Thread(() -> {
                try { Online.refresh(); } catch (Throwable ignore) { }
                SwingUtilities.invokeLater(() -> {
                    // The flag is set before logLicenceAtStart, so a licence line held back at
                    // start can now be printed.
                    firstOnlineCheckDone = true;
                    Licence.Info li = refreshLicence(false);
                    logLicenceAtStart(li);
                    // A newer version is logged once per version, since shownUpdate remembers the
                    // last one announced.
                    if (Online.isNewer(li.updateVersion, Online.VERSION) && !li.updateVersion.equals(shownUpdate)) {
                        shownUpdate = li.updateVersion;
                        log("Version " + li.updateVersion + " of ApkCrafter is available: "
                                + Main.website() + "/download");
                    }
                    // A non-empty notice is logged only when its text differs from the last one
                    // shown.
                    if (!li.noticeText.isEmpty() && !li.noticeText.equals(shownNotice)) {
                        shownNotice = li.noticeText;
                        log(li.noticeText + (li.noticeUrl.isEmpty() ? "" : "  " + li.noticeUrl));
                    }
                });
            }, "online-check");
            t.setDaemon(true);
            t.start();
        };
        // The first check runs at once and the timer repeats it. 6 * 3600_000 is 21,600,000 ms,
        // six hours. A Swing timer fires on the event thread, which is why each run starts its own
        // thread.
        check.run();
        javax.swing.Timer timer = new javax.swing.Timer(6 * 3600_000, e -> check.run());
        timer.setRepeats(true);
        timer.start();
    }

    private void openUrl(String url) {
        // When no browser can be opened, the address is shown in a dialog, so the user can still
        // see it.
        try { Desktop.getDesktop().browse(java.net.URI.create(url)); }
        catch (Exception ex) { JOptionPane.showMessageDialog(this, url, "Website", JOptionPane.INFORMATION_MESSAGE); }
    }

    private void openLicence() {
        // After the licence dialog closes, the labels are refreshed and the result is logged.
        Dialogs.showLicence(this);
        Licence.Info li = refreshLicence(false);
        log("Licence: " + li.summary() + (li.name.isEmpty() ? "" : "  -  " + li.name));
    }

    private void compareWithApk() {
        JFileChooser fc = new JFileChooser(lastDir());
        fc.setDialogTitle("Choose the APK that is already published / installed");
        fc.setFileFilter(new FileNameExtensionFilter("Android app (*.apk)", "apk"));
        if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
        rememberDir(fc.getSelectedFile().getParentFile());
        try {
            ApkInfo old = ApkInfo.read(fc.getSelectedFile(), Main.appDir());
            ProjectConfig p = fromUi();
            // Only the first certificate of the old APK is compared; an APK without certificates
            // gives an empty fingerprint.
            String oldSha = old.certs.isEmpty() ? "" : Keystores.fingerprint(old.certs.get(0), "SHA-1");
            String mySha = "";
            // mySha stays empty when no signer can be made, for example with no keystore or a
            // wrong password.
            try { mySha = Keystores.fingerprint(currentSigner().cert(), "SHA-1"); } catch (Exception ignore) { }

            boolean pkgOk = old.packageName.equals(p.packageName);
            // The new code must be strictly higher: an equal code fails the check.
            boolean verOk = p.versionCode > old.versionCode;
            // The key check is decided only when both fingerprints are known; otherwise the report
            // asks the user to load the keystore.
            boolean keyKnown = !mySha.isEmpty() && !oldSha.isEmpty();
            boolean keyOk = keyKnown && mySha.equals(oldSha);

            StringBuilder h = new StringBuilder("<html><body style='width:520px'>");
            // Text read from the APK is escaped before it goes into the HTML message.
            h.append("<b>Old APK:</b> ").append(esc(old.label))
                    .append("<br>Package <b>").append(esc(old.packageName)).append("</b>, version ")
                    .append(esc(old.versionName)).append(" (code <b>").append(old.versionCode).append("</b>)")
                    .append(", built for Android API ").append(esc(old.targetSdk))
                    .append("<br>Signature SHA-1: ").append(oldSha.isEmpty() ? "not found" : oldSha)
                    .append("<br><br><b>This project as an update:</b><br>");
            h.append(mark(pkgOk)).append(" Package Name ")
                    .append(pkgOk ? "is the same." : "is different (" + esc(p.packageName)
                    + "). An update needs the same package name.").append("<br>");
            h.append(mark(verOk)).append(" Version Code ")
                    .append(verOk ? p.versionCode + " is higher than " + old.versionCode + "."
                    : p.versionCode + " must be higher than " + old.versionCode + ".").append("<br>");
            if (!keyKnown)
                h.append("&#9888; Keystore: load your keystore (password + Load) to check that it matches the old APK.<br>");
            else
                h.append(mark(keyOk)).append(keyOk ? " Keystore matches the old APK's signature."
                        : " Keystore does NOT match. This is a different keystore; the phone and Google Play"
                        + " will refuse it as an update.").append("<br>");
            h.append("</body></html>");

            // When package and version pass, only an information dialog is shown, raised to a
            // warning when the keys are known not to match. Otherwise a fix is offered.
            if (pkgOk && verOk) {
                JOptionPane.showMessageDialog(this, h.toString(), "Compare with old APK",
                        (keyKnown && !keyOk) ? JOptionPane.WARNING_MESSAGE : JOptionPane.INFORMATION_MESSAGE);
            } else {
                Object[] options = {"Fix package name & version code", "Close"};
                int c = JOptionPane.showOptionDialog(this, h.toString(), "Compare with old APK",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0]);
                if (c == 0) {
                    tfPackage.setText(old.packageName);
                    // The fix sets the package name and raises the code only when it is too low.
                    // An old code of 41 with the project at 41 sets 42, and a project already at
                    // 50 keeps 50.
                    if (p.versionCode <= old.versionCode) spVersionCode.setValue(old.versionCode + 1);
                    log("Package name set to " + old.packageName + ", version code set to "
                            + spVersionCode.getValue() + " (from old APK).");
                }
            }
            // The result is logged whether or not a dialog button was chosen.
            log("Old APK " + fc.getSelectedFile().getName() + ": " + old.packageName
                    + ", code " + old.versionCode + ", SHA-1 " + oldSha);
        } catch (Exception ex) {
            error("Compare with old APK", ex.getMessage());
        }
    }

    private static String mark(boolean ok) {
        // Returns a coloured pass or fail mark for the HTML report.
        return ok ? "<font color='#188038'>&#10004;</font>" : "<font color='#D93025'>&#10008;</font>";
    }

    private static String esc(String s) {
        // "&" is replaced first; doing it last would turn the "&lt;" and "&gt;" just made into
        // "&amp;lt;" and "&amp;gt;".
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ===================================================================
    //  Keystore
    // ===================================================================

    private boolean loadKeystore(boolean showErrors) {
        try {
            // An empty path fails with guidance before any file is touched.
            String path = pfKeystore.get();
            if (path.isEmpty())
                throw new IllegalArgumentException("Choose a keystore file first (Browse...), or create a new one.");
            Keystores.Loaded ks = Keystores.load(new File(path), pwStore.getPassword());
            // The previously chosen alias is kept if the new keystore has it. Otherwise the new
            // model selects its first alias, or nothing when there are none.
            Object prev = cbAlias.getSelectedItem();
            cbAlias.setModel(new DefaultComboBoxModel<>(ks.aliases.toArray(new String[0])));
            if (prev != null && ks.aliases.contains(prev.toString())) cbAlias.setSelectedItem(prev);
            loadedKs = ks;
            showCert();
            return true;
        } catch (Exception ex) {
            // Any failure drops the loaded keystore and writes the reason into the certificate
            // area; a dialog is shown only when asked.
            loadedKs = null;
            taCert.setText("Keystore not loaded:\n" + ex.getMessage());
            if (showErrors) error("Keystore", ex.getMessage());
            return false;
        }
    }

    /** The signer to build with, loading the keystore if none is loaded or another file was chosen. */
    private Keystores.Signer currentSigner() throws Exception {
        // A reload happens when nothing is loaded or the path field now names another file. The
        // check uses File.equals, which compares the path strings.
        if (loadedKs == null || !loadedKs.file.equals(new File(pfKeystore.get()))) {
            String path = pfKeystore.get();
            if (path.isEmpty())
                throw new IllegalArgumentException("No keystore selected.\n\nUpdating an existing app:"
                        + " Browse to your old keystore, type its password and press Load."
                        + "\nNew app: press 'New Keystore...'.");
            loadedKs = Keystores.load(new File(path), pwStore.getPassword());
            // As in loadKeystore, the chosen or saved alias is kept if the keystore has it;
            // otherwise the first alias of the new keystore is used.
            Object prev = cbAlias.getSelectedItem();
            cbAlias.setModel(new DefaultComboBoxModel<>(loadedKs.aliases.toArray(new String[0])));
            if (prev != null && loadedKs.aliases.contains(prev.toString())) cbAlias.setSelectedItem(prev);
        }
        Object alias = cbAlias.getSelectedItem();
        // An empty key password falls back to the store password, matching the field's
        // placeholder.
        char[] kp = pwKey.getPassword().length == 0 ? pwStore.getPassword() : pwKey.getPassword();
        // With an empty combo a null alias goes to Keystores.signer.
        return Keystores.signer(loadedKs, alias == null ? null : alias.toString(), kp);
    }

    private void showCert() {
        try {
            // A failure to build the signer still reports how many keys the keystore holds,
            // followed by the reason.
            Keystores.Signer s = currentSigner();
            taCert.setText("Alias: " + s.alias + "\n" + Keystores.describe(s.cert()));
            taCert.setCaretPosition(0);
        } catch (Exception ex) {
            taCert.setText("Keystore opened (" + loadedKs.aliases.size() + " key). " + ex.getMessage());
        }
    }

    // ===================================================================
    //  Build
    // ===================================================================

    private void startBuild(boolean apk, boolean aab) {
        // The licence is refreshed first, so a trial or licence that has just ended blocks the
        // build and opens the licence dialog.
        Licence.Info lic = refreshLicence(false);
        if (!lic.canBuildApk()) {
            JOptionPane.showMessageDialog(this,
                    lic.state == Licence.State.LICENCE_EXPIRED
                            ? "Your licence has expired.\nPlease renew it to build apps again."
                            : "The 7-day free trial has ended.\nPlease enter a licence code to build apps.",
                    "ApkCrafter", JOptionPane.WARNING_MESSAGE);
            openLicence();
            return;
        }
        if (aab && !lic.canBuildAab()) {
            // The options depend on whether an APK was also asked for. With both: index 0 builds
            // the APK only, 1 opens the licence dialog, anything else cancels. With AAB only: 0
            // opens the licence dialog, anything else cancels. Closing the dialog gives -1, which
            // cancels.
            Object[] options = apk
                    ? new Object[]{"Build APK only", "Enter licence...", "Cancel"}
                    : new Object[]{"Enter licence...", "Cancel"};
            int c = JOptionPane.showOptionDialog(this,
                    "App Bundles (AAB) for Google Play need a licence.\n"
                            + "The free trial builds APK files only.",
                    "Free trial", JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
            if (apk && c == 0) { aab = false; }
            else if ((apk && c == 1) || (!apk && c == 0)) { openLicence(); return; }
            else return;
        }
        // Final copies are needed because the worker below captures them and aab may have changed
        // above.
        final boolean buildApk = apk, buildAab = aab;
        ProjectConfig p = fromUi();

        // Validation runs on the config as it is now; any errors are listed together and nothing
        // is built.
        java.util.List<String> errors = BuildEngine.validate(p, true);
        if (!errors.isEmpty()) {
            error("Please fix these first", " - " + String.join("\n - ", errors));
            return;
        }
        Keystores.Signer signer;
        try {
            // The signer is created on the event thread before the worker starts, and showCert
            // updates the certificate text to the key that will be used.
            signer = currentSigner();
            showCert();
        } catch (Exception ex) {
            error("Keystore & Signing", ex.getMessage());
            return;
        }

        java.util.List<String> advice = new ArrayList<>();
        // Advice is only logged as notes and never stops the build.
        if ((p.uaHideWebView || p.uaHideMobile) && p.adsenseInApp)
            advice.add("'Hide WebView/Mobile UA' is on while AdSense is used."
                    + " Google recommends showing the real browser identity.");
        if ("url".equals(p.siteType) && p.url.toLowerCase().startsWith("http://"))
            advice.add("The website address starts with http:// (not secure). https:// is strongly recommended.");

        // Build buttons are disabled for the length of the build, so a second build can't start
        // over the first.
        setBusy(true);
        log("");
        log("===== Building " + p.appTitle + "  (" + p.packageName + ", version "
                + p.versionName + " / code " + p.versionCode + ") =====");
        for (String a : advice) log("NOTE: " + a);
        long t0 = System.currentTimeMillis();

        new SwingWorker<BuildEngine.Result, String>() {
            @Override protected BuildEngine.Result doInBackground() throws Exception {
                // Each output line from the engine is published from the worker thread. process
                // then appends it to the log on the event thread.
                return new BuildEngine(Main.appDir(), line -> publish(line))
                        .build(p, signer, buildApk, buildAab);
            }
            @Override protected void process(java.util.List<String> chunks) {
                for (String s : chunks) log(s);
            }
            @Override protected void done() {
                // The busy state ends first, so the buttons come back whether the build worked or
                // failed.
                setBusy(false);
                try {
                    // get() rethrows a failure from doInBackground wrapped in an exception whose
                    // cause is the real error.
                    BuildEngine.Result r = get();
                    StringBuilder msg = new StringBuilder("Build finished in "
                            + (System.currentTimeMillis() - t0) / 1000.0 + " seconds.\n\n");
                    if (r.apk != null) { log("APK ready: " + r.apk.getAbsolutePath() + "  (" + size(r.apk) + ")");
                        msg.append("APK:  ").append(r.apk.getName()).append("  (").append(size(r.apk)).append(")\n"); }
                    if (r.aab != null) { log("AAB ready: " + r.aab.getAbsolutePath() + "  (" + size(r.aab) + ")");
                        msg.append("AAB:  ").append(r.aab.getName()).append("  (").append(size(r.aab)).append(")\n"); }
                    for (String w : r.warnings) log("NOTE: " + w);
                    log("Signed with: " + signer.cert().getSubjectX500Principal().getName());
                    log("SHA-1 " + Keystores.fingerprint(signer.cert(), "SHA-1"));
                    log("DONE.");
                    msg.append("\nFolder: ").append(p.outputDir);
                    Object[] options = {"Open Folder", "OK"};
                    int c = JOptionPane.showOptionDialog(MainWindow.this, msg.toString(), "Build successful",
                            JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
                    if (c == 0) openFolder(new File(p.outputDir));
                } catch (Exception ex) {
                    // The wrapped cause is unwrapped when present. A cause without a message is
                    // shown by its toString instead.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    String m = cause.getMessage() == null ? cause.toString() : cause.getMessage();
                    log("BUILD FAILED: " + m);
                    StringWriter sw = new StringWriter();
                    cause.printStackTrace(new java.io.PrintWriter(sw));
                    String[] lines = sw.toString().split("\n");
                    // At most the first 12 lines of the stack trace go to the log, trimmed and
                    // indented.
                    for (int i = 0; i < Math.min(lines.length, 12); i++) log("   " + lines[i].trim());
                    error("Build failed", m + "\n\nDetails are in the Build Log at the bottom of the window.");
                }
            }
        }.execute();
    }

    private static String size(File f) {
        // The size is given in MB with one decimal place; 5,242,880 bytes prints "5.0 MB".
        return String.format("%.1f MB", f.length() / 1024.0 / 1024.0);
    }

    private void setBusy(boolean busy) {
        // Open Folder is not disabled, so the output folder can be opened during a build. selfTest
        // also waits on btApk becoming enabled to detect the end of a build.
        for (JButton b : new JButton[]{btApk, btAab, btBoth}) b.setEnabled(!busy);
        progress.setIndeterminate(busy);
        progress.setVisible(busy);
    }

    private void log(String s) {
        taLog.append(s + "\n");
        // Moving the caret to the end keeps the newest line scrolled into view.
        taLog.setCaretPosition(taLog.getDocument().getLength());
    }

    private void error(String title, String message) {
        // selectable so the message can be copied
        JTextArea ta = new JTextArea(message == null ? "Unknown error" : message);
        ta.setEditable(false);
        ta.setLineWrap(true);
        ta.setWrapStyleWord(true);
        ta.setOpaque(false);
        ta.setColumns(52);
        // Setting columns and a width lets the wrapped text area work out its height before the
        // dialog is laid out.
        ta.setSize(new Dimension(520, 10));
        JOptionPane.showMessageDialog(this, ta, title, JOptionPane.ERROR_MESSAGE);
    }

    private void openFolder(File dir) {
        try {
            // A missing folder is created first. If it still isn't a folder, the error dialog
            // names it.
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Folder does not exist: " + dir);
            Desktop.getDesktop().open(dir);
        } catch (Exception ex) {
            error("Open folder", ex.getMessage());
        }
    }

    // ===================================================================
    //  Preferences (last project + last folder)
    // ===================================================================

    private static File prefsFile() {
        // Settings live in a hidden folder under the user's home directory.
        return new File(new File(System.getProperty("user.home"), ".apkcrafter"), "settings.properties");
    }

    private static Properties prefs;
    /**
     * The properties are loaded once on first use and shared by all windows. A missing or
     * unreadable file leaves them empty.
     */
    private static synchronized Properties prefs() {
        if (prefs == null) {
            prefs = new Properties();
            try {
                File f = prefsFile();
                // The file is decoded as UTF-8 and read through a Reader, because Properties.load
                // on a stream would assume ISO-8859-1.
                if (f.isFile()) prefs.load(new StringReader(new String(java.nio.file.Files.readAllBytes(f.toPath()),
                        StandardCharsets.UTF_8)));
            } catch (Exception ignore) { }
        }
        return prefs;
    }
    /**
     * Every change rewrites the whole file. store on a Writer keeps non-ASCII characters as they
     * are, so the UTF-8 write matches the UTF-8 read. Failures are ignored.
     */
    private static synchronized void setPref(String k, String v) {
        try {
            prefs().setProperty(k, v);
            File f = prefsFile();
            f.getParentFile().mkdirs();
            StringWriter sw = new StringWriter();
            prefs.store(sw, null);
            java.nio.file.Files.write(f.toPath(), sw.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignore) { }
    }
    static String lastDir() {
        // A remembered folder that no longer exists falls back to the home directory.
        String d = prefs().getProperty("lastDir", "");
        if (!d.isEmpty() && new File(d).isDirectory()) return d;
        return System.getProperty("user.home");
    }
    static void rememberDir(File dir) {
        // null and non-folder values are ignored, so only existing folders are stored.
        if (dir != null && dir.isDirectory()) setPref("lastDir", dir.getAbsolutePath());
    }

    /** Default output folder: on the desktop when there is one, else in the home folder. */
    private static String defaultOutputDir() {
        // Two desktop folders under the home directory are tried in order. With the second present
        // the result is home/Desktop plus the output folder name, and with neither it goes
        // directly under home.
        File home = new File(System.getProperty("user.home"));
        for (String d : new String[]{"OneDrive/Desktop", "Desktop"}) {
            File f = new File(home, d);
            if (f.isDirectory()) return new File(f, "ApkCrafter Output").getAbsolutePath();
        }
        return new File(home, "ApkCrafter Output").getAbsolutePath();
    }

    // ===================================================================
    //  Self-test entry: builds a known project and saves a screenshot
    // ===================================================================

    public static void selfTest(File project, String storePass, File out) throws Exception {
        // A one-element array holds the window, so the event-thread lambdas can assign it and the
        // calling thread can read it.
        MainWindow[] w = new MainWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            setupLook();
            w[0] = new MainWindow();
            w[0].openProject(project, true);
            w[0].setSize(1480, 920);
            w[0].setVisible(true);
            w[0].pwStore.setText(storePass);
            w[0].btLoadKs.doClick();
        });
        // The pauses give the keystore load and the queued Build Both click time to run. The short
        // wait before polling lets the build disable btApk first, so its enabled state can mark
        // the end, waited on for at most 180 seconds.
        Thread.sleep(800);
        SwingUtilities.invokeLater(() -> w[0].btBoth.doClick());
        long end = System.currentTimeMillis() + 180000;
        Thread.sleep(1500);
        while (System.currentTimeMillis() < end && !w[0].btApk.isEnabled()) Thread.sleep(300);
        Thread.sleep(1200);

        StringBuilder dialogs = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> {
            // capture and report any dialog on screen
            for (java.awt.Window win : java.awt.Window.getWindows()) {
                // Each visible dialog is named in the output and painted to a file with "-dialog"
                // added to the name. Several dialogs write the same file, so the last one painted
                // remains.
                if (win instanceof JDialog && win.isVisible()) {
                    dialogs.append("DIALOG: ").append(((JDialog) win).getTitle()).append('\n');
                    try {
                        BufferedImage di = new BufferedImage(win.getWidth(), win.getHeight(), BufferedImage.TYPE_INT_RGB);
                        java.awt.Graphics2D dg = di.createGraphics();
                        win.paint(dg);
                        dg.dispose();
                        javax.imageio.ImageIO.write(di, "png", new File(out.getParentFile(), out.getName().replace(".png", "-dialog.png")));
                    } catch (Exception ignore) { }
                }
            }
            // Only the content pane is painted, so the image leaves out the window's title bar and
            // borders.
            BufferedImage img = new BufferedImage(w[0].getContentPane().getWidth(),
                    w[0].getContentPane().getHeight(), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            w[0].getContentPane().paint(g);
            g.dispose();
            try { javax.imageio.ImageIO.write(img, "png", out); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // The dialog names and the full build log go to standard output before the program exits.
        System.out.print(dialogs);
        System.out.println("----- LOG -----");
        System.out.println(w[0].taLog.getText());
        System.exit(0);
    }

    /** Opens the licence dialog over the main window and saves a screenshot of it. */
    public static void screenshotLicence(File out) throws Exception {
        // No project is opened here; the window shows the blank form, or the reopened last
        // project.
        MainWindow[] w = new MainWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            setupLook();
            w[0] = new MainWindow();
            w[0].setSize(1480, 920);
            w[0].setVisible(true);
        });
        Thread.sleep(1200);
        SwingUtilities.invokeLater(() -> Dialogs.showLicence(w[0]));
        Thread.sleep(2500);
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.Window win : java.awt.Window.getWindows()) {
                if (win instanceof JDialog && win.isVisible()) {
                    try {
                        BufferedImage di = new BufferedImage(win.getWidth(), win.getHeight(), BufferedImage.TYPE_INT_RGB);
                        java.awt.Graphics2D dg = di.createGraphics();
                        ((JDialog) win).getContentPane().paint(dg);
                        dg.dispose();
                        javax.imageio.ImageIO.write(di, "png", out);
                    } catch (Exception ignore) { }
                }
            }
        });
        System.exit(0);
    }

    /** Opens the window (optionally with a project) and saves a screenshot. */
    public static void screenshot(File project, File out) throws Exception {
        // Same flow as selfTest without the build: open, wait for the window to settle, paint the
        // content pane to a PNG file and exit.
        MainWindow[] w = new MainWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            setupLook();
            w[0] = new MainWindow();
            if (project != null) w[0].openProject(project, true);
            w[0].setSize(1480, 920);
            w[0].setVisible(true);
        });
        Thread.sleep(2500);
        SwingUtilities.invokeAndWait(() -> {
            BufferedImage img = new BufferedImage(w[0].getContentPane().getWidth(),
                    w[0].getContentPane().getHeight(), BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            w[0].getContentPane().paint(g);
            g.dispose();
            try { javax.imageio.ImageIO.write(img, "png", out); } catch (Exception e) { throw new RuntimeException(e); }
        });
        System.exit(0);
    }
}
