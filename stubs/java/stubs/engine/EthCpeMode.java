/*
 * Stand-in for the native engine's Ethernet-CPE request mode (libsimcat-engine.so
 * --ethcpe-request): reads one JSON request from stdin, speaks to the CPE's eSIM bridge over HTTP
 * (GET /health, GET /snapshot, POST /apply with "Authorization: Bearer <token>") and writes one
 * JSON reply to stdout, in the form GatewayClient.runEngineRequest reads:
 *   discover -> {"data":[{"endpoint","health"}]}, probing the hint URLs it was given;
 *   inspect  -> {"data":{health, eid_hash, profiles}} or {"error":...};
 *   switch|delete|disable|rename -> {"data":{"snapshot":{...},"reason":...}} or {"error":...}.
 */
package stubs.engine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public final class EthCpeMode {
    private EthCpeMode() {
    }

    public static void run(InputStream in, OutputStream out) throws Exception {
        JSONObject request = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8).trim());
        JSONObject reply = new JSONObject();
        String action = request.optString("action", "");
        String token = request.optString("token", "");
        try {
            switch (action) {
                case "discover": {
                    JSONArray found = new JSONArray();
                    JSONArray hints = request.optJSONArray("hints");
                    int timeout = Math.max(200, request.optInt("timeout_ms", 1800));
                    for (int i = 0; hints != null && i < hints.length(); i++) {
                        String endpoint = trimSlash(hints.optString(i, ""));
                        try {
                            JSONObject health = new JSONObject(call("GET", endpoint + "/health", token, null, timeout));
                            found.put(new JSONObject().put("endpoint", endpoint).put("health", health.optString("health")));
                        } catch (IOException unreachable) {
                            // an endpoint that does not answer is not listed
                        }
                    }
                    reply.put("data", found);
                    break;
                }
                case "inspect":
                    reply.put("data", new JSONObject(call("GET", trimSlash(request.optString("endpoint")) + "/snapshot", token, null, 6000)));
                    break;
                case "switch":
                case "delete":
                case "disable":
                case "rename": {
                    if (!request.optBoolean("confirm")) {
                        reply.put("error", "confirm_required");
                        break;
                    }
                    JSONObject body = new JSONObject().put("action", action).put("ref", request.optString("ref"))
                            .put("nickname", request.optString("nickname", ""));
                    reply.put("data", new JSONObject(call("POST", trimSlash(request.optString("endpoint")) + "/apply", token, body.toString(), 6000)));
                    break;
                }
                default:
                    reply.put("error", "unknown_action");
            }
        } catch (IOException e) {
            reply.put("error", e.getMessage());
        }
        out.write(reply.toString().getBytes(StandardCharsets.UTF_8));
        out.write('\n');
        out.flush();
    }

    private static String trimSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    private static String call(String method, String url, String token, String body, int timeoutMs) throws IOException {
        URI uri = URI.create(url);
        if (!"http".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new IOException("invalid_endpoint");
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs * 3);
            conn.setRequestMethod(method);
            if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream o = conn.getOutputStream()) {
                    o.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException("bridge_rejected_" + code);
            }
            try (InputStream i = conn.getInputStream()) {
                return new String(readAll(i), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) buf.write(chunk, 0, n);
        return buf.toByteArray();
    }
}
