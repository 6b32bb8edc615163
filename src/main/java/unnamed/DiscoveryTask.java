/*
 * Sends one engine request and posts the result or the failure back through GatewayScreen.runOnUi. Kind
 * 0 asks the engine to discover gateways with a token, a fixed 1800 ms timeout and an optional
 * hint; any other kind inspects one endpoint. Every exception is caught and reported with a
 * FailureReportTask tagged 0 for discovery or 1 for inspection.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiscoveryTask implements Runnable {
    public final int kind;
    public final GatewayScreen coordinator;
    /**
     * For kind 0 this is the discovery token; for other kinds it is the endpoint, and hint carries
     * the token.
     */
    public final String token;
    public final String hint;

    @Override
    public final void run() {
        GatewayScreen owner;
        switch (this.kind) {
            case 0: {
                String discoveryToken = this.token;
                String hintValue = this.hint;
                owner = this.coordinator;
                try {
                    JSONObject result = new JSONObject().put("action", "discover").put("token", discoveryToken).put("timeout_ms", 1800);
                    // An empty hint leaves the hints key out entirely rather than sending an empty
                    // entry.
                    if (!hintValue.isEmpty()) {
                        result.put("hints", new JSONArray().put(hintValue));
                    }
                    JSONObject response = GatewayClient.runEngineRequest(owner.activity, result);
                    // A response without a data array passes null to TaskRunnable.
                    JSONArray items = response.optJSONArray("data");
                    owner.runOnUi(new TaskRunnable(owner, items, 9));
                } catch (Exception error) {
                    owner.runOnUi(new FailureReportTask(owner, error, 0));
                }
                return;
            }
            default: {
                String endpoint = this.token;
                String endpointToken = this.hint;
                owner = this.coordinator;
                try {
                    JSONObject result = new JSONObject().put("action", "inspect").put("endpoint", endpoint).put("token", endpointToken);
                    JSONObject response = GatewayClient.runEngineRequest(owner.activity, result);
                    JSONObject data = response.optJSONObject("data");
                    // Both the data object and the full response are forwarded, along with the
                    // endpoint and token used.
                    owner.runOnUi(new CallbackRunnable(owner, endpoint, endpointToken, data, response, 1));
                } catch (Exception error) {
                    owner.runOnUi(new FailureReportTask(owner, error, 1));
                }
                return;
            }
        }
    }

    public DiscoveryTask(GatewayScreen coordinator, String baseUrlToken, String hint, int kind) {
        this.kind = kind;
        this.coordinator = coordinator;
        this.token = baseUrlToken;
        this.hint = hint;
    }
}
