/*
 * Supplies the Swing pieces the builder UI is assembled from: titled form sections filled row by
 * row, a path picker, a hex colour field with a live swatch, and two custom-painted previews.
 * section creates a GridBagLayout panel, and Form tracks the next free grid row as it adds label
 * and field pairs to it. PathField and ColorField each wrap a text field and call one replaceable
 * callback after every document edit and every accepted chooser pick. ImageBox and PhonePreview
 * hold plain image and colour state and scale images into their current bounds each time they
 * paint.
 */
package app.web2app.builder.ui;

import app.web2app.builder.core.Images;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Scrollable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Shared Swing building blocks for the desktop builder UI.
 *
 * <p>Compact section cards, label/field rows, a folder/file picker,
 * a colour picker with live swatch, an image preview box and a phone preview.</p>
 */
final class Widgets {

    /**
     * Holds only static members and nested classes, so the private constructor keeps it from being
     * instantiated.
     */
    private Widgets() {
    }

    /**
     * Grey used for hint labels and for the placeholder text in both previews.
     */
    static final Color MUTED = new Color(0x5F6368);
    /**
     * Border grey shared by section outlines and the ImageBox card edge.
     */
    static final Color LINE = new Color(0xD7DBE0);

    /** A panel that supports vertical scrolling and keeps sections compact. */
    static final class ScrollablePanel extends JPanel implements Scrollable {
        ScrollablePanel(LayoutManager lm) {
            super(lm);
        }

        @Override public Dimension getPreferredScrollableViewportSize() { return getPreferredSize(); }
        /**
         * Scrolls 18 pixels per arrow or wheel step and 120 per block, whatever the orientation or
         * visible rectangle.
         */
        @Override public int getScrollableUnitIncrement(Rectangle r, int orientation, int direction) { return 18; }
        @Override public int getScrollableBlockIncrement(Rectangle r, int orientation, int direction) { return 120; }
        /**
         * Stretches to the viewport only while the parent is at least as wide as the preferred
         * width. With a 500 px parent and 400 px preferred it fills 500; with a 300 px parent it
         * stays 400 and scrolls horizontally.
         */
        @Override public boolean getScrollableTracksViewportWidth() { return getParent() != null && getParent().getWidth() >= getPreferredSize().width; }
        @Override public boolean getScrollableTracksViewportHeight() { return getParent() != null && getParent().getHeight() >= getPreferredSize().height; }
    }


    /** Wraps a panel in a fixed-width box. */
    static JPanel width(JPanel inner, int w) {
        // Only the width is pinned; height still comes from the inner panel. A w of 300 around an
        // inner panel preferring 520x80 yields 300x80.
        JPanel p = new JPanel(new BorderLayout()) {
            @Override public Dimension getPreferredSize() {
                return new Dimension(w, super.getPreferredSize().height);
            }
            @Override public Dimension getMinimumSize() {
                return new Dimension(w, super.getMinimumSize().height);
            }
        };
        p.add(inner, BorderLayout.CENTER);
        return p;
    }

