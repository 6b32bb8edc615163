/*
 * Connects to a paired gateway over one of three transports and sends requests to it: plain HTTP
 * over a socket to a private IPv4 address, HTTPS to a remote host, or HTTPS POSTs to a relay that
 * wraps each call in a JSON envelope. connect tries the LAN addresses, then the remote address,
 * then the relay, and keeps the first client whose /v1/status reports paired. request checks the
 * endpoint against an allow-list and then chooses a path by transport, using rawRequest for the
 * socket case. The socket or connection in use is kept in volatile fields so that close can abort
 * it mid-call. The class also verifies signed LAN beacons and runs a bundled native engine
 * process.
 */
package unnamed;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GatewayClient implements AutoCloseable {
    public final URI baseUri;
    public final String authorization;
    // "uia-relay", "remote-https" or "lan-direct"
    public final String transport;
    public final String gatewayId;
    public final String relayToken;
    public final String gatewayToken;
    /**
     * Set only by close and never cleared; request and rawRequest refuse with "unauthorized" once
     * it is true, so a closed client cannot be reused.
     */
    public volatile boolean closed;
    /**
     * Holds the socket of the rawRequest in progress, or null; it is cleared in a finally block
     * and read by close.
     */
    public volatile Socket socket;
    /**
     * Holds the HTTPS connection of the request in progress, or null; it is cleared after each
     * call so that close disconnects only live work.
     */
    public volatile HttpsURLConnection connection;

    /**
     * Uses the Bearer scheme with short credentials refused, so the token must be at least 32
     * printable characters.
     */
    public GatewayClient(String address, String pairingToken) throws IOException {
        this(address, "Bearer", pairingToken, false);
    }

    public static GatewayClient connect(GatewayInfo profile, String pairingToken) throws IOException {
        GatewayClient client;
        String session = UiaClient.loadSessionOrEmpty();
        // A pairing token is used only when its trimmed length is at least 32; otherwise the
        // session is sent with the Passport scheme. An empty session fails the credential check,
        // that candidate is skipped, and the relay step below is not tried.
        boolean usePairingToken = pairingToken != null && pairingToken.trim().length() >= 32;

        // Direct addresses first, then the remote https address, then the relay.
        for (String address : profile.lanUrls) {
            try {
                if (usePairingToken) client = new GatewayClient(address, pairingToken.trim());
                else client = new GatewayClient(address, "Passport", session, true);

                // Plain LAN clients call rawRequest directly with a 1.8 s connect and 3 s read
                // timeout, shorter than request's 6 s and 18 s, so dead addresses fail fast. An
                // https entry here gets the remote-https transport and goes through request.
                String status = "lan-direct".equals(client.transport) ? client.rawRequest("GET", "/v1/status", null, 1800, 3000) : client.request("GET", "/v1/status", null);
                // A gateway that answers but reports paired false, or leaves it out, is closed and
                // the search continues.
                if (new JSONObject(status).optBoolean("paired", false)) return client;
                client.close();
            } catch (Exception ignored) {
            }
        }
        String remoteAddress = profile.remoteUrl;
        // Only https remote addresses are tried; an http one could only pass the constructor for a
        // private IPv4 host.
        if (remoteAddress != null && remoteAddress.startsWith("https://")) {
            try {
                if (usePairingToken) client = new GatewayClient(remoteAddress, pairingToken.trim());
                else client = new GatewayClient(remoteAddress, "Passport", session, true);

                if (new JSONObject(client.request("GET", "/v1/status", null)).optBoolean("paired", false)) return client;
                client.close();
            } catch (Exception ignored) {
            }
        }

        // The relay is tried only with a non-empty session and gateway id. Unlike the steps above,
        // its failures throw straight away instead of falling through.
        if (!session.isEmpty() && profile.id != null && !profile.id.isEmpty()) {
            String trim = usePairingToken ? pairingToken.trim() : "";
            if (profile.id.trim().isEmpty()) throw new IOException("invalid_gateway_id");
            if (session.trim().isEmpty()) throw new IOException("unauthorized");

            // The relay client gets the trimmed id and session and either the trimmed pairing
            // token or an empty token. request forwards only a token of at least 32 characters.
            GatewayClient relayClient = new GatewayClient(profile.id.trim(), session.trim(), trim == null ? "" : trim.trim());
            boolean paired;
            try {
                paired = new JSONObject(relayClient.request("GET", "/v1/status", null)).optBoolean("paired", false);
            } catch (Exception e) {
                relayClient.close();
                // A relay that cannot be reached, or returns an unusable reply, is reported as
                // relay_unreachable with the cause attached, not as gateway_unreachable.
                throw new IOException("relay_unreachable", e);
            }
            if (paired) return relayClient;
            relayClient.close();
        }
        // Reached when every candidate was skipped or unpaired, including a relay that answered
        // paired false.
        throw new IOException("gateway_unreachable");
    }

    // Client that reaches the gateway through the relay service.
    public GatewayClient(String gatewayId, String relayToken, String gatewayToken) {
        // No URI or authorization is set, so only the relay branch of request applies to this
        // client.
        baseUri = null;
        authorization = "";
        transport = "uia-relay";
        this.gatewayId = gatewayId;
        this.relayToken = relayToken;
        this.gatewayToken = gatewayToken;
    }

    public GatewayClient(String address, String authScheme, String credential, boolean allowShortCredential) throws IOException {
        try {
            baseUri = new URI(address.trim());
        } catch (URISyntaxException e) {
            throw new IOException("invalid_address", e);
        }
        String scheme = baseUri.getScheme();
        String host = baseUri.getHost();
        String path = baseUri.getPath();
        // Plain http is only allowed towards private LAN addresses.
        if (host == null || baseUri.getUserInfo() != null || baseUri.getRawQuery() != null || baseUri.getRawFragment() != null
                || path != null && !path.isEmpty() && !path.equals("/") || baseUri.getPort() == 0 || baseUri.getPort() > 65535
                || !"https".equals(scheme) && (!"http".equals(scheme) || !isLanAddress(host))) {
            throw new IOException("invalid_address");
        }
        // The credential must be 1 to 8192 characters in 0x21–0x7e. That range has no spaces or
        // CR/LF, so the header value built below cannot break the request.
        if (credential == null || credential.isEmpty() || credential.length() > 8192 || !credential.matches("[\\x21-\\x7e]+")) {
            throw new IOException("invalid_pairing");
        }
        // Only connect's session path passes allowShortCredential as true.
        if (!allowShortCredential && credential.length() < 32) {
            throw new IOException("invalid_pairing");
        }
        authorization = authScheme + " " + credential;
        transport = "https".equals(scheme) ? "remote-https" : "lan-direct";
        gatewayId = null;
        relayToken = null;
        gatewayToken = null;
    }

    // Dotted IPv4 address in 10/8, 127/8, 192.168/16 or 172.16/12.
    public static boolean isLanAddress(String str) {
        // The -1 limit keeps trailing empty parts, so "10.0.0." splits into four parts and fails
        // on its empty last part, while a hostname fails the count.
        String[] split = str.split("\\.", -1);
        if (split.length != 4) {
            return false;
        }
        int[] octets = new int[4];
        for (int i = 0; i < 4; i++) {
            if (!split[i].matches("0|[1-9][0-9]{0,2}")) {
                return false;
            }
            octets[i] = Integer.parseInt(split[i]);
            if (octets[i] > 255) {
                return false;
            }
        }
        int first = octets[0];
        return first == 10 || first == 127 || (first == 192 && octets[1] == 168) || (first == 172 && octets[1] >= 16 && octets[1] <= 31);
    }

    /**
     * Checked IOExceptions escape through sneakyThrow even though none are declared, so callers
     * must catch Exception to handle codes such as invalid_endpoint or gateway_rejected_404.
     */
    public final String request(String method, String path, String body) {
        try {
            String requestPath = path;
            if (this.closed || !PassportGate.DEFAULT.isValid()) {
                throw new IOException("unauthorized");
            }
            // Null paths and paths with "..", CR or LF are refused. Otherwise the path must be one
            // of the fixed /v1 endpoints, with no query, or a /v2 path with restricted characters
            // and an optional query. Example: "/v2/profiles?id=3" passes and "/v1/status?x=1"
            // fails.
            if (path == null || path.contains("..") || path.contains("\r") || path.contains("\n") ? true : !path.matches("^/v1/(status|readers|select|read|manage/toggle|manage/switch|manage/delete|manage/download|manage/download/cancel)$") ? !path.matches("^/v2/[A-Za-z0-9_./:@%-]+(\\?[A-Za-z0-9_=&%.-]+)?$") : false) {
                throw new IOException("invalid_endpoint");
            }
            String httpMethod;
            if (method.isEmpty()) {
                // An empty method is inferred from the body: GET without one, POST with one. Other
                // methods are upper-cased with the root locale, so "patch" becomes "PATCH".
                httpMethod = body == null ? "GET" : "POST";
            } else {
                httpMethod = method.toUpperCase(Locale.ROOT);
            }
            if ("uia-relay".equals(this.transport)) {
                // Example: "/v2/a?b=1" becomes path "/v2/a" with query "b=1"; without a '?', the
                // query is left empty and is not sent.
                int queryStart = path.indexOf('?');
                String result = "";
                String query;
                if (queryStart >= 0) {
                    requestPath = path.substring(0, queryStart);
                    query = path.substring(queryStart + 1);
                } else {
                    query = "";
                }
                JSONObject envelope = new JSONObject();
                try {
                    envelope.put("method", httpMethod);
                    envelope.put("path", requestPath);
                    if (!query.isEmpty()) {
                        envelope.put("query", query);
                    }
                    if (body != null) {
                        envelope.put("content_type", "application/json");
                        envelope.put("body_b64", Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                    }
                    // gw_auth is added only for a token of 32 or more characters, so the empty
                    // token passed by connect is never forwarded.
                    if (this.gatewayToken != null && this.gatewayToken.length() >= 32) {
                        envelope.put("gw_auth", "Bearer " + this.gatewayToken);
                    }
                } catch (Exception e) {
                    throw new IOException("invalid_request", e);
                }
                URL url = new URL(Endpoints.BASE_URL + Endpoints.RELAY_PATH + URLEncoder.encode(this.gatewayId, "UTF-8") + "/request");
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
                // The connection is published before it is used so that close can disconnect it
                // while it is blocked.
                this.connection = httpsURLConnection;
                try {
                    httpsURLConnection.setConnectTimeout(10000);
                    httpsURLConnection.setReadTimeout(32000);
                    // Redirects are not followed, so a 3xx from the relay ends as
                    // relay_rejected_3xx.
                    httpsURLConnection.setInstanceFollowRedirects(false);
                    httpsURLConnection.setUseCaches(false);
                    httpsURLConnection.setRequestMethod("POST");
                    httpsURLConnection.setRequestProperty("Authorization", "Bearer " + this.relayToken);
                    httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                    httpsURLConnection.setRequestProperty("Accept", "application/json");
                    httpsURLConnection.setDoOutput(true);
                    try (OutputStream outputStream = httpsURLConnection.getOutputStream()) {
                        outputStream.write(envelope.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    if (httpsURLConnection.getResponseCode() != 200) {
                        throw new IOException("relay_rejected_" + httpsURLConnection.getResponseCode());
                    }
                    String reply;
                    try (InputStream inputStream = httpsURLConnection.getInputStream()) {
                        reply = readBody(inputStream);
                    }
                    JSONObject replyJson = new JSONObject(reply);
                    if (!replyJson.optBoolean("ok")) {
                        throw new IOException("relay_failed");
                    }
                    // A reply with ok true but no status counts as 502 and throws
                    // gateway_rejected_502; the decoded body is discarded whenever an error status
                    // is thrown.
                    int status = replyJson.optInt("status", 502);
                    String bodyB64 = replyJson.optString("body_b64", "");
                    if (!bodyB64.isEmpty()) {
                        result = new String(Base64.decode(bodyB64, Base64.DEFAULT), StandardCharsets.UTF_8);
                    }
                    if (status >= 400) {
                        throw new IOException("gateway_rejected_" + status);
                    }
                } catch (IOException e) {
                    // IOExceptions are rethrown as they are, so specific codes like relay_failed
                    // are not wrapped; JSON or Base64 errors become relay_parse_error.
                    throw e;
                } catch (Exception e) {
                    throw new IOException("relay_parse_error", e);
                } finally {
                    httpsURLConnection.disconnect();
                    this.connection = null;
                }
                return result;
            }
            String result;
            if ("https".equals(this.baseUri.getScheme())) {
                // A port of -1, from an address without one, makes URL use the default https port.
                HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL("https", this.baseUri.getHost(), this.baseUri.getPort(), path).openConnection();
                this.connection = httpsURLConnection;
                try {
                    httpsURLConnection.setConnectTimeout(8000);
                    httpsURLConnection.setReadTimeout(20000);
                    httpsURLConnection.setInstanceFollowRedirects(false);
                    httpsURLConnection.setUseCaches(false);
                    // HttpURLConnection does not accept PATCH as a request method, so it is sent
                    // as POST with an override header.
                    if ("PATCH".equals(httpMethod)) {
                        httpsURLConnection.setRequestMethod("POST");
                        httpsURLConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                    } else {
                        httpsURLConnection.setRequestMethod(httpMethod);
                    }
                    httpsURLConnection.setRequestProperty("Authorization", this.authorization);
                    httpsURLConnection.setRequestProperty("Accept", "application/json");
                    if (body != null) {
                        httpsURLConnection.setRequestProperty("Content-Type", "application/json");
                        httpsURLConnection.setDoOutput(true);
                        try (OutputStream outputStream = httpsURLConnection.getOutputStream()) {
                            outputStream.write(body.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    int responseCode = httpsURLConnection.getResponseCode();
                    // Any 2xx is accepted here, whereas the relay branch needs exactly 200 from
                    // the relay itself.
                    if (responseCode < 200 || responseCode >= 300) {
                        throw new IOException("gateway_rejected_" + responseCode);
                    }
                    try (InputStream inputStream = httpsURLConnection.getInputStream()) {
                        result = readBody(inputStream);
                    }
                } finally {
                    httpsURLConnection.disconnect();
                    this.connection = null;
                }
            } else {
                result = rawRequest(httpMethod, path, body, 6000, 18000);
            }
            return result;
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, is rethrown unchanged without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Minimal HTTP/1.0 exchange over a plain socket for LAN gateways.
    public final String rawRequest(String method, String path, String body, int connectTimeout, int readTimeout) throws IOException {
        try (Socket sock = new Socket()) {
            this.socket = sock;
            // A missing port falls back to 80. The closed and gate checks come after the connect,
            // so a close during a slow connect still stops the request before anything is sent.
            sock.connect(new InetSocketAddress(this.baseUri.getHost(), this.baseUri.getPort() < 0 ? 80 : this.baseUri.getPort()), connectTimeout);
            sock.setSoTimeout(readTimeout);
            if (this.closed || !PassportGate.DEFAULT.isValid()) {
                throw new IOException("unauthorized");
            }
            // Content-Length counts UTF-8 bytes, not characters: a body of "é" is sent with length
            // 2.
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            StringBuilder sb = new StringBuilder();
            sb.append(method);
            sb.append(" ");
            sb.append(path);
            sb.append(" HTTP/1.0\r\nHost: ");
            sb.append(this.baseUri.getRawAuthority());
            sb.append("\r\nAuthorization: ");
            sb.append(this.authorization);
            sb.append("\r\nAccept: application/json\r\nContent-Type: application/json\r\nContent-Length: ");
            sb.append(bytes.length);
            // HTTP/1.0 with Connection: close makes the server mark the end of the body by closing
            // the socket, which is why readBody just reads to end of stream.
            sb.append("\r\nConnection: close\r\n\r\n");
            OutputStream outputStream = sock.getOutputStream();
            outputStream.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
            outputStream.write(bytes);
            outputStream.flush();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(sock.getInputStream());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Read the response headers byte by byte up to the blank line.
            while (true) {
                int read = bufferedInputStream.read();
                if (read == -1) {
                    break;
                }
                byteArrayOutputStream.write(read);
                byte[] byteArray = byteArrayOutputStream.toByteArray();
                if (byteArray.length > 8192) {
                    throw new IOException("headers_limit");
                }
                if (byteArray.length >= 4 && byteArray[byteArray.length - 4] == 13 && byteArray[byteArray.length - 3] == 10 && byteArray[byteArray.length - 2] == 13 && byteArray[byteArray.length - 1] == 10) {
                    break;
                }
            }
            String headers = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.US_ASCII);
            // Only a status line of HTTP/1.0 or 1.1 with 200–204 is accepted, for example
            // "HTTP/1.1 201 Created"; 206 or 3xx fail. Any Transfer-Encoding header is refused
            // because the body is read raw, with no chunk decoding.
            if (!headers.matches("(?s)^HTTP/1\\.[01] 20[0-4] [^\\r\\n]*\\r\\n.*") || headers.toLowerCase(Locale.ROOT).contains("transfer-encoding:")) {
                throw new IOException("gateway_rejected");
            }
            // The response Content-Length is ignored; the body is read until close, up to
            // readBody's cap.
            return readBody(bufferedInputStream);
        } finally {
            this.socket = null;
        }
    }

    // Checks a LAN discovery beacon: its tag and signature are HMACs keyed from the shared secret.
    public static boolean verifyBeacon(JSONObject jSONObject, String secret) {
        // Any exception, including a null secret, ends in false, as does any missing or malformed
        // field.
        try {
            if (!"SIMCAT-GW-BEACON-v2".equals(jSONObject.optString("magic"))) {
                return false;
            }
            String beaconGatewayId = jSONObject.optString("gateway_id", "");
            String name = jSONObject.optString("name", "");
            int port = jSONObject.optInt("port", 0);
            String subjectTag = jSONObject.optString("subject_tag", "");
            long timestamp = jSONObject.optLong("ts", 0);
            String nonce = jSONObject.optString("nonce", "");
            String signature = jSONObject.optString("sig", "");
            // The signature must be 64 hex characters, the full 32-byte HMAC, and the port must be
            // in 1–65535.
            if (!beaconGatewayId.isEmpty() && port >= 1 && port <= 65535 && !nonce.isEmpty() && signature.length() == 64) {
                // Timestamps are seconds and must be within 60 s of the device clock: at now =
                // 1000, ts 940 passes and ts 939 fails.
                if (Math.abs((System.currentTimeMillis() / 1000) - timestamp) > 60) {
                    return false;
                }
                // Both HMACs use the SHA-256 digest of the prefixed, trimmed secret as their key,
                // so beacons keyed with a secret differing only in outer whitespace still verify.
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(("simcat-beacon-v2|" + secret.trim()).getBytes(StandardCharsets.UTF_8));
                Mac instance = Mac.getInstance("HmacSHA256");
                instance.init(new SecretKeySpec(digest, "HmacSHA256"));
                // subject_tag must equal the first 8 bytes of the tag HMAC as 16 lowercase hex
                // characters; this String.equals check is case-sensitive, so an uppercase tag
                // fails.
                if (!toHex(8, instance.doFinal(("tag|" + secret.trim()).getBytes(StandardCharsets.UTF_8))).equals(subjectTag)) {
                    return false;
                }
                StringBuilder sb = new StringBuilder();
                // The lan_ips entries are joined with commas in array order; a missing array adds
                // nothing after the final separator.
                JSONArray lanIps = jSONObject.optJSONArray("lan_ips");
                if (lanIps != null) {
                    for (int i = 0; i < lanIps.length(); i++) {
                        if (i > 0) {
                            sb.append(',');
                        }
                        sb.append(lanIps.optString(i, ""));
                    }
                }
                // Field order and separators must match the signer byte for byte, or the HMAC will
                // differ.
                String signed = "SIMCAT-GW-BEACON-v2|" + beaconGatewayId + "|" + name + "|" + port + "|" + subjectTag + "|" + timestamp + "|" + nonce + "|" + sb;
                Mac instance2 = Mac.getInstance("HmacSHA256");
                instance2.init(new SecretKeySpec(digest, "HmacSHA256"));
                // The full 64-hex HMAC is compared with the received signature as ASCII bytes
                // using MessageDigest.isEqual.
                return MessageDigest.isEqual(toHex(32, instance2.doFinal(signed.getBytes(StandardCharsets.UTF_8))).getBytes(StandardCharsets.US_ASCII), signature.getBytes(StandardCharsets.US_ASCII));
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // Lowercase hex of at most the first count bytes.
    public static String toHex(int count, byte[] bytes) {
        // Masking with 0xff stops negative bytes from sign-extending: byte -1 gives 255 and "ff",
        // and {0x0f, 0xa0} gives "0fa0".
        StringBuilder sb = new StringBuilder(count * 2);
        String digits = "0123456789abcdef";
        for (int i = 0; i < Math.min(count, bytes.length); i++) {
            byte b = bytes[i];
            sb.append(digits.charAt((b & 0xff) >>> 4));
            sb.append(digits.charAt(b & 0xf));
        }
        return sb.toString();
    }

    /**
     * Reads to end of stream and decodes UTF-8 only at the end, so a multi-byte character split
     * across 4096-byte reads is kept intact. Once the total would pass 2 MiB (2,097,152 bytes),
     * body_limit is thrown.
     */
    public static String readBody(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int read = inputStream.read(buffer);
            if (read == -1) {
                return new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
            }
            if (byteArrayOutputStream.size() + read <= 2097152) {
                byteArrayOutputStream.write(buffer, 0, read);
            } else {
                throw new IOException("body_limit");
            }
        }
    }

    // Passes a JSON request to the bundled native engine over stdin and parses its stdout.
    public static JSONObject runEngineRequest(Context context, JSONObject jSONObject) throws IOException, InterruptedException, JSONException {
        // The gate is checked before the engine file is looked up or a process is started.
        if (!PassportGate.DEFAULT.isValid()) {
            throw new IOException("unauthorized");
        }
        File file = new File(context.getApplicationInfo().nativeLibraryDir, "libsimcat-engine.so");
        if (!file.exists()) {
            throw new IOException("engine_missing");
        }
        Process start = new ProcessBuilder(file.getAbsolutePath(), "--ethcpe-request").redirectErrorStream(false).start();
        try {
            // Closing stdin marks the end of the request for the engine before its stdout is read
            // to end of stream.
            try (OutputStream outputStream = start.getOutputStream()) {
                outputStream.write(jSONObject.toString().getBytes(StandardCharsets.UTF_8));
                outputStream.flush();
            }
            String trim;
            try (InputStream inputStream = start.getInputStream()) {
                trim = readBody(inputStream).trim();
            }
            // The exit code is not checked; only stdout decides the result, and stderr is left
            // unread.
            start.waitFor();
            // Empty output throws empty_engine_reply, and output that is not JSON throws
            // JSONException from the parse.
            if (trim.isEmpty()) {
                throw new IOException("empty_engine_reply");
            }
            return new JSONObject(trim);
        } finally {
            // The process is destroyed even after a normal return, so it never outlives the call.
            start.destroy();
        }
    }

    /**
     * Sets closed first, so a call that has not reached its check refuses, then disconnects the
     * live connection or closes the socket, which makes a blocked read fail.
     */
    @Override
    public final void close() {
        this.closed = true;
        HttpURLConnection httpURLConnection = this.connection;
        if (httpURLConnection != null) {
            httpURLConnection.disconnect();
        }
        Socket socket = this.socket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The cast to T is erased at runtime, so any Throwable passes through as if unchecked. The
     * RuntimeException return type lets callers write "throw sneakyThrow(t)", but the method never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
