/*
 * Carries a result or event to the object that acts on it, with kind choosing the action and
 * deciding how target and payload are cast. Actions include listing BLE scan results, forwarding
 * loaded data to MainActivity, copying an SMS code to the clipboard, rebuilding gateway and CPE
 * lists, and showing QR scan outcomes. Cases 0 through 15 each return, and any other kind falls
 * through to handing an UpdateInfo to an UpdateCallback. Some cases build buttons whose actions
 * are further tasks. Scan results become BleDeviceTask entries, and gateway discovery (kind 9)
 * creates kind 10 tasks that start a connection on the screen's executor.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.ParcelUuid;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jm01.euicc.DialpadActivity;
import org.jm01.euicc.MainActivity;
import org.jm01.euicc.NativeIMS;
import org.jm01.euicc.QrScanActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public final class DiscoveryResultTask implements Runnable {
    // Selects which action run() performs.
    public final int kind;

    /**
     * Object the action works on. Its required type depends on kind, and a mismatch raises
     * ClassCastException when run.
     */
    public final Object target;

    public final Object payload;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final BleScanCallback callback = (BleScanCallback) target;
                final BlePage page = (BlePage) callback.target;
                // Results that arrive after the scan was stopped or the scanner was released are
                // dropped.
                if (!page.scanStopped && page.scanner != null) {
                    final ScanResult result = (ScanResult) payload;
                    BluetoothDevice device = result.getDevice();
                    ScanRecord scanRecord = result.getScanRecord();
                    List<ParcelUuid> serviceUuids = null;
                    String advertisedName;
                    if (scanRecord == null) {
                        advertisedName = null;
                    } else {
                        advertisedName = result.getScanRecord().getDeviceName();
                    }
                    // The scan record's advertised name wins; a null or blank one falls back to
                    // the name the system holds for the device.
                    if (advertisedName == null || advertisedName.trim().isEmpty()) {
                        advertisedName = device.getName();
                    }
                    if (result.getScanRecord() != null) {
                        serviceUuids = result.getScanRecord().getServiceUuids();
                    }
                    String cardType = SimCatUtils.detectCardType(serviceUuids, advertisedName);
                    // An empty card type means the advertisement matched no supported card, so the
                    // result is not listed.
                    if (!cardType.isEmpty()) {
                        String label;
                        if (advertisedName != null && !advertisedName.trim().isEmpty()) {
                            label = advertisedName.trim();
                        } else {
                            label = page.strings().translate("common.unknown");
                        }
                        Objects.toString(serviceUuids);
                        result.getRssi();
                        // Each device is listed only once per scan.
                        if (page.seenDevices.add(cardType + ":" + device.getAddress())) {
                            // The dedupe key pairs card type with address, so one address seen
                            // under two card types is listed twice. seenAt records the listing
                            // time that BleDeviceTask checks before connecting.
                            long seenAt = SystemClock.elapsedRealtime();
                            String address = device.getAddress();
                            String hex = "";
                            if (address != null) {
                                hex = device.getAddress().replaceAll("[^0-9A-Fa-f]", "");
                            }
                            // Keeps only the last four hex digits of the address.
                            // "AA:BB:CC:DD:EE:FF" strips to "AABBCCDDEEFF" and becomes "…EEFF",
                            // and the button then reads like "Name · …EEFF · -60 dBm". Four or
                            // fewer digits are shown whole, and a null address gives an empty
                            // suffix.
                            String suffix = hex.length() > 4 ? "\u2026" + hex.substring(hex.length() - 4) : hex;
                            SimCatUtils.addListButton(page, page.deviceList,
                                    label + " \u00b7 " + suffix + " \u00b7 " + result.getRssi() + " dBm",
                                    new BleDeviceTask(callback, device, label, cardType, seenAt));
                        }
                    }
                }
                return;
            }
            case 1: {
                final DialpadActivity instance = (DialpadActivity) target;
                DialpadActivity.invokeKey(instance, (String) payload);
                return;
            }
            case 2: {
                final MainActivity instance2 = (MainActivity) target;
                ArrayList list = (ArrayList) (List) payload;
                MainActivity.onListLoaded(instance2, list);
                return;
            }
            case 3: {
                final MainActivity instance3 = (MainActivity) target;
                ProfileEntry entry = (ProfileEntry) payload;
                MainActivity.onProfileEntryLoaded(instance3, entry);
                return;
            }
            case 4: {
                final MainActivity instance4 = (MainActivity) target;
                ProfileList list2 = (ProfileList) payload;
                MainActivity.onProfileListLoaded(instance4, list2);
                return;
            }
            case 5: {
                final MainActivity instance5 = (MainActivity) target;
                LocaleStrings manager = (LocaleStrings) payload;
                MainActivity.onLocaleLoaded(instance5, manager);
                return;
            }
            case 6: {
                final EventReceiver eventReceiver = (EventReceiver) target;
                final MainActivity activity = eventReceiver.host;
                ClipboardManager clipboard =
                        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // Puts the payload string on the clipboard as plain text labelled "code", then
                // logs that it arrived.
                clipboard.setPrimaryClip(
                        ClipData.newPlainText("code", (String) payload));
                activity.logEvent("VoWiFi: activation code from SMS (local)");
                return;
            }
            case 7: {
                final BleStatusPoster instance7 = (BleStatusPoster) target;
                instance7.mainActivity.finishSurvey((List) payload, null);
                return;
            }
            case 8: {
                final GatewayScreen cpeView = (GatewayScreen) target;
                final JSONArray routeData = (JSONArray) payload;
                // A closing screen ignores late results; otherwise the busy flag is cleared and
                // the list is rebuilt from scratch.
                if (!cpeView.closing) {
                    cpeView.busy = false;
                    cpeView.profilesList.removeAllViews();
                    // A null or empty array shows the not-found message. Each array element that
                    // is a JSON object becomes a button labelled with its endpoint and health,
                    // wired to a TextUpdateTask for that endpoint; other elements are skipped.
                    if (routeData != null && routeData.length() != 0) {
                        cpeView.ethernetStatus.setText("Found " + routeData.length() + " Ethernet CPE(s).");
                        for (int i = 0; i < routeData.length(); i++) {
                            JSONObject entry = routeData.optJSONObject(i);
                            if (entry != null) {
                                String endpoint = entry.optString("endpoint", "");
                                cpeView.createButton(cpeView.profilesList,
                                        endpoint + " \u00b7 " + entry.optString("health", ""), false, false,
                                        new TextUpdateTask(cpeView, endpoint, 1), 0.0f, 0);
                            }
                        }
                    } else {
                        cpeView.ethernetStatus.setText("No direct Ethernet CPE found.");
                    }
                }
                return;
            }
            case 9: {
                final GatewayScreen cpeView = (GatewayScreen) target;
                final List discoveredGateways = (List) payload;
                if (!cpeView.closing) {
                    cpeView.busy = false;
                    // Re-enables the scan panel so another discovery can be started, then clears
                    // the old gateway buttons.
                    cpeView.scanPanel.setEnabled(true);
                    cpeView.statusBar.removeAllViews();
                    if (discoveredGateways.isEmpty()) {
                        cpeView.statusTitle.setText("No Passport OpenWrt gateways discovered.");
                    } else {
                        cpeView.statusTitle.setText("Found " + discoveredGateways.size()
                                + " OpenWrt gateway(s). Tap to connect:");
                        for (GatewayInfo gw : (List<GatewayInfo>) discoveredGateways) {
                            // LAN reachability wins. Otherwise a relay that is neither online nor
                            // configured means "Offline", and anything else means "Remote Relay".
                            // Example: "gw1", not LAN reachable, relay configured, 2 of 3 CPEs
                            // online gives "gw1 · Remote Relay · CPE 2/3"; the CPE part is omitted
                            // when cpeTotal is 0.
                            String route = gw.lanReachable
                                    ? "LAN Direct"
                                    : !gw.relayOnline && !gw.relayConfigured ? "Offline" : "Remote Relay";
                            String label = gw.name + " \u00b7 " + route
                                    + (gw.cpeTotal > 0 ? " \u00b7 CPE " + gw.cpeOnline + "/" + gw.cpeTotal : "");
                            // Each button carries a kind 10 task for its gateway, so a tap runs
                            // the connect branch of this same class.
                            cpeView.createButton(cpeView.statusBar, label, false, false, new DiscoveryResultTask(cpeView, gw, 10), 0.0f, 0);
                        }
                    }
                }
                return;
            }
            case 10: {
                final GatewayScreen cpeView = (GatewayScreen) target;
                // The busy flag blocks a second connect while one is running. It is set, and the
                // action button disabled, before the work is queued.
                if (!cpeView.busy) {
                    cpeView.reset();
                    cpeView.busy = true;
                    cpeView.actionButton.setEnabled(false);
                    GatewayInfo gw = (GatewayInfo) payload;
                    cpeView.statusTitle.setText("Connecting to " + gw.name + " (LAN -> Relay)...");
                    // The token text is read and the field cleared before both the gateway and the
                    // token go to a kind 15 BackgroundTask on the screen's executor.
                    String apdu = cpeView.gatewayTokenField.getText().toString();
                    cpeView.gatewayTokenField.setText("");
                    cpeView.executor.execute(new BackgroundTask(cpeView, gw, apdu, 15));
                }
                return;
            }
            case 11: {
                final NativeIMS nativeIMS = (NativeIMS) target;
                NativeIMS.releaseAfterProcessExit(nativeIMS, (Process) payload);
                return;
            }
            case 12: {
                final CallScreen callScreen = (CallScreen) target;
                callScreen.showRegistrationFailure(SimCatUtils.errorMessage((RuntimeException) payload));
                return;
            }
            case 13: {
                final QrScanActivity qrScanActivity = (QrScanActivity) target;
                final Exception error = (Exception) payload;
                qrScanActivity.showDecodeErrorMessage(error);
                return;
            }
            case 14: {
                final QrScanActivity qrScanActivity2 = (QrScanActivity) target;
                final QrScanResult pending = (QrScanResult) payload;
                qrScanActivity2.returnResult(pending);
                return;
            }
            case 15: {
                final QrScanActivity activity2 = (QrScanActivity) target;
                final Uri uri = (Uri) payload;
                activity2.loadGalleryImage(uri);
                return;
            }
        }
        ((UpdateCallback) target).onResult((UpdateInfo) payload);
    }

    /**
     * Arguments come as target, payload, then kind, which differs from the field order.
     */
    public DiscoveryResultTask(Object object, Object object2, int i) {
        this.kind = i;
        this.target = object;
        this.payload = object2;
    }
}
