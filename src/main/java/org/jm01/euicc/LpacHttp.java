/*
 * Sends each ES9+ request from the native LPA library as one HTTPS POST and hands back the status
 * code and raw body. transmit() checks the scheme and host against the host given at construction,
 * then opens a connection using the socket factory and hostname verifier built once in the static
 * initializer. It then copies the caller's headers, writes the body and reads either the normal or
 * the error stream. Each call updates volatile fields that the accessors expose, so a caller reads
 * them after transmit() returns, and concurrent calls on one instance overwrite each other's
 * values. Static helpers parse the JSON body into a short status error and a log summary, and
 * hostOf() reduces a URL to a bare lowercase hostname.
 */
package org.jm01.euicc;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import net.typeblog.lpac_jni.HttpInterface;

import org.json.JSONObject;

import unnamed.DebugLog;
import unnamed.TrustAllTrustManager;

/**
 * ES9+ HTTPS transport for liblpac-jni. Keeps a short diagnostic and any SM-DP+ status error of
 * the most recent request for the caller. The public key IDs of the HttpInterface contract are
 * not used. Certificate and hostname verification are disabled.
 */
public final class LpacHttp implements HttpInterface {
    /**
     * Used as the logcat tag only for the initializer failure; request logs go through logWarn()
     * under a different tag.
     */
    private static final String TAG = "LpacHttp";
    /**
     * The connect timeout is 20 s, and the read timeout of 360 s (six minutes) bounds each
     * blocking read while the SM-DP+ prepares its answer.
     */
    private static final int CONNECT_TIMEOUT_MS = 20000;
    private static final int READ_TIMEOUT_MS = 360000;

    /**
     * Shared by every instance; either field stays null if the initializer threw, and transmit()
     * then leaves the connection's own default in place.
     */
    private static final SSLSocketFactory SSL_SOCKET_FACTORY;
    private static final HostnameVerifier HOSTNAME_VERIFIER;

    static {
        // Locals let the final fields be assigned exactly once below, even when the try block
        // fails part way.
        SSLSocketFactory sslSocketFactory = null;
        HostnameVerifier hostnameVerifier = null;
        try {
            TrustManager[] trustAllCerts = new TrustManager[] { new TrustAllTrustManager() };
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            sslSocketFactory = sslContext.getSocketFactory();
            // Accepts every hostname.
            hostnameVerifier = (hostname, session) -> true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to init permissive SSL", e);
        }
        SSL_SOCKET_FACTORY = sslSocketFactory;
        HOSTNAME_VERIFIER = hostnameVerifier;
    }

    // Diagnostic from the most recent transmit(): "HTTP <code>" or a short failure cause.
    private volatile String diagnostic = "HTTPS not sent";
    // Descriptive SGP.22 SM-DP+ error extracted from the ES9+ status bodies.
    private volatile String smdpError = "";
    // Path of the most recently requested endpoint.
    private volatile String lastEndpoint = "";
    // The activation-code host: requests to any other host are refused.
    private final String expectedHost;

    /**
     * A null expectedHost turns off the host check, so any HTTPS host is then accepted.
     */
    public LpacHttp(String expectedHost) {
        this.expectedHost = expectedHost;
    }

    /**
     * smdpError keeps its last non-empty value across later successful requests, because
     * transmit() assigns it only when a new error is found.
     */
    public String diagnostic() { return diagnostic; }
    public String smdpError() { return smdpError; }
    public String lastEndpoint() { return lastEndpoint; }

