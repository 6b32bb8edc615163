/*
 * Runs one blocking gateway request chosen by the action code and posts the result to the screen
 * through screen.runOnUi. Every field is set once by the constructor. The request path or body is
 * built from argument, and the next UI step receives either the argument again, the raw response
 * text or a parsed JSON value. No request result is checked here beyond JSON parsing, so a gateway
 * error body still moves the chain on to its next UI step.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background half of the UiUpdateTask chains. Each kind makes one gateway request, then posts a UI step:
 * 0→CpeUiRunnable 1, 1→0, 2→8, 3→5, 4→7, 5→9, 6→16. Any other kind downloads and posts
 * BackgroundTask 14. JSON and request failures propagate from execute.
 */
public final class ApiCall implements IoAction {
    public final int action;
    public final GatewayScreen screen;
    public final GatewayClient card;
    /**
     * Meaning depends on action: a device id for 0, 1, 2, 4 and 5, a plan id for 3, a proxy-guard
     * mode for 6, and an activation code for any other value. For 0–5 it is appended to the URL
     * exactly as given.
     */
    public final String argument;

    public ApiCall(GatewayScreen screen, GatewayClient card, String argument, int action) {
        this.action = action;
        this.screen = screen;
        this.card = card;
        this.argument = argument;
    }

    @Override
    public final void execute() throws JSONException {
        switch (action) {
            case 0:
                {
                    String res = card.request("GET", "/v2/esim/profiles?device_id=" + argument, null);
                    JSONObject payload = new JSONObject(res).optJSONObject("data");
                    // Prefers the "profiles" array and falls back to "items". For example, data
                    // {"items":[...]} yields the items array. A missing "data" object, or neither
                    // key, yields null, and that null is still posted to CpeUiRunnable.
                    JSONArray profiles = payload != null
                            ? payload.optJSONArray(payload.optJSONArray("profiles") == null ? "items" : "profiles")
                            : null;
                    screen.runOnUi(new CpeUiRunnable(screen, card, argument, profiles, 1));
                    return;
                }
            case 1:
                card.request("POST", "/v2/devices/" + argument + "/actions/refresh", "{}");
                // The refresh response is discarded, and the device id is passed on so that kind 0
                // can reload the profiles for the same device.
                screen.runOnUi(new UiUpdateTask(screen, card, argument, 0));
                return;
            case 2:
                {
                    String res = card.request("GET", "/v2/esim/chip/info?device_id=" + argument, null);
                    // Unlike cases 1, 3 and 6, the next step receives the raw response text rather
                    // than the device id.
                    screen.runOnUi(new UiUpdateTask(screen, card, res, 8));
                    return;
                }
            case 3:
                card.request("POST", "/v2/operations/plans/" + argument + "/reconcile", "{\"confirm\":true}");
                // Only the plan id goes forward, so step 5 does not see the reconcile response.
                screen.runOnUi(new UiUpdateTask(screen, card, argument, 5));
                return;
            case 4:
                {
                    String res = card.request("GET", "/v2/esim/notifications?device_id=" + argument, null);
                    screen.runOnUi(new UiUpdateTask(screen, card, res, 7));
                    return;
                }
            case 5:
                {
                    String res = card.request("POST", "/v2/esim/connectivity/test?device_id=" + argument,
                            "{\"target\":\"1.1.1.1\"}");
                    screen.runOnUi(new UiUpdateTask(screen, card, res, 9));
                    return;
                }
            case 6:
                {
                    // Building the body with JSONObject escapes the mode string, so quotes in
                    // argument cannot break the JSON, unlike the hand-written bodies above.
                    String body = new JSONObject().put("mode", argument).put("confirm", true).toString();
                    card.request("PUT", "/v2/proxy-guard/policy", body);
                    screen.runOnUi(new UiUpdateTask(screen, card, argument, 16));
                    return;
                }
            default:
                {
                    String body = new JSONObject().put("activationCode", argument).put("confirm", true).toString();
                    String res = card.request("POST", "/v1/manage/download", body);
                    // Throws JSONException if the response is not a JSON object, and that
                    // exception leaves execute before any UI step is posted.
                    final JSONObject response = new JSONObject(res);
                    screen.runOnUi(new BackgroundTask(screen, card, response, 14));
                    return;
                }
        }
    }
}
