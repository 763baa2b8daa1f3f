/*
 * The builder's licence: a 7-day free trial that starts on first use, offline licence codes
 * (AC1-...) signed by the producer, and the state the last online answer left (update and notice
 * texts, a blocked flag, a licence sent for an online key). Everything is kept in licence.properties
 * beside the settings file in the home folder (~/.apkcrafter).
 *
 * STAND-IN KEY: the producer's public key is not part of this source. PRODUCER_KEY below is a
 * stand-in Ed25519 public key whose private half was thrown away when it was made and is kept
 * nowhere, so no licence code can pass the check, and every code is refused.
 */
package app.web2app.builder.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Properties;

public final class Licence {

    private Licence() { }

    public enum State { TRIAL, TRIAL_EXPIRED, LICENSED, LICENCE_EXPIRED, BLOCKED, NEEDS_ONLINE }

    /** Stand-in for the producer's public key (X.509, Ed25519); see the top of this file. */
    private static final String PRODUCER_KEY = "MCowBQYDK2VwAyEAHO1p1C4suVSHWCogwzhb5V6XyXgjnvuxPxgJyjnnwqA=";
    static final int TRIAL_DAYS = 7;
    /** A licence that came from an online key must be confirmed online at least this often. */
    static final int ONLINE_GRACE_DAYS = 30;
    private static final long DAY = 24L * 3600_000L;

    /** What the window, the dialogs and BuildEngine need to know about the licence. */
    public static final class Info {
        public State state = State.TRIAL;
        public String name = "", plan = "";
        public int daysLeft;
        /** Days a trial-built app keeps working; the producer's answer may change it. */
        public int trialApkDays = 7;
        public String updateVersion = "", updateUrl = "", updateNotes = "";
        public String noticeText = "", noticeUrl = "";
        /** End date of an installed licence (yyyy-MM-dd), empty without one. */
        String until = "";

        public Info() { }

        /** One line, without a final full stop. */
        public String summary() {
            switch (state) {
                case TRIAL: return "Free trial: " + daysLeft + (daysLeft == 1 ? " day" : " days") + " left";
                case TRIAL_EXPIRED: return "The 7-day free trial has ended";
                case LICENSED: return "Licensed" + (plan.isEmpty() ? "" : " (" + plan + ")") + " until " + until;
                case LICENCE_EXPIRED: return "Licence expired on " + until;
                case BLOCKED: return "This computer is blocked";
                default: return "Licence needs an online check";
            }
        }

        public boolean canBuildApk() { return state == State.TRIAL || state == State.LICENSED; }

        /** The free trial builds APK files only. */
        public boolean canBuildAab() { return state == State.LICENSED; }

        public boolean isTrial() { return state == State.TRIAL; }
    }

    /** The licence state as the saved files give it now; starts the trial on first use. */
    public static synchronized Info current() {
        Properties s = load();
        long now = System.currentTimeMillis();
        if (s.getProperty("trialStart") == null) {
            s.setProperty("trialStart", Long.toString(now));
            save(s);
        }
        Info li = new Info();
        li.trialApkDays = intOf(s.getProperty("trialApkDays"), 7);
        li.updateVersion = s.getProperty("updateVersion", "");
        li.updateUrl = s.getProperty("updateUrl", "");
        li.updateNotes = s.getProperty("updateNotes", "");
        li.noticeText = s.getProperty("noticeText", "");
        li.noticeUrl = s.getProperty("noticeUrl", "");
        String[] lic = null;
        try { if (!s.getProperty("code", "").isEmpty()) lic = verify(s.getProperty("code")); } catch (Exception ignore) { }
        if (Boolean.parseBoolean(s.getProperty("blocked", "false"))) {
            li.state = State.BLOCKED;
        } else if (lic != null) {
            li.name = lic[0];
            li.plan = lic[1];
            li.until = lic[3];
            if (LocalDate.now().isAfter(LocalDate.parse(lic[3]))) li.state = State.LICENCE_EXPIRED;
            else if (Boolean.parseBoolean(s.getProperty("fromKey", "false"))
                    && Boolean.parseBoolean(s.getProperty("online", "true"))
                    && now - longOf(s.getProperty("lastOnline"), 0) > ONLINE_GRACE_DAYS * DAY)
                li.state = State.NEEDS_ONLINE;
            else li.state = State.LICENSED;
        } else {
            long used = Math.max(0, now - longOf(s.getProperty("trialStart"), now));
            li.daysLeft = (int) Math.max(0, TRIAL_DAYS - used / DAY);
            li.state = li.daysLeft > 0 ? State.TRIAL : State.TRIAL_EXPIRED;
        }
        return li;
    }

