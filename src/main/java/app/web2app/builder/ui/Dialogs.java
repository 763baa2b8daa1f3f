/*
 * Builds and shows the builder's Swing dialogs: a keystore form that calls Keystores.create, a
 * table editor that turns rows into ProjectConfig.DrawerItem lists, a licence window that hands
 * keys and codes to Licence or Online, an About box and a help window built from HTML strings.
 * Each modal method blocks inside setVisible(true) until a listener disposes the dialog. Button
 * listeners hand results back through a one-element array that the method returns after that call.
 * No state is kept between calls; lasting state lives in Licence, Online and the objects the
 * caller passes in or gets back.
 */
package app.web2app.builder.ui;

import app.web2app.builder.Main;
import app.web2app.builder.core.BuildEngine;
import app.web2app.builder.core.Keystores;
import app.web2app.builder.core.Licence;
import app.web2app.builder.core.Online;
import app.web2app.builder.core.ProjectConfig;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.DefaultTableModel;

/**
 * Dialogs for creating a keystore, editing drawer items, the licence,
 * the about box and the help guide.
 */
final class Dialogs {

    /**
     * All members are static, so the class is never instantiated.
     */
    private Dialogs() { }

    /** Result of the new-keystore dialog. */
    static final class NewKeystore {
        /**
         * The file that was actually written, including the ".keystore" suffix added when the
         * typed name had no extension.
         */
        File file;
        /**
         * Read from the first password field after creation succeeded; the two fields were already
         * checked to match.
         */
        char[] password;
        /**
         * Trimmed the same way as the alias passed to Keystores.create, so the caller gets the
         * alias the key was stored under.
         */
        String alias;
    }

    /**
     * Shows the "create keystore" dialog. On success the keystore file has
     * been created. Returns null if the dialog was cancelled.
     */
    static NewKeystore createKeystore(Window owner, String packageName,
                                      String appTitle) {
        // APPLICATION_MODAL makes the final setVisible(true) block until a listener calls dispose,
        // so result[0] is read only after the user is done.
        JDialog d = new JDialog(owner, "Create New Keystore",
                Dialog.ModalityType.APPLICATION_MODAL);

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(12, 14, 6, 14));
        Widgets.Form f = new Widgets.Form(form);

        Widgets.PathField file = new Widgets.PathField("save", "Keystore",
                "keystore", "jks", "p12");
        // A null or empty package name falls back to "my-app", so the default file is
        // "my-app.keystore"; otherwise a package such as "com.example.shop" gives
        // "com.example.shop.keystore".
        String slug = (packageName == null || packageName.isEmpty())
                ? "my-app" : packageName;
        // Default to Documents/ApkCrafter Keystores, or the home folder when there is no Documents folder.
        File docs = new File(System.getProperty("user.home"), "Documents");
        File dir = new File(docs.isDirectory() ? docs
                : new File(System.getProperty("user.home")), "ApkCrafter Keystores");
        // For example, with a home folder that has no Documents folder, the field starts as that
        // home folder plus the keystore folder and the slug file name, as an absolute path.
        file.set(new File(dir, slug + ".keystore").getAbsolutePath());

        JPasswordField p1 = new JPasswordField();
        JPasswordField p2 = new JPasswordField();
        JTextField alias = new JTextField("key0");
        // Validity starts at 30 years and may range from 25 to 100 in steps of 1.
        JSpinner years = new JSpinner(new SpinnerNumberModel(30, 25, 100, 1));
        JTextField cn = new JTextField(appTitle == null ? "" : appTitle);
        JTextField ou = new JTextField();
        JTextField o = new JTextField();
        JTextField l = new JTextField();
        JTextField st = new JTextField();
        // The country code starts as "PK"; the 4 only sets the field's width in columns.
        JTextField c = new JTextField("PK", 4);

        f.full(Widgets.hint("A keystore is your app's signature. Use a NEW "
                + "keystore only for a NEW app. To update an app that is already "
                + "published, you must use its ORIGINAL keystore."));
        f.row("Save keystore as", file);
        f.row("Password (min 6)", p1);
        f.row("Repeat password", p2);
        f.row("Key alias", alias);
        f.row("Valid for (years)", years);
        f.row("Your / app name", cn);
        f.row("Department (optional)", ou);
        f.row("Company (optional)", o);
        f.row("City (optional)", l);
        f.row("Province (optional)", st);
        f.row("Country code", c);

