/*
 * Sends one HTTP request through GatewayClient for the operation chosen by kind, then posts a
 * follow-up to the UI thread with GatewayScreen.runOnUi. The follow-up is built only after the
 * request returns. An exception from the request, or from parsing its reply, therefore leaves no
 * update posted.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one gateway request chosen by kind, then posts a follow-up UiUpdateTask to the screen. What
 * target and extra mean depends on kind.
 */
public final class CpeOperationTask implements IoAction {
    public final int kind;
    public final GatewayScreen view;
    public final GatewayClient client;
    public final String target;
    public final Object extra;

    public CpeOperationTask(GatewayScreen view, GatewayClient client, String target, Object extra, int kind) {
        this.kind = kind;
        this.view = view;
        this.client = client;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Fixes kind 2, the profile download, with target as the activation code and extra as the
     * device id.
     */
    public CpeOperationTask(GatewayScreen view, String target, GatewayClient client, String extra) {
        this.kind = 2;
        this.view = view;
        this.target = target;
        this.client = client;
        this.extra = extra;
    }

    @Override
    public final void execute() throws JSONException {
        switch (this.kind) {
            case 0: {
                GatewayScreen cpeView = this.view;
                // Kind 0 selects a reader; extra must be a String and is passed on as the message
                // for GatewayViewUpdate.
                String body = new JSONObject().put("reader", this.target).toString();
                GatewayClient gatewayClient = this.client;
                gatewayClient.request("POST", "/v1/select", body);
                String message = (String) this.extra;
                cpeView.runOnUi(new GatewayViewUpdate(cpeView, gatewayClient, this.target, message, null, 0));
                return;
            }
            case 1: {
                GatewayScreen cpeView = this.view;
                String profileId = this.target;
                String path = "/v2/esim/profiles/" + profileId + "/enable?device_id=" + (String) this.extra;
                GatewayClient gatewayClient = this.client;
                gatewayClient.request("POST", path, "{\"confirm\":true}");
                cpeView.runOnUi(new UiUpdateTask(cpeView, gatewayClient, profileId, 12));
                return;
            }
            case 2: {
                GatewayScreen cpeView = this.view;
                // This follow-up receives the device id, not the activation code, whereas the
                // per-profile kinds pass the profile id.
                JSONObject jsonObject = new JSONObject().put("activation_code", this.target);
                String deviceId = (String) this.extra;
                String path = "/v2/esim/downloads?device_id=" + deviceId;
                String body = jsonObject.toString();
                GatewayClient gatewayClient = this.client;
                gatewayClient.request("POST", path, body);
                cpeView.runOnUi(new UiUpdateTask(cpeView, gatewayClient, deviceId, 11));
                return;
            }
            case 3: {
                GatewayScreen cpeView = this.view;
                String profileId = this.target;
                String path = "/v2/esim/profiles/" + profileId + "?device_id=" + (String) this.extra;
                // Delete and disable repeat the profile id in the confirm field, while enable
                // sends a plain confirm of true.
                String body = new JSONObject().put("confirm", profileId).toString();
                GatewayClient gatewayClient = this.client;
                gatewayClient.request("DELETE", path, body);
                cpeView.runOnUi(new UiUpdateTask(cpeView, gatewayClient, profileId, 14));
                return;
            }
            case 4: {
                GatewayScreen cpeView = this.view;
                String profileId = this.target;
                String path = "/v2/esim/profiles/" + profileId + "/disable?device_id=" + (String) this.extra;
                String body = new JSONObject().put("confirm", profileId).toString();
                GatewayClient gatewayClient = this.client;
                gatewayClient.request("POST", path, body);
                cpeView.runOnUi(new UiUpdateTask(cpeView, gatewayClient, profileId, 13));
                return;
            }
            default: {
                GatewayScreen cpeView = this.view;
                // In the default kind, target is the full request path and extra must be a
                // JsonSource, such as ToggleRequest or PassportCheckTask.
                String body = ((JsonSource) this.extra).buildJson().toString();
                GatewayClient gatewayClient = this.client;
                String response = gatewayClient.request("POST", this.target, body);
                JSONObject jsonObject = new JSONObject(response);
                // Builds the text for UiUpdateTask kind 6 as the state, then an em dash and the
                // reason if one is present. A reply with state applied and reason quota gives
                // "applied — quota". A reply without state gives "done", and an absent or empty
                // reason adds nothing.
                String summary = new StringBuilder().append(jsonObject.optString("state", "done"))
                        .append(jsonObject.optString("reason").isEmpty() ? "" : " \u2014 " + jsonObject.optString("reason"))
                        .toString();
                cpeView.runOnUi(new UiUpdateTask(cpeView, gatewayClient, summary, 6));
                return;
            }
        }
    }
}