    /** A short stable ID of this computer and user: three groups of four letters and digits. */
    public static String computerId() {
        String host;
        try { host = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { host = ""; }
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest((System.getProperty("user.name") + "|" + host
                    + "|" + System.getProperty("os.name")).getBytes(StandardCharsets.UTF_8));
            String abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 12; i++) {
                if (i > 0 && i % 4 == 0) sb.append('-');
                sb.append(abc.charAt((h[i] & 0xFF) % abc.length()));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Checks an offline code (AC1-...) and installs it; throws with the reason when refused. */
    public static synchronized Info activate(String code) throws Exception {
        install(code, false);
        return current();
    }

    /** Verifies a signed code and saves it; fromKey marks a licence sent for an online key. */
    static synchronized void install(String code, boolean fromKey) throws Exception {
        String[] lic = verify(code.trim());
        if (!lic[2].equals(computerId()))
            throw new IllegalArgumentException("This licence code is for another computer (" + lic[2] + ").");
        if (LocalDate.now().isAfter(LocalDate.parse(lic[3])))
            throw new IllegalArgumentException("This licence code expired on " + lic[3] + ".");
        Properties s = load();
        s.setProperty("code", code.trim());
        s.setProperty("fromKey", Boolean.toString(fromKey));
        if (fromKey) s.setProperty("lastOnline", Long.toString(System.currentTimeMillis()));
        save(s);
    }

    /**
     * Splits "AC1-payload.signature" (both Base64url) and checks the signature against the
     * producer's key; the payload is "name|plan|computer ID|end date (yyyy-MM-dd)".
     */
    private static String[] verify(String code) throws Exception {
        String[] parts = code.startsWith("AC1-") ? code.substring(4).split("\\.") : new String[0];
        String[] f;
        byte[] payload, sig;
        try {
            payload = Base64.getUrlDecoder().decode(parts[0]);
            sig = Base64.getUrlDecoder().decode(parts[1]);
            f = new String(payload, StandardCharsets.UTF_8).split("\\|", -1);
            LocalDate.parse(f[3]);
        } catch (Exception e) {
            throw new IllegalArgumentException("This is not a valid licence code.");
        }
        PublicKey key = KeyFactory.getInstance("Ed25519")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PRODUCER_KEY)));
        Signature v = Signature.getInstance("Ed25519");
        v.initVerify(key);
        v.update(payload);
        boolean ok;
        try { ok = v.verify(sig); } catch (java.security.SignatureException e) { ok = false; }
        if (!ok) throw new IllegalArgumentException("This licence code was not issued by the producer.");
        return f;
    }

    static File file() {
        return new File(new File(System.getProperty("user.home"), ".apkcrafter"), "licence.properties");
    }

    static synchronized Properties load() {
        Properties p = new Properties();
        File f = file();
        if (f.isFile()) try (InputStream in = new FileInputStream(f)) { p.load(in); } catch (Exception ignore) { }
        return p;
    }

    static synchronized void save(Properties p) {
        File f = file();
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) { p.store(out, null); } catch (Exception ignore) { }
    }

    static int intOf(String s, int def) {
        try { return Integer.parseInt(s.trim()); } catch (Exception e) { return def; }
    }

    private static long longOf(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
    }
}
