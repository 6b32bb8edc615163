package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background half of ActionRunnable. Each kind makes one gateway request, then posts a UI step:
 * 0→ProfileListRunnable, 1→4, 2→10, 3→22, 4→8, 5→9, 6→19. Any other kind downloads and posts
 * ResponseTask 14. JSON and request failures propagate from execute.
 */
public final class ApiCall implements IoAction {
    public final int action;
    public final CpeView screen;
    public final GatewayClient card;
    public final String argument;

    public ApiCall(CpeView screen, GatewayClient card, String argument, int action) {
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
                    // Prefers a "profiles" array and falls back to "items". A missing "data"
                    // object gives a null list.
                    JSONArray profiles = payload != null
                            ? payload.optJSONArray(payload.optJSONArray("profiles") == null ? "items" : "profiles")
                            : null;
                    screen.postToUi(new ProfileListRunnable(screen, card, argument, profiles));
                    return;
                }
            case 1:
                // The refresh and reconcile responses are ignored; the UI step shows the device or
                // plan id instead.
                card.request("POST", "/v2/devices/" + argument + "/actions/refresh", "{}");
                screen.postToUi(new ActionRunnable(screen, card, argument, 4));
                return;
            case 2:
                {
                    String res = card.request("GET", "/v2/esim/chip/info?device_id=" + argument, null);
                    screen.postToUi(new ActionRunnable(screen, card, res, 10));
                    return;
                }
            case 3:
                card.request("POST", "/v2/operations/plans/" + argument + "/reconcile", "{\"confirm\":true}");
                screen.postToUi(new ActionRunnable(screen, card, argument, 22));
                return;
            case 4:
                {
                    String res = card.request("GET", "/v2/esim/notifications?device_id=" + argument, null);
                    screen.postToUi(new ActionRunnable(screen, card, res, 8));
                    return;
                }
            case 5:
                {
                    // The connectivity test always targets the fixed address in the body. The raw
                    // response goes to the UI step.
                    String res = card.request("POST", "/v2/esim/connectivity/test?device_id=" + argument,
                            "{\"target\":\"1.1.1.1\"}");
                    screen.postToUi(new ActionRunnable(screen, card, res, 9));
                    return;
                }
            case 6:
                {
                    String body = new JSONObject().put("mode", argument).put("confirm", true).toString();
                    card.request("PUT", "/v2/proxy-guard/policy", body);
                    screen.postToUi(new ActionRunnable(screen, card, argument, 19));
                    return;
                }
            default:
                {
                    String body = new JSONObject().put("activationCode", argument).put("confirm", true).toString();
                    String res = card.request("POST", "/v1/manage/download", body);
                    final JSONObject response = new JSONObject(res);
                    screen.postToUi(new ResponseTask(screen, card, response, 14));
                    return;
                }
        }
    }
}
