/*
 * Background task for a GatewayScreen that sends one eSIM request through GatewayClient.send and then
 * posts a UiUpdateTask with a result code: mode 0 download (11), 1 enable (12), 2 delete (14), 3
 * disable (13), and any other mode a generic POST (6). The update is posted only after send
 * returns, so an exception from send or from parsing leaves the screen without one.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileOperation implements IoAction {
  public final int mode;
  public final GatewayScreen owner;
  public final GatewayClient client;
  public final String path;
  public final Object data;

  @Override
  public void execute() throws JSONException {
    switch (mode) {
      case 0:
        {
    GatewayScreen screen = owner;
    String code = path;
    GatewayClient apiClient = client;
    String deviceId = (String) data;
    String endpoint = "/v2/esim/downloads?device_id=" + deviceId;
    JSONObject json = new JSONObject().put("activation_code", code);
    apiClient.request("POST", endpoint, json.toString());
    // Mode 0 reports the device id, while the other fixed modes report the ICCID.
    screen.runOnUi(new UiUpdateTask(screen, apiClient, deviceId, 11));
    break;
        }
      case 1:
        {
          GatewayScreen screen = owner;
          String iccid = path;
          GatewayClient apiClient = client;
          String deviceId = (String) data;
          String endpoint = "/v2/esim/profiles/" + iccid + "/enable?device_id=" + deviceId;
          // Enable confirms with a literal true, while delete and disable below confirm by
          // repeating the ICCID in the body.
          apiClient.request("POST", endpoint, "{\"confirm\":true}");
          screen.runOnUi(new UiUpdateTask(screen, apiClient, iccid, 12));
          break;
        }
      case 2:
        {
          GatewayScreen screen = owner;
          String iccid = path;
          GatewayClient apiClient = client;
          String deviceId = (String) data;
          String endpoint = "/v2/esim/profiles/" + iccid + "?device_id=" + deviceId;
          JSONObject json = new JSONObject().put("confirm", iccid);
          apiClient.request("DELETE", endpoint, json.toString());
          screen.runOnUi(new UiUpdateTask(screen, apiClient, iccid, 14));
          break;
        }
      case 3:
        {
          GatewayScreen screen = owner;
          String iccid = path;
          GatewayClient apiClient = client;
          String deviceId = (String) data;
          String endpoint = "/v2/esim/profiles/" + iccid + "/disable?device_id=" + deviceId;
          JSONObject json = new JSONObject().put("confirm", iccid);
          apiClient.request("POST", endpoint, json.toString());
          screen.runOnUi(new UiUpdateTask(screen, apiClient, iccid, 13));
          break;
        }
      default:
        {
          GatewayScreen screen = owner;
          GatewayClient apiClient = client;
          String uri = path;
          String body = ((JsonSource) data).buildJson().toString();
          String response = apiClient.request("POST", uri, body);
          JSONObject json2 = new JSONObject(response);
          // The status text is state, default done, plus " — reason" when reason is non-empty:
          // {"state":"queued","reason":"busy"} gives "queued — busy", and {} gives "done".
          String message = json2.optString("state", "done");
          message += json2.optString("reason").isEmpty() ? "" : " — " + json2.optString("reason");
          screen.runOnUi(new UiUpdateTask(screen, apiClient, message, 6));
          break;
        }
    }
  }

  public ProfileOperation(GatewayScreen screen,
    GatewayClient apiClient,
    String uri,
    Object payload,
    int serial) {
    mode = serial;
    owner = screen;
    client = apiClient;
    path = uri;
    data = payload;
  }

  /**
   * Shortcut that always builds mode 0, taking the activation code before the client.
   */
  public ProfileOperation(GatewayScreen screen,
    String code,
    GatewayClient apiClient,
    String deviceId) {
    mode = 0;
    owner = screen;
    path = code;
    client = apiClient;
    data = deviceId;
  }
}
