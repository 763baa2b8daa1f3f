/*
 * Exercises the build, APK reading, keystore, colour, licence and online-check classes directly in
 * this JVM. One keystore is created before all tests, and user.home and web2app.website are set as
 * system properties so that licence state and online calls stay inside the temp folder and a local
 * address. project() writes a 512-pixel icon and returns a filled-in config for an output folder
 * chosen by each test, and signer() loads the shared keystore again on each call. The licence file
 * is shared by all tests in the class, so a test that changes the trial start restores it.
 */
package app.web2app.builder.core;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** The build, keystore, licence and image jobs through the program's own core classes. */
class CoreJobsTest {

    static final File APP_DIR = new File("target");
    @TempDir static Path tmp;
    static File ks;

    @BeforeAll
    static void freshHome() throws Exception {
        System.setProperty("user.home", tmp.resolve("home").toString());
        // Online calls go to a local address where refresh is expected to fail with 'Could not
        // reach'.
        System.setProperty("web2app.website", "http://127.0.0.1:9");
        // Neither folder exists yet, so create must make the parent directories itself.
        ks = tmp.resolve("new/folder/my.p12").toFile();
        Keystores.create(ks, "secret1".toCharArray(), "key0", 25, "Test Dev", "", "Acme", "", "", "DE");
    }