    @Override
    public HttpResponse transmit(String url, byte[] tx, String[] headers) {
        String endpoint = "/";
        HttpsURLConnection connection = null;
        try {
            URL parsed = new URL(url);
            String path = parsed.getPath();
            if (path != null && !path.isEmpty()) {
                endpoint = path;
            }
            // Set before the scheme and host checks, so lastEndpoint still names the endpoint of a
            // refused request.
            lastEndpoint = endpoint;
            // Refuse anything but HTTPS and refuse a host that does not match the activation code's SM-DP+.
            if (!"https".equalsIgnoreCase(parsed.getProtocol())) {
                throw new IllegalArgumentException("ES9+ requires HTTPS");
            }
            if (expectedHost != null && !parsed.getHost().equalsIgnoreCase(expectedHost)) {
                throw new IllegalArgumentException("ES9+ host does not match the activation code");
            }
            // The cast holds because the protocol was checked as https above.
            connection = (HttpsURLConnection) parsed.openConnection();
            if (SSL_SOCKET_FACTORY != null) {
                connection.setSSLSocketFactory(SSL_SOCKET_FACTORY);
            }
            if (HOSTNAME_VERIFIER != null) {
                connection.setHostnameVerifier(HOSTNAME_VERIFIER);
            }
            // With redirects off, a 3xx status and its body come back as the result instead of a
            // second request to another host.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Connection", "close");
            if (tx != null) {
                // Fixed-length mode streams the body with an exact Content-Length instead of
                // buffering it in memory first.
                connection.setFixedLengthStreamingMode(tx.length);
            }

            // Each header is a "Name: value" string; null entries and entries with no name before
            // the first colon are dropped. Content-Length, Host and Connection are skipped because
            // the connection supplies them from the body length, the URL and the "close" value set
            // above.
            if (headers != null) {
                for (String header : headers) {
                    if (header == null) continue;
                    int colon = header.indexOf(':');
                    if (colon <= 0) continue;
                    String name = header.substring(0, colon).trim();
                    String value = header.substring(colon + 1).trim();
                    if (name.equalsIgnoreCase("Content-Length")
                            || name.equalsIgnoreCase("Host")
                            || name.equalsIgnoreCase("Connection")) {
                        continue;
                    }
                    // setRequestProperty replaces any earlier value, so a repeated header name
                    // keeps only its last value.
                    connection.setRequestProperty(name, value);
                }
            }
            // JSON becomes the Content-Type only when the caller supplied none.
            if (connection.getRequestProperty("Content-Type") == null) {
                connection.setRequestProperty("Content-Type", "application/json");
            }

            // Closing the stream completes the request body before getResponseCode() reads the
            // reply.
            try (OutputStream outputStream = connection.getOutputStream()) {
                outputStream.write(tx);
                outputStream.flush();
            }

            int responseStatus = connection.getResponseCode();
            // Record the HTTP status straight away -- the body may be empty.
            diagnostic = "HTTP " + responseStatus;
            // At 400 and above getInputStream() throws, so the body is taken from
            // getErrorStream(); that can be null, which readAll() turns into an empty array.
            InputStream stream = responseStatus >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream();
            byte[] responseBody = readAll(stream);
            // The SM-DP+ may return HTTP 200 with functionExecutionStatus.status = "Failed" plus the
            // descriptive cause (subjectCode/reasonCode/message) in the body. Surface that descriptive
            // error, not the generic HTTP code.
            String smdp = extractEs9StatusError(responseBody);
            // Flag an HTTP 200 body that is not the expected ES9+ JSON.
            if (smdp.isEmpty() && responseStatus == 200 && isJsonEs9Endpoint(endpoint)) {
                // Checked only when no status error was found, the status is exactly 200 and the
                // path is one of the three JSON endpoints; other endpoints are not checked.
                smdp = detectUnexpectedEs9Http200(responseBody);
            }
            // Example: a 200 body with status "Failed", subjectCode 8.1, reasonCode 3.8 and no
            // message gives smdpError "8.1/3.8" and diagnostic "HTTP 200 · 8.1/3.8".
            if (!smdp.isEmpty()) {
                smdpError = smdp;
                diagnostic = "HTTP " + responseStatus + " · " + smdp;
            }
            // Full bodies only with verbose logging; otherwise path, sizes, content type and status.
            if (DebugLog.verbose) {
                logWarn("ES9+ RAW POST " + url + " tx="
                        + (tx != null ? new String(tx, StandardCharsets.UTF_8) : "") + " -> HTTP=" + responseStatus
                        + " rx=" + new String(responseBody, StandardCharsets.UTF_8));
            } else {
                logWarn("ES9+ " + endpoint
                        + " tx=" + (tx == null ? 0 : tx.length)
                        + " -> HTTP=" + responseStatus
                        + " rx=" + responseBody.length
                        + " ct=" + connection.getContentType()
                        + " ce=" + connection.getContentEncoding()
                        + " " + summarizeEs9Meta(responseBody)
                        + (smdp.isEmpty() ? "" : " err=" + smdp));
            }
            // Every status, including 4xx and 5xx, returns normally; only exceptions take the
            // catch path.
            return new HttpResponse(responseStatus, responseBody);
        } catch (Exception e) {
            // The refusals above land here too: "ES9+ requires HTTPS" gives the diagnostic
            // "IllegalArgumentException: ES9+ requires HTTPS", while the rethrown exception
            // carries the uncapped message.
            String msg = e.getMessage();
            String cause = msg == null || msg.isEmpty() ? e.getClass().getSimpleName() : msg;
            // One line, capped at 120 characters.
            cause = cause.replaceAll("[\\r\\n\\t]+", " ").trim();
            if (cause.length() > 120) {
                cause = cause.substring(0, 120);
            }
            diagnostic = e.getClass().getSimpleName() + ": " + cause;
            // Log the cause so a connection failure is diagnosable from logcat, not just the toast.
            logWarn("ES9+ " + endpoint + " exception: " + diagnostic);
            throw new IllegalStateException(
                    "ES9+ connection failed: "
                            + (e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage()),
                    e);
        } finally {
            // Runs on success and failure alike; together with "Connection: close" the socket is
            // not kept for reuse.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void usePublicKeyIds(String[] keys) { }

    /**
     * Matches by suffix, so any path ending in one of these names, such as
     * "/x/initiateAuthentication", counts.
     */
    private static boolean isJsonEs9Endpoint(String endpoint) {
        if (endpoint == null) return false;
        return endpoint.endsWith("/initiateAuthentication")
                || endpoint.endsWith("/authenticateClient")
                || endpoint.endsWith("/getBoundProfilePackage");
    }

    /**
     * Checks run in order: empty body, no leading "{", parse failure, no "header" object; an empty
     * string means the body looks like ES9+ JSON. Example: the 2-byte body "OK" gives "ES9+ HTTP
     * 200 non-JSON body (rx=2)".
     */
    private static String detectUnexpectedEs9Http200(byte[] body) {
        if (body == null || body.length == 0) {
            return "ES9+ HTTP 200 empty body";
        }
        String trimmed = new String(body, StandardCharsets.UTF_8).trim();
        if (!trimmed.startsWith("{")) {
            return "ES9+ HTTP 200 non-JSON body (rx=" + body.length + ")";
        }
        try {
            JSONObject root = new JSONObject(trimmed);
            if (root.optJSONObject("header") == null) {
                return "ES9+ unexpected JSON (missing header)";
            }
        } catch (Throwable ignored) {
            return "ES9+ HTTP 200 non-JSON body (rx=" + body.length + ")";
        }
        return "";
    }

    // Extracts a short SGP.22 ES9+ status error from a JSON response body: subjectCode/
    // reasonCode/message (the descriptive cause) or else the status.
    // Returns "" when the body is absent, not JSON, or reports Executed-Success or Executed-WithWarning.
    private static String extractEs9StatusError(byte[] body) {
        if (body == null || body.length == 0) {
            return "";
        }
        try {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            // Rejecting text without a leading "{" keeps arrays and plain text out of the
            // JSONObject parser.
            if (!text.startsWith("{")) {
                return "";
            }
            JSONObject header = new JSONObject(text).optJSONObject("header");
            if (header == null) {
                return "";
            }
            JSONObject status = header.optJSONObject("functionExecutionStatus");
            if (status == null) {
                return "";
            }
            String s = status.optString("status", "").trim();
            // A missing or blank status counts as no error, just like the two success values.
            if (s.isEmpty() || "Executed-Success".equalsIgnoreCase(s)
                    || "Executed-WithWarning".equalsIgnoreCase(s)) {
                return "";
            }
            JSONObject codeData = status.optJSONObject("statusCodeData");
            if (codeData != null) {
                String subject = codeData.optString("subjectCode", "").trim();
                String reason = codeData.optString("reasonCode", "").trim();
                String message = codeData.optString("message", "").replaceAll("[\\r\\n\\t]+", " ").trim();
                if (message.length() > 100) {
                    message = message.substring(0, 100);
                }
                // Both codes join with a slash; otherwise whichever is present is used, so subject
                // "8.1" with no reason gives "8.1". The message has already been flattened to one
                // line and cut to 100 characters.
                String code = (!subject.isEmpty() && !reason.isEmpty()) ? (subject + "/" + reason)
                        : (!subject.isEmpty() ? subject : reason);
                if (!code.isEmpty() && !message.isEmpty()) {
                    return code + ": " + message;
                }
                if (!code.isEmpty()) {
                    return code;
                }
                if (!message.isEmpty()) {
                    return message;
                }
            }
            // Reached when statusCodeData is absent or all three fields are empty, e.g. "ES9+
            // Failed".
            return "ES9+ " + s;
        } catch (Throwable ignored) {
            // Unparseable body: no error.
            return "";
        }
    }

    /**
     * Builds the non-verbose log summary: the header status, or "none", and the top-level keys
     * joined by commas in the JSONObject's iteration order. A non-JSON body reports its full
     * length and first byte in hex, e.g. a body starting with '<' gives firstByte=3C.
     */
    private static String summarizeEs9Meta(byte[] body) {
        if (body == null || body.length == 0) {
            return "empty";
        }
        try {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (!text.startsWith("{")) {
                return String.format(Locale.US, "nonJson headLen=%d firstByte=%02X",
                        body.length, body[0] & 0xFF);
            }
            JSONObject root = new JSONObject(text);
            StringBuilder keys = new StringBuilder();
            for (java.util.Iterator<String> it = root.keys(); it.hasNext(); ) {
                if (keys.length() > 0) {
                    keys.append(',');
                }
                keys.append(it.next());
            }
            String status = "";
            JSONObject header = root.optJSONObject("header");
            if (header != null) {
                JSONObject fes = header.optJSONObject("functionExecutionStatus");
                if (fes != null) {
                    status = fes.optString("status", "").trim();
                }
            }
            return "status=" + (status.isEmpty() ? "none" : status) + " keys=" + keys;
        } catch (Throwable ignored) {
            // Reached only for a non-empty body, so body[0] exists here.
            return String.format(Locale.US, "nonJson headLen=%d firstByte=%02X",
                    body.length, body[0] & 0xFF);
        }
    }

    /**
     * On a plain JVM the stubbed android.util.Log can throw; the in-app trace still receives every
     * message.
     */
    private static void logWarn(String message) {
        try {
            Log.w("SIMCAT_HTTP", message);
        } catch (RuntimeException ignored) {
            // Keep the in-app trace available under unit tests and non-Android callers.
        }
        DebugLog.trace("[LPA/HTTP] " + message);
    }

    /**
     * Reads to end of stream in 8 KiB chunks and closes the stream it was given, even on an
     * IOException.
     */
    private static byte[] readAll(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return new byte[0];
        }
        try (InputStream stream = inputStream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }
    // Hostname of an SM-DP+ target URL: strips scheme, userinfo, port and path.
    public static String hostOf(String target) {
        String value = target == null ? "" : target.trim();
        int scheme = value.indexOf("://");
        if (scheme >= 0) {
            value = value.substring(scheme + 3);
        }
        // The path is cut before the "@" search, so an "@" inside the path cannot remove part of
        // the host.
        int slash = value.indexOf('/');
        if (slash >= 0) {
            value = value.substring(0, slash);
        }
        int at = value.indexOf('@');
        if (at >= 0) {
            value = value.substring(at + 1);
        }
        // A bracketed IPv6 literal keeps its brackets and any port: "[::1]:443" comes back
        // unchanged.
        if (!value.startsWith("[")) {
            int port = value.indexOf(':');
            if (port >= 0) {
                value = value.substring(0, port);
            }
        }
        return value.toLowerCase(Locale.US);
    }
}
