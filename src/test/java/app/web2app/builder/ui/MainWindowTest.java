/*
 * Builds the real main window in this JVM and drives it through its buttons, its private fields
 * and the message boxes it opens. Before each test user.home moves to a temp folder, the window's
 * static prefs field is cleared and a default uncaught-exception handler starts collecting errors;
 * after each test the window is disposed, any server is stopped and the collected errors must be
 * empty. startServer runs stubs/LicenceServer.java as a separate Java process on a free port and
 * points web2app.website at it, so licence and update checks get the answers a test chooses.
 * Buttons that open modal boxes are pressed with later(), the box is found with pane() or open(),
 * and it is answered with click().
 */
package app.web2app.builder.ui;

import app.web2app.builder.Main;
import app.web2app.builder.core.Licence;
import app.web2app.builder.core.Online;
import app.web2app.builder.core.ProjectConfig;
import app.web2app.builder.core.ProjectIO;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static app.web2app.builder.ui.DialogsTest.*;
import static org.junit.jupiter.api.Assertions.*;

/** The main window's jobs, driven in-process through its buttons and fields (under Xvfb). */
class MainWindowTest {

    @TempDir Path tmp;
    MainWindow w;
    Process server;
    /**
     * The list is safe to write from the event thread while the test thread reads it at the end.
     */
    final java.util.List<Throwable> uncaught = new java.util.concurrent.CopyOnWriteArrayList<>();

    @BeforeEach
    void freshHome() throws Exception {
        System.setProperty("user.home", tmp.resolve("home").toString());
        System.setProperty("web2app.website", "http://127.0.0.1:9");
        forgetSettings();
        // Errors on the event thread, such as a failed assert inside later(), would otherwise only
        // be printed; gathering them here lets close() fail the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
    }

    @AfterEach
    void close() throws Exception {
        if (w != null) SwingUtilities.invokeAndWait(w::dispose);
        stopServer();
        assertEquals(java.util.List.of(), uncaught);
    }

    /** Drops the settings read by an earlier start, as a new run of the program would. */
    static void forgetSettings() throws Exception {
        // The field is private and static, so reflection is used; setting it to null makes the
        // next window read the settings file again.
        java.lang.reflect.Field f = MainWindow.class.getDeclaredField("prefs");
        f.setAccessible(true);
        f.set(null, null);
    }

    MainWindow window() throws Exception {
        SwingUtilities.invokeAndWait(() -> { w = new MainWindow(); w.setVisible(true); });
        return w;
    }

