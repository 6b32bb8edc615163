/*
 * IoAction that makes one GatewayClient request chosen by kind and posts a follow-up Runnable to
 * the UI through postToUi. Depending on kind, device holds a device id, a proxy-guard mode, or an
 * activation code. A JSONException from building a body or parsing a reply propagates to the
 * caller, and in that case nothing is posted. UiUpdateTask creates these tasks, and they answer
 * with UiUpdateTask, ActionRunnable2 or CpeUiRunnable.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetworkRequestTask implements IoAction {
    public final int kind;
    public final GatewayScreen presenter;
    public final GatewayClient session;
    public final String device;
    public NetworkRequestTask(GatewayScreen presenter, GatewayClient session, String device, int kind) { this.kind = kind; this.presenter = presenter; this.session = session; this.device = device; }
    @Override
    public final void execute() throws JSONException {
        switch (kind) {
            case 0: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;String target = device;GatewayClient s = session;
                s.request("POST", "/v2/operations/plans/" + target + "/reconcile", "{\"confirm\":true}");
                // The reconcile reply is not used; only the device id goes back, for the kind-5
                // hint.
                r.runOnUi(new UiUpdateTask(r, s, target, 5));
                break; }
            case 1: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;GatewayClient s = session;
                String n = s.request("GET", "/v2/esim/notifications?device_id=" + device, null);
                // The raw response text is passed on in the device slot, where UiUpdateTask shows
                // it cut short.
                r.runOnUi(new UiUpdateTask(r, s, n, 7));
                break; }
            case 2: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;GatewayClient s = session;
                String chip = s.request("GET", "/v2/esim/chip/info?device_id=" + device, null);
                r.runOnUi(new UiUpdateTask(r, s, chip, 8));
                break; }
            case 3: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;GatewayClient s = session;
                // The connectivity test always sends the fixed target in the body; only device_id
                // varies.
                String ping = s.request("POST", "/v2/esim/connectivity/test?device_id=" + device, "{\"target\":\"1.1.1.1\"}");
                r.runOnUi(new UiUpdateTask(r, s, ping, 9));
                break; }
            case 4: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;String target = device;GatewayClient s = session;
                s.request("PUT", "/v2/proxy-guard/policy", new JSONObject().put("mode", target).put("confirm", true).toString());
                r.runOnUi(new UiUpdateTask(r, s, target, 16));
                break; }
            case 5: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;GatewayClient s = session;
                // The reply must be a JSON object; anything else throws here, before the UI update
                // is posted.
                String resp = s.request("POST", "/v1/manage/download", new JSONObject().put("activationCode", device).put("confirm", true).toString());
                r.runOnUi(new BackgroundTask(r, s, new JSONObject(resp), 14));
                break; }
            case 6: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;String target = device;GatewayClient s = session;
                String resp = s.request("GET", "/v2/esim/profiles?device_id=" + target, null);
                // Prefers data.profiles and falls back to data.items: {"data":{"items":[...]}}
                // gives the items array, and a reply without data gives null.
                JSONObject root = new JSONObject(resp).optJSONObject("data");JSONArray profiles = root == null
                    ? null
                    : root.optJSONArray(root.optJSONArray("profiles") == null ? "items" : "profiles");
                r.runOnUi(new CpeUiRunnable(r, s, target, profiles, 1));
                break; }
            default: { GatewayScreen presenter = this.presenter;GatewayScreen r = presenter;String target = device;GatewayClient s = session;
                s.request("POST", "/v2/devices/" + target + "/actions/refresh", "{}");
                // Any kind from 7 up sends the device refresh and reports back with UiUpdateTask
                // kind 0.
                r.runOnUi(new UiUpdateTask(r, s, target, 0));
                break; }
        }
    }
}
