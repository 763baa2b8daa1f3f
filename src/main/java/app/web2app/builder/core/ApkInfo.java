/*
 * Reads what "Compare with old APK" needs from an existing APK: label, package, version and
 * target SDK through "aapt2 dump badging" (aapt2 from the program's tools folder, as BuildEngine
 * uses it), and the signer certificates through the apksig that bundletool bundles.
 */
package app.web2app.builder.core;

import shadow.bundletool.com.android.apksig.ApkVerifier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApkInfo {

    public String label = "", packageName = "", versionName = "", targetSdk = "";
    public int versionCode;
    /** Signer certificates; empty for an unsigned APK. */
    public List<X509Certificate> certs = new ArrayList<>();

    private ApkInfo() { }

    public static ApkInfo read(File apk, File appDir) throws Exception {
        if (!apk.isFile()) throw new IllegalArgumentException("File not found: " + apk);
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Platforms are checked in order: a lower-cased os.name containing "win" picks windows,
        // then "mac" picks osx, and any other name falls back to linux.
        File aapt2 = new File(appDir, "tools/" + (os.contains("win") ? "windows/aapt2.exe"
                : os.contains("mac") ? "osx/aapt2" : "linux/aapt2"));
        if (!aapt2.isFile()) throw new IllegalStateException("Build tool missing: " + aapt2);
        // Stderr is merged into stdout so only one stream has to be drained. Reading it to the end
        // before waitFor keeps aapt2 from stalling on a full pipe.
        Process p = new ProcessBuilder(aapt2.getAbsolutePath(), "dump", "badging", apk.getAbsolutePath())
                .redirectErrorStream(true).start();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = p.getInputStream()) { in.transferTo(buf); }
        String out = buf.toString(StandardCharsets.UTF_8);
        ApkInfo i = new ApkInfo();
        // A non-zero exit and a missing package line both count as unreadable, so the name is
        // extracted before the exit check.
        i.packageName = find(out, "^package: name='([^']*)'");
        if (p.waitFor() != 0 || i.packageName.isEmpty())
            throw new IllegalArgumentException(apk.getName() + " is not an Android app (APK) that can be read.");
        // The lazy .*? lets versionCode and versionName match anywhere on the package line. A
        // missing or non-numeric code becomes 0.
        i.versionCode = Licence.intOf(find(out, "^package: .*?versionCode='([^']*)'"), 0);
        i.versionName = find(out, "^package: .*?versionName='([^']*)'");
        i.targetSdk = find(out, "^targetSdkVersion:'([^']*)'");
        i.label = find(out, "^application-label:'([^']*)'");
        // This is a fallback to the label on the application line when no application-label line
        // exists.
        if (i.label.isEmpty()) i.label = find(out, "^application: label='([^']*)'");
        i.certs.addAll(new ApkVerifier.Builder(apk).build().verify().getSignerCertificates());
        return i;
    }

    /**
     * MULTILINE makes ^ match at every line start, so each pattern anchors to one badging line.
     * The first match's group 1 is returned, or "" when nothing matches.
     */
    private static String find(String text, String regex) {
        Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
        return m.find() ? m.group(1) : "";
    }
}
