/*
 * Stand-in for the SIMCAT OpenWrt router gateway, the outside server the router screen
 * (ManagementActivity / GatewayScreen / GatewayClient) talks to. It answers the gateway HTTP API
 * (/v1 reader endpoints, /v2 multi-CPE endpoints) from its own in-memory state on 127.0.0.1,
 * checks the Authorization header (Bearer <pairing token> or Passport <session>), and sends the
 * signed UDP discovery beacon to 127.0.0.1:17815. It also serves the direct Ethernet CPE bridge
 * (CpeBridge) that the engine stand-in (stubs.engine.EthCpeMode) speaks to.
 *
 * Start: java -cp <class path> stubs.gateway.GatewayStandIn [--port 17812] [--bridge-port 18080]
 *        [--token <pairing token, >= 32 chars>] [--session <Passport session>]
 *        [--bridge-token <ESIM_BRIDGE_TOKEN>] [--beacon-secret <Passport token>]
 * then type http://127.0.0.1:17812 as the gateway address and the token as the pairing key.
 */
package stubs.gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayStandIn {
    public static final int DEFAULT_PORT = 17812;

    /** A profile held by an eUICC in one of the gateway's readers. */
    public static final class ReaderProfile {
        public final String ref;
        public final String iccid;
        public String name;
        public String state;

        ReaderProfile(String ref, String iccid, String name, String state) {
            this.ref = ref;
            this.iccid = iccid;
            this.name = name;
            this.state = state;
        }
    }

    public static final class Reader {
        public final String id;
        public final String name;
        public final List<ReaderProfile> profiles = new ArrayList<>();

        Reader(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /** A profile on the eSIM chip of one CPE behind the gateway. */
    public static final class CpeProfile {
        public final String iccid;
        public final String name;
        public String nickname;
        public boolean enabled;

        CpeProfile(String iccid, String name, String nickname, boolean enabled) {
            this.iccid = iccid;
            this.name = name;
            this.nickname = nickname;
            this.enabled = enabled;
        }
    }

    public static final class Cpe {
        public final String id;
        public final String name;
        public final String vendor;
        public final String host;
        public final int port;
        public final String eid;
        public boolean online;
        public int refreshes;
        public boolean quotaReconciled;
        public final List<CpeProfile> profiles = new ArrayList<>();
        public final List<String> notifications = new ArrayList<>();

        Cpe(String id, String name, String vendor, String host, int port, String eid, boolean online) {
            this.id = id;
            this.name = name;
            this.vendor = vendor;
            this.host = host;
            this.port = port;
            this.eid = eid;
            this.online = online;
        }
    }

    // Gateway identity and credentials
    public final String gatewayId;
    public final String name;
    public final String pairingToken;
    public final String passportSession;
    // Reader state
    public final Map<String, Reader> readers = new LinkedHashMap<>();
    public String selectedReader = "";
    public String downloadState = "idle";
    public String downloadPhase = "";
    // Multi-CPE state
    public final Map<String, Cpe> cpes = new LinkedHashMap<>();
    public boolean forwardEnabled = true;
    public boolean forwardActive;
    public boolean forwardDryRun;
    public int forwardReconciles;
    public String proxyGuardMode = "off";
    public int proxyGuardBlocked;
    public long proxyGuardEvents;
    public int discoveryScans;
    public final List<String> smsInbox = new ArrayList<>();
    // Counts every request, so tests can see that the gateway was reached.
    public int requestCount;
    private int issued;

    private HttpServer server;
    private BeaconSender beacon;
    public CpeBridge bridge;

    public GatewayStandIn(String gatewayId, String name, String pairingToken, String passportSession) {
        this.gatewayId = gatewayId;
        this.name = name;
        this.pairingToken = pairingToken;
        this.passportSession = passportSession;
    }

    public synchronized Reader addReader(String id, String readerName) {
        Reader reader = new Reader(id, readerName);
        readers.put(id, reader);
        return reader;
    }

    public synchronized ReaderProfile addReaderProfile(String readerId, String iccid, String profileName, boolean enabled) {
        ReaderProfile profile = new ReaderProfile("ref-" + iccid, iccid, profileName, enabled ? "enabled" : "disabled");
        readers.get(readerId).profiles.add(profile);
        return profile;
    }

    public synchronized Cpe addCpe(String id, String cpeName, String vendor, String host, int port, String eid, boolean online) {
        Cpe cpe = new Cpe(id, cpeName, vendor, host, port, eid, online);
        cpes.put(id, cpe);
        return cpe;
    }

    public synchronized CpeProfile addCpeProfile(String cpeId, String iccid, String profileName, boolean enabled) {
        CpeProfile profile = new CpeProfile(iccid, profileName, "", enabled);
        cpes.get(cpeId).profiles.add(profile);
        return profile;
    }

    public synchronized ReaderProfile readerProfile(String readerId, String iccid) {
        Reader reader = readers.get(readerId);
        if (reader != null) {
            for (ReaderProfile p : reader.profiles) if (p.iccid.equals(iccid)) return p;
        }
        return null;
    }

    public synchronized CpeProfile cpeProfile(String cpeId, String iccid) {
        Cpe cpe = cpes.get(cpeId);
        if (cpe != null) {
            for (CpeProfile p : cpe.profiles) if (p.iccid.equals(iccid)) return p;
        }
        return null;
    }

    /** Starts the HTTP API on 127.0.0.1:port (0 picks a free port) and returns the bound port. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The address to type into the screen's gateway field. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** Sends the signed LAN beacon to 127.0.0.1:beaconPort every intervalMs, keyed by secret. */
    public synchronized void startBeacon(String secret, int beaconPort, int intervalMs) {
        beacon = new BeaconSender(this, secret, beaconPort, intervalMs);
        beacon.start();
    }

    public synchronized void stop() {
        if (beacon != null) beacon.interrupt();
        if (server != null) server.stop(0);
        if (bridge != null) bridge.stop();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String reply;
        try {
            byte[] raw = readAll(exchange.getRequestBody());
            String body = new String(raw, StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod().toUpperCase();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if ("POST".equals(method) && override != null) method = override.toUpperCase();
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            synchronized (this) {
                requestCount++;
                if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    status = 401;
                    reply = error("unauthorized");
                } else {
                    Object[] result = route(method, path, query, body.isEmpty() ? new JSONObject() : new JSONObject(body));
                    status = (Integer) result[0];
                    reply = result[1].toString();
                }
            }
        } catch (JSONException e) {
            status = 400;
            reply = error("bad_json");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        exchange.close();
    }

    private boolean authorized(String header) {
        if (header == null) return false;
        if (pairingToken != null && header.equals("Bearer " + pairingToken)) return true;
        return passportSession != null && !passportSession.isEmpty() && header.equals("Passport " + passportSession);
    }

    private Object[] route(String method, String path, Map<String, String> query, JSONObject in) throws JSONException {
        String[] seg = path.split("/");
        switch (method + " " + path) {
            case "GET /v1/status": {
                JSONArray caps = new JSONArray().put("cpegw");
                return ok(new JSONObject().put("version", "simcat.gateway/v2").put("paired", true).put("name", name)
                        .put("gateway_id", gatewayId).put("capabilities", caps));
            }
            case "GET /v1/readers": {
                JSONArray list = new JSONArray();
                for (Reader r : readers.values()) list.put(new JSONObject().put("id", r.id).put("name", r.name));
                return new Object[]{200, list};
            }
            case "POST /v1/select": {
                String id = in.optString("reader", "");
                if (!readers.containsKey(id)) return fail(404, "unknown_reader");
                selectedReader = id;
                return ok(new JSONObject().put("reader", id).put("selected", true));
            }
            case "POST /v1/read": {
                Reader reader = readers.get(selectedReader);
                if (reader == null) return fail(409, "no_reader_selected");
                JSONArray list = new JSONArray();
                for (ReaderProfile p : reader.profiles) {
                    list.put(new JSONObject().put("ref", p.ref).put("iccid", p.iccid).put("name", p.name).put("state", p.state));
                }
                return ok(new JSONObject().put("reader", reader.id).put("profiles", list));
            }
            case "POST /v1/manage/toggle":
            case "POST /v1/manage/switch":
            case "POST /v1/manage/delete":
                return manageReaderProfile(seg[3], in);
            case "POST /v1/manage/download":
                return downloadToReader(in.optString("activationCode", ""), in.optBoolean("confirm"));
            case "POST /v1/manage/download/cancel":
                downloadState = "cancelled";
                downloadPhase = "";
                return ok(new JSONObject().put("state", downloadState));
            case "GET /v2/devices": {
                JSONArray items = new JSONArray();
                for (Cpe c : cpes.values()) {
                    items.put(new JSONObject().put("device_id", c.id).put("name", c.name).put("vendor", c.vendor).put("online", c.online)
                            .put("endpoint", new JSONObject().put("host", c.host).put("port", c.port)));
                }
                return ok(data(new JSONObject().put("items", items).put("page", parseInt(query.get("page"), 1)).put("total", cpes.size())));
            }
            case "GET /v2/forward/status": {
                int online = 0;
                for (Cpe c : cpes.values()) if (c.online) online++;
                return ok(data(new JSONObject().put("enabled", forwardEnabled).put("active", forwardActive).put("dry_run", forwardDryRun)
                        .put("links_enabled", online).put("links_total", cpes.size()).put("policies_enabled", forwardActive ? online : 0)));
            }
            case "GET /v2/proxy-guard/status":
                return ok(data(new JSONObject().put("mode", proxyGuardMode).put("blocked_count", proxyGuardBlocked).put("events_total", proxyGuardEvents)));
            case "PUT /v2/proxy-guard/policy": {
                String mode = in.optString("mode", "");
                if (!mode.matches("off|audit|enforce|strict")) return fail(400, "invalid_mode");
                if (!in.optBoolean("confirm")) return fail(400, "confirm_required");
                proxyGuardMode = mode;
                proxyGuardEvents++;
                return ok(data(new JSONObject().put("mode", mode)));
            }
            case "POST /v2/discovery/scan":
                discoveryScans++;
                return ok(data(new JSONObject().put("scan", discoveryScans).put("known", cpes.size())));
            case "POST /v2/forward/reconcile":
                forwardReconciles++;
                forwardActive = forwardEnabled;
                return ok(data(new JSONObject().put("active", forwardActive).put("reconciles", forwardReconciles)));
            case "GET /v2/operations/sms": {
                JSONArray items = new JSONArray();
                for (String sms : smsInbox) items.put(sms);
                return ok(data(new JSONObject().put("items", items)));
            }
            case "GET /v2/operations/plans": {
                JSONArray items = new JSONArray();
                for (Cpe c : cpes.values()) {
                    items.put(new JSONObject().put("device_id", c.id).put("profiles", c.profiles.size()).put("reconciled", c.quotaReconciled));
                }
                return ok(data(new JSONObject().put("items", items)));
            }
            case "POST /v2/esim/downloads":
                return downloadToCpe(query.get("device_id"), in.optString("activation_code", ""));
            case "GET /v2/esim/profiles": {
                Cpe cpe = cpes.get(query.get("device_id"));
                if (cpe == null) return fail(404, "unknown_device");
                JSONArray list = new JSONArray();
                for (CpeProfile p : cpe.profiles) {
                    JSONObject item = new JSONObject().put("iccid", p.iccid).put("name", p.name).put("enabled", p.enabled)
                            .put("state", p.enabled ? "enabled" : "disabled");
                    if (!p.nickname.isEmpty()) item.put("nickname", p.nickname);
                    list.put(item);
                }
                return ok(data(new JSONObject().put("profiles", list)));
            }
            case "GET /v2/esim/chip/info": {
                Cpe cpe = cpes.get(query.get("device_id"));
                if (cpe == null) return fail(404, "unknown_device");
                return ok(data(new JSONObject().put("device_id", cpe.id).put("eid", cpe.eid).put("profiles", cpe.profiles.size())));
            }
            case "GET /v2/esim/notifications": {
                Cpe cpe = cpes.get(query.get("device_id"));
                if (cpe == null) return fail(404, "unknown_device");
                JSONArray items = new JSONArray();
                for (String n : cpe.notifications) items.put(n);
                return ok(data(new JSONObject().put("items", items)));
            }
            case "POST /v2/esim/connectivity/test": {
                Cpe cpe = cpes.get(query.get("device_id"));
                if (cpe == null) return fail(404, "unknown_device");
                // The stand-in reaches nothing outside; it reports the uplink as the CPE's state.
                return ok(data(new JSONObject().put("target", in.optString("target")).put("reachable", cpe.online)));
            }
            default:
                break;
        }
        // Paths with ids: /v2/devices/{id}/actions/refresh, /v2/operations/plans/{id}/reconcile,
        // /v2/esim/profiles/{iccid}[/enable|/disable]
        if (seg.length == 6 && "POST".equals(method) && path.startsWith("/v2/devices/") && path.endsWith("/actions/refresh")) {
            Cpe cpe = cpes.get(seg[3]);
            if (cpe == null) return fail(404, "unknown_device");
            cpe.refreshes++;
            return ok(data(new JSONObject().put("device_id", cpe.id).put("queued", true)));
        }
        if (seg.length == 6 && "POST".equals(method) && path.startsWith("/v2/operations/plans/") && path.endsWith("/reconcile")) {
            Cpe cpe = cpes.get(seg[4]);
            if (cpe == null) return fail(404, "unknown_device");
            if (!in.optBoolean("confirm")) return fail(400, "confirm_required");
            cpe.quotaReconciled = true;
            return ok(data(new JSONObject().put("device_id", cpe.id).put("reconciled", true)));
        }
        if (path.startsWith("/v2/esim/profiles/") && (seg.length == 5 || seg.length == 6)) {
            return manageCpeProfile(method, seg[4], seg.length == 6 ? seg[5] : "", query.get("device_id"), in);
        }
        return fail(404, "not_found");
    }

    private Object[] manageReaderProfile(String action, JSONObject in) throws JSONException {
        Reader reader = readers.get(selectedReader);
        if (reader == null) return fail(409, "no_reader_selected");
        if (!in.optBoolean("confirm")) return fail(400, "confirm_required");
        ReaderProfile target = null;
        for (ReaderProfile p : reader.profiles) if (p.ref.equals(in.optString("ref"))) target = p;
        if (target == null) return fail(404, "unknown_profile");
        String reason;
        switch (action) {
            case "toggle":
                if (in.optBoolean("enable")) {
                    for (ReaderProfile p : reader.profiles) p.state = "disabled";
                    target.state = "enabled";
                } else {
                    target.state = "disabled";
                }
                reason = target.name + " " + target.state;
                break;
            case "switch":
                for (ReaderProfile p : reader.profiles) p.state = "disabled";
                target.state = "enabled";
                reason = "switched to " + target.name;
                break;
            default:
                // An eUICC refuses to delete the enabled profile.
                if ("enabled".equals(target.state)) return fail(409, "profile_enabled");
                reader.profiles.remove(target);
                reason = target.name + " deleted";
                break;
        }
        return ok(new JSONObject().put("state", "done").put("reason", reason));
    }

    private Object[] downloadToReader(String code, boolean confirm) throws JSONException {
        Reader reader = readers.get(selectedReader);
        if (reader == null) return fail(409, "no_reader_selected");
        if (!confirm) return fail(400, "confirm_required");
        String[] parts = code.split("\\$");
        if (parts.length < 3 || !"LPA:1".equals(parts[0]) || parts[1].isEmpty() || parts[2].isEmpty()) {
            downloadState = "failed";
            downloadPhase = "invalid_activation_code";
            return ok(new JSONObject().put("state", downloadState).put("phase", downloadPhase));
        }
        String iccid = nextIccid();
        reader.profiles.add(new ReaderProfile("ref-" + iccid, iccid, parts[2], "disabled"));
        downloadState = "completed";
        downloadPhase = "installed " + iccid + " from " + parts[1];
        return ok(new JSONObject().put("state", downloadState).put("phase", downloadPhase));
    }

    private Object[] downloadToCpe(String cpeId, String code) throws JSONException {
        Cpe cpe = cpes.get(cpeId);
        if (cpe == null) return fail(404, "unknown_device");
        String[] parts = code.split("\\$");
        if (parts.length < 3 || !"LPA:1".equals(parts[0]) || parts[1].isEmpty() || parts[2].isEmpty()) {
            return fail(400, "invalid_activation_code");
        }
        String iccid = nextIccid();
        cpe.profiles.add(new CpeProfile(iccid, parts[2], "", false));
        cpe.notifications.add("install " + iccid);
        return ok(data(new JSONObject().put("device_id", cpe.id).put("iccid", iccid).put("queued", true)));
    }

    private Object[] manageCpeProfile(String method, String iccid, String action, String cpeId, JSONObject in) throws JSONException {
        Cpe cpe = cpes.get(cpeId);
        if (cpe == null) return fail(404, "unknown_device");
        CpeProfile target = null;
        for (CpeProfile p : cpe.profiles) if (p.iccid.equals(iccid)) target = p;
        if (target == null) return fail(404, "unknown_profile");
        if ("POST".equals(method) && "enable".equals(action)) {
            if (!in.optBoolean("confirm")) return fail(400, "confirm_required");
            for (CpeProfile p : cpe.profiles) p.enabled = false;
            target.enabled = true;
            cpe.notifications.add("enable " + iccid);
        } else if ("POST".equals(method) && "disable".equals(action)) {
            // Disabling and deleting are confirmed by repeating the ICCID.
            if (!iccid.equals(in.optString("confirm"))) return fail(400, "confirm_required");
            target.enabled = false;
            cpe.notifications.add("disable " + iccid);
        } else if ("DELETE".equals(method) && action.isEmpty()) {
            if (!iccid.equals(in.optString("confirm"))) return fail(400, "confirm_required");
            if (target.enabled) return fail(409, "profile_enabled");
            cpe.profiles.remove(target);
            cpe.notifications.add("delete " + iccid);
        } else if ("PATCH".equals(method) && action.isEmpty()) {
            String nickname = in.optString("name", "");
            if (nickname.isEmpty() || nickname.length() > 64) return fail(400, "invalid_name");
            target.nickname = nickname;
        } else {
            return fail(405, "method_not_allowed");
        }
        return ok(data(new JSONObject().put("iccid", iccid).put("enabled", target.enabled).put("nickname", target.nickname)));
    }

    private String nextIccid() {
        issued++;
        return String.format("8999%015d", issued);
    }

    private static JSONObject data(JSONObject inner) throws JSONException {
        return new JSONObject().put("data", inner);
    }

    private static Object[] ok(JSONObject body) {
        return new Object[]{200, body};
    }

    private static Object[] fail(int status, String code) {
        return new Object[]{status, error(code)};
    }

    private static String error(String code) {
        return "{\"error\":\"" + code + "\"}";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static int parseInt(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        int bridgePort = CpeBridge.DEFAULT_PORT;
        String token = null;
        String session = null;
        String bridgeToken = "";
        String secret = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--bridge-port": bridgePort = Integer.parseInt(args[i + 1]); break;
                case "--token": token = args[i + 1]; break;
                case "--session": session = args[i + 1]; break;
                case "--bridge-token": bridgeToken = args[i + 1]; break;
                case "--beacon-secret": secret = args[i + 1]; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (token == null) {
            // A fresh pairing token per start, printed for the user to type.
            token = java.util.UUID.randomUUID().toString().replace("-", "") + java.util.UUID.randomUUID().toString().replace("-", "");
        }
        GatewayStandIn gateway = new GatewayStandIn("gw-loopback", "SIMCAT OpenWrt (stand-in)", token, session);
        gateway.addReader("usb-0", "USB eUICC reader 0");
        gateway.addReaderProfile("usb-0", "8949000000000000011", "Travel data", true);
        gateway.addReaderProfile("usb-0", "8949000000000000029", "Home", false);
        gateway.addReader("usb-1", "USB eUICC reader 1");
        gateway.addCpe("cpe-1", "Living room CPE", "Quectel", "127.0.0.1", bridgePort, "89049032000000000000000000000123", true);
        gateway.addCpeProfile("cpe-1", "8944000000000000037", "Operator A", true);
        gateway.addCpeProfile("cpe-1", "8944000000000000045", "Operator B", false);
        gateway.smsInbox.add("cpe-1: welcome to Operator A");
        int bound = gateway.start(port);
        gateway.bridge = new CpeBridge(bridgeToken, "89049032000000000000000000000456");
        gateway.bridge.addProfile("8933000000000000051", "Bridge profile 1", true);
        gateway.bridge.addProfile("8933000000000000069", "Bridge profile 2", false);
        int bridgeBound = gateway.bridge.start(bridgePort);
        if (secret != null) gateway.startBeacon(secret, BeaconSender.BEACON_PORT, 500);
        System.out.println("gateway stand-in on http://127.0.0.1:" + bound + " pairing token " + token);
        System.out.println("Ethernet CPE bridge stand-in on http://127.0.0.1:" + bridgeBound + " token '" + bridgeToken + "'");
        Thread.currentThread().join();
    }
}
