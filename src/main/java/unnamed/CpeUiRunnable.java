/*
 * Defers one of three UI actions chosen by kind, casting the stored context and payload to the
 * types that action expects. Kind 0 forwards a ProfileList and two strings to
 * MainActivity.showCardOpResult, kind 1 rebuilds GatewayScreen's profilesPanel from a CPE's JSON
 * profile list, and other kinds go to PassportActivity.runInBackground. Casts happen only in run,
 * so a kind that does not match the context type fails there with ClassCastException, not at
 * construction.
 */
package unnamed;

import android.content.ContextWrapper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jm01.euicc.MainActivity;
import org.jm01.euicc.PassportActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CpeUiRunnable implements Runnable {
  public final int kind;
  public final ContextWrapper context;
  public final Object payload;
  public final String label;
  public final Object extra;

  /**
   * General constructor: payload and extra stay untyped and their meaning depends on kind, e.g.
   * for kind 1 a GatewayClient and a JSONArray.
   */
  public CpeUiRunnable(ContextWrapper contextWrapper, Object obj, String str, Object obj2, int i) {
    this.kind = i;
    this.context = contextWrapper;
    this.payload = obj;
    this.label = str;
    this.extra = obj2;
  }

  /**
   * Fixes kind at 2, so run takes the default branch and calls PassportActivity.runInBackground.
   */
  public CpeUiRunnable(PassportActivity passportActivity, ThrowingCheck resultSupplier, String str, String str2) {
    this.kind = 2;
    this.context = passportActivity;
    this.label = str;
    this.payload = resultSupplier;
    this.extra = str2;
  }

  public final void run() {
    LinearLayout.LayoutParams layoutParams;
    switch (this.kind) {
      case 0:
        String str = this.label;
        String str2 = (String) this.extra;
        MainActivity.showCardOpResult((MainActivity)this.context, (ProfileList) this.payload, str, str2);
        return;
      case 1:
        // Rebuilds the CPE eSIM panel from the reported profile list.
        GatewayScreen gatewayScreen = (GatewayScreen) this.context;
        GatewayClient cpeDevice = (GatewayClient) this.payload;
        // canRun gates the rebuild; when it returns false the panel is left exactly as it was.
        if (gatewayScreen.canRun(cpeDevice)) {
          // Clearing first makes each run replace the panel rather than append a second copy.
          gatewayScreen.profilesPanel.removeAllViews();
          String str3 = this.label;
          TextView createLabel = gatewayScreen.createLabel("CPE eSIM Chip (" + str3 + ")", 15, -460036, 1);
          createLabel.setPadding(0, gatewayScreen.dp(6), 0, gatewayScreen.dp(8));
          gatewayScreen.profilesPanel.addView(createLabel);

          LinearLayout horizontalLayout = new LinearLayout(gatewayScreen);
          horizontalLayout.setOrientation(LinearLayout.HORIZONTAL);
          // Each of the three buttons gets a UiUpdateTask for the same device and label, told
          // apart by tags 1, 2 and 3.
          gatewayScreen.createButton(horizontalLayout, "Chip EID", false, false, new UiUpdateTask(gatewayScreen, cpeDevice, str3, 1), 1.0f, 6);
          gatewayScreen.createButton(horizontalLayout, "Notifs", false, false, new UiUpdateTask(gatewayScreen, cpeDevice, str3, 2), 1.0f, 6);
          gatewayScreen.createButton(horizontalLayout, "Uplink", false, false, new UiUpdateTask(gatewayScreen, cpeDevice, str3, 3), 1.0f, 0);
          gatewayScreen.profilesPanel.addView(horizontalLayout);

          LinearLayout downloadLayout = new LinearLayout(gatewayScreen);
          downloadLayout.setOrientation(LinearLayout.HORIZONTAL);
          // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height; only the download row gets
          // the 8dp top margin.
          layoutParams = new LinearLayout.LayoutParams(-1, -2);
          layoutParams.topMargin = gatewayScreen.dp(8);
          gatewayScreen.createButton(downloadLayout, "Download LPA to CPE " + str3, true, false, new UiUpdateTask(gatewayScreen, str3, cpeDevice), 1.0f, 0);
          gatewayScreen.profilesPanel.addView(downloadLayout, layoutParams);

          JSONArray jsonArray = (JSONArray) this.extra;
          if (jsonArray != null && jsonArray.length() != 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
              // optJSONObject returns null for entries that are not objects, and those entries are
              // skipped without a card.
              JSONObject jsonObject = jsonArray.optJSONObject(i);
              if (jsonObject != null) {
                String iccid = jsonObject.optString("iccid", "");
                // The name falls back from nickname to name to the masked ICCID; for example
                // {"iccid":"X","name":"Work"} shows Work.
                String displayName = jsonObject.optString("nickname", jsonObject.optString("name", GatewayScreen.maskEid(iccid)));
                // An explicit enabled key wins; without it the profile counts as enabled only when
                // state is exactly "enabled", so {"state":"enabled"} gives true but
                // {"enabled":false,"state":"enabled"} gives false.
                boolean enabled = jsonObject.optBoolean("enabled", "enabled".equals(jsonObject.optString("state")));

                ViewGroup card = gatewayScreen.createCard(gatewayScreen.profilesPanel, enabled);
                LinearLayout statusLayout = new LinearLayout(gatewayScreen);
                statusLayout.setOrientation(LinearLayout.HORIZONTAL);
                statusLayout.setGravity(Gravity.CENTER_VERTICAL);

                TextView nameText = gatewayScreen.createLabel(displayName, 14, -460036, 1);
                statusLayout.addView(nameText, new LinearLayout.LayoutParams(0, -2, 1.0f));

                TextView statusChip = gatewayScreen.createChip(enabled ? "ENABLED" : "DISABLED", enabled ? -15681151 : -9337954);
                statusLayout.addView(statusChip);
                card.addView(statusLayout);

                TextView iccidText = gatewayScreen.createLabel(GatewayScreen.maskEid(iccid), 12, -6311735, 0);
                iccidText.setPadding(0, gatewayScreen.dp(4), 0, gatewayScreen.dp(8));
                card.addView(iccidText);

                // Profiles without an ICCID still get a card but no action buttons.
                if (!iccid.isEmpty()) {
                  LinearLayout actionLayout = new LinearLayout(gatewayScreen);
                  actionLayout.setOrientation(LinearLayout.HORIZONTAL);
                  if (!enabled) {
                    // Enable uses the overload that stores the CPE label as cpeName and the ICCID
                    // as iccid; Delete, Disable and Rename use overloads that store them the other
                    // way round, which is what CpeEsimActionRunnable kinds 1-3 read.
                    gatewayScreen.createButton(actionLayout, "Enable", true, false, new CpeEsimActionRunnable(gatewayScreen, str3, iccid, cpeDevice, 0), 1.0f, 6);
                    gatewayScreen.createButton(actionLayout, "Delete", false, true, new CpeEsimActionRunnable(gatewayScreen, iccid, str3, cpeDevice, 1), 1.0f, 6);
                  } else {
                    gatewayScreen.createButton(actionLayout, "Disable", false, false, new CpeEsimActionRunnable(gatewayScreen, iccid, str3, cpeDevice, 2), 1.0f, 6);
                  }
                  gatewayScreen.createButton(actionLayout, "Rename", false, false, new CpeEsimActionRunnable(gatewayScreen, iccid, cpeDevice, str3, 3), 1.0f, 0);
                  card.addView(actionLayout);
                }
              }
            }
          } else {
            TextView emptyText = gatewayScreen.createLabel("No CPE eSIM profiles reported.", 13, -9337954, 0);
            emptyText.setPadding(0, gatewayScreen.dp(8), 0, gatewayScreen.dp(4));
            gatewayScreen.profilesPanel.addView(emptyText);
          }
        }
        return;
      default:
        // Reached for kind 2 and any other unhandled kind; payload must be a ThrowingCheck and
        // extra a String.
        ThrowingCheck passportActivity = (ThrowingCheck) this.payload;
        String privateData = (String) this.extra;
        PassportActivity.runInBackground((PassportActivity) this.context, passportActivity, this.label, privateData);
        return;
    }
  }
}
