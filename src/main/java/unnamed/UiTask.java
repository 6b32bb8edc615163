/*
 * A Runnable whose behaviour is chosen by kind. Kinds 0 and 2 show a profile result on a
 * GatewayScreen, 1 refreshes readers, 3 rebuilds the CPE list, and any other kind completes a
 * passkey registration. The fields are untyped and cast per kind, so the constructor and argument
 * types must match the kind that will run: the five-argument constructor fixes kind 3 and stores
 * the client in extra and the profiles in payload. The passkey branch makes a blocking request and
 * returns to the UI thread through activity.runOnUiThread, while the other branches touch views
 * directly.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.widget.LinearLayout;

import com.google.android.gms.fido.fido2.api.common.PublicKeyCredential;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UiTask implements Runnable {
    public final int kind;
    /**
     * A GatewayScreen for kinds 0–3, and a PublicKeyCredential for the passkey branch.
     */
    public final Object screen;
    public final Object payload;
    public final String text;
    public final Object argument;
    public final Object extra;

    /**
     * Suits kinds 0 and 2. Kind 0 expects a String in extra and kind 2 expects a JSONObject there.
     */
    public UiTask(GatewayScreen screen, String text, String argument, JSONObject payload, Object extra, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.text = text;
        this.argument = argument;
        this.payload = payload;
        this.extra = extra;
    }

    public UiTask(GatewayScreen screen, GatewayClient card, String status, String esimId, JSONArray profiles) {
        this.kind = 3;
        this.screen = screen;
        this.extra = card;
        this.text = status;
        this.argument = esimId;
        this.payload = profiles;
    }

    /**
     * The general form used by the passkey branch: screen holds the credential, payload holds the
     * request options, argument holds the Activity and extra holds the AuthCallback.
     */
    public UiTask(Object screen, Object payload, String text, Object argument, Object extra, int kind) {
        this.kind = kind;
        this.screen = screen;
        this.payload = payload;
        this.text = text;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    GatewayScreen cpeview = (GatewayScreen) screen;
                    String s = text;
                    String s1 = (String) argument;
                    JSONObject jsonobject2 = (JSONObject) payload;
                    String s2 = (String) extra;
                    // A closing screen is left untouched, including its busy flag.
                    if (cpeview.closing) {
                        return;
                    } else {
                        cpeview.busy = false;
                        cpeview.renderProfiles(s, s1, jsonobject2, s2);
                    }
                    return;
                }
            case 1:
                {
                    GatewayScreen cpeview = (GatewayScreen) screen;
                    GatewayClient card = (GatewayClient) payload;
                    String s = text;
                    String s1 = (String) argument;
                    String s2 = (String) extra;
                    // refreshReaders receives a ProfileRenameTask built from the client and the
                    // three strings.
                    cpeview.refreshReaders(card, new ProfileRenameTask(cpeview, card, s, s1, s2));
                    return;
                }
            case 2:
                {
                    GatewayScreen cpeview = (GatewayScreen) screen;
                    String s = text;
                    String s1 = (String) argument;
                    JSONObject jsonobject = (JSONObject) payload;
                    JSONObject jsonobject1 = (JSONObject) extra;
                    if (cpeview.closing) {
                        return;
                    } else {
                        cpeview.busy = false;
                        // An error object without "error" renders as an empty error text.
                        cpeview.renderProfiles(s, s1, jsonobject, jsonobject1.optString("error", ""));
                    }
                    return;
                }
            case 3:
                {
                    GatewayScreen cpeview = (GatewayScreen) screen;
                    GatewayClient card = (GatewayClient) extra;
                    // No views are touched when canRun rejects this client.
                    if (!cpeview.canRun(card)) {
                        return;
                    } else {
                        cpeview.title.setText(text);
                        cpeview.subtitle.setText((String) argument);
                        // Old rows are removed before rebuilding, so running this again does not
                        // duplicate entries.
                        cpeview.statusDetail.removeAllViews();
                        JSONArray jsonarray = (JSONArray) payload;
                        // A null or empty array shows a single placeholder line instead of rows.
                        if (jsonarray != null && jsonarray.length() != 0) {
                            for (int i = 0; i < jsonarray.length(); i++) {
                                JSONObject jsonobject5 = jsonarray.optJSONObject(i);
                                if (jsonobject5 != null) {
                                    String s3 = jsonobject5.optString("device_id");
                                    String s4 = jsonobject5.optString("name", s3);
                                    String s5 = jsonobject5.optString("vendor", "");
                                    boolean flag1 = jsonobject5.optBoolean("online", false);
                                    JSONObject jsonobject6 = jsonobject5.optJSONObject("endpoint");
                                    String s6 = "";
                                    if (jsonobject6 != null) {
                                        s6 = jsonobject6.optString("host") + ":" + jsonobject6.optInt("port");
                                    }

                                    cpeview.statusDetail.addView(cpeview.createLabel(s4 + " (" + s5 + ") · " + (flag1 ? "Online" : "Offline") + " · " + s6, 15, -460036, 0));
                                    LinearLayout linearlayout = new LinearLayout(cpeview);
                                    // Orientation 0 is LinearLayout.HORIZONTAL, so the three
                                    // buttons share one row.
                                    linearlayout.setOrientation(0);
                                    // Each button carries this row's device id: Refresh posts
                                    // UiUpdateTask kind 19, CPE eSIM posts kind 20, and Quota Sync
                                    // runs CpeActionRunnable kind 10 with the display name.
                                    cpeview.createButton(linearlayout, "Refresh", false, false, new UiUpdateTask(cpeview, card, s3, 19), 1.0f, 6);
                                    cpeview.createButton(linearlayout, "CPE eSIM", false, false, new UiUpdateTask(cpeview, card, s3, 20), 1.0f, 6);
                                    cpeview.createButton(linearlayout, "Quota Sync", false, false, new CpeActionRunnable(cpeview, s4, card, s3, 10), 1.0f, 0);
                                    cpeview.statusDetail.addView(linearlayout);
                                }
                            }

                        } else {
                            cpeview.statusDetail.addView(cpeview.createLabel("No CPEs registered yet.", 14, -460036, 0));
                        }
                    }
                    return;
                }
            default:
                {
                    PublicKeyCredential publickeycredential = (PublicKeyCredential) screen;
                    JSONObject jsonobject = (JSONObject) payload;
                    String contactId = text;
                    Activity activity = (Activity) argument;
                    AuthCallback callback = (AuthCallback) extra;
                    try {
                        JSONObject jsonobject1 = new JSONObject()
                                .put("credential", PasskeyFlow.toJsonCredential(publickeycredential, jsonobject))
                                .put("label", "android-" + Build.MODEL);
                        // The credential converted with the original options goes with the label
                        // "android-<device model>" under the given contact id.
                        JSONObject jsonobject2 = PasskeyFlow.postJson(StringDecoder.constantF, jsonobject1, contactId);
                        final JSONObject pass = jsonobject2.getJSONObject("pass");
                        // The pass id must be "EPASS-" followed by 1–58 letters, digits or
                        // hyphens. "EPASS-AB12" passes and "EPASS-" fails. A failure, or a missing
                        // "pass" object, ends in the error callback.
                        if (!pass.optString("id", "").matches("EPASS-[A-Za-z0-9-]{1,58}")) {
                            throw new Exception("invalid_pass");
                        }
                        activity.runOnUiThread(new DispatchTask3(callback, pass));
                    } catch (Exception exception) {
                        // A null exception message reaches the callback as an empty string.
                        String msg = exception.getMessage() != null ? exception.getMessage() : "";
                        activity.runOnUiThread(new DeferredCallback(callback, msg));
                    }
                    return;
                }
        }
    }
}
