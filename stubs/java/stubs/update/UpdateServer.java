/*
 * A stand-in for the maker's update server (the endpoint UpdateChecker asks), which cannot be had
 * here. It listens on this machine's loopback over plain HTTP and answers from the releases
 * published to it: GET /update?platform=android&channel=..&version=..[&build=..] with a bearer
 * key gets {"ok":true,"channel_exists":..,"has_update":..,"latest_version":..,"build_number":..,
 * "download_url":..,"changelog":[..]}, has_update comparing the release with the asking version;
 * no key gives 401, a missing channel or version 400.
 *
 * The setting: start() sets the system property simcat.update.url (the endpoint on the loopback
 * port it listens on), which UpdateChecker reads on each check.
 */
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UpdateServer {
    public static final String URL_SETTING = "simcat.update.url";

    private static final class Release {
        final String version;
        final int build;
        final String downloadUrl;
        final List<String> notes;

        Release(String version, int build, String downloadUrl, List<String> notes) {
            this.version = version;
            this.build = build;
            this.downloadUrl = downloadUrl;
            this.notes = notes;
        }
    }

    private final HttpServer server;
    private final Map<String, Release> releases = new HashMap<>();

    private UpdateServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update", this::handle);
        server.start();
    }

    /** Starts a server with no releases and points the update check at it. */
    public static UpdateServer start() throws Exception {
        UpdateServer s = new UpdateServer();
        System.setProperty(URL_SETTING, "http://127.0.0.1:" + s.server.getAddress().getPort() + "/update");
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Makes a release the latest one of its channel. */
    public synchronized void publish(String channel, String version, int build, String downloadUrl, List<String> notes) {
        releases.put(channel, new Release(version, build, downloadUrl, notes));
    }

    private void handle(HttpExchange exchange) {
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                reply(exchange, 401, new JSONObject().put("ok", false).put("message", "unauthorized"));
                return;
            }
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            String channel = query.get("channel");
            String version = query.get("version");
            if (channel == null || version == null) {
                reply(exchange, 400, new JSONObject().put("ok", false).put("message", "channel and version required"));
                return;
            }
            Release release;
            synchronized (this) {
                release = releases.get(channel);
            }
            JSONObject body = new JSONObject().put("ok", true);
            if (release == null) {
                reply(exchange, 200, body.put("channel_exists", false).put("message", "unknown channel"));
                return;
            }
            int build = -1;
            try {
                if (query.containsKey("build")) build = Integer.parseInt(query.get("build"));
            } catch (NumberFormatException ignored) {
            }
            int order = compare(release.version, version);
            boolean newer = order > 0 || (order == 0 && build > 0 && release.build > build);
            body.put("channel_exists", true)
                    .put("has_update", newer)
                    .put("latest_version", release.version)
                    .put("build_number", release.build)
                    .put("download_url", release.downloadUrl)
                    .put("changelog", new JSONArray(release.notes));
            reply(exchange, 200, body);
        } catch (Exception e) {
            exchange.close();
        }
    }

    // Dot-separated numbers compared in turn; a missing or non-numeric part counts as 0.
    private static int compare(String a, String b) {
        String[] x = a.replaceFirst("^[vV]", "").split("[.+-]");
        String[] y = b.replaceFirst("^[vV]", "").split("[.+-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0;
            long q = i < y.length ? number(y[i]) : 0;
            if (p != q) return p > q ? 1 : -1;
        }
        return 0;
    }

    private static long number(String part) {
        try {
            return Long.parseLong(part);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void reply(HttpExchange exchange, int code, JSONObject body) throws Exception {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
