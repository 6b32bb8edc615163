/*
 * Bundles many different deferred actions into one Runnable. The mode picks the branch, and the
 * untyped slots first, second and third are cast in each branch to the objects it needs, so
 * callers must pass them in exactly that order and those types. The branches run BLE card
 * operations under a lease, USB reader and profile UI updates on MainActivity, passkey result
 * handling, and gateway connection, download and profile-list rendering on GatewayScreen. The
 * second constructor builds the mode 16 passkey task with a fixed error code.
 */
package unnamed;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.MainActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public final class BackgroundTask implements Runnable {

    public final int mode;

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                BlePage blePage = (BlePage) this.first;
                BleCardService bleService = (BleCardService) this.second;
                Runnable op = (Runnable) this.third;
                Handler handler = blePage.main;
                boolean acquired = false;
                try {
                    // If acquire() throws, acquired is still false. That is how the catch block
                    // tells a busy lease apart from a failure inside op.
                    bleService.lease.acquire();
                    acquired = true;
                    op.run();
                    return;
                } catch (RuntimeException e) {
                    Log.e("SIMCAT_BLE", "card operation failed: " + e.getClass().getSimpleName() + " " + e.getMessage(), e);
                    CardConnection active = blePage.activeCard;
                    // The connection counts as lost only when a card is attached and reports that
                    // it is not connected; in that case a disconnected note is added after the
                    // error message.
                    boolean lostConnection = active != null && !active.isConnected();
                    String msg = SimCatUtils.errorMessage(e);
                    if (acquired) {
                        blePage.setStatus(msg + (lostConnection ? " \u00b7 " + blePage.strings().getString2("ble.disconnected") : ""));
                        // After a failed operation, the current card and its name are attached to
                        // the page again.
                        blePage.attachCard(blePage.activeCard, blePage.activeCardName);
                        return;
                    }
                    // The lease could not be taken: another card operation is still running.
                    blePage.setStatus(blePage.strings().getString2("profiles.deviceOpInProgress"));
                    return;
                } finally {
                    if (acquired) {
                        // The busy flag is cleared under the lease's monitor, and only when this
                        // task took the lease, so a task that failed to acquire it never ends
                        // another task's operation.
                        synchronized (bleService.lease) {
                            bleService.lease.operationBusy = false;
                        }
                    }
                    // The view update is posted to the main handler in every outcome: success,
                    // busy lease or failure.
                    handler.post(new ViewUpdateTask(blePage, 2));
                }
            case 1:
                BlePage bleform = (BlePage) this.first;
                BleSimReaderChannel channel = (BleSimReaderChannel) this.second;
                BluetoothDevice device = (BluetoothDevice) this.third;
                // The connection is made first. If it throws, the channel is never added to the
                // list, made the active card or attached.
                channel.connectWithRetry(bleform, device);
                SimCatUtils.addCardToList(bleform.cardList, channel, "9esim");
                bleform.activeCard = channel;
                bleform.activeCardName = "9esim";
                bleform.attachCard(channel, "9esim");
                bleform.refreshCard();
                return;
            case 2:
                UsbDevice device1 = (UsbDevice) this.second;
                String attachMessage = (String) this.third;
                MainActivity.attachUsbReader((MainActivity) this.first, device1, attachMessage);
                return;
            case 3:
                ArrayList<UsbDevice> devices = (ArrayList<UsbDevice>) this.second;
                RuntimeException statusError = (RuntimeException) this.third;
                MainActivity.showListError((MainActivity) this.first, devices, statusError);
                return;
            case 4:
                ArrayList<UsbDevice> newDevices = (ArrayList<UsbDevice>) this.second;
                LocaleStrings localeManager = (LocaleStrings) this.third;
                MainActivity.showReaderList((MainActivity) this.first, newDevices, localeManager);
                return;
            case 5:
                String sentAid = (String) this.second;
                String panelText = (String) this.third;
                MainActivity.showStatusPair((MainActivity) this.first, sentAid, panelText);
                return;
            case 6:
                String checkedAid = (String) this.second;
                ProfileState profileState = (ProfileState) this.third;
                MainActivity.applySwitchResult((MainActivity) this.first, checkedAid, profileState);
                return;
            case 7:
                ScrollView scrollView = (ScrollView) this.second;
                View logCard = (View) this.third;
                MainActivity.scrollToView((MainActivity) this.first, scrollView, logCard);
                return;
            case 8:
                ProfileList profileList = (ProfileList) this.second;
                String alias = (String) this.third;
                MainActivity.renameCard((MainActivity) this.first, profileList, alias);
                return;
            case 9:
                MainActivity mainActivity2 = (MainActivity) ((MainActivityHolder) this.first).activity;
                // The busy flag is cleared before the null check, so it is reset even when there
                // is no feedback view.
                mainActivity2.passkeyBindBusy = false;
                if (mainActivity2.passkeyFeedback != null) {
                    String detail = (String) this.third;
                    // The detail is added after a separator only when it is non-null and
                    // non-empty.
                    mainActivity2.passkeyFeedback.setText(mainActivity2.passkeyText((String) this.second) + (detail != null && !detail.isEmpty() ? " \u00b7 " + detail : ""));
                    mainActivity2.passkeyFeedback.setTextColor(-1096636);
                    mainActivity2.passkeyFeedback.setVisibility(0);
                    return;
                }
                return;
            case 10:
                ((BleStatusPoster) this.first).mainActivity.finishSurvey((List) this.second, (String) this.third);
                return;
            case 11:
                Exception failure = (Exception) this.third;
                // A screen that is closing is left alone. Otherwise busy is cleared and the
                // failure is shown, prefixed with the operation name taken from second.
                if (!((GatewayScreen) this.first).closing) {
                    ((GatewayScreen) this.first).busy = false;
                    ((GatewayScreen) this.first).ethernetStatus.setText((String) this.second + " failed: " + failure.getMessage());
                    return;
                }
                return;
            case 12:
                IoAction action = (IoAction) this.second;
                GatewayClient gateway = (GatewayClient) this.third;
                GatewayScreen cpeView = (GatewayScreen) this.first;
                // On failure, a StatusUpdateTask for the gateway is queued on the UI thread.
                // GatewayTask mode 14 is queued in the finally block, so it runs after success and
                // failure alike.
                try {
                    action.execute();
                    return;
                } catch (Exception exc) {
                    cpeView.runOnUi(new StatusUpdateTask(cpeView, gateway, 0));
                    return;
                } finally {
                    cpeView.runOnUi(new GatewayTask(cpeView, 14));
                }
            case 13:
                GatewayScreen downloadRun = (GatewayScreen) this.first;
                GatewayClient runClient = (GatewayClient) this.second;
                // The list is rendered only when canRun accepts this client; otherwise the task
                // does nothing.
                boolean current = downloadRun.canRun(runClient);
                String iccid;
                if (current) {
                    // The panel is emptied before rebuilding so rows from an earlier render do not
                    // pile up.
                    downloadRun.connectionPanel.removeAllViews();
                    JSONArray profiles = (JSONArray) this.third;
                    if (profiles != null) {
                        // At most 512 profiles are shown, and null array entries are skipped.
                        for (int index = 0; index < Math.min(profiles.length(), 512); index++) {
                            JSONObject profileStatusTest = profiles.optJSONObject(index);
                            if (profileStatusTest != null) {
                                iccid = profileStatusTest.optString("iccid");
                                String statePanel = profileStatusTest.optString("name", "Profile");
                                String profileState3 = profileStatusTest.optString("state", "disabled");
                                String profileId = profileStatusTest.optString("ref", "");
                                // Only the exact state "enabled" counts as enabled, and a missing
                                // state defaults to "disabled".
                                boolean enabled = "enabled".equals(profileState3);
                                downloadRun.connectionPanel.addView(downloadRun.createLabel(statePanel + " \u00b7 " + iccid + " \u00b7 " + profileState3, 15, -460036, 0));
                                // A profile with no ref still gets its label row but no buttons.
                                if (!profileId.isEmpty()) {
                                    LinearLayout profileButtons = new LinearLayout(downloadRun);
                                    profileButtons.setOrientation(0);
                                    downloadRun.createButton(profileButtons, enabled ? "Disable" : "Enable", false, false, new ProfileToggleRunnable(downloadRun, enabled, statePanel, runClient, profileId), 1.0f, 6);
                                    downloadRun.createButton(profileButtons, "Switch", false, false, new CpeActionRunnable(downloadRun, statePanel, runClient, profileId, 8), 1.0f, 6);
                                    // Delete is offered only for profiles that are not enabled;
                                    // the toggle button reads Disable or Enable from the same
                                    // flag.
                                    if (!enabled) {
                                        downloadRun.createButton(profileButtons, "Delete", false, true, new CpeActionRunnable(downloadRun, statePanel, runClient, profileId, 9), 1.0f, 0);
                                    }
                                    downloadRun.connectionPanel.addView(profileButtons);
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                return;
            case 14:
                GatewayScreen cpeview = (GatewayScreen) this.first;
                GatewayClient client = (GatewayClient) this.second;
                if (cpeview.canRun(client)) {
                    TextView statusText = cpeview.statusTitle;
                    JSONObject download = (JSONObject) this.third;
                    // A missing state shows as "started" and a missing phase as empty text.
                    statusText.setText("Download: " + download.optString("state", "started") + " \u00b7 " + download.optString("phase", ""));
                    return;
                }
                return;
            case 15:
                GatewayInfo info = (GatewayInfo) this.second;
                String password = (String) this.third;
                GatewayScreen target = (GatewayScreen) this.first;
                try {
                    // client is assigned before probing, so the screen keeps the new client even
                    // if probeGateway throws. A failure queues GatewayTask mode 16, and mode 15 is
                    // queued in every case.
                    target.client = GatewayClient.connect(info, password);
                    target.probeGateway(target.client);
                    return;
                } catch (Exception exc1) {
                    target.runOnUi(new GatewayTask(target, 16));
                    return;
                } finally {
                    target.runOnUi(new GatewayTask(target, 15));
                }
            case 16:
                AuthCallback cb = PasskeyFlow.pendingCallback;
                boolean reg = PasskeyFlow.registerMode;
                String nonce = PasskeyFlow.pendingToken;
                String recoveryToken = PasskeyFlow.pendingEmail;
                // The pending values are read and then cleared before any callback runs, so a
                // second mode 16 task finds no callback and simply returns.
                PasskeyFlow.pendingCallback = null;
                PasskeyFlow.registerMode = false;
                PasskeyFlow.pendingToken = null;
                PasskeyFlow.pendingEmail = null;
                if (cb != null) {
                    String errorCode2 = (String) this.first;
                    String serverMessage2 = (String) this.second;
                    // shouldFallBack decides between two paths: restart the passkey flow with the
                    // saved mode, token and email, or report the failure, with a null server
                    // message passed as "".
                    if (PasskeyFlow.shouldFallBack(errorCode2, serverMessage2)) {
                        PasskeyFlow.startPasskeyFlow((Activity) this.third, reg, nonce, recoveryToken, cb);
                        return;
                    } else {
                        cb.onFailure(errorCode2, serverMessage2 == null ? "" : serverMessage2);
                        return;
                    }
                } else {
                    return;
                }
            default:
                ((AuthCallback) this.first).onFailure((String) this.second, (String) this.third);
        }
    }

    /**
     * Untyped arguments whose meaning depends on mode; the casts in run() show what each branch
     * expects.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public BackgroundTask(Object obj, Object obj1, Object obj2, int i) {
        this.mode = i;
        this.first = obj;
        this.second = obj1;
        this.third = obj2;
    }

    /**
     * Builds the mode 16 task with a fixed error code, the given message, and the activity used if
     * the passkey flow is restarted.
     */
    public BackgroundTask(Activity activity, String str) {
        this.mode = 16;
        this.first = "passkey.unavailable";
        this.second = str;
        this.third = activity;
    }
}