    /** Opens a project file in the window as its Open Project command does. */
    void openProject(File proj) throws Exception {
        // The method is private; it runs on the event thread because it updates Swing components,
        // and reflection errors are rethrown unchecked so that invokeAndWait passes them on.
        java.lang.reflect.Method open = MainWindow.class.getDeclaredMethod("openProject", File.class, boolean.class);
        open.setAccessible(true);
        SwingUtilities.invokeAndWait(() -> { try { open.invoke(w, proj, true); } catch (Exception e) { throw new RuntimeException(e); } });
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        // Only fields declared by the object's own class are found, not inherited ones.
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    void startServer(String version, String... notesAndNotice) throws Exception {
        int port;
        // Port 0 asks the system for a free port, and the socket is closed at once so that the
        // server can bind the same port.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) { port = s.getLocalPort(); }
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
                System.getProperty("java.home") + "/bin/java", "stubs/LicenceServer.java", "" + port, version));
        cmd.addAll(java.util.List.of(notesAndNotice));
        server = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Reading the first line waits until the server has started, so the property switches to
        // its port only once it is listening.
        assertTrue(new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream()))
                .readLine().startsWith("Stand-in licence server"));
        System.setProperty("web2app.website", "http://127.0.0.1:" + port);
    }

    void stopServer() throws Exception {
        // The null check lets close() run after tests that never started a server or already
        // stopped it.
        if (server != null) { server.destroy(); server.waitFor(10, TimeUnit.SECONDS); server = null; }
    }

    /** The showing message box with this title; its text is read with {@link #message}. */
    static JDialog pane(String title) throws Exception {
        // Up to 200 polls 100 ms apart, about 20 seconds; a dialog only counts if it holds a
        // JOptionPane, so a plain dialog with the same title is skipped.
        for (int i = 0; i < 200; i++) {
            for (Window k : Window.getWindows())
                if (k instanceof JDialog && k.isShowing() && title.equals(((JDialog) k).getTitle())
                        && find((Container) k, JOptionPane.class) != null) return (JDialog) k;
            Thread.sleep(100);
        }
        throw new AssertionError("no message " + title);
    }

    static String message(JDialog d) {
        Object m = find(d, JOptionPane.class).getMessage();
        // A long message is given to the box as a JTextArea, so its text is read; any other
        // message is turned into a string.
        return m instanceof JTextArea ? ((JTextArea) m).getText() : String.valueOf(m);
    }

    static <T> T find(Container c, Class<T> type) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) return type.cast(k);
            // Returns the first match in depth-first order.
            if (k instanceof Container && find((Container) k, type) != null) return find((Container) k, type);
        }
        return null;
    }

    static void later(Container c, String button) {
        // The test thread goes on while the button's modal box blocks the event thread; a failed
        // assert here goes to the uncaught-error list.
        SwingUtilities.invokeLater(() -> assertTrue(press(c, button), button));
    }

    static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Up to 200 polls 100 ms apart, then one last check, so a timeout fails on the final
        // state.
        for (int i = 0; i < 200 && !done.call(); i++) Thread.sleep(100);
        assertTrue(done.call());
    }

    @Test
    void lastOpenedProjectReopensAtTheNextStart() throws Exception {
        ProjectConfig p = new ProjectConfig();
        p.appTitle = "My Shop";
        File proj = tmp.resolve("shop.acproj").toFile();
        ProjectIO.save(p, proj);
        window();
        openProject(proj);
        // Disposing the window and clearing prefs imitates a restart; the new window must reopen
        // the last project from its saved settings and show its name in the title.
        SwingUtilities.invokeAndWait(w::dispose);
        forgetSettings();
        window();
        assertEquals("ApkCrafter 1.1.1  -  shop.acproj", w.getTitle());
        assertEquals("My Shop", ((javax.swing.JTextField) field(w, "tfTitle")).getText());
    }

    @Test
    void changeIconSplashAndColoursRedrawThePreview() throws Exception {
        BufferedImage img = new BufferedImage(1080, 1920, BufferedImage.TYPE_INT_RGB);
        File icon = tmp.resolve("icon.png").toFile(), splash = tmp.resolve("splash.png").toFile();
        // The icon is a 512-pixel crop of the same blank 1080x1920 image that serves as the
        // splash.
        javax.imageio.ImageIO.write(img.getSubimage(0, 0, 512, 512), "png", icon);
        javax.imageio.ImageIO.write(img, "png", splash);
        window();
        // The file chooser is modal, hence later(); it is found by its default title.
        later(w, "Change Icon");
        JDialog chooser = open("Open");
        SwingUtilities.invokeAndWait(() -> {
            JFileChooser fc = find(chooser, JFileChooser.class);
            fc.setSelectedFile(icon);
            fc.approveSelection();
        });
        Widgets.PhonePreview phone = field(w, "phone");
        // The icon loads in the background, so the preview is polled.
        waitFor(() -> phone.icon != null);
        assertNotNull(field(field(w, "iconBox"), "image"));
        SwingUtilities.invokeAndWait(() -> {
            try {
                ((javax.swing.AbstractButton) field(w, "rbSplashCustom")).doClick();
                ((Widgets.PathField) field(w, "pfSplash")).set(splash.toString());
                ((javax.swing.AbstractButton) field(w, "rbFill")).doClick();
                ((javax.swing.JTextField) field(field(w, "cfSplashBg"), "text")).setText("#00ff00");
                ((javax.swing.JTextField) field(field(w, "cfPrimary"), "text")).setText("ff0000");
                ((javax.swing.JTextField) field(field(w, "cfDark"), "text")).setText("#12345");
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        assertTrue(phone.custom && phone.fill);
        // The 1920-pixel-high splash is scaled to 900 pixels high in the preview.
        assertEquals(900, phone.splash.getHeight());
        assertEquals(Color.GREEN, phone.background);
        assertEquals(Color.RED, phone.primary);
        // '#00ff00' and 'ff0000' give green and red, while '#12345' has five digits, so the dark
        // colour keeps 0x0D47A1.
        assertEquals(new Color(0x0D47A1), phone.primaryDark);
        JButton swatch = field(field(w, "cfPrimary"), "swatch");
        assertEquals(Color.RED, swatch.getBackground());
        javax.swing.JTextField dark = field(field(w, "cfDark"), "text");
        // The invalid entry outlines the field as an error and shows a white swatch.
        assertEquals("error", dark.getClientProperty("JComponent.outline"));
        assertEquals(Color.WHITE, ((JButton) field(field(w, "cfDark"), "swatch")).getBackground());
    }

    @Test
    void licenceWindowCopiesPastesAndRefusesKeysAndCodes() throws Exception {
        // The server announces the same version the program has, so no update is offered.
        startServer("1.1.1");
        SwingUtilities.invokeLater(() -> Dialogs.showLicence(null));
        JDialog d = open("ApkCrafter licence");
        JLabel status = find(d, JLabel.class);
        // A fresh temp home starts the trial with seven days left.
        assertEquals("Free trial: 7 days left", status.getText());
        assertEquals(new Color(0xB06000), status.getForeground());
        click(d, "Copy");
        assertEquals(Licence.computerId(), Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
        // Activate with an empty field opens a modal box, hence later().
        later(d, "Activate");
        JDialog m = pane("Licence");
        assertEquals("Paste your licence key first.", message(m));
        click(m, "OK");
        SwingUtilities.invokeAndWait(() -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection("  ACK-1111-2222\n"), null));
        click(d, "Paste");
        // Paste trims the spaces and the newline.
        assertEquals("ACK-1111-2222", find(d, JTextArea.class).getText());
        // click can wait here because the key is checked in the background and its answer box
        // appears only after the press returns.
        click(d, "Activate");
        m = pane("ApkCrafter");
        assertTrue(message(m).contains("not valid"), message(m));
        click(m, "OK");
        // Text of this form is handled as a licence code and refused with a different message than
        // a key.
        SwingUtilities.invokeAndWait(() -> find(d, JTextArea.class).setText("AC1-NOT-A-CODE"));
        later(d, "Activate");
        m = pane("Licence");
        assertEquals("This is not a valid licence code.", message(m));
        click(m, "OK");
        later(d, "Buy or activate on website");
        m = pane("Website");
        // The box shows the website address, then /activate?cid= and the computer id.
        assertEquals(Main.website() + "/activate?cid=" + Licence.computerId(), message(m));
        click(m, "OK");
        // None of the refused attempts changed the licence state.
        assertEquals(Licence.State.TRIAL, Licence.current().state);
        click(d, "Close");
    }

    @Test
    void licenceWindowChecksOnlineOnlyWhenSwitchedOn() throws Exception {
        startServer("1.2.0");
        SwingUtilities.invokeLater(() -> Dialogs.showLicence(null));
        JDialog d = open("ApkCrafter licence");
        click(d, "Check online now");
        // The server announces 1.2.0, newer than 1.1.1, so a label reports it.
        waitFor(() -> labelShows(d, "Version 1.2.0 is available on the website."));
        // Unticking switches online checks off; Check online now then only asks for the box to be
        // ticked.
        click(d, "Check my licence and new versions online");
        assertFalse(Online.enabled());
        later(d, "Check online now");
        JDialog m = pane("Licence");
        assertEquals("Tick 'Check my licence and new versions online' first.", message(m));
        click(m, "OK");
        click(d, "Check my licence and new versions online");
        assertTrue(Online.enabled());
        // The server stops after checks are switched back on, so the next check cannot connect.
        stopServer();
        click(d, "Check online now");
        m = pane("ApkCrafter");
        assertTrue(message(m).startsWith("Could not reach 127.0.0.1:"), message(m));
        click(m, "OK");
        click(d, "Close");
    }

    static boolean labelShows(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel && text.equals(((JLabel) k).getText())) return true;
            if (k instanceof Container && labelShows((Container) k, text)) return true;
        }
        return false;
    }

    @Test
    void updatesAreLoggedAtStartAndCheckForUpdatesGivesEachOutcome() throws Exception {
        // Version 1.2.0 with a note and a notice; the window checks at start and writes both to
        // its log.
        startServer("1.2.0", "Faster builds", "Holiday sale");
        window();
        JTextArea log = field(w, "taLog");
        waitFor(() -> log.getText().contains("Holiday sale"));
        later(w, "Check for updates");
        JDialog m = pane("Update available");
        assertTrue(message(m).contains("Version 1.2.0 of ApkCrafter is available. You have 1.1.1.\n\nWhat is new:\nFaster builds"));
        click(m, "Later");
        String text = log.getText();
        // Splitting with limit -1 counts the matches: each text appears once, even after the start
        // check and the manual check.
        assertEquals(1, text.split("Version 1.2.0 of ApkCrafter is available", -1).length - 1, text);
        assertEquals(1, text.split("Holiday sale", -1).length - 1, text);
        // The update label stays visible after the box is closed with Later.
        assertTrue(((JLabel) field(w, "lbUpdate")).isVisible());
        stopServer();
        // The new server announces the same version, so the manual check reports no update.
        startServer("1.1.1");
        later(w, "Check for updates");
        m = pane("Check for updates");
        assertEquals("You have the newest version of ApkCrafter (1.1.1).", message(m));
        click(m, "OK");
        stopServer();
        // No server runs now, so the box explains that the website could not be asked.
        later(w, "Check for updates");
        m = pane("Check for updates");
        assertTrue(message(m).startsWith("The website could not be asked just now.\n\nCould not reach"), message(m));
        click(m, "Close");
    }

    @Test
    void aboutAndHelpShowTheirTextAndLinks() throws Exception {
        window();
        later(w, "About");
        JDialog about = open("About ApkCrafter");
        String html = find(about, JEditorPane.class).getText();
        // The link uses the address set in freshHome, and the trial text matches the licence
        // state.
        assertTrue(html.contains("ApkCrafter 1.1.1") && html.contains("href=\"http://127.0.0.1:9/docs\"")
                && html.contains("Free trial: 7 days left"), html);
        later(about, "Open website");
        JDialog m = pane("Website");
        assertEquals("http://127.0.0.1:9", message(m));
        click(m, "OK");
        later(about, "Check for updates");
        // The update check has no server to reach, so its box opens and is closed.
        click(pane("Check for updates"), "Close");
        click(about, "Close");
        later(w, "Help / Guide");
        JDialog help = open("Help / Guide");
        assertTrue(find(help, JEditorPane.class).getText().contains("ApkCrafter - quick guide"));
        click(help, "Close");
        assertFalse(help.isShowing());
    }

    @Test
    void openFolderCreatesTheOutputFolder() throws Exception {
        // The folder does not exist yet; Open Folder creates it, and the folder remains even
        // though opening it fails.
        File out = tmp.resolve("new/ApkCrafter Output").toFile();
        window();
        SwingUtilities.invokeAndWait(() -> {
            try { ((Widgets.PathField) field(w, "pfOutput")).set(out.toString()); } catch (Exception e) { throw new RuntimeException(e); }
        });
        later(w, "Open Folder");
        // this machine has no file manager, so the desktop refuses and the error dialog shows
        click(pane("Open folder"), "OK");
        assertTrue(out.isDirectory());
    }

    @Test
    void newProjectAsksAboutUnsavedChangesFirst() throws Exception {
        window();
        javax.swing.JTextField title = field(w, "tfTitle");
        SwingUtilities.invokeAndWait(() -> title.setText("Changed"));
        later(w, "New Project");
        // Cancel keeps the edit; No discards it and starts a blank project, which empties the
        // title in the background.
        click(pane("Unsaved changes"), "Cancel");
        assertEquals("Changed", title.getText());
        later(w, "New Project");
        click(pane("Unsaved changes"), "No");
        waitFor(() -> title.getText().isEmpty());
    }

    @Test
    void buildWithoutLoadSignsWithTheSavedAliasOfAMultiKeyKeystore() throws Exception {
        char[] pw = "secret1".toCharArray();
        // Copies key0 and key1 from two single-key files into one PKCS12 store with the same
        // password.
        java.security.KeyStore two = java.security.KeyStore.getInstance("PKCS12");
        two.load(null, pw);
        for (String alias : new String[]{"key0", "key1"}) {
            File one = tmp.resolve(alias + ".p12").toFile();
            app.web2app.builder.core.Keystores.create(one, pw, alias, 25, "Dev " + alias, "", "", "", "", "");
            java.security.KeyStore k = java.security.KeyStore.getInstance(one, pw);
            two.setKeyEntry(alias, k.getKey(alias, pw), pw, k.getCertificateChain(alias));
        }
        File ks = tmp.resolve("two.p12").toFile();
        try (java.io.OutputStream out = new java.io.FileOutputStream(ks)) { two.store(out, pw); }
        ProjectConfig p = new ProjectConfig();
        p.url = "https://shop.test.example";
        p.appTitle = "My Shop";
        p.packageName = "com.acme.shop";
        p.outputDir = tmp.resolve("out").toString();
        p.keystorePath = ks.toString();
        // The saved alias selects key1; the log must show its name, so the build did not use the
        // first alias.
        p.keyAlias = "key1";
        File proj = tmp.resolve("shop.acproj").toFile();
        ProjectIO.save(p, proj);
        window();
        openProject(proj);
        javax.swing.JPasswordField store = field(w, "pwStore");
        // Only the store password is typed and no load step runs, so the build has to open the
        // keystore itself.
        SwingUtilities.invokeAndWait(() -> store.setText("secret1"));
        later(w, "Build Android APK");
        click(pane("Build successful"), "OK");
        assertTrue(((JTextArea) field(w, "taLog")).getText().contains("Signed with: CN=Dev key1"));
    }

    @Test
    void endedTrialRefusesTheBuildAndOpensTheLicenceWindow() throws Exception {
        java.util.Properties s = new java.util.Properties();
        // A trial start eight days ago is written straight into the licence file under the temp
        // home before the window starts.
        s.setProperty("trialStart", Long.toString(System.currentTimeMillis() - 8L * 24 * 3600_000L));
        File f = tmp.resolve("home/.apkcrafter/licence.properties").toFile();
        assertTrue(f.getParentFile().mkdirs());
        try (java.io.OutputStream out = new java.io.FileOutputStream(f)) { s.store(out, null); }
        window();
        // The build shows the ended-trial message first, then opens the licence window.
        later(w, "Build Android APK");
        JDialog m = pane("ApkCrafter");
        assertEquals("The 7-day free trial has ended.\nPlease enter a licence code to build apps.", message(m));
        click(m, "OK");
        JDialog d = open("ApkCrafter licence");
        assertEquals("The 7-day free trial has ended", find(d, JLabel.class).getText());
        click(d, "Close");
    }
}