    static ProjectConfig project(Path out) throws Exception {
        BufferedImage icon = new BufferedImage(512, 512, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = icon.createGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillOval(40, 40, 430, 430);
        g.dispose();
        File iconFile = out.resolve("icon.png").toFile();
        Files.createDirectories(out);
        javax.imageio.ImageIO.write(icon, "png", iconFile);
        ProjectConfig p = new ProjectConfig();
        p.url = "https://shop.test.example";
        p.appTitle = "My Shop";
        p.packageName = "com.acme.shop";
        p.versionName = "2.1";
        p.versionCode = 7;
        p.outputDir = out.resolve("out").toString();
        p.iconPath = iconFile.toString();
        p.permCamera = true;
        p.deepLinking = true;
        return p;
    }

    static Keystores.Signer signer() throws Exception {
        // A null alias is passed; the keystore holds only key0, so that is the only key that can
        // sign.
        return Keystores.signer(Keystores.load(ks, "secret1".toCharArray()), null, "secret1".toCharArray());
    }

    @Test
    void trialBuildsSignedApkThatCompareReads() throws Exception {
        ProjectConfig p = project(tmp.resolve("apk"));
        // These two flags ask for an APK only; the reverse pair in the next test is refused during
        // the trial. The log callback throws every message away.
        BuildEngine.Result r = new BuildEngine(APP_DIR, s -> { }).build(p, signer(), true, false);
        // The name is title, version code, version name and _TRIAL joined by underscores: 'My
        // Shop', 7 and '2.1' give My Shop_7_2.1_TRIAL.apk.
        assertEquals("My Shop_7_2.1_TRIAL.apk", r.apk.getName());
        // The assetlinks file is written next to the APK with the same stem plus _assetlinks.json.
        assertTrue(new File(p.outputDir, "My Shop_7_2.1_TRIAL_assetlinks.json").isFile());
        try (ZipFile z = new ZipFile(r.apk)) { assertNotNull(z.getEntry("assets/web2app.json")); }
        ApkInfo info = ApkInfo.read(r.apk, APP_DIR);
        assertEquals("com.acme.shop", info.packageName);
        assertEquals("My Shop", info.label);
        assertEquals(7, info.versionCode);
        // project() sets no SDK level, so 36 comes from the build itself.
        assertEquals("36", info.targetSdk);
        // Matching SHA-1 fingerprints of the signing certificate and the APK's first certificate
        // prove that the test keystore signed the app.
        assertEquals(Keystores.fingerprint(signer().cert(), "SHA-1"), Keystores.fingerprint(info.certs.get(0), "SHA-1"));
        // Passing a PNG shows that ApkInfo refuses a file that is not an app and names the reason
        // in its message.
        Exception notApk = assertThrows(Exception.class, () -> ApkInfo.read(new File(p.iconPath), APP_DIR));
        assertTrue(notApk.getMessage().contains("not an Android app"));
    }

    @Test
    void trialRefusesAabAndValidationListsEveryProblem() throws Exception {
        ProjectConfig p = project(tmp.resolve("aab"));
        Exception e = assertThrows(IllegalStateException.class,
                () -> new BuildEngine(APP_DIR, s -> { }).build(p, signer(), false, true));
        assertTrue(e.getMessage().contains("free trial builds APK files only"));
        // Four values are broken at once so that validate has to report every problem rather than
        // stop at the first.
        p.appTitle = "";
        // The template's own package name counts as invalid.
        p.packageName = BuildEngine.TEMPLATE_PACKAGE;
        p.versionCode = 0;
        p.url = "notaurl";
        assertEquals(5, BuildEngine.validate(p, true).size()); // and the keystore
    }

    @Test
    void keystoreRulesAndSignerErrors() throws Exception {
        // A five-character store password is refused.
        assertThrows(IllegalArgumentException.class, () -> Keystores.create(tmp.resolve("a.p12").toFile(),
                "12345".toCharArray(), "k", 25, "x", "", "", "", "", ""));
        // ks already exists, so a second create on it is refused; the load below still finds only
        // key0, so the file was left as it was.
        assertThrows(IllegalArgumentException.class, () -> Keystores.create(ks, "secret1".toCharArray(),
                "k", 25, "x", "", "", "", "", ""));
        Keystores.Loaded l = Keystores.load(ks, "secret1".toCharArray());
        assertEquals(java.util.List.of("key0"), l.aliases);
        String d = Keystores.describe(signer().cert());
        assertTrue(d.contains("CN=Test Dev") && d.contains("SHA-256: "), d);
        // A wrong store password fails at load, while a wrong key password only fails later at
        // signer(), each with its own message.
        assertTrue(assertThrows(Exception.class, () -> Keystores.load(ks, "wrong!!".toCharArray()))
                .getMessage().contains("password"));
        assertTrue(assertThrows(Exception.class, () -> Keystores.signer(l, "key0", "wrong!!".toCharArray()))
                .getMessage().contains("Wrong key password"));
    }

    @Test
    void colourRules() {
        // Surrounding spaces are trimmed and the hash sign is optional; six or eight hex digits
        // pass and four do not.
        assertTrue(Images.isColor(" ff8800 "));
        assertTrue(Images.isColor("#80FF8800"));
        assertFalse(Images.isColor("#FF88"));
        assertFalse(Images.isColor(null));
        // Six digits get full alpha FF; eight digits keep their own alpha, here 80.
        assertEquals(0xFFFF8800, Images.parseColor("#ff8800", 0));
        assertEquals(0x80FF8800, Images.parseColor("80FF8800", 0));
        // Text that is not hex returns the fallback argument unchanged.
        assertEquals(7, Images.parseColor("red", 7));
        assertTrue(Images.isLight(0xFFFFFFFF));
        assertFalse(Images.isLight(0xFF1565C0));
    }

    @Test
    void licenceAndOnlineRefuseWithoutTheProducer() throws Exception {
        // No activation was ever stored under the temp home, so the state is still the trial.
        assertTrue(Licence.current().isTrial());
        // The computer id is three groups of four uppercase letters or digits joined by hyphens.
        assertTrue(Licence.computerId().matches("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}"));
        // An activation string of this form is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Licence.activate("AC1-bm98.c2ln"));
        assertTrue(Online.looksLikeKey(" ack-123"));
        assertTrue(Online.isNewer("1.2.0", "1.1.10"));
        // Equal versions, or an empty current version, do not count as newer.
        assertFalse(Online.isNewer("1.1.1", "1.1.1"));
        assertFalse(Online.isNewer("", "1.1.1"));
        // The website address leads nowhere, so refresh returns a message instead of throwing.
        assertTrue(Online.refresh().startsWith("Could not reach"));
        // Once switched off, refresh reports that it is off; it is switched back on so later tests
        // see it enabled.
        Online.setEnabled(false);
        assertTrue(Online.refresh().contains("switched off"));
        Online.setEnabled(true);
    }

    @Test
    void endedTrialRefusesEveryBuild() throws Exception {
        Properties s = Licence.load();
        // The old start, or now if there is none, is kept so that finally can restore it and later
        // tests do not see an ended trial.
        String start = s.getProperty("trialStart", Long.toString(System.currentTimeMillis()));
        // 8 * 24 * 3,600,000 ms is eight days ago, one day beyond the seven-day trial.
        s.setProperty("trialStart", Long.toString(System.currentTimeMillis() - 8L * 24 * 3600_000L));
        Licence.save(s);
        try {
            assertEquals(Licence.State.TRIAL_EXPIRED, Licence.current().state);
            ProjectConfig p = project(tmp.resolve("ended"));
            // Even an APK-only build, which the trial allows, is refused once the trial has ended.
            assertThrows(IllegalStateException.class, () -> new BuildEngine(APP_DIR, x -> { }).build(p, signer(), true, false));
        } finally {
            s.setProperty("trialStart", start);
            Licence.save(s);
        }
    }
}
