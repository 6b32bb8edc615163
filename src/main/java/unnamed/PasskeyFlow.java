/*
 * Runs passkey registration and login, either by opening a web page in the browser with a one-time
 * state or by handling FIDO2 activity results, and posts JSON to the API. The static pending
 * fields hold the single flow in progress. The start methods fill them, and handleCallbackIntent
 * or onFidoResult read and clear them before calling the callback, so starting a second flow
 * replaces the first one's callback. Browser results are also saved to preferences for
 * takePendingResult. FIDO2 credentials are encoded and handed to background threads for server
 * verification, or they fall back to the browser flow on certain errors.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

// Passkey 註冊／登入流程。
public abstract class PasskeyFlow {

    /**
     * postJson appends its path to baseUrl; passkeyUrl is the page opened in the browser.
     */
    public static final String baseUrl = StringDecoder.apiBaseUrl;
    public static final String passkeyUrl = StringDecoder.passkeyPageUrl;

    // 進行中流程的狀態。
    public static AuthCallback pendingCallback;
    /**
     * onFidoResult reads this to parse the credential as attestation (true) or assertion (false);
     * every consumed result resets it to false.
     */
    public static boolean registerMode;
    public static String pendingToken;
    public static String pendingEmail;
    // 伺服器隨登入／註冊選項發出的 ticket。
    public static String loginTicket = "";
    public static String passkeyTicket = "";

    public static void startRegistration(Activity activity, String token, AuthCallback cb) {
        pendingCallback = cb;
        registerMode = true;
        pendingToken = token;
        pendingEmail = null;
        // The token is added only when non-empty and is URI-encoded, so "a b" becomes
        // "mode=register&token=a%20b".
        openCustomTab(activity, "mode=register" + (token == null || token.isEmpty() ? "" : "&token=" + Uri.encode(token)));
    }

    public static void startPasskeyFlow(Activity activity, final boolean register, String token, String email, final AuthCallback cb) {
        activity.runOnUiThread(new DispatchTask3(3, activity));
        if (register) {
            startRegistration(activity, token, cb);
        } else {
            pendingCallback = cb;
            registerMode = false;
            pendingToken = null;
            pendingEmail = email;
            // The email is trimmed, and a blank email is left out of the query.
            openCustomTab(activity, "mode=login" + (email == null || email.trim().isEmpty() ? "" : "&email=" + Uri.encode(email.trim())));
        }
    }

    public static void openCustomTab(Activity activity, String query) {
        try {
            // 每次流程一個新的 state，放在回呼連結的路徑裡；只收帶著它回來的連結。
            String state = UUID.randomUUID().toString();
            // The state is stored before launching so handleCallbackIntent can match it; apply
            // updates the in-memory preferences at once, so the check sees it even if the disk
            // write has not finished.
            activity.getSharedPreferences("passkey_web_result", Context.MODE_PRIVATE).edit().putString("state", state).apply();
            // Uri.encode escapes ':' and '/', so the page receives
            // return=simcat%3A%2F%2Fpasskey%2F followed by the state.
            Uri uri = Uri.parse(passkeyUrl + "?" + query + "&return=" + Uri.encode("simcat://passkey/" + state));
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            // The session extra marks the intent as a Custom Tabs request even though no session
            // bundle is given.
            i.putExtra("android.support.customtabs.extra.SESSION", (Bundle) null);
            // 優先使用已安裝的 Chrome；沒有時不指定套件，由系統自選。
            try { activity.getPackageManager().getPackageInfo("com.android.chrome", 0); i.setPackage("com.android.chrome"); }
            catch (Exception no) { /* 沒裝 Chrome，不指定套件由系統自選 */ }
            // NEW_TASK lets the browser open in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(i);
        }
        catch (Exception e) { reportError(activity, e); }
    }

    /** 讀取並清除最近一次 passkey 回呼結果。 */
    public static String[] takePendingResult(Context ctx) {
        // The result comes back as {status, token, passId, error}, with "" for absent fields, or
        // null when no status was stored. clear() also removes a pending "state", so a later
        // browser callback would then be ignored at the state check.
        SharedPreferences sp = ctx.getSharedPreferences("passkey_web_result", Context.MODE_PRIVATE);
        String status = sp.getString("status", null);
        if (status == null) return null;
        String[] r = new String[]{status, sp.getString("token", ""), sp.getString("passId", ""), sp.getString("error", "")};
        sp.edit().clear().apply();
        return r;
    }

    // simcat://passkey/<state>?status=ok&token=... | bound | error&error=...&passId=...
    public static void handleCallbackIntent(Context ctx, Intent intent) {
        if (intent == null || intent.getData() == null) return;
        Uri data = intent.getData();
        if (!"simcat".equals(data.getScheme()) || !"passkey".equals(data.getHost())) return;
        SharedPreferences states = ctx.getSharedPreferences("passkey_web_result", Context.MODE_PRIVATE);
        String state = states.getString("state", null);
        // The path must equal "/" plus the stored state. Links from an older flow, or arriving
        // when no flow is pending, are dropped.
        if (state == null || !("/" + state).equals(data.getPath())) return;
        // Removing the state means the same link cannot be processed twice.
        states.edit().remove("state").apply();
        String status = data.getQueryParameter("status");
        String token = data.getQueryParameter("token");
        String passId = data.getQueryParameter("passId");
        String error = data.getQueryParameter("error");
        if (ctx != null && status != null) {
            SharedPreferences sp = ctx.getSharedPreferences("passkey_web_result", Context.MODE_PRIVATE);
            sp.edit().putString("status", status).putString("token", token == null ? "" : token)
                .putString("passId", passId == null ? "" : passId).putString("error", error == null ? "" : error).apply();
        }
        // The callback is taken and all pending fields are cleared before dispatch, so each
        // browser flow reports at most once.
        AuthCallback cb = pendingCallback;
        pendingCallback = null;
        registerMode = false;
        pendingToken = null;
        pendingEmail = null;
        if (cb == null) return;
        // "ok" passes the token ("" if absent) to onSuccess and "bound" calls onFinished. Any
        // other status, a missing one included, calls onFailure, with notBoundDesc when the error
        // mentions credential_not_found.
        if ("ok".equals(status)) {
            JSONObject payload = new JSONObject();
            try { payload.put("id", passId == null ? "" : passId); } catch (Exception ignored) {}
            cb.onSuccess(token == null ? "" : token);
        } else if ("bound".equals(status)) {
            new JSONObject();
            cb.onFinished();
        } else {
            cb.onFailure(error != null && error.contains("credential_not_found") ? "passkey.notBoundDesc" : "passkey.failed", error == null ? "" : error);
        }
    }

    // ===== 共用 =====

    // POST JSON，回傳伺服器回應；失敗丟 Exception(伺服器 error)。
    public static JSONObject postJson(String path, JSONObject body, String bearer) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(baseUrl + path).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // Redirects are not followed, so a 3xx reply is treated as a rejection like any other
            // non-200 code.
            c.setInstanceFollowRedirects(false);
            c.setRequestProperty("Content-Type", "application/json");
            c.setUseCaches(false);
            // The Authorization header is sent only for a non-empty bearer.
            if (bearer != null && !bearer.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + bearer);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) { os.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            int code = c.getResponseCode();
            // Any non-200 reply becomes an Exception carrying the server's "error" field, or
            // "request_rejected" when that field is absent, empty or unparseable.
            if (code != HttpsURLConnection.HTTP_OK) {
                String err = "request_rejected";
                try (InputStream is = c.getErrorStream()) {
                    if (is != null) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();
                        byte[] chunk = new byte[1024];
                        int n;
                        while ((n = is.read(chunk)) != -1 && bo.size() < 4096) bo.write(chunk, 0, n);
                        err = new JSONObject(bo.toString("UTF-8")).optString("error", "");
                        if (err.isEmpty()) err = "request_rejected";
                    }
                } catch (Exception ex) { /* 解析不到就用通用訊息 */ }
                throw new Exception(err);
            }
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            try (InputStream is = c.getInputStream()) {
                byte[] chunk = new byte[2048];
                int n;
                while ((n = is.read(chunk)) != -1) {
                    // The size is checked before each write, so a success body over 131072 bytes
                    // (128 KiB) fails as response_invalid and is never fully buffered.
                    if (bo.size() + n > 131072) throw new Exception("response_invalid");
                    bo.write(chunk, 0, n);
                }
            }
            JSONObject r = new JSONObject(bo.toString("UTF-8"));
            // A 200 reply still fails unless its JSON has "ok": true.
            if (!r.optBoolean("ok", false)) throw new Exception("request_rejected");
            return r;
        } finally {
            // disconnect runs on every path, including the thrown rejections above.
            c.disconnect();
        }
    }

    /** 把憑證 rawId 與 response 組成 WebAuthn JSON。 */
    public static org.json.JSONObject toJsonCredential(PublicKeyCredential pkc, JSONObject response)
            throws org.json.JSONException {
        org.json.JSONObject json = new org.json.JSONObject();
        byte[] rawId = pkc.getRawId();
        // id and rawId carry the same unpadded URL-safe Base64 text; 16 raw bytes encode to 22
        // characters.
        json.put("id", Base64.encodeToString(rawId, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING));
        json.put("rawId", Base64.encodeToString(rawId, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING));
        json.put("type", "public-key");
        json.put("response", response);
        return json;
    }

    /** 分派 FIDO2 Intent 結果。 */
    public static void onFidoResult(final Activity activity, final Intent data, final int requestCode) {
        // Other request codes return before the pending state is touched.
        if (requestCode != 5101 && requestCode != 5102) return;
        final AuthCallback cb = pendingCallback;
        final boolean reg = registerMode;
        final String tok = pendingToken;
        // The pending state is cleared before the activity check, so a result arriving at a
        // finishing activity is dropped and the callback is never called.
        pendingCallback = null; registerMode = false; pendingToken = null;
        if (cb == null || activity.isFinishing() || activity.isDestroyed()) return;
        try {
            // A null result intent is reported as a user cancel.
            if (data == null) { cb.onFailure("passkey.userCancelled", ""); return; }
            // The error extra is checked before the credential extra, so an error wins even if
            // both are present.
            byte[] err = data.getByteArrayExtra("FIDO2_ERROR_EXTRA");
            if (err != null) {
                AuthenticatorErrorResponse er = AuthenticatorErrorResponse.deserializeFromBytes(err);
                String msg = er.getErrorMessage() != null ? er.getErrorMessage() : "";
                // 可降級的錯誤改走網頁流程；其餘直接回報失敗。
                if (shouldFallBack("passkey.failed", msg)) startPasskeyFlow(activity, reg, tok, null, cb);
                else cb.onFailure("passkey.failed", msg);
                return;
            }
            byte[] cred = data.getByteArrayExtra("FIDO2_CREDENTIAL_EXTRA");
            if (cred == null) { cb.onFailure("passkey.cancelled", ""); return; }
            PublicKeyCredential pkc = PublicKeyCredential.deserializeFromBytes(cred);
            if (reg) {
                // The cast relies on registerMode matching the request that was launched; a
                // mismatch throws ClassCastException, which the catch below reports as
                // passkey.failed.
                AuthenticatorAttestationResponse ar = (AuthenticatorAttestationResponse) pkc.getResponse();
                JSONObject resp = new JSONObject();
                resp.put("clientDataJSON", Base64.encodeToString(ar.getClientDataJSON(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING));
                resp.put("attestationObject", Base64.encodeToString(ar.getAttestationObject(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING));
                // Server verification runs on its own thread so the network call stays off the UI
                // thread.
                new Thread(new UiTask(pkc, resp, tok, activity, cb, 4), "passkey-register-verify").start();
            } else {
                AuthenticatorAssertionResponse as = (AuthenticatorAssertionResponse) pkc.getResponse();
                JSONObject resp = new JSONObject();
                resp.put("clientDataJSON", Base64.encodeToString(as.getClientDataJSON(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING));
                resp.put("authenticatorData", Base64.encodeToString(as.getAuthenticatorData(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING));
                resp.put("signature", Base64.encodeToString(as.getSignature(), android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING));
                byte[] uh = as.getUserHandle();
                // userHandle is optional and left out when the authenticator returns none.
                if (uh != null) resp.put("userHandle", Base64.encodeToString(uh, android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING));
                new Thread(new DispatchTask2(pkc, resp, activity, cb, 2), "passkey-login-verify").start();
            }
        } catch (Exception e) {
            cb.onFailure("passkey.failed", String.valueOf(e.getMessage()));
        }
    }

    /**
     * Returns true for the key "passkey.unavailable", or when the detail contains any of the
     * listed markers. The phrases are matched in lower case, but "50152" and the "GMS " prefix are
     * checked on the original text, so "RP ID mismatch" falls back while "gms error" does not.
     * onFidoResult always passes "passkey.failed", so there only the detail decides.
     */
    public static boolean shouldFallBack(String key, String detail) {
        if ("passkey.unavailable".equals(key)) return true;
        if (detail == null || detail.isEmpty()) return false;
        String d = detail.toLowerCase(Locale.US);
        return detail.contains("50152") || d.contains("rp id") || d.contains("rpid") || d.contains("not validated")
            || d.contains("not supported") || d.contains("unavailable") || d.contains("unknown")
            || d.contains("securityexception") || detail.startsWith("GMS ");
    }

    /**
     * A null message becomes "". The work is posted through runOnUiThread, so this can be called
     * from any thread.
     */
    public static void reportError(final Activity activity, Exception e) {
        String m = e.getMessage() == null ? "" : e.getMessage();
        activity.runOnUiThread(new PasskeyTask(m, activity, 0));
    }
}
