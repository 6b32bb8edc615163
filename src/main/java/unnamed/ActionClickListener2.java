/*
 * Click handler shared by a gateway screen's buttons, with actionId picking the action. Every
 * action except 3 runs only when PassportActivity.require(activity) returns true. Action 3 leaves
 * the screen, switching a MainActivity to its "overview" module or finishing any other activity.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import org.jm01.euicc.MainActivity;
import org.jm01.euicc.PassportActivity;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int actionId;
    public final GatewayScreen owner;

    public ActionClickListener2(GatewayScreen owner, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (actionId) {
            case 1: {
                GatewayScreen screen1 = owner;
                if (PassportActivity.require(screen1.activity)) {
                    GatewayClient client = screen1.client;
                    // With no client the click does nothing.
                    if (client != null) {
                        screen1.refreshReaders(client, new SyncTask(screen1, client, 0));
                    }
                }
                return;
            }
            case 2: {
                GatewayScreen screen2 = owner;
                if (PassportActivity.require(screen2.activity)) {
                    GatewayClient client2 = screen2.client;
                    // The field text is trimmed. Blank input or a missing client shows no dialog;
                    // otherwise the dialog carries a UiUpdateTask built with code 15.
                    String profile = screen2.passphraseField.getText().toString().trim();
                    if (client2 != null && !profile.isEmpty()) {
                        screen2.showConfirmDialog("Download eSIM Profile", "Start downloading this profile onto the OpenWrt reader?", new UiUpdateTask(screen2, client2, profile, 15));
                    }
                }
                return;
            }
            case 3: {
                Activity activity2 = owner.activity;
                if (activity2 instanceof MainActivity) {
                    ((MainActivity) activity2).showModule("overview");
                } else {
                    activity2.finish();
                }
                return;
            }
            // Id 0 and any unknown id start a scan.
            case 0:
            default: {
                GatewayScreen screen3 = owner;
                if (PassportActivity.require(screen3.activity)) {
                    screen3.startScan();
                }
            }
        }
    }
}
