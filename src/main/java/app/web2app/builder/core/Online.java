/*
 * Talks to the producer's website (Main.website()): activates a licence key (ACK-...) and makes
 * the silent check for a new version, a notice, a blocked computer and a licence sent for the
 * saved key. JSON over HTTP with short time-outs. A licence in an answer is a signed code and goes
 * through Licence's own check, so no answer passes without the producer's signature. The answers
 * are saved with the licence state, where Licence.current() reads them.
 */
package app.web2app.builder.core;

import app.web2app.builder.Main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Properties;

public final class Online {

    private Online() { }

    public static final String VERSION = "1.1.1";

    /** The "check my licence and new versions online" switch; on by default. */
    public static boolean enabled() {
        return Boolean.parseBoolean(Licence.load().getProperty("online", "true"));
    }

    public static void setEnabled(boolean on) {
        synchronized (Licence.class) {
            Properties s = Licence.load();
            s.setProperty("online", Boolean.toString(on));
            Licence.save(s);
        }
    }

    /** Dotted-number comparison: "1.2.0" is newer than "1.1.10"; empty or null is never newer. */
    public static boolean isNewer(String candidate, String current) {
        if (candidate == null || candidate.trim().isEmpty()) return false;
        String[] a = candidate.trim().split("\\."), b = current == null ? new String[0] : current.trim().split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? Licence.intOf(a[i].replaceAll("\\D.*", ""), 0) : 0;
            int y = i < b.length ? Licence.intOf(b[i].replaceAll("\\D.*", ""), 0) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    /** Licence keys start with ACK-; everything else is an offline code for Licence.activate. */
    public static boolean looksLikeKey(String s) {
        return s != null && s.trim().toUpperCase().startsWith("ACK-");
    }

    /** Activates a licence key online; "" on success, else the reason to show. */
    public static String activateKey(String key) {
        JsonObject req = request();
        req.addProperty("key", key.trim());
        JsonObject ans;
        try { ans = post("/api/activate", req); } catch (Exception e) { return unreachable(e); }
        if (!ans.has("ok") || !ans.get("ok").getAsBoolean() || !ans.has("licence"))
            return text(ans, "reason").isEmpty() ? "The licence key was not accepted." : text(ans, "reason");
        try {
            Licence.install(text(ans, "licence"), true);
        } catch (Exception e) {
            return e.getMessage();
        }
        synchronized (Licence.class) {
            Properties s = Licence.load();
            s.setProperty("key", key.trim());
            Licence.save(s);
        }
        return "";
    }

    /**
     * The silent check: saves the answer's update, notice, blocked flag, trial length and any
     * signed licence. "" on success (the Licence window's check treats only "" as success),
     * else the reason; asks nothing when checks are off.
     */
    public static String refresh() {
        if (!enabled()) return "Online checks are switched off (Licence window).";
        JsonObject req = request();
        req.addProperty("key", Licence.load().getProperty("key", ""));
        JsonObject ans;
        try { ans = post("/api/check", req); } catch (Exception e) { return unreachable(e); }
        String problem = "";
        if (!text(ans, "licence").isEmpty()) {
            try { Licence.install(text(ans, "licence"), true); } catch (Exception e) { problem = e.getMessage(); }
        }
        synchronized (Licence.class) {
            Properties s = Licence.load();
            JsonObject up = ans.has("update") && ans.get("update").isJsonObject() ? ans.getAsJsonObject("update") : new JsonObject();
            JsonObject no = ans.has("notice") && ans.get("notice").isJsonObject() ? ans.getAsJsonObject("notice") : new JsonObject();
            s.setProperty("updateVersion", text(up, "version"));
            s.setProperty("updateUrl", text(up, "url"));
            s.setProperty("updateNotes", text(up, "notes"));
            s.setProperty("noticeText", text(no, "text"));
            s.setProperty("noticeUrl", text(no, "url"));
            s.setProperty("blocked", Boolean.toString(ans.has("blocked") && ans.get("blocked").getAsBoolean()));
            if (ans.has("trialApkDays")) s.setProperty("trialApkDays", text(ans, "trialApkDays"));
            Licence.save(s);
        }
        return problem;
    }

    private static JsonObject request() {
        JsonObject o = new JsonObject();
        o.addProperty("cid", Licence.computerId());
        o.addProperty("version", VERSION);
        o.addProperty("os", System.getProperty("os.name") + " " + System.getProperty("os.version"));
        return o;
    }

    private static JsonObject post(String path, JsonObject body) throws Exception {
        HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
        HttpResponse<String> r = http.send(HttpRequest.newBuilder(URI.create(Main.website() + path))
                .timeout(Duration.ofSeconds(10)).header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString());
        if (r.statusCode() != 200) throw new IllegalStateException("the server answered HTTP " + r.statusCode());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    private static String unreachable(Exception e) {
        return "Could not reach " + Main.website().replaceFirst("^https?://", "") + " ("
                + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()) + ").";
    }

    private static String text(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
