/*
 * Runs one gateway request chosen by kind on the calling thread, then passes the parsed result to
 * the GatewayScreen through runOnUi, where a follow-up task takes it. Each kind maps to one endpoint and
 * one follow-up task. The coordinator and client are passed along so the follow-up can issue
 * further requests. IOException and JSONException from the main request propagate out of execute;
 * only the two optional status probes in kind 2 swallow their failures.
 */
package unnamed;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SyncTask implements IoAction {
    /**
     * Selects the request: 0 profile read, 1 SMS list, 2 device list with status lines, 3
     * delegated status load, 4 plan list, 5 discovery scan; any other value runs the forward
     * reconcile branch.
     */
    public final int kind;
    public final GatewayScreen coordinator;
    public final GatewayClient client;

    @Override
    public final void execute() throws IOException, JSONException {
        GatewayScreen ownerRef;
        GatewayClient clientRef;
        switch (this.kind) {
            case 5:
                ownerRef = this.coordinator;
                clientRef = this.client;
                // The response body is ignored; only success matters, since a failure throws
                // before the UI task is queued.
                clientRef.request("POST", "/v2/discovery/scan", "{}");
                ownerRef.runOnUi(new StatusUpdateTask(ownerRef, clientRef, 2));
                return;
            case 0:
                ownerRef = this.coordinator;
                clientRef = this.client;
                // optJSONArray returns null when the response has no profiles array, and that null
                // is passed to BackgroundTask unchanged.
                JSONArray profiles = new JSONObject(clientRef.request("POST", "/v1/read", "{}")).optJSONArray("profiles");
                ownerRef.runOnUi(new BackgroundTask(ownerRef, clientRef, profiles, 13));
                return;
            case 3:
                ownerRef = this.coordinator;
                // There is no request or UI hop here; probeGateway receives the client and does the
                // work itself on this thread.
                ownerRef.probeGateway(this.client);
                return;
            case 2:
                ownerRef = this.coordinator;
                clientRef = this.client;
                JSONObject devicesWrapper = new JSONObject(clientRef.request("GET", "/v2/devices?page=1&page_size=50", null)).optJSONObject("data");
                // A missing data object yields an empty array, but a data object without items
                // still yields null from optJSONArray.
                JSONArray devices = devicesWrapper != null ? devicesWrapper.optJSONArray("items") : new JSONArray();
                String forwardStatus = "";
                // Forward status is optional: any failure leaves forwardStatus empty, and the
                // devices list is still delivered.
                try {
                    JSONObject dataObj = new JSONObject(clientRef.request("GET", "/v2/forward/status", null)).optJSONObject("data");
                    if (dataObj != null) {
                        // Active takes precedence over enabled, and dry_run matters only when
                        // active; e.g. active=true, dry_run=false, links_enabled=2, links_total=3,
                        // policies_enabled=4 gives "Multi-WAN: Active · 2/3 links · 4 policies".
                        forwardStatus = "Multi-WAN: " + (dataObj.optBoolean("active") ? dataObj.optBoolean("dry_run") ? "Dry-Run" : "Active"
                                        : dataObj.optBoolean("enabled") ? "Standby" : "Disabled");
                        String linksStr = dataObj.optInt("links_enabled") + "/" + dataObj.optInt("links_total");
                        String policiesStr = String.valueOf(dataObj.optInt("policies_enabled"));
                        forwardStatus = forwardStatus + " · " + linksStr + " links · " + policiesStr + " policies";
                    }
                } catch (Exception ignored) {
                }
                String proxyStatus = "";
                try {
                    JSONObject dataObj2 = new JSONObject(clientRef.request("GET", "/v2/proxy-guard/status", null)).optJSONObject("data");
                    if (dataObj2 != null) {
                        String modeStr = "off";
                        // Absent fields fall back to mode "off" and zero counts, so a bare data
                        // object still produces a full line.
                        String modeStr2 = dataObj2.optString("mode", modeStr);
                        String blockedCountStr = String.valueOf(dataObj2.optInt("blocked_count", 0));
                        String eventsTotalStr = String.valueOf(dataObj2.optLong("events_total", 0L));
                        proxyStatus = "Anti-Proxy Guard (VLESS/VPN): mode=" + modeStr2 + " · blocks=" + blockedCountStr + " · events=" + eventsTotalStr;
                    }
                } catch (Exception ignored2) {
                }
                // Either status string may be empty here when its probe failed or returned no
                // data.
                ownerRef.runOnUi(new UiTask(ownerRef, clientRef, forwardStatus, proxyStatus, devices));
                return;
            case 1:
                ownerRef = this.coordinator;
                clientRef = this.client;
                String smsJson = clientRef.request("GET", "/v2/operations/sms", null);
                ownerRef.runOnUi(new UiUpdateTask(ownerRef, clientRef, smsJson, 18));
                return;
            case 4:
                ownerRef = this.coordinator;
                clientRef = this.client;
                String plansJson = clientRef.request("GET", "/v2/operations/plans", null);
                ownerRef.runOnUi(new UiUpdateTask(ownerRef, clientRef, plansJson, 17));
                return;
            // Like kind 5, the POST result is discarded, but StatusUpdateTask gets 1 instead of 2.
            default:
                ownerRef = this.coordinator;
                clientRef = this.client;
                clientRef.request("POST", "/v2/forward/reconcile", "{}");
                ownerRef.runOnUi(new StatusUpdateTask(ownerRef, clientRef, 1));
                return;
        }
    }

    public SyncTask(GatewayScreen coordinator, GatewayClient client, int kind) {
        this.kind = kind;
        this.coordinator = coordinator;
        this.client = client;
    }
}
