/*
 * Stand-in for the eSIM bridge of a directly cabled Ethernet / USB-C CPE (ESIM_BRIDGE_TOKEN),
 * the device the engine's --ethcpe-request mode (stubs.engine.EthCpeMode) talks to. It keeps the
 * CPE chip's EID and profiles in memory on 127.0.0.1 and answers GET /health, GET /snapshot and
 * POST /apply {action: switch|delete|disable|rename, ref, nickname}, checking the bridge token.
 */
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CpeBridge {
    public static final int DEFAULT_PORT = 18080;

    public static final class Profile {
        public final String ref;
        public final String iccid;
        public String name;
        public boolean enabled;

        Profile(String ref, String iccid, String name, boolean enabled) {
            this.ref = ref;
            this.iccid = iccid;
            this.name = name;
            this.enabled = enabled;
        }
    }

    public final String token;
    public final String eid;
    public final List<Profile> profiles = new ArrayList<>();
    public int requestCount;
    private HttpServer server;

    public CpeBridge(String token, String eid) {
        this.token = token == null ? "" : token;
        this.eid = eid;
    }

    public synchronized Profile addProfile(String iccid, String name, boolean enabled) {
        Profile profile = new Profile("p" + (profiles.size() + 1) + "-" + iccid.substring(iccid.length() - 4), iccid, name, enabled);
        profiles.add(profile);
        return profile;
    }

    public synchronized Profile profile(String iccid) {
        for (Profile p : profiles) if (p.iccid.equals(iccid)) return p;
        return null;
    }

    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            String body = new String(GatewayStandIn.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String route = exchange.getRequestMethod().toUpperCase() + " " + exchange.getRequestURI().getRawPath();
            synchronized (this) {
                requestCount++;
                if (!token.isEmpty() && !("Bearer " + token).equals(auth)) {
                    status = 401;
                    reply = new JSONObject().put("error", "bridge_unauthorized");
                } else if ("GET /health".equals(route)) {
                    reply = new JSONObject().put("health", health());
                } else if ("GET /snapshot".equals(route)) {
                    reply = snapshot();
                } else if ("POST /apply".equals(route)) {
                    JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                    String reason = apply(in.optString("action"), in.optString("ref"), in.optString("nickname", ""));
                    if (reason == null) {
                        status = 409;
                        reply = new JSONObject().put("error", "apply_refused");
                    } else {
                        reply = new JSONObject().put("snapshot", snapshot()).put("reason", reason);
                    }
                } else {
                    status = 404;
                    reply = new JSONObject().put("error", "not_found");
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private String health() {
        int enabled = 0;
        for (Profile p : profiles) if (p.enabled) enabled++;
        return enabled == 1 ? "ok" : enabled == 0 ? "no-active-profile" : "conflict";
    }

    private JSONObject snapshot() throws JSONException {
        JSONArray list = new JSONArray();
        for (Profile p : profiles) {
            list.put(new JSONObject().put("ref", p.ref).put("name", p.name).put("enabled", p.enabled)
                    .put("state", p.enabled ? "enabled" : "disabled")
                    .put("iccid_mask", p.iccid.substring(0, 4) + "\u2022\u2022\u2022\u2022" + p.iccid.substring(p.iccid.length() - 4)));
        }
        return new JSONObject().put("health", health()).put("eid_hash", eidHash()).put("profiles", list);
    }

    private String eidHash() {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(eid.getBytes(StandardCharsets.US_ASCII));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(String.format("%02x", digest[i] & 0xff));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Returns the reason shown to the user, or null when the chip refuses the action. */
    private String apply(String action, String ref, String nickname) {
        Profile target = null;
        for (Profile p : profiles) if (p.ref.equals(ref)) target = p;
        if (target == null) return null;
        switch (action) {
            case "switch":
                for (Profile p : profiles) p.enabled = false;
                target.enabled = true;
                return "Switched to " + target.name;
            case "disable":
                target.enabled = false;
                return "Disabled " + target.name;
            case "delete":
                if (target.enabled) return null;
                profiles.remove(target);
                return "Deleted " + target.name;
            case "rename":
                if (nickname.isEmpty()) return null;
                target.name = nickname;
                return "Renamed to " + nickname;
            default:
                return null;
        }
    }
}
