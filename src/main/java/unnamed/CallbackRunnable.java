/*
 * Runnable that finishes background work, its action chosen by kind: 0 queues a profile rename
 * behind a reader refresh, 1 and 2 render a gateway result unless the screen is closing, and any
 * other value signs in with a FIDO2 credential. The two constructors lay arguments out
 * differently: the first puts its second argument into token, the second into data, so each case
 * reads the layout its creator used.
 */
package unnamed;

import android.app.Activity;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;

import java.time.Instant;

import org.json.JSONObject;

public final class CallbackRunnable implements Runnable {
  public final int kind;
  public final Object owner;
  public final String token;
  public final Object label;
  public final Object data;
  public final Object extra;

  @Override
  public void run() {
    switch (kind) {
      case 0:
        {
      GatewayScreen outer = (GatewayScreen) owner;
      GatewayClient client = (GatewayClient) data;
      String deviceId = token;
      String busyText = (String) label;
      String readText = (String) extra;
      // The three strings become, in order, the profile id, the device_id query value and the new
      // name of the PATCH that ProfileRequest mode 0 sends once refreshReaders runs it.
      outer.refreshReaders(client, new ProfileRequest(outer, client, deviceId, busyText, readText, 0));
      break;
        }
      case 1:
        {
          GatewayScreen screen = (GatewayScreen) owner;
          String error = token;
          String deviceId = (String) label;
          JSONObject snapshot = (JSONObject) data;
          JSONObject reader = (JSONObject) extra;
          // When the screen is closing the result is dropped and busy keeps its value.
          if (!screen.closing) {
            screen.busy = false;
            // Case 1 takes its message from the reader object's error field, defaulting to an
            // empty string; case 2 receives the message ready-made.
            String message = reader.optString("error", "");
            screen.renderProfiles(error, deviceId, snapshot, message);
          }
          break;
        }
      case 2:
        {
          GatewayScreen screen = (GatewayScreen) owner;
          String error = token;
          String deviceId = (String) label;
          JSONObject snapshot = (JSONObject) data;
          String message = (String) extra;
          if (!screen.closing) {
            screen.busy = false;
            screen.renderProfiles(error, deviceId, snapshot, message);
          }
          break;
        }
      default:
        {
          PublicKeyCredential credential = (PublicKeyCredential) owner;
          JSONObject options = (JSONObject) data;
          // The token field holds the optional ticket here; a local named token below holds the
          // session token from the response and shadows it.
          String passkeyTicket = token;
          Activity activity = (Activity) label;
          AuthCallback cb = (AuthCallback) extra;
          String msg = "";
          try
          {
            JSONObject descriptor = new JSONObject().put("credential", PasskeyFlow.toJsonCredential(credential, options))
                                                    .put("nonce", UiaClient.generateNonce());
            if (passkeyTicket != null && !passkeyTicket.isEmpty())
              descriptor.put("ticket", passkeyTicket);
            JSONObject jsonObject = PasskeyFlow.postJson(StringDecryptor.protectedStringD, descriptor, null);
            SimCatUtils.parseEsimPass(jsonObject, Instant.now());
            String token = jsonObject.optString("token", "");
            SimCatUtils.validateSessionToken(token);
            JSONObject jsonObject2 = jsonObject.getJSONObject("pass");
            activity.runOnUiThread(new DeferredCallback(cb, token, jsonObject2));
          }
          catch (Exception e)
          {
            msg = e.getMessage() != null ? e.getMessage() : msg;
            String key;
            // Known server errors map to message keys, e.g. challenge_expired gives
            // passkey.sessionExpired; a null message becomes "" and falls through to
            // passkey.failed.
            if ("credential_not_found".equals(msg))
              key = "passkey.notBoundDesc";
            else if ("challenge_expired".equals(msg))
              key = "passkey.sessionExpired";
            else if ("invalid_signature".equals(msg))
              key = "passkey.tokenExpiredDesc";
            else
              key = "passkey.failed";
            activity.runOnUiThread(new BackgroundTask(cb, key, msg, 17));
          }
          break;
        }
    }
  }

  public CallbackRunnable(GatewayScreen screen,
    String endpoint,
    String deviceId,
    JSONObject snapshot,
    Object message,
    int serial) {
    kind = serial;
    owner = screen;
    token = endpoint;
    label = deviceId;
    data = snapshot;
    extra = message;
  }

  public CallbackRunnable(Object instance,
    Object a,
    String b,
    Object c,
    Object d,
    int serial) {
    kind = serial;
    owner = instance;
    data = a;
    token = b;
    label = c;
    extra = d;
  }
}
