/*
 * STAND-IN for the producer's licence and update server, which is not part of this source. It
 * speaks the protocol core.Online uses (JSON over HTTP POST) on 127.0.0.1 and always refuses: it
 * turns down every licence key with a reason and never sends a licence. It reports as newest
 * version the one given on its command line, with optional release notes and a notice.
 *
 *   java stubs/LicenceServer.java PORT NEWEST_VERSION [NOTES] [NOTICE]
 *   java -Dweb2app.website=http://127.0.0.1:PORT -jar target/web2app-builder-1.1.1.jar
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        String version = args[1], notes = args.length > 2 ? args[2] : "", notice = args.length > 3 ? args[3] : "";
        String site = "http://127.0.0.1:" + port;
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/activate", ex -> answer(ex,
                "{\"ok\":false,\"reason\":\"This licence key is not valid (stand-in server: every key is refused).\"}"));
        http.createContext("/api/check", ex -> answer(ex, "{\"update\":{\"version\":" + quote(version)
                + ",\"url\":" + quote(site + "/download") + ",\"notes\":" + quote(notes) + "},"
                + "\"notice\":{\"text\":" + quote(notice) + ",\"url\":" + quote(notice.isEmpty() ? "" : site + "/news")
                + "},\"blocked\":false}"));
        http.start();
        System.out.println("Stand-in licence server on " + site + ", newest version " + version);
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        ex.getRequestBody().readAllBytes();
        byte[] b = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders("POST".equals(ex.getRequestMethod()) ? 200 : 405, b.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }
}
