/*
 * Runs one passkey step chosen by mode, using PasskeyFlow's static state. Mode 0 clears
 * the pending state and reports a failure to the saved listener. Mode 1 fetches registration
 * options with input as the session and starts credential creation. Any other mode fetches login
 * options with input as an optional email and starts an assertion. Network and JSON parsing run on
 * the calling thread; the authenticator UI goes to the UI thread through BackgroundTask2,
 * and any exception ends in PasskeyFlow.reportError.
 */
package unnamed;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialDescriptor;

import org.json.JSONObject;

public final class PasskeyTask implements Runnable {
    /**
     * 0 for failure cleanup, 1 for registration, any other value for login; input is the failure
     * payload, the session, or the email respectively.
     */
    public final int mode;
    public final String input;
    public final Activity activity;

    public PasskeyTask(String input, Activity activity, int mode) {
        this.mode = mode;
        this.input = input;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // The pending values are read into locals before the shared statics are reset, so
                // the listener can still be notified after the reset; both tickets are blanked as
                // well.
                final AuthCallback pl = PasskeyFlow.pendingCallback;
                final boolean ar = PasskeyFlow.registerMode;
                final String nf = PasskeyFlow.pendingToken;
                PasskeyFlow.pendingCallback = null;
                PasskeyFlow.registerMode = false;
                PasskeyFlow.pendingToken = null;
                PasskeyFlow.pendingEmail = null;
                PasskeyFlow.loginTicket = "";
                PasskeyFlow.passkeyTicket = "";
                if (pl != null) {
                                    String type = "passkey.failed"; String payload = input;
                                    // When shouldFallBack accepts "passkey.failed" with the payload,
                                    // the saved flag and value go to startPasskeyFlow; otherwise the
                                    // listener's onFailure receives the type and payload directly.
                                    if (PasskeyFlow.shouldFallBack(type, payload)) PasskeyFlow.startPasskeyFlow(activity, ar, nf, null, pl);
                                    else pl.onFailure(type, payload);
                                }
                break;
            case 1:
                String input2 = input;
                Activity activity2 = activity;
                try {
                                    // A missing session throws, is caught below and ends in fail
                                    // before any request.
                                    if (input2 == null || input2.isEmpty()) throw new Exception("no_session");
                                    JSONObject s = PasskeyFlow.postJson(StringDecryptor.registrationOptionsEndpoint, new JSONObject(), input2);
                                    // The trimmed ticket is stored, or empty when the response has
                                    // none.
                                    PasskeyFlow.passkeyTicket = s.optString("ticket", "").trim();
                                    JSONObject o = s.getJSONObject("options"); JSONObject rp = o.getJSONObject("rp"); JSONObject u = o.getJSONObject("user");
                                    java.util.ArrayList<com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters> p = new java.util.ArrayList<>();
                                    // COSE algorithm identifiers -7 and -257, ES256 and RS256.
                                    p.add(new com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters("public-key", -7)); p.add(new com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters("public-key", -257));
                                    com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria asc = new com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria.Builder().setResidentKeyRequirement(com.google.android.gms.fido.fido2.api.common.ResidentKeyRequirement.RESIDENT_KEY_PREFERRED).build();
                                    // Flag 11 is URL_SAFE | NO_WRAP | NO_PADDING, matching
                                    // base64url fields. The relying party name falls back to its
                                    // id, and the display name to name, then to empty. Timeout
                                    // milliseconds become seconds: a missing timeout gives 60.0,
                                    // and 120000 gives 120.0.
                                    com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions opts = new com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions.Builder().setRp(new com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity(rp.getString("id"), rp.optString("name", rp.getString("id")), null)).setUser(new com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity(Base64.decode(u.getString("id"), 11), u.optString("name", ""), null, u.optString("displayName", u.optString("name", "")))).setChallenge(Base64.decode(o.getString("challenge"), 11)).setParameters(p).setAuthenticatorSelection(asc).setTimeoutSeconds(Math.max(30, o.optInt("timeout", 60000)) / 1000.0).build();
                                    activity2.runOnUiThread(new BackgroundTask2(activity2, opts, 5102, 4));
                                } catch (Exception e) { PasskeyFlow.reportError(activity2, e); }
                break;
            default:
                String input3 = input;
                Activity activity3 = activity;
                try {
                                    // The email is sent only when non-empty; a null input throws
                                    // here and goes to fail.
                                    JSONObject b = new JSONObject(); if (!input3.isEmpty()) b.put("email", input3);
                                    // No session is passed for login, unlike registration.
                                    JSONObject o = PasskeyFlow.postJson(StringDecryptor.loginOptionsEndpoint, b, null); PasskeyFlow.loginTicket = o.optString("ticket", "").trim();
                                    JSONObject opts = o.getJSONObject("options"); byte[] challenge = Base64.decode(opts.getString("challenge"), 11); String rp = opts.getString("rpId");
                                    java.util.ArrayList<PublicKeyCredentialDescriptor> allow = new java.util.ArrayList<>(); org.json.JSONArray arr = opts.optJSONArray("allowCredentials");
                                    // Without allowCredentials the allow list stays empty; each
                                    // descriptor's type defaults to "public-key".
                                    if (arr != null) for (int i3 = 0; i3 < arr.length(); i3++) { JSONObject d = arr.getJSONObject(i3); allow.add(new PublicKeyCredentialDescriptor(d.optString("type", "public-key"), Base64.decode(d.getString("id"), 11), null)); }
                                    double to = Math.max(30, opts.optInt("timeout", 60000)) / 1000.0;
                                    com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions gopts = new com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions.Builder().setRpId(rp).setChallenge(challenge).setAllowList(allow).setTimeoutSeconds(to).build();
                                    activity3.runOnUiThread(new BackgroundTask2(activity3, gopts, 5101, 4));
                                } catch (Exception e) { PasskeyFlow.reportError(activity3, e); }
                break;
        }
    }
}
