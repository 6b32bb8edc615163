/*
 * Runs one of several deferred jobs chosen by type, with its inputs held in four untyped slots
 * that each branch casts back. Type 0 renames a profile on a BLE page and reports the result. Type
 * 1 rebuilds a gateway screen's CPE profile panel, and type 2 finishes a passkey login against the
 * account service. Any other type hands off to PassportActivity.runInBackground. The typed
 * constructors fix the type to 3 or 1. With the generic one, the caller must pair the type with
 * matching object classes, since a mismatch only fails as a ClassCastException when run.
 */
package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;

import java.time.Instant;

import org.jm01.euicc.PassportActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public final class DispatchTask2 implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public DispatchTask2(Object first, Object second, Object third, Object fourth, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * The two strings are stored so that run passes them to runInBackground in the same order they
     * arrive here.
     */
    public DispatchTask2(PassportActivity first, ThrowingCheck second, String fourth, String third) {
        this.type = 3;
        this.first = first;
        this.fourth = fourth;
        this.second = second;
        this.third = third;
    }

    public DispatchTask2(GatewayScreen first, GatewayClient second, String fourth, JSONArray third) {
        this.type = 1;
        this.first = first;
        this.second = second;
        this.fourth = fourth;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                BlePage self = (BlePage) this.first;
                // Renames through a new ProfileManager on the page's transport, using the EID from
                // second, the ICCID from third and the new name from fourth.
                ProfileState result = new ProfileManager(self.transport).renameProfile(((ProfileList) this.second).eid, ((ProfileEntry) this.third).iccid, (String) this.fourth);
                // A returned list becomes the page's selection and is shown through the handler by
                // a ResultRunnable, which skips it if the page is destroyed by then. Without a
                // list, a refresh is tried only when canDelete is set. Its RuntimeException is
                // dropped so that the status is still written.
                if(result.profileList != null) {
                    self.selectedProfile = result.profileList;
                    self.handler.post(new ResultRunnable(self, result, 1));
                } else {
                    if (result.canDelete) {
                        try {
                            self.refresh();
                        } catch (RuntimeException e) {
                        }
                    }
                }
                String text = result.message;
                // The status is always result.message, with a localized note appended when
                // hasEnabled is false.
                if (!result.hasEnabled) {
                    text = text + " · " + self.strings().text("lpa.writeUnconfirmed");
                }
                self.setStatus(text);
                return;
            case 1:
                GatewayScreen me = (GatewayScreen) this.first;
                GatewayClient g = (GatewayClient) this.second;
                // The panel is rebuilt only when canRun accepts this client; otherwise it keeps
                // its current views.
                if (me.canRun(g)) {
                    // Clearing first makes repeated runs replace the panel instead of stacking
                    // copies.
                    me.profilesPanel.removeAllViews();
                    me.profilesPanel.addView(me.createLabel("CPE eSIM Chip (" + ((String) this.fourth) + ")", 16, -460036, 0));
                    LinearLayout layout = new LinearLayout(me);
                    layout.setOrientation(LinearLayout.HORIZONTAL);
                    // fourth is the chip identifier shown in the heading and passed to every
                    // button's task.
                    me.createButton(layout, "Chip EID", false, false, new UiUpdateTask(me, g, (String) this.fourth, 1), 1.0f, 6);
                    me.createButton(layout, "Notifications", false, false, new UiUpdateTask(me, g, (String) this.fourth, 2), 1.0f, 6);
                    me.createButton(layout, "Uplink Test", false, false, new UiUpdateTask(me, g, (String) this.fourth, 3), 1.0f, 0);
                    me.profilesPanel.addView(layout);
                    me.createButton(me.profilesPanel, "Download LPA to CPE " + ((String) this.fourth), false, false, new UiUpdateTask(me, (String) this.fourth, g), 0.0f, 0);
                    final JSONArray profiles = (JSONArray) this.third;
                    // A null or empty array gives a single placeholder label.
                    if (profiles == null || profiles.length() == 0) {
                        me.profilesPanel.addView(me.createLabel("No CPE eSIM profiles reported.", 14, -460036, 0));
                    } else {
                        for (int i = 0; i < profiles.length(); i++) {
                            JSONObject profile = profiles.optJSONObject(i);
                            // Entries that are not JSON objects are skipped.
                            if (profile != null) {
                                String iccid = profile.optString("iccid", "");
                                // The display name falls back from nickname to name to the masked
                                // ICCID.
                                String name = profile.optString("nickname", profile.optString("name", GatewayScreen.maskEid(iccid)));
                                String state = profile.optString("state");
                                // An explicit boolean "enabled" wins; otherwise a profile counts
                                // as enabled when its state equals "enabled".
                                boolean enabled = profile.optBoolean("enabled", "enabled".equals(state));
                                me.profilesPanel.addView(me.createLabel(name + " · " + GatewayScreen.maskEid(iccid) + " · " + (enabled ? "enabled" : "disabled"), 14, -460036, 0));
                                // Profiles without an ICCID are listed but get no action row.
                                if (!iccid.isEmpty()) {
                                    LinearLayout actions = new LinearLayout(me);
                                    actions.setOrientation(LinearLayout.HORIZONTAL);
                                    // Disabled profiles offer Enable and Delete, and enabled ones
                                    // only Disable; Rename is added in both cases.
                                    if (!enabled) {
                                        me.createButton(actions, "Enable", false, false, new CpeActionRunnable(me, (String) this.fourth, iccid, g, 4), 1.0f, 6);
                                        me.createButton(actions, "Delete", false, false, new CpeActionRunnable(me, iccid, (String) this.fourth, g, 5), 1.0f, 6);
                                    } else {
                                        me.createButton(actions, "Disable", false, false, new CpeActionRunnable(me, iccid, (String) this.fourth, g, 6), 1.0f, 6);
                                    }
                                    me.createButton(actions, "Rename", false, false, new CpeActionRunnable(me, iccid, g, (String) this.fourth, 7), 1.0f, 0);
                                    me.profilesPanel.addView(actions);
                                }
                            }
                        }
                    }
                }
                return;
            case 2:
                PublicKeyCredential credential = (PublicKeyCredential) this.first;
                JSONObject opts = (JSONObject) this.second;
                Activity activity = (Activity) this.third;
                AuthCallback callback = (AuthCallback) this.fourth;
                String token = "";
                String msg = "";
                try {
                    // Any failure in this chain lands in the catch below, including a missing pass
                    // object or a token that fails validation.
                    JSONObject body = new JSONObject().put("credential", PasskeyFlow.toJsonCredential(credential, opts));
                    JSONObject response = PasskeyFlow.postJson(Endpoints.PASSKEY_LOGIN_PATH, body, null);
                    // parseEsimPass is given the current time, and its return value is not kept.
                    SimCatUtils.parseEsimPass(response, Instant.now());
                    token = response.optString("token", "");
                    SimCatUtils.validateSessionToken(token);
                    JSONObject pass = response.getJSONObject("pass");
                    // Both success and failure reach the callback on the UI thread.
                    activity.runOnUiThread(new DeferredCallback(callback, token, pass));
                } catch (Exception e) {
                    // The exception message is treated as a server error code and mapped to a
                    // string key. Unknown or missing codes map to passkey.failed, and the raw
                    // message is passed along too.
                    msg = e.getMessage() != null ? e.getMessage() : "";
                    String userMsg;
                    if ("credential_not_found".equals(msg)) {
                        userMsg = "passkey.notBoundDesc";
                    } else if ("challenge_expired".equals(msg)) {
                        userMsg = "passkey.sessionExpired";
                    } else if ("invalid_signature".equals(msg)) {
                        userMsg = "passkey.tokenExpiredDesc";
                    } else {
                        userMsg = "passkey.failed";
                    }
                    activity.runOnUiThread(new BackgroundTask(callback, userMsg, msg, 17));
                }
                return;
            // Type 3, set by the PassportActivity constructor, ends here, as does any unrecognized
            // type.
            default:
                PassportActivity.runInBackground((PassportActivity) this.first, (ThrowingCheck) this.second, (String) this.fourth, (String) this.third);
        }
    }
}
