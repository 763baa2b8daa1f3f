/*
 * Starts the builder: opens the main window, optionally with a project, or runs one of the
 * self-test and screenshot entries of MainWindow. Also holds the producer's addresses and the
 * program's install folder, which BuildEngine and ApkInfo search for the template and aapt2.
 */
package app.web2app.builder;

import app.web2app.builder.ui.MainWindow;

import java.io.File;

public final class Main {

    private Main() { }

    /**
     * No argument opens a blank window and one path opens that project. Options:
     * --selftest PROJECT STOREPASS OUT.png, --screenshot [PROJECT] OUT.png,
     * --screenshot-licence OUT.png.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 4 && args[0].equals("--selftest")) {
            MainWindow.selfTest(new File(args[1]), args[2], new File(args[3]));
        } else if ((args.length == 2 || args.length == 3) && args[0].equals("--screenshot")) {
            MainWindow.screenshot(args.length == 3 ? new File(args[1]) : null, new File(args[args.length - 1]));
        } else if (args.length == 2 && args[0].equals("--screenshot-licence")) {
            MainWindow.screenshotLicence(new File(args[1]));
        } else if (args.length == 0) {
            MainWindow.launch(null);
        } else if (args.length == 1 && !args[0].startsWith("--")) {
            MainWindow.launch(new File(args[0]));
        } else {
            System.err.println("Usage: [project.acproj] | --selftest PROJECT STOREPASS OUT.png"
                    + " | --screenshot [PROJECT] OUT.png | --screenshot-licence OUT.png");
            System.exit(2);
        }
    }

    /**
     * The producer's web address, without a trailing slash. The real one is not part of this
     * source: the default is a placeholder, and -Dweb2app.website=http://127.0.0.1:PORT points
     * it at the stand-in licence server.
     */
    public static String website() {
        return System.getProperty("web2app.website", "https://web2app-builder.example").replaceAll("/+$", "");
    }

    /** The maker's site (placeholder). */
    public static String vendorSite() { return "https://maker.example"; }

    /** The maker's name (placeholder). */
    public static String vendorName() { return "The Maker"; }

    /** The folder that holds the running jar, or target/ when run from target/classes. */
    public static File appDir() {
        try {
            File f = new File(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            return f.getParentFile();
        } catch (Exception e) {
            return new File(System.getProperty("user.dir"));
        }
    }
}
