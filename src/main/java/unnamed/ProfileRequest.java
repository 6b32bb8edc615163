/*
 * Background task that sends one request and posts the follow-up to the GatewayScreen: mode 0
 * renames a profile with PATCH and posts UiUpdateTask code 10, any other mode selects a reader via
 * POST /v1/select and posts a GatewayViewUpdate carrying the given profiles.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileRequest implements IoAction {
  public final int mode;
  public final GatewayScreen owner;
  public final GatewayClient client;
  public final String id;
  public final String deviceId;
  public final Object payload;

  @Override
  public void execute() throws JSONException {
    switch (mode) {
      case 0:
        {
    GatewayScreen screen = owner;
    String iccid = id;
    GatewayClient apiClient = client;
    String deviceId = this.deviceId;
    String endpoint = "/v2/esim/profiles/" + iccid + "?device_id=" + deviceId;
    JSONObject json = new JSONObject().put("name", (String) payload);
    apiClient.request("PATCH", endpoint, json.toString());
    screen.runOnUi(new UiUpdateTask(screen, apiClient, iccid, 10));
    break;
        }
      default:
        {
          GatewayScreen screen = owner;
          // In this mode id holds the reader id sent as reader, while deviceId and the JSONArray
          // payload are only forwarded to the view update.
          String deviceId = id;
          GatewayClient apiClient = client;
          String device = this.deviceId;
          JSONArray profiles = (JSONArray) payload;
          JSONObject json = new JSONObject().put("reader", deviceId);
          apiClient.request("POST", "/v1/select", json.toString());
          screen.runOnUi(new GatewayViewUpdate(screen, apiClient, deviceId, device, profiles, 0));
        }
    }
  }

  public ProfileRequest(GatewayScreen screen,
    GatewayClient apiClient,
    String iccid,
    String deviceId,
    Object payload,
    int mode) {
    this.mode = mode;
    owner = screen;
    client = apiClient;
    id = iccid;
    this.deviceId = deviceId;
    this.payload = payload;
  }
}
