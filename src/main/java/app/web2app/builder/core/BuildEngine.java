/*
 * Turns a project's settings into a signed Android app built from a prebuilt template bundle. The
 * static validate method collects every user-facing problem with a ProjectConfig. build checks the
 * licence, runs validate, unpacks template/engine.aab into a temporary module tree, and rewrites
 * the manifest, resource table, images and the web2app.json settings asset in that tree. It then
 * zips the tree, has bundletool build and validate an unsigned AAB, and from that AAB makes a
 * signed universal APK, a jar-signed AAB, or both, plus an assetlinks.json when deep linking is
 * on. The temporary tree is deleted whether the build succeeds or fails.
 */
package app.web2app.builder.core;

import com.android.bundle.Config;
import com.android.tools.build.bundletool.androidtools.Aapt2Command;
import com.android.tools.build.bundletool.commands.BuildApksCommand;
import com.android.tools.build.bundletool.commands.BuildBundleCommand;
import com.android.tools.build.bundletool.commands.ValidateBundleCommand;
import com.android.tools.build.bundletool.model.SigningConfiguration;
import com.google.common.collect.ImmutableList;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.cert.CertPath;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jdk.security.jarsigner.JarSigner;

import shadow.bundletool.com.android.apksig.ApkVerifier;

/**
 * Build Engine: bundletool writes the AAB and produces the universal APK;
 * the jarsigner API signs the AAB.
 */
public final class BuildEngine {

    /**
     * Progress sink: build and its helpers report each step and summary through line, one message
     * per call.
     */
    public interface Log { void line(String s); }

    /**
     * Package name compiled into the template; validate rejects it as a user's package name, and
     * patchManifest passes it to ProtoPatch as the name to replace.
     */
    public static final String TEMPLATE_PACKAGE = "app.web2app.tpl";
    /** host baked into <data android:host> of the template manifest: never a real site */
    public static final String DEEPLINK_PLACEHOLDER = "deeplink-host.web2app.invalid";
    public static final int TARGET_SDK = 36, MIN_SDK = 24;

    private final File appDir;
    private final Log log;

    /**
     * appDir must contain template/engine.aab and tools/<os>/aapt2; build and aapt2() resolve both
     * from it.
     */
    public BuildEngine(File appDir, Log log) { this.appDir = appDir; this.log = log; }

    // ------------------------------------------------------------------ validation

    public static List<String> validate(ProjectConfig p, boolean needSigner) {
        // Every failed check adds one message instead of stopping, so the user sees all problems
        // at once; an empty list means the project passed.
        List<String> e = new ArrayList<>();
        if (p.appTitle == null || p.appTitle.trim().isEmpty()) e.add("App Title is empty.");
        // At least two dot-separated parts are required, so "myapp" fails while "com.me.app"
        // passes.
        if (p.packageName == null || !p.packageName.matches("[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+"))
            e.add("Package Name is not valid. Use something like com.yourname.appname (letters, digits, dots; each part starts with a letter).");
        else if (p.packageName.equals(TEMPLATE_PACKAGE)) e.add("Please choose your own Package Name.");
        // Version code must fit 1..2100000000; 0 and negatives are rejected.
        if (p.versionCode < 1 || p.versionCode > 2100000000) e.add("Version Code must be a number from 1 to 2100000000.");
        if (p.versionName == null || p.versionName.trim().isEmpty()) e.add("Version Name is empty.");

        // Only the exact string "local" selects a local HTML folder; any other siteType, including
        // null, is checked as a website URL.
        if ("local".equals(p.siteType)) {
            File dir = new File(p.localFolder == null ? "" : p.localFolder);
            if (!dir.isDirectory()) e.add("Local HTML folder not found: " + p.localFolder);
            else {
                // A blank localIndex falls back to index.html, the same default writeAssets writes
                // into the settings.
                File idx = new File(dir, (p.localIndex == null || p.localIndex.isEmpty()) ? "index.html" : p.localIndex);
                if (!idx.isFile()) e.add("Start page '" + p.localIndex + "' was not found inside the local HTML folder.");
            }
        } else {
            String host = null;
            try {
                // A null url throws inside the try, is swallowed, and leaves host null, so it is
                // reported the same as a malformed URL.
                URI u = new URI(p.url.trim());
                host = u.getHost();
                if (u.getScheme() == null || !(u.getScheme().equalsIgnoreCase("http") || u.getScheme().equalsIgnoreCase("https")))
                    host = null;
            } catch (Exception ignored) {}
            if (host == null || !host.contains("."))
                e.add("Website URL is not valid. Example: https://www.example.com/");
        }
        // The icon and push icon are optional: only a non-blank path that points to no file is an
        // error.
        if (!blank(p.iconPath) && !new File(p.iconPath).isFile()) e.add("Icon file not found: " + p.iconPath);
        if (p.splashCustom && (blank(p.splashPath) || !new File(p.splashPath).isFile()))
            e.add("Splash image not found: " + p.splashPath);
        if (p.customErrorPage && (blank(p.errorPagePath) || !new File(p.errorPagePath).isFile()))
            e.add("Custom error page file not found: " + p.errorPagePath);
        if (!blank(p.pushIconPath) && !new File(p.pushIconPath).isFile())
            e.add("Push icon file not found: " + p.pushIconPath);
        // All three theme colours are always checked, whether or not a custom splash or icon
        // background is used.
        for (String c : new String[]{p.colorPrimary, p.colorPrimaryDark, p.colorAccent})
            if (!Images.isColor(c)) e.add("Colour is not valid: " + c + " (use a value like #43A047).");
        if (p.splashCustom && !Images.isColor(p.splashBg))
            e.add("Splash background colour is not valid: " + p.splashBg);
        if (!blank(p.iconBackground) && !Images.isColor(p.iconBackground))
            e.add("Icon background colour is not valid: " + p.iconBackground);
        if (p.push) {
            if (blank(p.googleServicesJson) || !new File(p.googleServicesJson).isFile())
                e.add("Push notifications are on, but the google-services.json file was not found: " + p.googleServicesJson);
            else {
                // Parsing the file here surfaces a package mismatch or missing API key as a
                // validation message before any build work starts.
                try { firebaseValues(new File(p.googleServicesJson), p.packageName); }
                catch (Exception ex) { e.add(ex.getMessage()); }
            }
        }
        if (p.admob) {
            // The App ID must have the ~ separator and ad unit IDs the / separator, each with
            // exactly 16 then 10 digits.
            if (blank(p.admobAppId) || !p.admobAppId.trim().matches("ca-app-pub-\\d{16}~\\d{10}"))
                e.add("AdMob is on: the AdMob App ID must look like ca-app-pub-1234567890123456~1234567890.");
            // Ad unit IDs may be left blank; only non-blank ones are pattern-checked.
            for (String id : new String[]{p.admobBanner, p.admobInterstitial})
                if (!blank(id) && !id.trim().matches("ca-app-pub-\\d{16}/\\d{10}"))
                    e.add("AdMob ad unit ID is not valid: " + id);
        }
        // Drawer items are checked only when the drawer is on, so untitled items in a disabled
        // drawer pass.
        if (p.drawer)
            for (ProjectConfig.DrawerItem it : p.drawerItems)
                if (blank(it.title)) e.add("A navigation drawer item has no title.");
        if (blank(p.outputDir)) e.add("Output folder is not set.");
        // needSigner lets the UI demand a keystore path; build passes false and checks the loaded
        // signer object itself.
        if (needSigner && blank(p.keystorePath))
            e.add("No keystore selected. Open an existing keystore or create a new one in 'Keystore & Signing'.");
        return e;
    }

