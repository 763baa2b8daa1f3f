/*
 * Drives the keystore-creation and drawer-editor dialogs on the Swing event thread and answers
 * them by pressing their buttons from the test thread. Each dialog is modal, so it is started with
 * invokeLater and its return value completes a CompletableFuture that the test waits on. open()
 * polls the showing windows for a title, press() and fill() walk the component tree, and click()
 * runs press on the event thread and fails if no button matched. MainWindowTest imports these
 * helpers statically.
 */
package app.web2app.builder.ui;

import app.web2app.builder.core.ProjectConfig;
import org.junit.jupiter.api.Test;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** The modal dialogs, driven by their buttons as a user would (under Xvfb). */
class DialogsTest {

    static JDialog open(String title) throws Exception {
        // Up to 100 polls 100 ms apart, about ten seconds, because the dialog appears only after
        // the queued invokeLater task runs.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) return (JDialog) w;
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog " + title);
    }

    static void click(Container c, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> assertTrue(press(c, text), text));
    }

    /**
     * Depth-first, it clicks the first button whose text matches exactly, so when two buttons
     * share a label the one met first is pressed.
     */
    static boolean press(Container c, String text) {
        for (Component k : c.getComponents()) {
            if (k instanceof AbstractButton && text.equals(((AbstractButton) k).getText())) {
                ((AbstractButton) k).doClick();
                return true;
            }
            if (k instanceof Container && press((Container) k, text)) return true;
        }
        return false;
    }

    /**
     * Every matching field at any depth gets the same text; the cast assumes that type is a text
     * component class.
     */
    static void fill(Container c, Class<?> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k)) ((javax.swing.text.JTextComponent) k).setText(text);
            else if (k instanceof Container) fill((Container) k, type, text);
        }
    }

    @Test
    void newKeystoreRefusesAShortPasswordThenCreatesTheFileInANewFolder(@org.junit.jupiter.api.io.TempDir java.nio.file.Path home)
            throws Exception {
        System.setProperty("user.home", home.toString());
        CompletableFuture<Dialogs.NewKeystore> result = new CompletableFuture<>();
        // The modal call does not return until the dialog closes, so it runs from a queued task
        // and its result completes the future.
        SwingUtilities.invokeLater(() -> result.complete(Dialogs.createKeystore(null, "com.acme.shop", "My Shop")));
        JDialog d = open("Create New Keystore");
        SwingUtilities.invokeAndWait(() -> fill(d, javax.swing.JPasswordField.class, "12345"));
        // invokeLater instead of click: the press opens a modal message box, and invokeAndWait
        // would not return until that box closed.
        SwingUtilities.invokeLater(() -> press(d, "Create Keystore"));
        // The refusal box's title differs from the dialog's title only in letter case.
        click(open("Create keystore"), "OK");
        // The short password leaves the dialog open, so nothing has been returned yet.
        assertFalse(result.isDone());
        SwingUtilities.invokeAndWait(() -> fill(d, javax.swing.JPasswordField.class, "secret1"));
        click(d, "Create Keystore");
        Dialogs.NewKeystore nk = result.get(30, TimeUnit.SECONDS);
        // The default file goes in a fixed folder under user.home and is named after the package.
        assertEquals(new java.io.File(home.toFile(), "ApkCrafter Keystores/com.acme.shop.keystore"), nk.file);
        // The returned file opens with the returned password and holds key0, so a real keystore
        // was written.
        assertEquals(List.of("key0"), app.web2app.builder.core.Keystores.load(nk.file, nk.password).aliases);
    }

    @Test
    void drawerEditorAddsMovesRemovesAndReturnsTheList() throws Exception {
        CompletableFuture<List<ProjectConfig.DrawerItem>> result = new CompletableFuture<>();
        SwingUtilities.invokeLater(() -> result.complete(Dialogs.editDrawer(null, List.of(), "https://shop.example")));
        JDialog d = open("Navigation Drawer Items");
        // Traced by the checks below: the standard items are five, ending with Exit. Add appends
        // 'New item' with the given URL, Up moves it above Exit, Remove deletes it, and Add
        // appends it again, giving six items.
        click(d, "Add standard items");
        click(d, "Add");
        click(d, "Up");
        click(d, "Remove");
        click(d, "Add");
        click(d, "OK");
        List<ProjectConfig.DrawerItem> items = result.get(10, TimeUnit.SECONDS);
        assertEquals(6, items.size());
        assertEquals("Home", items.get(0).title);
        assertEquals("Exit", items.get(4).title);
        assertEquals("New item", items.get(5).title);
        assertEquals("https://shop.example", items.get(5).value);
    }
}