    /** A framed group with a title, laid out as a form of label/field rows. */
    static JPanel section(String title) {
        JPanel p = new JPanel(new GridBagLayout());
        // Rounded one-pixel line border titled with padding spaces, plus 2/8/6/8 inner padding so
        // rows do not touch the frame.
        p.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(BorderFactory.createLineBorder(LINE, 1, true),
                        " " + title + " "),
                BorderFactory.createEmptyBorder(2, 8, 6, 8)));
        return p;
    }

    /** Appends label/field rows to a section built with {@link #section}. */
    static final class Form {
        final JPanel panel;
        /**
         * Index of the next empty grid row; every adding method uses it and then increments it, so
         * rows appear in call order.
         */
        private int row = 0;

        Form(JPanel panel) {
            this.panel = panel;
        }

        /**
         * Shared constraints: horizontal fill, west anchor and 3 px insets. A weightx of 0 keeps
         * the label column at natural width while weight 1 lets the field column take spare width.
         */
        GridBagConstraints gc(int x, int y, int w, double wx) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = x;
            c.gridy = y;
            c.gridwidth = w;
            c.weightx = wx;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(3, 3, 3, 3);
            return c;
        }

        void row(String label, JComponent field) {
            panel.add(new JLabel(label), gc(0, row, 1, 0));
            panel.add(field, gc(1, row, 1, 1));
            row++;
        }

        void row(String label, JComponent a, JComponent b) {
            panel.add(new JLabel(label), gc(0, row, 1, 0));
            // Nested grid so that a stretches, b keeps its preferred width, and only a gets a 6 px
            // gap on its right.
            JPanel box = new JPanel(new GridBagLayout());
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.weightx = 1;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.insets = new Insets(0, 0, 0, 6);
            box.add(a, c);
            c.gridx = 1;
            c.weightx = 0;
            c.insets = new Insets(0, 0, 0, 0);
            box.add(b, c);
            panel.add(box, gc(1, row, 1, 1));
            row++;
        }

        /** Leaves the given number of rows empty. */
        void skip(int rows) {
            // No component occupies the skipped indices, so GridBagLayout gives them no height;
            // only later row numbers shift.
            row += rows;
        }

        void full(JComponent comp) {
            // Spans both the label and field columns.
            panel.add(comp, gc(0, row, 2, 1));
            row++;
        }

        /** Absorbs remaining vertical space below the rows. */
        void fillRest() {
            GridBagConstraints c = gc(0, row, 2, 1);
            // Only this invisible filler has vertical weight, so spare height collects below the
            // rows instead of GridBagLayout centring the grid.
            c.weighty = 1;
            c.fill = GridBagConstraints.BOTH;
            panel.add(new JLabel(), c);
            row++;
        }
    }

    static JPanel flow(Component... items) {
        // Left-aligned with a 6 px horizontal gap and no vertical gap.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        for (Component c : items) {
            p.add(c);
        }
        return p;
    }

    static JLabel hint(String text) {
        // HTML content lets the label wrap to its width; the font is one point smaller than the
        // default.
        JLabel l = new JLabel("<html><div style='width:100%'>" + text + "</div></html>");
        l.setForeground(MUTED);
        l.setFont(l.getFont().deriveFont(l.getFont().getSize2D() - 1f));
        return l;
    }

    static void onChange(JTextField f, Runnable r) {
        // All three event kinds run r. setText on non-empty text fires a removal and then an
        // insertion, so r can run twice for one programmatic change.
        f.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { r.run(); }
            @Override public void removeUpdate(DocumentEvent e) { r.run(); }
            @Override public void changedUpdate(DocumentEvent e) { r.run(); }
        });
    }

    /**
     * A path field with a Browse button that opens a file/folder chooser,
     * remembers the last directory, and can filter to given types.
     */
    static final class PathField extends JPanel {
        /**
         * Package-visible so callers can reach the underlying field directly.
         */
        final JTextField text = new JTextField();
        private final JButton browse = new JButton("Browse...");
        /**
         * Starts as a no-op so document events before onChanged is called do nothing; only one
         * callback is held.
         */
        private Runnable changed = () -> {};

        PathField(String mode, String filterName, String... extensions) {
            super(new BorderLayout(6, 0));
            add(text, BorderLayout.CENTER);
            add(browse, BorderLayout.EAST);
            browse.addActionListener(e -> {
                JFileChooser fc = new JFileChooser();
                String cur = text.getText().trim();
                // An empty field starts from the directory MainWindow.lastDir gives; otherwise
                // from the typed path.
                File start = cur.isEmpty() ? new File(MainWindow.lastDir()) : new File(cur);
                // Checks run in order: an existing file is preselected, an existing directory is
                // opened, and otherwise the parent is used if it exists. Typing /tmp/out/app.apk
                // when only /tmp/out exists opens /tmp/out.
                if (start.isFile()) {
                    fc.setSelectedFile(start);
                } else if (start.isDirectory()) {
                    fc.setCurrentDirectory(start);
                } else if (start.getParentFile() != null && start.getParentFile().isDirectory()) {
                    fc.setCurrentDirectory(start.getParentFile());
                } else {
                    fc.setCurrentDirectory(new File(MainWindow.lastDir()));
                }
                // The extension filter applies only outside "dir" mode, and only when a filter
                // name and at least one extension are given.
                if ("dir".equals(mode)) {
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                } else if (filterName != null && extensions.length > 0) {
                    fc.setFileFilter(new FileNameExtensionFilter(filterName, extensions));
                }

                // Only "save" shows a save dialog; every other mode, including "dir" and null,
                // shows an open dialog.
                int r = "save".equals(mode)
                        ? fc.showSaveDialog(this)
                        : fc.showOpenDialog(this);
                if (r == JFileChooser.APPROVE_OPTION && fc.getSelectedFile() != null) {
                    File f = fc.getSelectedFile();
                    text.setText(f.getAbsolutePath());
                    // Remembers the chosen directory itself, or the parent of a chosen file.
                    MainWindow.rememberDir(f.isDirectory() ? f : f.getParentFile());
                    // setText above has already fired the document listener, so one accepted pick
                    // runs the callback more than once.
                    changed.run();
                }
            });
            // The lambda reads the field on every event, so a later onChanged takes effect;
            // passing changed directly would capture the initial no-op.
            Widgets.onChange(text, () -> changed.run());
        }

        void onChanged(Runnable r) {
            changed = r;
        }

        String get() {
            return text.getText().trim();
        }

        void set(String s) {
            text.setText(s == null ? "" : s);
        }

        /**
         * Disabling a JPanel does not disable its children, so the text field and button are
         * switched explicitly.
         */
        @Override public void setEnabled(boolean on) {
            super.setEnabled(on);
            text.setEnabled(on);
            browse.setEnabled(on);
        }
    }

    /**
     * A colour input: swatch button opens a chooser, synced with a hex field.
     */
    static final class ColorField extends JPanel {
        /**
         * Seven columns, sized for a "#RRGGBB" value.
         */
        private final JTextField text = new JTextField(7);
        private final JButton swatch = new JButton();
        private Runnable changed = () -> {};

        ColorField(String title) {
            super(new BorderLayout(6, 0));
            swatch.setPreferredSize(new Dimension(34, 24));
            swatch.setFocusable(false);
            // Client property read by look and feels that support square button styling; other
            // look and feels ignore it.
            swatch.putClientProperty("JButton.buttonType", "square");
            add(swatch, BorderLayout.WEST);
            add(text, BorderLayout.CENTER);

            swatch.addActionListener(e -> {
                // Opens on the current text parsed with 0xFF1565C0 as the default argument;
                // cancelling returns null and leaves the text unchanged.
                Color c = JColorChooser.showDialog(this, title,
                        new Color(Images.parseColor(text.getText(), 0xFF1565C0)));
                if (c != null) {
                    // Two upper-case hex digits per channel and no alpha, so Color(21,101,192)
                    // becomes "#1565C0".
                    text.setText(String.format("#%02X%02X%02X", c.getRed(), c.getGreen(), c.getBlue()));
                }
            });
            Widgets.onChange(text, () -> {
                paintSwatch();
                changed.run();
            });
        }

        private void paintSwatch() {
            // The swatch shows the parsed colour only when isColor accepts the text, and white
            // otherwise.
            boolean ok = Images.isColor(text.getText());
            swatch.setBackground(ok ? new Color(Images.parseColor(text.getText(), 0xFFFFFFFF))
                    : Color.WHITE);
            // The error outline appears only for non-empty text that isColor rejects; null clears
            // it, so an empty field is not flagged.
            text.putClientProperty("JComponent.outline", ok || text.getText().trim().isEmpty() ? null : "error");
        }

        void onChanged(Runnable r) {
            changed = r;
        }

        /** Current value prefixed with # and upper-cased, or empty. */
        String get() {
            String s = text.getText().trim();
            if (s.isEmpty()) {
                return "";
            }
            // Normalises without validating: "1565c0" becomes "#1565C0", and invalid text passes
            // through upper-cased.
            return (s.startsWith("#") ? s : "#" + s).toUpperCase();
        }

        void set(String s) {
            text.setText(s == null ? "" : s);
            paintSwatch();
        }

        int argb(int def) {
            // Parses the raw text rather than the value from get(), passing def on to parseColor.
            return Images.parseColor(text.getText(), def);
        }

        @Override public void setEnabled(boolean on) {
            super.setEnabled(on);
            text.setEnabled(on);
            swatch.setEnabled(on);
        }
    }

    /** Renders a BufferedImage (or empty placeholder) into a fixed bounding box. */
    static final class ImageBox extends JComponent {
        /**
         * Null means the placeholder text is painted instead.
         */
        private BufferedImage image;
        private final String empty;

        ImageBox(int w, int h, String emptyText) {
            setPreferredSize(new Dimension(w, h));
            setMinimumSize(new Dimension(w, h));
            this.empty = emptyText;
        }

        void setImage(BufferedImage img) {
            image = img;
            repaint();
        }

        @Override protected void paintComponent(Graphics base) {
            // Paints on a copy so the hints and colours set here do not leak into the caller's
            // Graphics; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) base.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            int w = getWidth();
            int h = getHeight();
            // Card background
            g.setColor(new Color(0xF4F6F8));
            // Uses w - 1 and h - 1 so the outline's right and bottom edges stay inside the bounds.
            g.fillRoundRect(0, 0, w - 1, h - 1, 14, 14);
            g.setColor(LINE);
            g.drawRoundRect(0, 0, w - 1, h - 1, 14, 14);

            if (image != null) {
                // Fits the whole image, enlarging small ones, inside the shorter side minus an 8
                // px margin. In a 120x100 box a 400x200 image gives box 84 and scale min(0.21,
                // 0.42) = 0.21, so it is drawn 84x42 at (18, 29).
                int box = Math.min(w, h) - 16;
                double s = Math.min((double) box / image.getWidth(),
                        (double) box / image.getHeight());
                int iw = (int) (image.getWidth() * s);
                int ih = (int) (image.getHeight() * s);
                g.drawImage(image, (w - iw) / 2, (h - ih) / 2, iw, ih, null);
            } else {
                g.setColor(MUTED);
                FontMetrics fm = g.getFontMetrics();
                // The baseline is set half an ascent below the middle, minus 2, to centre the text
                // roughly.
                g.drawString(empty, (w - fm.stringWidth(empty)) / 2, h / 2 + fm.getAscent() / 2 - 2);
            }
            g.dispose();
        }
    }

    /** Phone-frame preview: a custom splash over a background, or the icon and title over the primary colour. */
    static final class PhonePreview extends JComponent {
        /**
         * Package-visible state that callers assign directly; assigning does not repaint, so
         * callers must call repaint.
         */
        BufferedImage splash;
        BufferedImage icon;
        /**
         * custom selects the splash branch over the icon and title branch; fill selects cover over
         * fit scaling.
         */
        boolean custom;
        boolean fill;
        Color background = Color.WHITE;
        Color primary = new Color(0x1565C0);
        Color primaryDark = new Color(0x0D47A1);
        String title = "";

        PhonePreview() { setPreferredSize(new Dimension(140, 236)); setMinimumSize(new Dimension(140, 236)); }

        @Override protected void paintComponent(Graphics base) {
            Graphics2D g = (Graphics2D) base.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            // The frame is capped at 0.56 of its height in width. At 140x236, H is 232 and W is
            // min(136, 129) = 129, centred at x0 = 5.
            int H = getHeight() - 4, W = Math.min(getWidth() - 4, (int) (H * 0.56));
            int x0 = (getWidth() - W) / 2, y0 = 2;
            g.setColor(new Color(0x20242A)); g.fillRoundRect(x0, y0, W, H, 34, 34);
            // The 7 px bezel insets the rounded screen, and clipping to it rounds the corners of
            // everything drawn inside.
            int b = 7; Shape screen = new RoundRectangle2D.Float(x0+b,y0+b,W-2*b,H-2*b,24,24);
            // The previous clip is restored after the screen content so the camera dot is drawn
            // without the screen clip.
            Shape old = g.getClip(); g.clip(screen);
            int sx=x0+b, sy=y0+b, sw=W-2*b, sh=H-2*b;
            if (custom) {
                g.setColor(background); g.fillRect(sx,sy,sw,sh);
                if (splash != null) {
                    // Cover uses the larger scale and lets the clip crop; fit uses the smaller and
                    // leaves background showing. With a 115x218 screen and a 1080x1920 splash,
                    // fill gives 123x218 and fit gives 115x204.
                    double s = fill ? Math.max((double)sw/splash.getWidth(), (double)sh/splash.getHeight())
                                    : Math.min((double)sw/splash.getWidth(), (double)sh/splash.getHeight());
                    int iw=(int)Math.round(splash.getWidth()*s), ih=(int)Math.round(splash.getHeight()*s);
                    g.drawImage(splash, sx+(sw-iw)/2, sy+(sh-ih)/2, iw, ih, null);
                } else { g.setColor(MUTED); String t="Choose image"; g.drawString(t, sx+(sw-g.getFontMetrics().stringWidth(t))/2, sy+sh/2); }
            } else {
                g.setColor(primary); g.fillRect(sx,sy,sw,sh);
                // The icon is 42% of the screen width, centred, and raised 14 px above the middle
                // to leave room for the title; a 115 px screen gives a 48 px icon.
                int is=(int)(sw*0.42), ix=sx+(sw-is)/2, iy=sy+sh/2-is/2-14;
                if (icon != null) g.drawImage(icon, ix,iy,is,is,null);
                else { g.setColor(new Color(255,255,255,60)); g.fillRoundRect(ix,iy,is,is,18,18); }
                // Uses dark text when Images.isLight reports the primary colour as light, and
                // white text otherwise.
                g.setColor(Images.isLight(primary.getRGB()) ? new Color(0x202124) : Color.WHITE);
                g.setFont(getFont().deriveFont(Font.BOLD, 11f));
                FontMetrics fm = g.getFontMetrics(); String t = title == null ? "" : title;
                while (t.length()>3 && fm.stringWidth(t)>sw-16) t=t.substring(0,t.length()-2);
                // The ellipsis is added only if the title was shortened; a null title is drawn as
                // empty text.
                if (title != null && !t.equals(title)) t += "...";
                g.drawString(t, sx+(sw-fm.stringWidth(t))/2, iy+is+20);
            }
            g.setClip(old);
            // The 8 px camera dot is centred horizontally, 6 px below the top of the screen.
            g.setColor(new Color(0x20242A)); g.fillOval(x0+W/2-4, y0+b+6, 8, 8);
            g.setStroke(new BasicStroke(1f));
            g.dispose();
        }
    }
}
