/*
 * Image and colour helpers for the previews and the build: reads pictures, parses "#RRGGBB" and
 * "#AARRGGBB" colours, and draws the launcher icons, adaptive-icon layers, notification icons and
 * splash images that BuildEngine writes into the app, encoded as PNG or JPEG.
 */
package app.web2app.builder.core;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

public final class Images {

    private Images() { }

    /** Reads a picture; throws with a message naming the file when it is not a readable image. */
    public static BufferedImage load(File f) throws IOException {
        BufferedImage img = null;
        try { img = ImageIO.read(f); } catch (Exception ignore) { }
        if (img == null) throw new IOException("Not a readable image (PNG, JPG, GIF or BMP): " + f);
        return img;
    }

    /** Six or eight hex digits, with or without '#'; case and surrounding spaces don't matter. */
    public static boolean isColor(String s) {
        return s != null && s.trim().matches("#?([0-9A-Fa-f]{6}|[0-9A-Fa-f]{8})");
    }

    /** The ARGB value of a colour text (six digits are opaque), or def when it is not a colour. */
    public static int parseColor(String s, int def) {
        if (!isColor(s)) return def;
        String h = s.trim().replace("#", "");
        long v = Long.parseLong(h, 16);
        return (int) (h.length() == 6 ? 0xFF000000L | v : v);
    }

    /** True when dark text reads better than white on this colour (perceived brightness). */
    public static boolean isLight(int argb) {
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        return (r * 299 + g * 587 + b * 114) / 1000 >= 160;
    }

    /** Whether any pixel is not fully opaque. */
    public static boolean hasTransparency(BufferedImage img) {
        if (!img.getColorModel().hasAlpha()) return false;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++)
                if ((img.getRGB(x, y) >>> 24) != 0xFF) return true;
        return false;
    }

    /** The average colour of the image's outer pixels, made opaque. */
    public static int edgeColor(BufferedImage img) {
        int w = img.getWidth(), h = img.getHeight();
        long r = 0, g = 0, b = 0, n = 0;
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y += (x == 0 || x == w - 1) ? 1 : Math.max(1, h - 1)) {
                int c = img.getRGB(x, y);
                r += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF; n++;
            }
        return 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    public static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** JPEG bytes at the given quality (0..1); transparency is dropped onto black. */
    public static byte[] jpeg(BufferedImage img, float quality) throws IOException {
        BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality(quality);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            w.setOutput(ios);
            w.write(null, new IIOImage(rgb, null, null), p);
        } finally {
            w.dispose();
        }
        return out.toByteArray();
    }

    /** A size x size icon with the image fitted and centred; round clips it to a circle. */
    public static BufferedImage legacyIcon(BufferedImage src, int size, boolean round) {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(out);
        if (round) {
            g.fill(new Ellipse2D.Float(0, 0, size, size));
            g.setComposite(AlphaComposite.SrcIn);
        }
        drawFitted(g, src, 0, 0, size, size, false);
        g.dispose();
        return out;
    }

    /**
     * The adaptive icon's foreground layer, size x size and transparent: full bleed fills the
     * whole square, otherwise the image is fitted into the central safe zone (66 of 108).
     */
    public static BufferedImage adaptiveForeground(BufferedImage src, int size, boolean fullBleed) {
        BufferedImage out = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(out);
        if (fullBleed) {
            drawFitted(g, src, 0, 0, size, size, true);
        } else {
            int safe = Math.round(size * 66f / 108f), off = (size - safe) / 2;
            drawFitted(g, src, off, off, safe, safe, false);
        }
        g.dispose();
        return out;
    }

    /** A size x size white silhouette from the image's alpha, as Android's status bar wants. */
    public static BufferedImage notificationIcon(BufferedImage src, int size) {
        BufferedImage icon = legacyIcon(src, size, false);
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                icon.setRGB(x, y, (icon.getRGB(x, y) & 0xFF000000) | 0x00FFFFFF);
        return icon;
    }

    /** Scaled down so the longer side is at most max; never enlarged. */
    public static BufferedImage splash(BufferedImage img, int max) {
        int longer = Math.max(img.getWidth(), img.getHeight());
        if (longer <= max) return img;
        int w = Math.max(1, Math.round(img.getWidth() * (float) max / longer));
        int h = Math.max(1, Math.round(img.getHeight() * (float) max / longer));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = smooth(out);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static Graphics2D smooth(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        return g;
    }

    /** Draws src scaled to fit (cover = fill and crop) the box, centred. */
    private static void drawFitted(Graphics2D g, BufferedImage src, int x, int y, int w, int h, boolean cover) {
        float sx = (float) w / src.getWidth(), sy = (float) h / src.getHeight();
        float s = cover ? Math.max(sx, sy) : Math.min(sx, sy);
        int dw = Math.max(1, Math.round(src.getWidth() * s)), dh = Math.max(1, Math.round(src.getHeight() * s));
        Graphics2D c = (Graphics2D) g.create(x, y, w, h);
        c.drawImage(src, (w - dw) / 2, (h - dh) / 2, dw, dh, null);
        c.dispose();
    }
}