    private static boolean blank(String s) { return s == null || s.trim().isEmpty(); }

    // ------------------------------------------------------------------ build

    public static final class Result {
        /**
         * Each file stays null when that output was not requested or does not apply, such as
         * assetLinks for a local site.
         */
        public File apk, aab, assetLinks;
        /**
         * Messages for the user that do not stop the build, such as a small icon, a trial build or
         * the assetlinks upload step.
         */
        public final List<String> warnings = new ArrayList<>();
    }

    /** Trial length set by the producer (Licence.Info.trialApkDays), used per build. */
    private int trialApkDays = 7;

    /**
     * Steps run in a fixed order: licence, validation, template extraction, manifest, resource
     * table, images, assets, bundle, APK, AAB, asset links. Outputs land in p.outputDir named from
     * title, version code and version name; throws on the first failure.
     */
    public Result build(ProjectConfig p, Keystores.Signer signer, boolean wantApk, boolean wantAab) throws Exception {
        // 0) the producer's licence decides whether building is allowed at all
        Licence.Info lic = Licence.current();
        // The message names the licence state: expired, blocked, needs an online check, or else
        // the trial has ended.
        if (!lic.canBuildApk())
            throw new IllegalStateException(lic.state == Licence.State.LICENCE_EXPIRED
                    ? "Your licence has expired. Please renew it (Licence button) to build apps again."
                    : lic.state == Licence.State.BLOCKED
                    ? "This computer has been blocked. Please contact support."
                    : lic.state == Licence.State.NEEDS_ONLINE
                    ? "Your licence needs a short online check. Connect to the internet, press Licence and then 'Check online now'."
                    : "The free trial has ended. Please enter a licence key (Licence button) to build apps.");
        if (wantAab && !lic.canBuildAab())
            throw new IllegalStateException("App Bundles (AAB) for Google Play need a licence. The free trial builds APK files only.");
        boolean trial = lic.isTrial();
        // Set before writeAssets, which reads the field to compute the trial end date; a value of
        // 0 or below is raised to 1 day.
        trialApkDays = Math.max(1, lic.trialApkDays);

        // Called with needSigner false because the signer is checked as an object just below.
        List<String> errors = validate(p, false);
        if (!errors.isEmpty()) throw new IllegalArgumentException(String.join("\n", errors));
        if (signer == null) throw new IllegalArgumentException("No signing key loaded.");
        if (!wantApk && !wantAab) throw new IllegalArgumentException("Nothing to build.");

        File template = new File(appDir, "template/engine.aab");
        if (!template.isFile()) throw new IllegalStateException("App template missing: " + template);
        // Resolved early so a missing aapt2 binary fails before the temporary directory is
        // created.
        File aapt2 = aapt2();

        Result result = new Result();
        File outDir = new File(p.outputDir);
        // mkdirs returning false counts as failure only if the folder still does not exist.
        if (!outDir.isDirectory() && !outDir.mkdirs()) throw new IOException("Cannot create output folder: " + outDir);

        // All intermediate files live under this directory, which the finally block removes.
        Path work = Files.createTempDirectory("apkcrafter-build-");
        try {
            log.line("1/6  Preparing app template (Android " + TARGET_SDK + " target)...");
            Path module = work.resolve("module");
            Map<String, Path> metadata = new LinkedHashMap<>();
            // Fills metadata with BUNDLE-METADATA files so they are carried into the rebuilt
            // bundle below.
            Config.BundleConfig bundleConfig = extractTemplate(template, module, work.resolve("meta"), metadata);

            log.line("2/6  Applying your settings (package, version, name, permissions)...");
            patchManifest(module, p);
            ProtoPatch.Table table = new ProtoPatch.Table(Files.readAllBytes(module.resolve("resources.pb")));
            table.setPackageName(p.packageName);
            table.setString("app_name", p.appTitle.trim());
            applyColors(table, p);
            applyFirebase(table, p);

            log.line("3/6  Creating icons and splash...");
            // Must run before the table is written, because it can repoint the splash image from
            // .png to .jpg in the table.
            applyImages(table, module, p, result);
            Files.write(module.resolve("resources.pb"), table.toBytes());

            // Runs after the table is written: it only adds files under assets/, which the
            // resource table does not list.
            writeAssets(module, p, result, trial);
            if (trial) {
                log.line("     TRIAL build: the app shows 'Trial version' and stops working after " + trialApkDays + " days.");
                result.warnings.add("This is a TRIAL app: it shows 'Trial version' and stops working " + trialApkDays
                        + " days after it was built. Build it again with a licence for the final app.");
            }

            log.line("4/6  Packing app bundle...");
            Path moduleZip = work.resolve("base.zip");
            // bundletool takes a module as a zip, so the patched tree is packed first.
            zipDirectory(module, moduleZip);
            Path unsignedAab = work.resolve("app-unsigned.aab");
            BuildBundleCommand.Builder bb = BuildBundleCommand.builder()
                    .setOutputPath(unsignedAab)
                    .setModulesPaths(ImmutableList.of(moduleZip));
            // Null when the template had no BundleConfig.pb; bundletool then uses its own
            // defaults.
            if (bundleConfig != null) bb.setBundleConfig(bundleConfig);
            for (Map.Entry<String, Path> m : metadata.entrySet()) {
                // Keys always contain a slash, because extractTemplate skips top-level metadata
                // files; "dir/sub/file" yields directory "dir/sub" and file name "file".
                int slash = m.getKey().lastIndexOf('/');
                bb.addMetadataFile(m.getKey().substring(0, slash), m.getKey().substring(slash + 1), m.getValue());
            }
            bb.build().execute();
            // The unsigned bundle is validated here so a broken bundle fails before any APK or AAB
            // is produced.
            ValidateBundleCommand.builder().setBundlePath(unsignedAab).setPrintOutput(false).build().execute();

            // Example: title "My App", version code 3, version name "1.0" give "My App_3_1.0",
            // plus "_TRIAL" for a trial build.
            String base = safeName(p.appTitle) + "_" + p.versionCode + "_" + safeName(p.versionName)
                    + (trial ? "_TRIAL" : "");

            if (wantApk) {
                log.line("5/6  Building and signing APK...");
                Path apksDir = Files.createDirectories(work.resolve("apks"));
                // bundletool's printed output goes into this buffer, which is never read, so it
                // does not reach the console.
                ByteArrayOutputStream sink = new ByteArrayOutputStream();
                BuildApksCommand.builder()
                        .setBundlePath(unsignedAab)
                        .setOutputFile(apksDir)
                        .setOutputFormat(BuildApksCommand.OutputFormat.DIRECTORY)
                        .setApkBuildMode(BuildApksCommand.ApkBuildMode.UNIVERSAL)
                        .setAapt2Command(Aapt2Command.createFromExecutablePath(aapt2.toPath()))
                        .setSigningConfiguration(SigningConfiguration.builder()
                                .setSignerConfig(signer.key, ImmutableList.copyOf(signer.chain)).build())
                        .setOutputPrintStream(new PrintStream(sink, true, "UTF-8"))
                        .build().execute();
                // Universal mode normally writes universal.apk; otherwise the first .apk found
                // under the output directory is used.
                Path universal = apksDir.resolve("universal.apk");
                if (!Files.isRegularFile(universal)) {
                    try (Stream<Path> s = Files.walk(apksDir)) {
                        universal = s.filter(x -> x.toString().endsWith(".apk")).findFirst()
                                .orElseThrow(() -> new IllegalStateException("APK was not produced"));
                    }
                }
                File apk = new File(outDir, base + ".apk");
                // Overwrites an earlier build with the same name.
                Files.copy(universal, apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // Checks the copied file, so what reaches the user is what was verified.
                verifyApk(apk, signer);
                result.apk = apk;
            } else log.line("5/6  (APK not requested)");

            if (wantAab) {
                log.line("6/6  Signing App Bundle (AAB)...");
                File aab = new File(outDir, base + ".aab");
                // Unlike the APK, bundletool does not sign the AAB; signJar signs it with the same
                // key and chain.
                signJar(unsignedAab.toFile(), aab, signer);
                // Revalidated after signing to confirm the signed file is still a readable bundle.
                ValidateBundleCommand.builder().setBundlePath(aab.toPath()).setPrintOutput(false).build().execute();
                result.aab = aab;
            } else log.line("6/6  (App Bundle not requested)");

            // Asset links are written only for URL sites, matching the deep-link condition in
            // patchManifest.
            if (p.deepLinking && !"local".equals(p.siteType)) {
                File links = new File(outDir, base + "_assetlinks.json");
                // The fingerprint is taken from the local upload certificate; the warning below
                // covers the separate key Play uses when it re-signs the app.
                String json = "[{\n  \"relation\": [\"delegate_permission/common.handle_all_urls\"],\n"
                        + "  \"target\": {\n    \"namespace\": \"android_app\",\n    \"package_name\": \"" + p.packageName + "\",\n"
                        + "    \"sha256_cert_fingerprints\": [\"" + Keystores.fingerprint(signer.cert(), "SHA-256") + "\"]\n  }\n}]\n";
                Files.write(links.toPath(), json.getBytes(StandardCharsets.UTF_8));
                result.assetLinks = links;
                result.warnings.add("Deep linking: upload " + links.getName() + " to your website as "
                        + "/.well-known/assetlinks.json (if you use Play App Signing, also add the SHA-256 shown in "
                        + "Play Console > App integrity).");
            }
            return result;
        } finally {
            // Runs on success and on any exception, so no extracted template stays in the temp
            // folder.
            deleteTree(work);
        }
    }

    private File aapt2() {
        // os.name is checked twice; a name containing neither "win" nor "mac" selects the Linux
        // binary.
        boolean win = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        boolean mac = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("mac");
        File f = new File(appDir, "tools/" + (win ? "windows/aapt2.exe" : (mac ? "osx/aapt2" : "linux/aapt2")));
        if (!f.isFile()) throw new IllegalStateException("Build tool missing: " + f);
        // On non-Windows systems the execute permission is set so the binary can be launched if
        // the file lacks it; the result of setExecutable is not checked.
        if (!win) f.setExecutable(true);
        return f;
    }

    // ---- extract the template AAB into a module tree (zip-path style) ----

    private Config.BundleConfig extractTemplate(File template, Path module, Path metaDir, Map<String, Path> metadata)
            throws Exception {
        // Stays null if the template has no BundleConfig.pb entry.
        Config.BundleConfig cfg = null;
        try (ZipFile zf = new ZipFile(template)) {
            Enumeration<? extends ZipEntry> en = zf.entries();
            while (en.hasMoreElements()) {
                ZipEntry ze = en.nextElement();
                if (ze.isDirectory()) continue;
                String name = ze.getName();
                // Only three kinds of zip entries are used: the bundle config, BUNDLE-METADATA
                // files and files under base/; any other entry is not copied.
                if (name.equals("BundleConfig.pb")) {
                    try (InputStream in = zf.getInputStream(ze)) {
                        // let bundletool write its own version
                        cfg = Config.BundleConfig.parseFrom(in).toBuilder().clearBundletool().build();
                    }
                } else if (name.startsWith("BUNDLE-METADATA/")) {
                    String rel = name.substring("BUNDLE-METADATA/".length());
                    // Metadata files directly under BUNDLE-METADATA/ are skipped, since
                    // addMetadataFile needs a directory part as well as a file name.
                    if (rel.indexOf('/') < 0) continue;
                    // Entry names go through safeResolve, so one such as "../x" throws instead of
                    // writing outside the work folder.
                    Path dst = safeResolve(metaDir, rel);
                    Files.createDirectories(dst.getParent());
                    try (InputStream in = zf.getInputStream(ze)) { Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING); }
                    // The map key keeps the path relative to BUNDLE-METADATA/, which build splits
                    // back into directory and file name.
                    metadata.put(rel, dst);
                } else if (name.startsWith("base/")) {
                    // Stripping "base/" turns the AAB module layout into the module-zip layout
                    // bundletool expects, e.g. "base/manifest/AndroidManifest.xml" becomes
                    // "manifest/AndroidManifest.xml".
                    String rel = name.substring("base/".length());
                    // these are regenerated for the module at build time
                    if (rel.equals("assets.pb") || rel.equals("native.pb")
                            || rel.equals("assets/web2app.json")) continue;
                    Path dst = safeResolve(module, rel);
                    Files.createDirectories(dst.getParent());
                    try (InputStream in = zf.getInputStream(ze)) { Files.copy(in, dst, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
        }
        // Every later step edits these two files, so their absence is reported as a damaged
        // template instead of a later missing-file error.
        if (!Files.isRegularFile(module.resolve("manifest/AndroidManifest.xml"))
                || !Files.isRegularFile(module.resolve("resources.pb")))
            throw new IllegalStateException("App template is damaged. Please re-install the builder.");
        return cfg;
    }

    private static Path safeResolve(Path root, String rel) throws IOException {
        // normalize collapses ".." so that the startsWith test sees the real target; "a/../../b"
        // resolves outside root and is rejected.
        Path p = root.resolve(rel).normalize();
        if (!p.startsWith(root)) throw new IOException("Bad path in template: " + rel);
        return p;
    }

    // ---- manifest ----

    private void patchManifest(Path module, ProjectConfig p) throws Exception {
        // Gathers every manifest change into one options object so ProtoPatch rewrites the binary
        // manifest in a single pass.
        ProtoPatch.ManifestOptions o = new ProtoPatch.ManifestOptions();
        o.templatePackage = TEMPLATE_PACKAGE;
        o.packageName = p.packageName;
        o.versionCode = p.versionCode;
        o.versionName = p.versionName.trim();
        o.deepLinkPlaceholderHost = DEEPLINK_PLACEHOLDER;

        Set<String> remove = new HashSet<>();
        if (!p.permCamera) remove.add("android.permission.CAMERA");
        if (!p.permMic) { remove.add("android.permission.RECORD_AUDIO"); remove.add("android.permission.MODIFY_AUDIO_SETTINGS"); }
        // Location permissions are kept when either the location option or gpsPrompt is on.
        if (!p.permLocation && !p.gpsPrompt) {
            remove.add("android.permission.ACCESS_FINE_LOCATION");
            remove.add("android.permission.ACCESS_COARSE_LOCATION");
        }
        if (!p.permVibrate) remove.add("android.permission.VIBRATE");
        // POST_NOTIFICATIONS is tied to the push option, not to a separate permission checkbox.
        if (!p.push) remove.add("android.permission.POST_NOTIFICATIONS");
        if (!p.permStorage) { remove.add("android.permission.WRITE_EXTERNAL_STORAGE");
            remove.add("android.permission.READ_EXTERNAL_STORAGE"); }
        o.removePermissions = remove;

        boolean local = "local".equals(p.siteType);
        o.deepLinking = p.deepLinking && !local;
        if (o.deepLinking) o.deepLinkHosts.addAll(hostVariants(p.url));
        // A null App ID turns the AdMob entry off; validate has already checked the ID when admob
        // is on.
        o.admobAppId = p.admob ? p.admobAppId.trim() : null;
        // Cleartext (plain http) traffic is allowed unless the project is https-only.
        o.cleartext = !p.httpsOnly;

        Path mf = module.resolve("manifest/AndroidManifest.xml");
        Files.write(mf, ProtoPatch.patchManifest(Files.readAllBytes(mf), o));
    }

    /** site host plus its www/non-www partner, so https://example.com deep-links too */
    static List<String> hostVariants(String url) {
        Set<String> out = new LinkedHashSet<>();
        try {
            String h = new URI(url.trim()).getHost();
            if (h != null) {
                h = h.toLowerCase(Locale.ROOT);
                out.add(h);
                out.add(h.startsWith("www.") ? h.substring(4) : "www." + h);
            }
        } catch (Exception ignored) {}
        return new ArrayList<>(out);
    }

    // ---- colors ----

    private void applyColors(ProtoPatch.Table t, ProjectConfig p) {
        // Each fallback applies only when parsing fails; validate normally rejects such colours
        // before a build.
        int primary = Images.parseColor(p.colorPrimary, 0xFF1565C0);
        int dark = Images.parseColor(p.colorPrimaryDark, 0xFF0D47A1);
        int accent = Images.parseColor(p.colorAccent, 0xFF42A5F5);
        t.setColor("colorPrimary", primary);
        t.setColor("colorPrimaryDark", dark);
        t.setColor("colorAccent", accent);
        // Text colour on the primary colour is picked from its lightness: 0xDE000000 for a light
        // primary, opaque white for a dark one.
        t.setColor("colorOnPrimary", Images.isLight(primary) ? 0xDE000000 : 0xFFFFFFFF);
        // Without a custom splash the splash background follows the primary colour.
        t.setColor("splashBackground", p.splashCustom ? Images.parseColor(p.splashBg, 0xFFFFFFFF) : primary);
    }

    // ---- firebase ----

    private static final String[] STRING_KEYS = {
            "google_app_id", "gcm_defaultSenderId", "google_api_key",
            "google_crash_reporting_api_key", "project_id",
            "google_storage_bucket", "default_web_client_id"
    };

    /**
     * All seven keys in STRING_KEYS are written on every build; with push off, or when the file
     * lacks a key, the value is an empty string.
     */
    private void applyFirebase(ProtoPatch.Table t, ProjectConfig p) throws Exception {
        Map<String, String> v = p.push
                ? firebaseValues(new File(p.googleServicesJson), p.packageName)
                : new LinkedHashMap<>();
        for (String k : STRING_KEYS) t.setString(k, v.getOrDefault(k, ""));
    }

    /** Values the app's google-services.json must provide for the given application id. */
    static Map<String, String> firebaseValues(File json, String packageName) throws Exception {
        // Any read or parse failure, including a JSON root that is not an object, is reported as
        // one message naming the file.
        JsonObject root;
        try {
            root = JsonParser.parseString(
                    new String(Files.readAllBytes(json.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalArgumentException("google-services.json is not a valid file: " + json.getName());
        }
        JsonObject info = root.getAsJsonObject("project_info");
        JsonArray clients = root.getAsJsonArray("client");
        if (info == null || clients == null)
            throw new IllegalArgumentException("google-services.json is missing project_info/client.");

        // Collects the package name of each client that has client_info, for the mismatch message
        // if none matches.
        List<String> found = new ArrayList<>();
        for (JsonElement ce : clients) {
            JsonObject c = ce.getAsJsonObject();
            JsonObject ci = c.getAsJsonObject("client_info");
            if (ci == null) continue;
            JsonObject aci = ci.getAsJsonObject("android_client_info");
            // A client without android_client_info or package_name counts as package "" and never
            // matches.
            String pkg = aci != null && aci.has("package_name") ? aci.get("package_name").getAsString() : "";
            found.add(pkg);
            // The first client whose package name equals packageName exactly wins; later matches
            // are ignored.
            if (!pkg.equals(packageName)) continue;

            Map<String, String> out = new LinkedHashMap<>();
            out.put("google_app_id", ci.get("mobilesdk_app_id").getAsString());
            if (info.has("project_number")) out.put("gcm_defaultSenderId", info.get("project_number").getAsString());
            if (info.has("project_id")) out.put("project_id", info.get("project_id").getAsString());
            if (info.has("storage_bucket")) out.put("google_storage_bucket", info.get("storage_bucket").getAsString());
            JsonArray keys = c.getAsJsonArray("api_key");
            // Only the first api_key entry is read, and its key fills both the API key and the
            // crash-reporting key.
            if (keys != null && keys.size() > 0 && keys.get(0).getAsJsonObject().has("current_key")) {
                String k = keys.get(0).getAsJsonObject().get("current_key").getAsString();
                out.put("google_api_key", k);
                out.put("google_crash_reporting_api_key", k);
            }
            JsonArray oauth = c.getAsJsonArray("oauth_client");
            if (oauth != null) for (JsonElement oe : oauth) {
                JsonObject oc = oe.getAsJsonObject();
                // The first oauth_client with client_type 3 and a client_id supplies
                // default_web_client_id; if none exists the key is left out and becomes "".
                if (oc.has("client_type") && oc.get("client_type").getAsInt() == 3 && oc.has("client_id")) {
                    out.put("default_web_client_id", oc.get("client_id").getAsString());
                    break;
                }
            }
            // A matching client without an API key is an error, while project number, id, bucket
            // and web client id are optional.
            if (!out.containsKey("google_api_key"))
                throw new IllegalArgumentException("google-services.json has no API key for " + packageName);
            return out;
        }
        // Reached when no client matched; the message lists the package names found, e.g.
        // "com.a.one, com.a.two".
        throw new IllegalArgumentException("google-services.json is for a different app. It contains: "
                + String.join(", ", found) + " but this project's Package Name is " + packageName
                + ". In Firebase, add an Android app with this exact package name and download the file again.");
    }

    // ---- images ----

    private void applyImages(ProtoPatch.Table t, Path module, ProjectConfig p, Result result) throws Exception {
        // With no icon the template's own icon files stay in place and only a warning is added.
        if (!blank(p.iconPath)) {
            BufferedImage src = Images.load(new File(p.iconPath));
            if (src.getWidth() < 192 || src.getHeight() < 192)
                result.warnings.add("Icon image is small (" + src.getWidth() + "x" + src.getHeight()
                        + "). Use 512x512 or larger for a sharp icon.");
            // Background for the adaptive icon: the chosen colour if set, white if the image has
            // transparency, otherwise the colour sampled from the image edge.
            int bg = !blank(p.iconBackground) ? Images.parseColor(p.iconBackground, 0xFFFFFFFF)
                    : (Images.hasTransparency(src) ? 0xFFFFFFFF : Images.edgeColor(src));
            t.setColor("ic_launcher_background", bg);

            // One PNG is written per density variant the table lists, each sized from 48dp;
            // non-PNG variants such as XML files are left untouched.
            for (ProtoPatch.FileRes f : t.files("mipmap", "ic_launcher")) {
                if (!f.path.endsWith(".png")) continue;
                write(module, f.path, Images.png(Images.legacyIcon(src, px(48, f.density), false)));
            }
            for (ProtoPatch.FileRes f : t.files("mipmap", "ic_launcher_round")) {
                if (!f.path.endsWith(".png")) continue;
                write(module, f.path, Images.png(Images.legacyIcon(src, px(48, f.density), true)));
            }
            for (ProtoPatch.FileRes f : t.files("mipmap", "ic_launcher_foreground")) {
                if (!f.path.endsWith(".png")) continue;
                // The adaptive foreground layer is 108dp, larger than the 48dp legacy icons;
                // iconFullBleed is passed through to Images.
                write(module, f.path, Images.png(Images.adaptiveForeground(src, px(108, f.density), p.iconFullBleed)));
            }
        } else {
            result.warnings.add("No icon chosen: the default globe icon is used.");
        }
        if (!blank(p.pushIconPath)) {
            BufferedImage src = Images.load(new File(p.pushIconPath));
            // Notification icons are generated at 24dp for each PNG density variant of
            // ic_stat_notify.
            for (ProtoPatch.FileRes f : t.files("drawable", "ic_stat_notify")) {
                if (!f.path.endsWith(".png")) continue;
                write(module, f.path, Images.png(Images.notificationIcon(src, px(24, f.density))));
            }
        }
        if (p.splashCustom) {
            // The loaded splash image is passed to Images.splash with 1920 before any file is
            // written.
            BufferedImage src = Images.splash(Images.load(new File(p.splashPath)), 1920);
            List<ProtoPatch.FileRes> files = t.files("drawable", "splash_image");
            if (files.isEmpty()) throw new IllegalStateException("Template has no splash slot");
            // Only the first splash_image entry is replaced; the template must provide at least
            // one.
            ProtoPatch.FileRes f = files.get(0);
            if (Images.hasTransparency(src)) {
                // PNG keeps the transparency
                write(module, f.path, Images.png(src));
            } else {
                // opaque image: JPEG keeps the APK small
                String jpgPath = f.path.replaceAll("\\.png$", ".jpg");
                // The old PNG is deleted so it is not packed next to the JPEG.
                Files.deleteIfExists(module.resolve(f.path));
                write(module, jpgPath, Images.jpeg(src, 0.9f));
                // The table entry is repointed to the new file; build writes the table after this
                // method, so the change reaches resources.pb.
                t.setFilePath(f, jpgPath);
            }
        }
    }

    private static int px(int dp, int density) {
        // Densities outside 1..65533 are treated as 160, where 1dp equals 1px.
        int d = density > 0 && density < 65534 ? density : 160;
        // Rounded and at least 1; e.g. 48dp at density 480 gives 144px, and 24dp at density 120
        // gives 18px.
        return Math.max(1, Math.round(dp * d / 160f));
    }

    private static void write(Path module, String rel, byte[] data) throws IOException {
        // Paths from the resource table go through safeResolve, so none can write outside the
        // module tree.
        Path dst = safeResolve(module, rel);
        Files.createDirectories(dst.getParent());
        Files.write(dst, data);
    }

    // ---- assets: settings + optional local site ----

    private void writeAssets(Path module, ProjectConfig p, Result result, boolean trial) throws Exception {
        // Every setting the app reads at run time goes into assets/web2app.json; extractTemplate
        // skips the template's copy so only this one is packed.
        Path assets = module.resolve("assets");
        Files.createDirectories(assets);
        boolean local = "local".equals(p.siteType);

        JsonObject j = new JsonObject();
        j.addProperty("siteType", local ? "local" : "url");
        // A local site stores an empty url, so the app relies on siteType and localIndex.
        j.addProperty("url", local ? "" : p.url.trim());
        j.addProperty("localIndex", blank(p.localIndex) ? "index.html" : p.localIndex.trim());
        j.addProperty("orientation", p.orientation);

        JsonArray hosts = new JsonArray();
        // hosts are stored without "www.", so www.example.com and example.com
        // both count as internal
        Set<String> hs = new LinkedHashSet<>();
        if (!local) for (String h : hostVariants(p.url))
            hs.add(h.startsWith("www.") ? h.substring(4) : h);
        if (!blank(p.internalHosts))
            for (String h : p.internalHosts.split("[,;\\s]+")) {
                h = h.trim().toLowerCase(Locale.ROOT).replaceFirst("^https?://", "").replaceAll("/.*$", "");
                if (!h.isEmpty()) hs.add(h.startsWith("www.") ? h.substring(4) : h);
            }
        for (String h : hs) hosts.add(h);
        j.add("internalHosts", hosts);

        j.addProperty("aboutText", nz(p.aboutText));
        j.addProperty("shareText", nz(p.shareText));
        j.addProperty("exitText", nz(p.exitText));
        j.addProperty("offlineTitle", nz(p.offlineTitle));
        j.addProperty("offlineText", nz(p.offlineText));
        // Only retryText gets a default; the other texts are written as "" when null.
        j.addProperty("retryText", blank(p.retryText) ? "Try again" : p.retryText);
        j.addProperty("cacheMode", p.cacheMode);

        JsonObject ua = new JsonObject();
        ua.addProperty("hideWebView", p.uaHideWebView);
        ua.addProperty("hideMobile", p.uaHideMobile);
        ua.addProperty("desktop", p.uaDesktop);
        ua.addProperty("custom", nz(p.uaCustom));
        j.add("ua", ua);
        j.addProperty("customErrorPage", p.customErrorPage);

        JsonObject sp = new JsonObject();
        // A negative splash duration is written as 0.
        sp.addProperty("durationMs", Math.max(0, p.splashMs));
        sp.addProperty("custom", p.splashCustom);
        sp.addProperty("scale", p.splashScale);
        sp.addProperty("bg", p.splashBg);
        j.add("splash", sp);

        j.addProperty("progressStyle", p.progressStyle);

        JsonObject x = new JsonObject();
        x.addProperty("zoom", p.zoom);
        x.addProperty("zoomButtons", p.zoomButtons);
        x.addProperty("scrollbars", p.scrollbars);
        x.addProperty("textSelection", p.textSelection);
        x.addProperty("saveFormData", p.saveFormData);
        x.addProperty("fullScreen", p.fullScreen);
        x.addProperty("jsApis", p.jsApis);
        x.addProperty("httpsOnly", p.httpsOnly);
        x.addProperty("externalUrls", p.externalUrls);
        x.addProperty("confirmExit", p.confirmExit);
        x.addProperty("gpsPrompt", p.gpsPrompt);
        x.addProperty("noScreenshot", p.noScreenshot);
        x.addProperty("fileAccess", p.fileAccess);
        x.addProperty("crossOrigin", p.crossOrigin);
        x.addProperty("toolbar", p.toolbar);
        x.addProperty("liveTitle", p.liveTitle);
        x.addProperty("homeButton", p.homeButton);
        x.addProperty("pullToRefresh", p.pullToRefresh);
        x.addProperty("deepLinking", p.deepLinking);
        x.addProperty("popupBlocker", p.popupBlocker);
        j.add("extras", x);

        JsonObject ads = new JsonObject();
        ads.addProperty("adsenseRegister", p.adsenseInApp);
        ads.addProperty("admob", p.admob);
        ads.addProperty("banner", p.admob ? nz(p.admobBanner).trim() : "");
        ads.addProperty("interstitial", p.admob ? nz(p.admobInterstitial).trim() : "");
        // Written as at least 1 even when AdMob is off.
        ads.addProperty("interstitialEvery", Math.max(1, p.admobInterstitialEvery));
        j.add("ads", ads);

        JsonObject push = new JsonObject();
        push.addProperty("enabled", p.push);
        push.addProperty("askPermission", p.pushAsk);
        push.addProperty("preventOverlap", p.pushPreventOverlap);
        push.addProperty("topic", nz(p.pushTopic).trim());
        j.add("push", push);

        JsonObject d = new JsonObject();
        d.addProperty("enabled", p.drawer);
        d.addProperty("title", nz(p.drawerTitle));
        d.addProperty("subtitle", nz(p.drawerSubtitle));
        JsonArray items = new JsonArray();
        // Drawer items are written only when the drawer is on; otherwise items is an empty array.
        if (p.drawer) for (ProjectConfig.DrawerItem it : p.drawerItems) {
            JsonObject o = new JsonObject();
            o.addProperty("title", nz(it.title));
            o.addProperty("icon", nz(it.icon));
            // An item without an action defaults to "url".
            o.addProperty("action", blank(it.action) ? "url" : it.action);
            o.addProperty("value", nz(it.value));
            items.add(o);
        }
        d.add("items", items);
        j.add("drawer", d);

        JsonObject tr = new JsonObject();
        tr.addProperty("enabled", trial);
        // The L suffix makes the multiplication long; in int, 25 days or more would overflow.
        // Example: 7 days adds 604800000 ms to the build time.
        tr.addProperty("until", trial ? System.currentTimeMillis() + trialApkDays * 86_400_000L : 0L);
        j.add("trial", tr);

        JsonObject col = new JsonObject();
        // The raw colour strings are stored as entered, unlike the parsed values applyColors
        // writes into the resource table.
        col.addProperty("primary", p.colorPrimary);
        col.addProperty("primaryDark", p.colorPrimaryDark);
        col.addProperty("accent", p.colorAccent);
        j.add("colors", col);

        Files.write(assets.resolve("web2app.json"), ProjectIO.toJson(j).getBytes(StandardCharsets.UTF_8));

        if (local) {
            Path src = new File(p.localFolder).toPath();
            Path dst = assets.resolve("www");
            // Single-element arrays let the anonymous visitor update the totals from inside its
            // methods.
            long[] total = {0};
            int[] count = {0};
            Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    String n = dir.getFileName() == null ? "" : dir.getFileName().toString();
                    // Below the root, directories starting with "." and node_modules are skipped
                    // with their whole subtree; dot-files themselves are still copied.
                    if (!dir.equals(src) && (n.startsWith(".") || n.equals("node_modules")))
                        return FileVisitResult.SKIP_SUBTREE;
                    // The relative path is converted to a string before resolving, so it works
                    // even if the source folder is on another file system.
                    Files.createDirectories(dst.resolve(src.relativize(dir).toString()));
                    return FileVisitResult.CONTINUE;
                }
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Files.copy(file, dst.resolve(src.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                    total[0] += attrs.size();
                    count[0]++;
                    return FileVisitResult.CONTINUE;
                }
            });
            // Sizes come from the visited files' attributes; e.g. 2 500 000 bytes show as 2441 KB.
            log.line("     Local website: " + count[0] + " files, " + (total[0] / 1024) + " KB");
            // Warns only; a large local site does not stop the build.
            if (total[0] > 140L * 1024 * 1024)
                result.warnings.add("The local website is larger than 140 MB. Google Play limits the base app "
                        + "to 200 MB (compressed download).");
        }
        if (p.customErrorPage) {
            Path dst = assets.resolve("error");
            Files.createDirectories(dst);
            // The custom error page is always stored as assets/error/index.html, whatever its
            // original name.
            Files.copy(new File(p.errorPagePath).toPath(), dst.resolve("index.html"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static String nz(String s) { return s == null ? "" : s; }

    // ---- signing ----

    private void signJar(File in, File out, Keystores.Signer signer) throws Exception {
        // The signer's certificate chain becomes the CertPath that JarSigner embeds in the
        // signature.
        CertPath path = CertificateFactory.getInstance("X.509").generateCertPath(signer.chain);
        // Signer names are built from the alias: e.g. "my-release key" becomes "MY-RELEASE_KEY",
        // then "MY-RELEA" after cutting to 8 characters; an empty result becomes "CERT".
        String name = signer.alias.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9_-]", "_");
        if (name.isEmpty()) name = "CERT";
        if (name.length() > 8) name = name.substring(0, 8);
        JarSigner js = new JarSigner.Builder(signer.key, path)
                .digestAlgorithm("SHA-256")
                .signatureAlgorithm(JarSigner.Builder.getDefaultSignatureAlgorithm(signer.key))
                .signerName(name)
                .build();
        // Signing writes to a temporary file first; if sign throws, the move is skipped and an
        // existing output file keeps its old content.
        File tmp = new File(out.getParentFile(), out.getName() + ".tmp");
        try (ZipFile zf = new ZipFile(in); OutputStream os = Files.newOutputStream(tmp.toPath())) {
            js.sign(zf, os);
        }
        Files.move(tmp.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Verifies the APK signature, checks the signer certificate and logs which schemes signed it. */
    private void verifyApk(File apk, Keystores.Signer signer) throws Exception {
        // The first signer certificate must equal the loaded signer's certificate, so a verified
        // APK signed by another key still fails.
        ApkVerifier.Result r = new ApkVerifier.Builder(apk).build().verify();
        if (!r.isVerified()) {
            StringBuilder sb = new StringBuilder("The APK signature did not verify:");
            // Each verifier error is appended on its own line of the exception message.
            for (ApkVerifier.IssueWithParams i : r.getErrors()) sb.append("\n - ").append(i);
            throw new IllegalStateException(sb.toString());
        }
        List<X509Certificate> certs = r.getSignerCertificates();
        if (certs.isEmpty() || !certs.get(0).equals(signer.cert()))
            throw new IllegalStateException("The APK is signed with an unexpected certificate.");
        List<String> schemes = new ArrayList<>();
        if (r.isVerifiedUsingV1Scheme()) schemes.add("v1");
        if (r.isVerifiedUsingV2Scheme()) schemes.add("v2");
        if (r.isVerifiedUsingV3Scheme()) schemes.add("v3");
        log.line("     Signature verified (" + String.join(" + ", schemes) + ")");
    }

    // ---- helpers ----

    private static String safeName(String s) {
        // Strips characters not allowed in file names and collapses whitespace, e.g. " My: App "
        // becomes "My App"; an empty result becomes "app".
        String n = s == null ? "" : s.trim().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "").replaceAll("\\s+", " ");
        return n.isEmpty() ? "app" : n;
    }

    /**
     * Only regular files become entries, so empty directories are dropped from the module zip.
     */
    private static void zipDirectory(Path dir, Path zip) throws IOException {
        try (ZipOutputStream zo = new ZipOutputStream(Files.newOutputStream(zip));
             Stream<Path> s = Files.walk(dir)) {
            List<Path> files = new ArrayList<>();
            s.filter(Files::isRegularFile).forEach(files::add);
            // Sorting by path gives the same entry order on every run and file system.
            files.sort(null);
            for (Path f : files) {
                // Windows separators are replaced because zip entry names use forward slashes.
                zo.putNextEntry(new ZipEntry(dir.relativize(f).toString().replace('\\', '/')));
                Files.copy(f, zo);
                zo.closeEntry();
            }
        }
    }

    /**
     * Files.walk lists parents before children, so deleting in reverse order empties each
     * directory before removing it. Any failure is ignored, leaving leftovers instead of hiding
     * the build's own result or exception.
     */
    private static void deleteTree(Path root) {
        try (Stream<Path> s = Files.walk(root)) {
            List<Path> all = new ArrayList<>();
            s.forEach(all::add);
            for (int i = all.size() - 1; i >= 0; i--) {
                try { Files.deleteIfExists(all.get(i)); } catch (IOException ignored) {}
            }
        } catch (IOException ignored) {}
    }
}