        // A one-element array lets the listener lambda store a result in a variable it cannot
        // reassign. It stays null on Cancel or when the window is closed.
        NewKeystore[] result = {null};
        JButton ok = new JButton("Create Keystore");
        JButton cancel = new JButton("Cancel");
        // Checks run in order: matching passwords, a non-empty path, an added extension, then the
        // country code. Any exception, including one thrown by Keystores.create, is shown as an
        // error and the dialog stays open so the user can correct the input.
        ok.addActionListener(e -> {
            try {
                // Arrays.equals compares the char contents, so two empty fields count as equal and
                // pass this check.
                if (!Arrays.equals(p1.getPassword(), p2.getPassword())) {
                    throw new IllegalArgumentException("The two passwords are not the same.");
                }
                String path = file.get();
                if (path.isEmpty()) {
                    throw new IllegalArgumentException("Choose where to save the keystore.");
                }
                File out = new File(path);
                // A name with no dot gets ".keystore" appended, so "release" becomes
                // "release.keystore", while "my.key" is kept. For a bare name with no folder,
                // getParentFile is null and the result is a relative "release.keystore".
                if (!out.getName().contains(".")) {
                    out = new File(out.getParentFile(), out.getName() + ".keystore");
                }
                String cc = c.getText().trim();
                // An empty code is allowed. Otherwise the code must be exactly two ASCII letters:
                // "pk" passes and is upper-cased to "PK" below, while "PAK" or "P1" is rejected.
                if (!cc.isEmpty() && !cc.matches("[A-Za-z]{2}")) {
                    throw new IllegalArgumentException("Country code must be 2 letters, e.g. PK.");
                }
                // The spinner value is read through Number so any numeric model type works. The
                // name fields are passed as typed, without trimming.
                Keystores.create(out, p1.getPassword(), alias.getText().trim(),
                        ((Number) years.getValue()).intValue(), cn.getText(), ou.getText(),
                        o.getText(), l.getText(), st.getText(), cc.toUpperCase());
                NewKeystore nk = new NewKeystore();
                nk.file = out;
                nk.password = p1.getPassword();
                nk.alias = alias.getText().trim();
                // The result is set only after Keystores.create returned without throwing, so a
                // non-null return means creation went through.
                result[0] = nk;
                // Disposing ends the modal loop and lets createKeystore return result[0].
                d.dispose();
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(d, ex.getMessage(),
                        "Create keystore", JOptionPane.ERROR_MESSAGE);
            }
        });
        // Cancel leaves result[0] null, which the caller reads as "no keystore".
        cancel.addActionListener(e -> d.dispose());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 10));
        buttons.add(cancel);
        buttons.add(ok);

        // Pressing Enter anywhere in the form runs the same validation and creation as the Create
        // button.
        d.getRootPane().setDefaultButton(ok);
        d.setLayout(new BorderLayout());
        d.add(form, BorderLayout.CENTER);
        d.add(buttons, BorderLayout.SOUTH);
        d.pack();
        // The width is at least 560 pixels; the packed height is kept.
        d.setSize(Math.max(560, d.getWidth()), d.getHeight());
        d.setLocationRelativeTo(owner);
        d.setVisible(true);
        return result[0];
    }

    // === navigation drawer editor ================================================

    static final String[] ICONS = {"", "home", "web", "list", "search", "star", "share", "info",
            "help", "phone", "email", "bell", "person", "lock", "download", "event", "cart",
            "link", "refresh", "back", "exit"};
    /**
     * ACTIONS feeds the combo editor of the Action column, and ICONS feeds the Icon column; its
     * empty first entry lets a row have no icon. Per the hint below, only "url" and "external" use
     * the Link column.
     */
    static final String[] ACTIONS = {"url", "external", "home", "refresh", "share", "about",
            "rate", "exit"};

    /** Shows a table editor for the navigation drawer items. Returns the new
     *  list, or null if cancelled. */
    static List<ProjectConfig.DrawerItem> editDrawer(Window owner,
            List<ProjectConfig.DrawerItem> items, String siteUrl) {
        // Modal, so the method returns only after OK, Cancel or closing the window.
        JDialog d = new JDialog(owner, "Navigation Drawer Items", Dialog.ModalityType.APPLICATION_MODAL);
        // The model has four columns and no rows at first. It is filled from items in list order,
        // so the caller's list is only read and is never modified.
        DefaultTableModel model = new DefaultTableModel(
                new Object[]{"Title", "Icon", "Action", "Link (for url / external)"}, 0);
        for (ProjectConfig.DrawerItem it : items) {
            model.addRow(new Object[]{it.title, it.icon, it.action, it.value});
        }
        JTable table = new JTable(model);
        table.setRowHeight(26);
        // Commits a cell edit when focus leaves the table, for example when a button is clicked,
        // so the typed text is not left in the editor.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
        // The combo editors limit the choices offered while editing. Values already in a row that
        // are not in the lists still show as they are.
        table.getColumnModel().getColumn(1)
                .setCellEditor(new DefaultCellEditor(new JComboBox<>(ICONS)));
        table.getColumnModel().getColumn(2)
                .setCellEditor(new DefaultCellEditor(new JComboBox<>(ACTIONS)));
        table.getColumnModel().getColumn(0).setPreferredWidth(150);
        table.getColumnModel().getColumn(1).setPreferredWidth(80);
        table.getColumnModel().getColumn(2).setPreferredWidth(80);
        table.getColumnModel().getColumn(3).setPreferredWidth(300);

        JButton add = new JButton("Add");
        JButton remove = new JButton("Remove");
        JButton up = new JButton("Up");
        JButton down = new JButton("Down");
        JButton sample = new JButton("Add standard items");
        // Commits any cell edit in progress before a button changes rows or reads values. Without
        // this, moving or removing a row while a cell is being edited could apply the text to the
        // wrong row or drop it.
        Runnable stopEditing = () -> {
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
        };
        add.addActionListener(e -> {
            stopEditing.run();
            // A new row defaults to the "link" icon and the "url" action, with the site URL as its
            // link, or "" when siteUrl is null. It is then selected so Up, Down and Remove act on
            // it.
            model.addRow(new Object[]{"New item", "link", "url",
                    siteUrl == null ? "" : siteUrl});
            int r = model.getRowCount() - 1;
            table.setRowSelectionInterval(r, r);
        });
        remove.addActionListener(e -> {
            stopEditing.run();
            // getSelectedRow returns -1 when nothing is selected, and the check below then does
            // nothing.
            int r = table.getSelectedRow();
            if (r >= 0) {
                model.removeRow(r);
            }
        });
        up.addActionListener(e -> {
            stopEditing.run();
            int r = table.getSelectedRow();
            // The top row cannot move up. For r = 3, moveRow(3, 3, 2) swaps it with row 2, and the
            // selection follows it to index 2.
            if (r > 0) {
                model.moveRow(r, r, r - 1);
                table.setRowSelectionInterval(r - 1, r - 1);
            }
        });
        down.addActionListener(e -> {
            stopEditing.run();
            int r = table.getSelectedRow();
            // The last row cannot move down; with 5 rows, only r from 0 to 3 can move.
            if (r >= 0 && r < model.getRowCount() - 1) {
                model.moveRow(r, r, r + 1);
                table.setRowSelectionInterval(r + 1, r + 1);
            }
        });
        sample.addActionListener(e -> {
            stopEditing.run();
            // The standard rows are appended, not merged, so pressing the button twice adds
            // duplicates. These actions need no link, so the Link cell is "".
            model.addRow(new Object[]{"Home", "home", "home", ""});
            model.addRow(new Object[]{"Share App", "share", "share", ""});
            model.addRow(new Object[]{"Rate App", "star", "rate", ""});
            model.addRow(new Object[]{"About", "info", "about", ""});
            model.addRow(new Object[]{"Exit", "exit", "exit", ""});
        });

        // Uses the same one-element-array pattern as createKeystore. The generic array creation is
        // unchecked but only ever holds one List.
        List<ProjectConfig.DrawerItem>[] result = new List[]{null};
        JButton ok = new JButton("OK");
        JButton cancel = new JButton("Cancel");
        // Builds a fresh list from the table in row order, skipping rows whose title is blank
        // after trimming. An empty table yields an empty list, which the caller can tell apart
        // from the null returned on Cancel.
        ok.addActionListener(e -> {
            stopEditing.run();
            List<ProjectConfig.DrawerItem> out = new ArrayList<>();
            for (int r = 0; r < model.getRowCount(); r++) {
                String title = String.valueOf(model.getValueAt(r, 0)).trim();
                if (title.isEmpty()) {
                    continue;
                }
                // DrawerItem gets title, icon, action and link in that order. The other cells go
                // through cellText, so empty or null cells become "".
                out.add(new ProjectConfig.DrawerItem(title,
                        cellText(model.getValueAt(r, 1)), cellText(model.getValueAt(r, 2)),
                        cellText(model.getValueAt(r, 3))));
            }
            result[0] = out;
            d.dispose();
        });
        cancel.addActionListener(e -> d.dispose());

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 8));
        for (JButton b : new JButton[]{add, remove, up, down, sample}) {
            left.add(b);
        }
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 8));
        right.add(cancel);
        right.add(ok);
        JPanel south = new JPanel(new BorderLayout());
        south.add(left, BorderLayout.WEST);
        south.add(right, BorderLayout.EAST);
        JLabel hint = Widgets.hint("Action 'url' opens the link inside the app, 'external' "
                + "opens it in the phone's browser. Links may also be tel:, mailto: or "
                + "https://wa.me/... The other actions need no link.");
        hint.setBorder(BorderFactory.createEmptyBorder(8, 10, 4, 10));
        d.setLayout(new BorderLayout());
        d.add(hint, BorderLayout.NORTH);
        JScrollPane sp = new JScrollPane(table);
        sp.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
        d.add(sp, BorderLayout.CENTER);
        d.add(south, BorderLayout.SOUTH);
        d.setSize(760, 420);
        d.setLocationRelativeTo(owner);
        d.setVisible(true);
        return result[0];
    }

    /**
     * Turns a table cell into trimmed text: null becomes "", and any other value its trimmed
     * toString().
     */
    private static String cellText(Object o) {
        return o == null ? "" : o.toString().trim();
    }

    // === licence dialog ==========================================================

    /** Enter / activate a licence, show status, turn online checks on. */
    static void showLicence(Window owner) {
        JDialog d = new JDialog(owner, "ApkCrafter licence", Dialog.ModalityType.APPLICATION_MODAL);
        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(14, 16, 6, 16));
        Widgets.Form f = new Widgets.Form(form);

        JLabel status = new JLabel();
        // The status line is bold and 3 points larger than the default label font.
        status.setFont(status.getFont().deriveFont(Font.BOLD, status.getFont().getSize2D() + 3f));
        JLabel licensee = new JLabel(" ");
        licensee.setForeground(Widgets.MUTED);
        // Re-reads Licence.current() each time it runs. It is called on open, after an offline
        // activation, after the online checkbox changes and after each background job. LICENSED
        // and TRIAL each get their own colour, and every other state gets a third. An empty name
        // leaves a single space so the label keeps its height.
        Runnable refresh = () -> {
            Licence.Info li = Licence.current();
            status.setText(li.summary());
            status.setForeground(li.state == Licence.State.LICENSED ? new Color(0x188038)
                    : li.state == Licence.State.TRIAL ? new Color(0xB06000) : new Color(0xD93025));
            // With a name and a plan, the line reads "Licensed to: <name>  (<plan>)". With no
            // plan, the brackets are left out.
            licensee.setText(li.name.isEmpty() ? " "
                    : "Licensed to: " + li.name + (li.plan.isEmpty() ? "" : "  (" + li.plan + ")"));
        };
        refresh.run();
        f.full(status);
        f.full(licensee);

        // The computer ID is read-only so the user can select and copy it but not change it.
        JTextField id = new JTextField(Licence.computerId());
        id.setEditable(false);
        id.setFont(new Font(Font.MONOSPACED, Font.BOLD, 15));
        JButton copy = new JButton("Copy");
        // The button label stays "Copied" for as long as this dialog is open.
        copy.addActionListener(e -> {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(id.getText()), null);
            copy.setText("Copied");
        });
        f.row("Your Computer ID", id, copy);
        JLabel how = new JLabel("<html><div style='width:430px'><b>How to get a licence:</b> "
                + "buy one on our website. Then type this Computer ID in your account there "
                + "and the program turns licensed by itself, or paste your licence key "
                + "(starts with ACK-) below and press Activate. Offline codes (AC1-) also "
                + "go in this box.</div></html>");
        how.setForeground(Widgets.MUTED);
        f.full(how);

        JTextArea code = new JTextArea(4, 40);
        code.setLineWrap(true);
        code.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane sp = new JScrollPane(code);
        f.full(new JLabel("Licence key or code"));
        f.full(sp);

        // The checkbox starts from Online.enabled(). Changes are passed to Online.setEnabled by
        // its listener below.
        JCheckBox online = new JCheckBox("Check my licence and new versions online",
                Online.enabled());
        online.setToolTipText("Sends only the Computer ID, program version, Windows version "
                + "and licence key. Never your website, apps or keystore.");
        JLabel news = new JLabel(" ");
        news.setForeground(Widgets.MUTED);
        f.full(online);
        f.full(news);
        // Shows the update line only when Online.isNewer returns true for li.updateVersion against
        // the built-in version string. Otherwise it shows a single space to keep the label's
        // height.
        Runnable showNews = () -> {
            Licence.Info li = Licence.current();
            news.setText(Online.isNewer(li.updateVersion, Online.VERSION)
                    ? "Version " + li.updateVersion + " is available on the website."
                    : " ");
        };
        showNews.run();

        JButton paste = new JButton("Paste");
        JButton activate = new JButton("Activate");
        JButton buy = new JButton("Buy or activate on website");
        JButton check = new JButton("Check online now");
        JButton close = new JButton("Close");

        // runs an online job off the EDT and reports back
        BiConsumer<Supplier<String>, String> runOnline =
                (job, okText) -> {
            activate.setEnabled(false);
            check.setEnabled(false);
            d.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            new SwingWorker<String, Void>() {
                @Override
                protected String doInBackground() {
                    // Runs on a SwingWorker thread, so the network call does not freeze the
                    // dialog. Any Throwable becomes a fixed message instead of escaping.
                    try {
                        return job.get();
                    } catch (Throwable t) {
                        return "The online check did not work.";
                    }
                }

                @Override
                protected void done() {
                    // done() runs on the event thread. It resets the cursor and buttons and
                    // refreshes both status lines before showing a message, so the dialog already
                    // shows the new state behind the message box.
                    String err;
                    try {
                        err = get();
                    } catch (Exception ex) {
                        err = "The online check did not work.";
                    }
                    d.setCursor(Cursor.getDefaultCursor());
                    activate.setEnabled(true);
                    check.setEnabled(true);
                    refresh.run();
                    showNews.run();
                    Licence.Info li = Licence.current();
                    // An empty result means success. Any other text is shown as a warning and the
                    // key box is left as it was.
                    if (err.isEmpty()) {
                        if (okText != null) {
                            code.setText("");
                            JOptionPane.showMessageDialog(d,
                                    okText + "\n\n" + li.summary()
                                            + (li.name.isEmpty() ? ""
                                                    : "\nLicensed to: " + li.name),
                                    "Thank you", JOptionPane.INFORMATION_MESSAGE);
                        }
                    } else {
                        JOptionPane.showMessageDialog(d, err, "ApkCrafter",
                                JOptionPane.WARNING_MESSAGE);
                    }
                }
            }.execute();
        };

        // Replaces the key box with the trimmed clipboard text. If the clipboard holds no text or
        // cannot be read, the exception is ignored and nothing changes.
        paste.addActionListener(e -> {
            try {
                Object t = Toolkit.getDefaultToolkit().getSystemClipboard()
                        .getData(DataFlavor.stringFlavor);
                if (t != null) {
                    code.setText(t.toString().trim());
                }
            } catch (Exception ignored) {
            }
        });
        // Blank input only prompts the user. Text that Online.looksLikeKey accepts is activated
        // online in the background. Anything else goes to Licence.activate right here on the event
        // thread, and a failure shows the exception message, or a fixed text when the message is
        // null.
        activate.addActionListener(e -> {
            String text = code.getText().trim();
            if (text.isEmpty()) {
                JOptionPane.showMessageDialog(d, "Paste your licence key first.",
                        "Licence", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            if (Online.looksLikeKey(text)) {
                runOnline.accept(() -> Online.activateKey(text), "Licence activated.");
                return;
            }
            try {
                Licence.Info li = Licence.activate(text);
                refresh.run();
                code.setText("");
                JOptionPane.showMessageDialog(d,
                        "Licence activated.\n\n" + li.summary()
                                + (li.name.isEmpty() ? "" : "\nLicensed to: " + li.name),
                        "Thank you", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(d,
                        ex.getMessage() == null ? "This is not a valid licence key or code."
                                : ex.getMessage(),
                        "Licence", JOptionPane.ERROR_MESSAGE);
            }
        });
        // Online checks must be switched on first. Online.refresh runs through runOnline with a
        // null okText, so only errors produce a message.
        check.addActionListener(e -> {
            if (!online.isSelected()) {
                JOptionPane.showMessageDialog(d,
                        "Tick 'Check my licence and new versions online' first.",
                        "Licence", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            runOnline.accept(Online::refresh, null);
        });
        // Saves the checkbox state at once through Online.setEnabled and redraws the status, which
        // may depend on that setting.
        online.addActionListener(e -> {
            Online.setEnabled(online.isSelected());
            refresh.run();
        });
        buy.addActionListener(e -> {
            // Opens the website's activate page with this computer's ID as the cid parameter. If
            // the desktop browser cannot be opened, the full URL is shown in a message instead so
            // the user can reach it by hand.
            String url = Main.website() + "/activate?cid=" + Licence.computerId();
            try {
                Desktop.getDesktop().browse(URI.create(url));
            } catch (Exception ex) {
                JOptionPane.showMessageDialog(d, url, "Website", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        close.addActionListener(e -> d.dispose());

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 10));
        left.add(buy);
        left.add(check);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 10));
        right.add(paste);
        right.add(activate);
        right.add(close);
        JPanel south = new JPanel(new BorderLayout());
        south.add(left, BorderLayout.WEST);
        south.add(right, BorderLayout.EAST);
        // Enter triggers Activate, which only prompts while the key box is empty.
        d.getRootPane().setDefaultButton(activate);
        d.setLayout(new BorderLayout());
        d.add(form, BorderLayout.CENTER);
        d.add(south, BorderLayout.SOUTH);
        d.pack();
        // The width is fixed at 680 and the height is the packed height plus 10; the dialog cannot
        // be resized.
        d.setSize(680, d.getHeight() + 10);
        d.setResizable(false);
        d.setLocationRelativeTo(owner);
        d.setVisible(true);
    }

    // === about + help dialogs ====================================================

    /** The About box, with links to the website and an update check button. */
    static void showAbout(Window owner, Consumer<Component> checkUpdates,
                          Consumer<String> open) {
        JDialog d = new JDialog(owner, "About ApkCrafter", Dialog.ModalityType.APPLICATION_MODAL);
        String site = Main.website();
        String vendor = Main.vendorSite();
        // Link texts are shown without the http(s):// prefix.
        String show = site.replaceFirst("^https?://", "");
        String vshow = vendor.replaceFirst("^https?://", "");
        // Text values go through esc; the link targets are built from site and vendor plus fixed
        // paths such as "/docs" and "/pricing".
        String html = "<html><body style='font-family:sans-serif;font-size:11pt;margin:12px'>"
                + "<h2 style='margin:0 0 2px 0'>" + esc("ApkCrafter") + " " + esc(Online.VERSION)
                + "</h2>"
                + "<p style='margin:0 0 10px 0'>Turns a website into an Android app (APK + AAB).</p>"
                + "<p style='margin:0 0 10px 0'>Website: <a href='" + site + "'>" + esc(show)
                + "</a><br>Made by " + esc(Main.vendorName()) + ": <a href='" + vendor + "'>"
                + esc(vshow) + "</a></p>"
                + "<p style='margin:0 0 10px 0'><a href='" + site + "/docs'>Guides</a>"
                + " &nbsp;|&nbsp; <a href='" + site + "/pricing'>Prices</a>"
                + " &nbsp;|&nbsp; <a href='" + site + "/account'>My account</a>"
                + " &nbsp;|&nbsp; <a href='" + site + "/apps'>Sample apps</a>"
                + " &nbsp;|&nbsp; <a href='" + site + "/contact'>Contact</a></p>"
                + "<p style='margin:0 0 10px 0'>Apps are built for Android " + BuildEngine.TARGET_SDK
                + " (target API " + BuildEngine.TARGET_SDK + ")"
                + ", minimum Android 7.0.</p>"
                + "<p style='margin:0 0 10px 0'><b>Licence:</b> "
                + esc(Licence.current().summary()) + "</p>"
                + "<p style='margin:0;color:#666666'>Includes open-source components "
                + "(Google bundletool and aapt2, OpenJDK, FlatLaf and others). "
                + "See THIRD-PARTY-LICENSES.txt in the program folder.</p>"
                + "</body></html>";
        // A non-editable JEditorPane renders the HTML and fires hyperlink events; an editable one
        // would not follow clicks. setOpaque(false) lets the dialog background show through.
        JEditorPane pane = new JEditorPane("text/html", html);
        pane.setEditable(false);
        pane.setOpaque(false);
        // Reacts only to ACTIVATED events, meaning clicks, not hover. A link whose href cannot
        // form a URL has a null getURL and is ignored. Opening is left to the caller's open
        // consumer.
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED
                    && e.getURL() != null) {
                open.accept(e.getURL().toString());
            }
        });
        JButton update = new JButton("Check for updates");
        JButton web = new JButton("Open website");
        JButton close = new JButton("Close");
        // The update check gets this dialog as its parent component, so any window it opens is
        // placed over the About box.
        update.addActionListener(e -> checkUpdates.accept(d));
        web.addActionListener(e -> open.accept(site));
        close.addActionListener(e -> d.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 10));
        buttons.add(update);
        buttons.add(web);
        buttons.add(close);
        d.getContentPane().setLayout(new BorderLayout());
        d.getContentPane().add(pane, BorderLayout.CENTER);
        d.getContentPane().add(buttons, BorderLayout.SOUTH);
        // Enter closes the About box.
        d.getRootPane().setDefaultButton(close);
        d.setSize(560, 400);
        d.setLocationRelativeTo(owner);
        d.setVisible(true);
    }

    /** Quick HTML-escape for text placed in the About box. */
    private static String esc(String s) {
        // Replaces "&" first, so the "&" inside the entities added next is not escaped again:
        // "a<b&c" becomes "a&lt;b&amp;c". Quotes are left as they are, so the result is suited to
        // element text, not attribute values.
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The non-modal Help / Guide window. */
    static void showHelp(Window owner) {
        // The guide is rebuilt on every call. Section 8 and the footer include Main.website() and
        // the vendor details, with the scheme stripped only in the section 8 link text.
        String html = "<html><body style='font-family:sans-serif;font-size:11pt;margin:10px'>"
                + "<h2>ApkCrafter - quick guide</h2>"
                + "<h3>1. Make an app</h3><ol>"
                + "<li>Type your <b>Website URL</b>, <b>App Title</b> and <b>Package Name</b> (for example com.yourname.appname).</li>"
                + "<li>Press <b>Change Icon</b> and pick a square PNG, 512x512 or larger.</li>"
                + "<li>In <b>Keystore &amp; Signing</b>: for a new app press <b>New Keystore...</b>. "
                + "For an update, Browse to the app's <b>original keystore</b>, type its password and press <b>Load</b>.</li>"
                + "<li>Press <b>Build Android APK</b> (to install and test on a phone) or "
                + "<b>Build App Bundle (AAB)</b> (to upload to Google Play).</li></ol>"
                + "<h3>2. Updating an app that is already on Google Play</h3><ul>"
                + "<li>Keep the <b>same Package Name</b> and the <b>same keystore</b>.</li>"
                + "<li>Make the <b>Version Code</b> higher than the published one (3 becomes 4).</li>"
                + "<li>Upload the <b>.aab</b> file in Play Console. Apps are built for Android "
                + BuildEngine.TARGET_SDK + " (target API " + BuildEngine.TARGET_SDK + "), as Google Play requires.</li>"
                + "<li>If the keystore password is lost and the app uses Play App Signing, ask Google for an <i>upload key reset</i> in Play Console.</li></ul>"
                + "<h3>3. AdSense inside the app</h3><ul>"
                + "<li>Keep <b>Show my website's AdSense ads inside the app</b> ticked. The ads come from the AdSense code on your web pages; the app registers its browser with Google (WebView API for Ads). AdMob is not needed.</li>"
                + "<li>Leave <b>Hide WebView UA</b> and <b>Hide Android/Mobile UA</b> off.</li>"
                + "<li>Ad clicks open in the phone's browser tab, not inside the app.</li>"
                + "<li>In Play Console answer <b>Contains ads: Yes</b>, and in <i>App content &gt; Advertising ID</i> answer <b>Yes</b>.</li></ul>"
                + "<h3>4. Push notifications</h3><ul>"
                + "<li>In the Firebase console add an Android app with <b>exactly the same Package Name</b>, download <b>google-services.json</b> and choose it here.</li>"
                + "<li>Send messages from Firebase &gt; Messaging. To open a page when the notification is tapped, add custom data: key <b>url</b>, value the page address.</li>"
                + "<li>All users are subscribed to the topic shown in the Topic box (default <b>all</b>).</li></ul>"
                + "<h3>5. Options</h3><ul>"
                + "<li><b>Allow External URLs</b>: on = other websites open inside the app; off = they open in the phone's browser.</li>"
                + "<li><b>Home Button / Live Toolbar Title</b> need <b>Show Toolbar</b>.</li>"
                + "<li><b>Deep-linking</b>: links to your site open the app. Upload the <i>assetlinks.json</i> file that is created next to the APK to <code>https://your-site/.well-known/assetlinks.json</code>.</li>"
                + "<li><b>Custom error page</b>: one HTML file. For a retry button use <code>&lt;a href=\"app://retry\"&gt;Try again&lt;/a&gt;</code>.</li>"
                + "<li><b>Camera permission</b>: tick it when your site uses the camera (scanner, photo upload).</li></ul>"
                + "<h3>6. JavaScript APIs (for your website's code)</h3>"
                + "<p>When <b>JavaScript APIs</b> is ticked, pages of your own site can call:</p>"
                + "<code>ApkCrafter.isApp(), getAppVersion(), getPackageName(), showToast(text), "
                + "share(text), openExternal(url), goHome(), exit(), vibrate(ms), "
                + "keepScreenOn(true/false), getPushToken(), subscribeTopic(name), unsubscribeTopic(name)</code>"
                + "<p>Example: <code>if (window.ApkCrafter) ApkCrafter.showToast('Hello');</code></p>"
                + "<h3>7. Files</h3><ul>"
                + "<li><b>Save</b> stores your settings in an <i>.acproj</i> project file. Passwords are saved only if you tick <i>Remember passwords</i>.</li>"
                + "<li><b>Import .webapp project</b> reads project files saved in the .webapp format.</li></ul>"
                + "<h3>8. Licence and free trial</h3><ul>"
                + "<li>The free trial builds <b>APK</b> files with every feature. Trial apps show "
                + "<i>Trial version</i> and stop working some days after they were built. The top "
                + "of the window shows how many trial days are left.</li>"
                + "<li><b>App Bundles (AAB)</b> for Google Play need a licence.</li>"
                + "<li><b>Buy a licence</b> on " + Main.website().replaceFirst("^https?://", "")
                + ". Then either type your <b>Computer ID</b> in your account on the website "
                + "(the program turns licensed by itself), or press <b>Licence...</b>, paste the "
                + "licence key (it starts with ACK-) and press <b>Activate</b>.</li>"
                + "<li>A licence works on <b>one computer</b>. You can move it to another computer "
                + "from your account on the website.</li>"
                + "<li>When it is online the program makes a short check of your licence and of new "
                + "versions. It sends only your Computer ID, the program version, your Windows version "
                + "and your licence key. It never sends your website address, your apps or your "
                + "keystore. You can switch the check off in the Licence window if you use an offline code.</li>"
                + "<li>Apps you built with a licence keep working after the licence ends; the "
                + "licence is only needed to build or update apps.</li></ul>"
                + "<p style='color:#666666'>ApkCrafter " + Online.VERSION + " &nbsp; "
                + Main.website() + "<br>Made by " + Main.vendorName() + " &nbsp; "
                + Main.vendorSite() + "</p></body></html>";

        JEditorPane ep = new JEditorPane("text/html", html);
        ep.setEditable(false);
        // Moves the caret to the start so the window opens scrolled to the top of the guide.
        ep.setCaretPosition(0);
        JScrollPane sp = new JScrollPane(ep);
        // The preferred size of the scroll pane decides the window size when pack() runs below.
        sp.setPreferredSize(new Dimension(760, 560));
        // MODELESS, so showHelp returns at once and the main window stays usable. Each call opens
        // a new help window.
        JDialog d = new JDialog(owner, "Help / Guide", Dialog.ModalityType.MODELESS);
        d.setLayout(new BorderLayout());
        d.add(sp, BorderLayout.CENTER);
        JButton close = new JButton("Close");
        close.addActionListener(e -> d.dispose());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 8));
        south.add(close);
        d.add(south, BorderLayout.SOUTH);
        d.pack();
        d.setLocationRelativeTo(owner);
        d.setVisible(true);
    }
}
