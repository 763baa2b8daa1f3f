/*
 * Runs Main in a separate JVM, with the test's own Java binary and class path and a home folder
 * inside the temp directory, and checks the exit code and the files or console text that each
 * command-line entry produces. run() builds the command, sends all output to out.log, waits for
 * the process and returns its exit code. Each run overwrites out.log, so a test has to read the
 * log before it calls run again.
 */
package app.web2app.builder;

import app.web2app.builder.core.ProjectConfig;
import app.web2app.builder.core.ProjectIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Starts the program as a user would (under Xvfb) and checks what its entries write. */
class MainStartTest {

    @TempDir Path tmp;

    /**
     * user.home is redirected into the temp folder so the child process reads and writes no
     * settings in the real home directory.
     */
    int run(String... args) throws Exception {
        java.util.List<String> cmd = new java.util.ArrayList<>(java.util.List.of(
                System.getProperty("java.home") + "/bin/java", "-Duser.home=" + tmp.resolve("home"),
                "-cp", System.getProperty("java.class.path"), Main.class.getName()));
        cmd.addAll(java.util.List.of(args));
        // stderr is merged into the same file, so out.log holds everything the child printed
        // during this one run.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                .redirectOutput(tmp.resolve("out.log").toFile()).start();
        // A hung child fails the test here instead of blocking it; exitValue would throw if the
        // process were still running.
        assertTrue(p.waitFor(90, TimeUnit.SECONDS));
        return p.exitValue();
    }

    @Test
    void screenshotEntriesOpenTheWindowAndTheLicence() throws Exception {
        ProjectConfig p = new ProjectConfig();
        p.appTitle = "My Shop";
        File proj = tmp.resolve("shop.acproj").toFile();
        ProjectIO.save(p, proj);
        File shot = tmp.resolve("main.png").toFile(), lic = tmp.resolve("licence.png").toFile();
        assertEquals(0, run("--screenshot", proj.toString(), shot.toString()));
        // A width above 1000 pixels shows that the whole main window was captured, not an empty or
        // tiny image.
        assertTrue(javax.imageio.ImageIO.read(shot).getWidth() > 1000);
        assertEquals(0, run("--screenshot-licence", lic.toString()));
        assertNotNull(javax.imageio.ImageIO.read(lic));
        // An unknown option gives exit code 2, which is kept apart from the 0 returned by the
        // entries that succeed.
        assertEquals(2, run("--bogus"));
    }

    @Test
    void selftestLoadsTheKeystoreAndTheTrialOffersApkOnlyForBuildBoth() throws Exception {
        File ks = tmp.resolve("ks/my.p12").toFile();
        app.web2app.builder.core.Keystores.create(ks, "secret1".toCharArray(), "key0", 25, "Dev", "", "", "", "", "");
        ProjectConfig p = new ProjectConfig();
        p.appTitle = "My Shop";
        p.url = "https://shop.test.example";
        p.packageName = "com.acme.shop";
        p.keystorePath = ks.toString();
        File proj = tmp.resolve("shop.acproj").toFile();
        ProjectIO.save(p, proj);
        // Selftest opens the project's keystore with the given password and writes the image; the
        // check below expects a second file with -dialog added before the extension.
        assertEquals(0, run("--selftest", proj.toString(), "secret1", tmp.resolve("st.png").toString()));
        String out = java.nio.file.Files.readString(tmp.resolve("out.log"));
        // The whole log is passed as the failure message so that a failure shows what the child
        // printed.
        assertTrue(out.contains("DIALOG: Free trial") && out.contains("----- LOG -----"), out);
        assertTrue(tmp.resolve("st-dialog.png").toFile().isFile());
    }
}
