/*
 * Runnable that carries one of three background jobs in untyped fields, chosen by kind, which each
 * constructor fixes. Kind 0 forwards to MainActivity.runCardOp. Kind 1 posts a confirmed
 * gateway action and reports back through GatewayScreen.postUpdate. Kind 2 registers a FIDO2
 * credential as a pass and reports on the UI thread of the given Activity. Fields mean different
 * things per kind, so run casts them back in the slot layout its matching constructor wrote; a
 * kind built with another constructor's layout would fail those casts.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;

import org.jm01.euicc.MainActivity;
import org.json.JSONObject;

public final class ActionRunnable implements Runnable {
  public final int kind;
  public final Object owner;
  public final String primary;
  public final String secondary;
  public final Object callback;
  public final Object extra;
  public final Object payload;

  public ActionRunnable(GatewayScreen screen, String httpMethod, String path, String token, String ref, String nickname) {
    kind = 1;
    owner = screen;
    primary = httpMethod;
    secondary = path;
    payload = token;
    extra = ref;
    callback = nickname;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0:
        MainActivity.runCardOp((MainActivity) owner, (ReaderEntry) payload, primary, (ProfileList) extra, secondary, (ProfileInfo) callback);
        break;
      case 1:
        {
      GatewayScreen screen = (GatewayScreen) owner;
      String method = primary;
      String action = secondary;
      String token = (String) payload;
      String ref = (String) extra;
      Exception error = null;
      try
      {
        // The request always carries confirm true; nickname is added below only when non-empty, so
        // null and "" both leave it out.
        JSONObject body = new JSONObject().put("action", method)
                                          .put("endpoint", action)
                                          .put("token", token)
                                          .put("ref", ref)
                                          .put("confirm", true);
        String nick = (String) callback;
        if (nick != null && !nick.isEmpty())
          body.put("nickname", nick);
        JSONObject posted = GatewayClient.runEngineRequest(screen.activity, body);
        JSONObject data = posted.optJSONObject("data");
        JSONObject snapshot = data == null ? null : data.optJSONObject("snapshot");
        // The message prefers data.reason, then the top-level error, then an empty string; with no
        // data object the snapshot is null and only error is consulted.
        String message = data == null ? posted.optString("error", "")
                                      : data.optString("reason", posted.optString("error", ""));
        // The action path and token go in the slots that CallbackRunnable case 2 forwards as the
        // first two arguments of renderProfiles; the return skips the failure update below.
        screen.runOnUi(new CallbackRunnable(screen, action, token, snapshot, message, 2));
        return;
      }
      catch (Exception caught)
      {
        error = caught;
      }
      // Reached only when building, posting or parsing threw; the failure goes to the screen with
      // code 8 and the caught exception.
      screen.runOnUi(new BackgroundTask(screen, method, error, 11));
      break;
        }
      default:
        {
          PublicKeyCredential credential = (PublicKeyCredential) owner;
          JSONObject options = (JSONObject) payload;
          String rpId = secondary;
          Activity activity = (Activity) extra;
          AuthCallback cb = (AuthCallback) callback;
          String msg = "";
          try
          {
            JSONObject descriptor = new JSONObject().put("credential", PasskeyFlow.toJsonCredential(credential, options))
                                                    .put("label", "android-" + Build.MODEL)
                                                    .put("nonce", UiaClient.generateNonce());
            String redemptionTicket = primary;
            if (redemptionTicket != null && !redemptionTicket.isEmpty())
              descriptor.put("ticket", redemptionTicket);
            JSONObject jsonObject = PasskeyFlow.postJson(StringDecryptor.protectedStringF, descriptor, rpId)
                                           .getJSONObject("pass");
            // The returned pass id must be EPASS- followed by 1 to 58 letters, digits or hyphens,
            // so ids of 7 to 64 characters pass; anything else, including a missing id, fails as
            // invalid_pass.
            if (!jsonObject.optString("id", "").matches("EPASS-[A-Za-z0-9-]{1,58}"))
              throw new Exception("invalid_pass");
            activity.runOnUiThread(new DispatchTask3(cb, jsonObject));
          }
          catch (Exception e)
          {
            // A null exception message is reported as the empty string; success and failure both
            // go through runOnUiThread, so the callback runs on the activity's main thread.
            msg = e.getMessage() != null ? e.getMessage() : msg;
            activity.runOnUiThread(new DeferredCallback(cb, msg));
          }
          break;
        }
    }
  }

  public ActionRunnable(MainActivity owner, ReaderEntry controller, String deviceKey,
      ProfileList callback, String method, ProfileInfo name) {
    kind = 0;
    this.owner = owner;
    payload = controller;
    primary = deviceKey;
    extra = callback;
    secondary = method;
    this.callback = name;
  }


  public ActionRunnable(PublicKeyCredential credential,
    JSONObject options,
    String ticket,
    String rpId,
    Activity activity,
    AuthCallback cb) {
    kind = 2;
    this.owner = credential;
    this.payload = options;
    this.primary = ticket;
    this.secondary = rpId;
    this.extra = activity;
    this.callback = cb;
  }
}
