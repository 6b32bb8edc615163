/*
 * Sends one confirmed profile action for a CPE endpoint to the gateway engine on a worker thread
 * and hands the outcome back to the screen. run builds the request JSON and calls
 * GatewayClient.runEngineRequest with the screen's activity. It then pulls a snapshot and a reason
 * out of the reply and posts a CallbackRunnable of kind 2 through runOnUi. Any exception thrown
 * along the way instead posts a BackgroundTask of kind 11 carrying the action and the exception.
 */
package unnamed;

import org.json.JSONObject;

/**
 * Runs on the GatewayScreen worker thread. Results and failures both return to the UI thread through
 * runOnUi.
 */
public final class ApplyProfileTask implements Runnable {
    public final GatewayScreen view;
    public final String action;
    public final String endpoint;
    public final String token;
    public final String ref;
    public final String nickname;

    public ApplyProfileTask(GatewayScreen cpeView, String string, String string2, String string3, String string4, String string5) {
        this.view = cpeView;
        this.action = string;
        this.endpoint = string2;
        this.token = string3;
        this.ref = string4;
        this.nickname = string5;
    }

    @Override
    public void run() {
        try {
            // "confirm" is hard-coded to true, so every request this task sends is marked as
            // confirmed.
            JSONObject request = new JSONObject().put("action", this.action).put("endpoint", this.endpoint).put("token", this.token).put("ref", this.ref).put("confirm", true);
            // A null or empty nickname is left out of the request entirely rather than sent as an
            // empty string.
            if (this.nickname != null && !this.nickname.isEmpty()) {
                request.put("nickname", this.nickname);
            }

            JSONObject gatewayResp = GatewayClient.runEngineRequest(this.view.activity, request);
            JSONObject data = gatewayResp.optJSONObject("data");
            // The snapshot is null when the reply has no "data" object or "data" has no "snapshot"
            // object, and the callback receives that null.
            JSONObject response = data != null ? data.optJSONObject("snapshot") : null;
            // The reason comes from data.reason, then the top-level "error", then "". For example,
            // {"error":"x"} with no data gives "x", while {"data":{"reason":"y"},"error":"x"}
            // gives "y".
            String responseReason = data != null ? data.optString("reason", gatewayResp.optString("error", "")) : gatewayResp.optString("error", "");
            this.view.runOnUi(new CallbackRunnable(this.view, this.endpoint, this.token, response, responseReason, 2));
        } catch (Exception exception) {
            this.view.runOnUi(new BackgroundTask(this.view, this.action, exception, 11));
        }
    }
}
