/*
 * Talks to the account service over HTTPS and keeps the signed-in session token on the device. The
 * token is encrypted with an AES-GCM key from the Android keystore and stored in the "uia" shared
 * preferences. Requests go to baseUrl plus a path, refuse redirects, and send a token as a Bearer
 * header only after SimCatUtils.validateSessionToken accepts it; any reply body they read is
 * size-capped. completeSignIn and loadSessionOrEmpty share lock and sessionGeneration, so a
 * sign-in that sees the generation change during its request does not store its token. appContext
 * must be set before sessions can be stored or read.
 */
package unnamed;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class UiaClient {
    public static final String baseUrl = Endpoints.BASE_URL;
    /**
     * Guards sessionGeneration and the stored session for completeSignIn and loadSessionOrEmpty.
     */
    public static final Object lock = new Object();
    public static volatile long cancelGeneration;
    /**
     * Read under lock; completeSignIn refuses to save if the value differs after its network call.
     */
    public static long sessionGeneration;
    /**
     * When null, loadSession and saveSession throw "unavailable" and handleResponse skips saving
     * the locale.
     */
    public static Context appContext;
    /**
     * elapsedRealtime until which no new login code may be requested, set from the server's
     * cooldown after each sent code.
     */
    public static long cooldownUntil;
    /**
     * Tickets from sent codes, keyed by the trimmed, lower-cased e-mail; a sign-in takes its ticket
     * out, so each is used once.
     */
    public static final HashMap<String, String> ticketCache = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void cacheTicket(String email, String ticket) {
        synchronized (ticketCache) {
            ticketCache.put(email.trim().toLowerCase(Locale.ROOT), ticket);
        }
    }

    /**
     * Asks the account service, with the session, for a one-time ticket for the given purpose
     * (for example "auth_revoke"); returns the trimmed ticket, or "" when the reply has none.
     */
    public static String requestTicket(String session, String purpose) throws Exception {
        // A fresh nonce makes every ticket request body different.
        JSONObject body = new JSONObject().put("purpose", purpose).put("nonce", generateNonce());
        return sendRequest(Endpoints.path("auth/ticket"), body, session).optString("ticket", "").trim();
    }

    /** A fresh 128-bit random value, base64url without padding, for one request. */
    public static String generateNonce() {
        // 16 bytes encode to 22 characters once padding is dropped.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Accepts only addresses at gmail.com or googlemail.com, case-insensitively, of at most 254
     * characters after trimming. Null counts as empty and fails. Returns the trimmed text with its
     * case kept.
     */
    public static String validateEmail(String email) throws Exception {
        String normalized = email == null ? "" : email.trim();
        if (normalized.length() > 254 || !normalized.matches("(?i)^[A-Z0-9.!#$%&'*+/=?^_`{|}~-]+@(gmail\\.com|googlemail\\.com)$")) {
            throw new Exception("invalid_input");
        }
        return normalized;
    }

    /**
     * Returns the existing key under the fixed alias, or creates a 256-bit AES key for GCM without
     * padding. loadSession and saveSession both rely on it, so changing the alias or parameters
     * leaves any stored session unreadable.
     */
    public static SecretKey getOrCreateKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The Android keystore is loaded with null because it takes no stream or password.
        ks.load(null);
        if (ks.containsAlias("simcat.uia.session.v1")) {
            return (SecretKey) ks.getKey("simcat.uia.session.v1", null);
        }
        KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder("simcat.uia.session.v1", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT).setBlockModes("GCM").setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE).setKeySize(256).build());
        return generator.generateKey();
    }

    public static String loadSession() throws Exception {
        if (appContext == null) {
            throw new Exception("unavailable");
        }
        // No stored value means no session, returned as an empty string rather than an error.
        String encoded = appContext.getSharedPreferences("uia", Context.MODE_PRIVATE).getString("session", "");
        if (encoded.isEmpty()) {
            return "";
        }
        // The stored form is base64(iv):base64(ciphertext). The -1 limit keeps empty parts, so
        // "a:" still splits into two parts.
        String[] parts = encoded.split(":", -1);
        if (parts.length != 2) {
            throw new Exception("invalid_session");
        }
        byte[] iv = Base64.decode(parts[0], Base64.NO_WRAP);
        // The length must match the 12-byte IV that saveSession's GCM cipher stores.
        if (iv.length != 12) {
            throw new Exception("invalid_session");
        }
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(128, iv));
        // doFinal checks the 128-bit tag, so a tampered value or a replaced key throws instead of
        // returning text.
        byte[] plain = c.doFinal(Base64.decode(parts[1], Base64.NO_WRAP));
        return new String(plain, StandardCharsets.UTF_8);
    }

    public static void saveSession(String session) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the keystore picks a random one. It is read back with getIV and
        // stored in front of the ciphertext.
        c.init(Cipher.ENCRYPT_MODE, getOrCreateKey());
        byte[] enc = c.doFinal(session.getBytes(StandardCharsets.UTF_8));
        String data = Base64.encodeToString(c.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(enc, Base64.NO_WRAP);
        if (appContext == null) {
            throw new Exception("unavailable");
        }
        // commit writes synchronously, and a false result becomes storage_failed, so callers know
        // the token was not stored.
        if (!appContext.getSharedPreferences("uia", Context.MODE_PRIVATE).edit().putString("session", data).commit()) {
            throw new Exception("storage_failed");
        }
    }

    /**
     * POSTs body as JSON when it is non-null and otherwise sends a GET; a null token sends no
     * Authorization header. Succeeds only on HTTP 200 with a JSON reply whose ok is true; anything
     * else throws request_rejected.
     */
    public static JSONObject sendRequest(String path, JSONObject body, String token) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(baseUrl + path).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        // Redirects are not followed, so a 3xx reply fails the 200 check below.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setUseCaches(false);
        if (token != null) {
            SimCatUtils.validateSessionToken(token);
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }

            if (conn.getResponseCode() != 200) {
                throw new Exception("request_rejected");
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[2048];
                int n;
                while ((n = in.read(buf)) != -1) {
                    // The size check runs before each write, so a reply of exactly 65536 bytes
                    // passes and one byte more throws response_invalid.
                    if (out.size() + n > 65536) {
                        throw new Exception("response_invalid");
                    }
                    out.write(buf, 0, n);
                }
            }
            JSONObject json = new JSONObject(out.toString("UTF-8"));
            if (!json.optBoolean("ok", false)) {
                throw new Exception("request_rejected");
            }
            return json;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Verifies the token against the session endpoint, applies the reply through handleResponse,
     * and only then stores the token. The generation is read before the network call and compared
     * after it under lock. A change in between throws session_cancelled and saves nothing. Saving
     * under the same lock keeps loadSessionOrEmpty from running at the same time.
     */
    public static void completeSignIn(String token) throws Exception {
        long generation;
        synchronized (lock) {
            generation = sessionGeneration;
        }
        SimCatUtils.validateSessionToken(token);
        JSONObject json = sendRequest(Endpoints.SESSION_PATH, null, token);
        handleResponse(json);
        synchronized (lock) {
            if (generation != sessionGeneration) {
                throw new Exception("session_cancelled");
            }
            saveSession(token);
        }
    }

    /**
     * Turns every failure, such as a missing context, malformed storage or failed decryption, into
     * an empty string, which callers read as signed out.
     */
    public static String loadSessionOrEmpty() {
        synchronized (lock) {
            try {
                return loadSession();
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Returns an empty list without any request when signed out, and for any non-200 status except
     * 401, which throws session_expired. Replies up to 131072 bytes are accepted. Array entries
     * that are not objects are skipped, and the rest go through PasskeyEntry.fromJson.
     */
    public static ArrayList listPasskeys() throws Exception {
        String session = loadSessionOrEmpty();
        if (session.isEmpty()) return new ArrayList<>();
        HttpsURLConnection conn = (HttpsURLConnection) new URL(baseUrl + Endpoints.PASSKEYS_PATH).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setInstanceFollowRedirects(false);
        SimCatUtils.validateSessionToken(session);
        conn.setRequestProperty("Authorization", "Bearer " + session);
        conn.setUseCaches(false);
        try {
            conn.setRequestMethod("GET");
            int status = conn.getResponseCode();
            if (status == 401) throw new Exception("session_expired");
            if (status != 200) return new ArrayList<>();

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[2048];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (bos.size() + n > 131072) throw new Exception("response_invalid");
                    bos.write(buf, 0, n);
                }
            }
            JSONObject json = new JSONObject(bos.toString("UTF-8"));
            JSONArray arr = json.optJSONArray("passkeys");
            ArrayList list = new ArrayList<>();
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject item = arr.optJSONObject(i);
                    if (item != null) list.add(PasskeyEntry.fromJson(item));
                }
            }
            json.optBoolean("passkeyBound", !list.isEmpty());
            return list;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Sends the trimmed credential id, or an empty JSON object when the id is null or blank. 401
     * maps to session_expired, 409 to not_bound, and any other non-200 status to request_rejected;
     * a reply without ok true also fails. On success the session endpoint is queried again and its
     * reply goes to handleResponse, while the stored token is left unchanged.
     */
    public static void deletePasskey(String credentialId) throws Exception {
        String session = loadSessionOrEmpty();
        if (session.isEmpty()) throw new Exception("session_expired");
        HttpsURLConnection conn = (HttpsURLConnection) new URL(baseUrl + Endpoints.PASSKEY_DELETE_PATH).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setUseCaches(false);
        SimCatUtils.validateSessionToken(session);
        conn.setRequestProperty("Authorization", "Bearer " + session);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            byte[] payload;

            if (credentialId != null && !credentialId.trim().isEmpty()) {
                JSONObject body = new JSONObject();
                body.put("credentialId", credentialId.trim());
                payload = body.toString().getBytes(StandardCharsets.UTF_8);
            } else {
                payload = "{}".getBytes(StandardCharsets.UTF_8);
            }
            try (OutputStream os = conn.getOutputStream()) {
                os.write(payload);
            }

            int status = conn.getResponseCode();
            if (status == 401) throw new Exception("session_expired");
            if (status == 409) throw new Exception("not_bound");
            if (status != 200) throw new Exception("request_rejected");

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[2048];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (bos.size() + n > 65536) throw new Exception("response_invalid");
                    bos.write(buf, 0, n);
                }
            }
            JSONObject json = new JSONObject(bos.toString("UTF-8"));
            if (!json.optBoolean("ok", false)) throw new Exception("request_rejected");
            json.optBoolean("passkeyBound", false);
            JSONObject refreshed = sendRequest(Endpoints.SESSION_PATH, null, session);
            handleResponse(refreshed);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Returns an empty string for any non-200 status instead of throwing, and passes a readable
     * reply to extractLocale. The session must pass validateSessionToken before the request is
     * sent.
     */
    public static String fetchLocale(String path, String session) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(baseUrl + path).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setInstanceFollowRedirects(false);
        SimCatUtils.validateSessionToken(session);
        conn.setRequestProperty("Authorization", "Bearer " + session);
        conn.setUseCaches(false);
        try {
            conn.setRequestMethod("GET");
            if (conn.getResponseCode() != 200) return "";
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[1024];
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (bos.size() + n > 65536) {
                        throw new Exception("response_invalid");
                    }
                    bos.write(buf, 0, n);
                }
            }
            return extractLocale(new JSONObject(bos.toString("UTF-8")));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Does nothing for a locale that normalizes to empty or to "system". Tries POST first, and PUT
     * only when POST does not return 200. request_rejected is thrown only if both fail; an
     * exception from either attempt propagates without trying the other.
     */
    public static void updateLocale(String locale) throws Exception {
        String session = loadSessionOrEmpty();
        if (session.isEmpty()) {
            throw new Exception("session_expired");
        }
        String normalized = LocaleStrings.normalizeLocale(locale);
        if (normalized.isEmpty() || "system".equals(normalized)) {
            return;
        }
        if (!sendLocale(session, normalized, "POST") && !sendLocale(session, normalized, "PUT")) {
            throw new Exception("request_rejected");
        }
    }

    /**
     * The same value is sent under both "locale" and "preferred_locale". The result is true only
     * for HTTP 200, and the reply body is not read.
     */
    public static boolean sendLocale(String session, String locale, String method) throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(baseUrl + Endpoints.LOCALE_PATH).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setUseCaches(false);
        SimCatUtils.validateSessionToken(session);
        conn.setRequestProperty("Authorization", "Bearer " + session);
        try {
            conn.setRequestMethod(method);
            conn.setDoOutput(true);
            JSONObject body = new JSONObject();
            body.put("locale", locale);
            body.put("preferred_locale", locale);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            return conn.getResponseCode() == 200;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Looks in preferences first, then pass, then the top level, and returns the first value that
     * normalizes to non-empty, or "" when none does. preferences tries "locale" first, while the
     * other two try "preferredLocale" first. For {"pass":{"locale":"a"},"locale":"b"}, pass's
     * value wins whenever it normalizes to something non-empty.
     */
    public static String extractLocale(JSONObject json) {
        JSONObject preferences = json.optJSONObject("preferences");
        if (preferences != null) {
            for (String key : new String[]{"locale", "preferredLocale", "preferred_locale", "language", "lang"}) {
                String value = LocaleStrings.normalizeLocale(preferences.optString(key, ""));
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        JSONObject pass = json.optJSONObject("pass");
        if (pass != null) {
            for (String key : new String[]{"preferredLocale", "preferred_locale", "locale", "language", "lang"}) {
                String value = LocaleStrings.normalizeLocale(pass.optString(key, ""));
                if (!value.isEmpty()) {
                    return value;
                }
            }
        }
        for (String key : new String[]{"preferredLocale", "preferred_locale", "locale", "language", "lang"}) {
            String value = LocaleStrings.normalizeLocale(json.optString(key, ""));
            if (!value.isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Parses the pass with the current time and returns it; a parse failure propagates before any
     * locale is saved. A locale found in the reply is saved locally only when appContext is set.
     */
    public static ExpiringToken handleResponse(JSONObject response) throws Exception {
        ExpiringToken session = SimCatUtils.parseEsimPass(response, Instant.now());
        JSONObject json = response.optJSONObject("pass");
        if (json != null) {
            json.optBoolean("passkeyBound", false);
        }
        if (appContext != null) {
            String locale = extractLocale(response);
            Objects.toString(json != null ? json.names() : "null");
            if (!locale.isEmpty()) {
                LocaleStrings.saveLocale(appContext, locale);
            }
        }
        return session;
    }
}
