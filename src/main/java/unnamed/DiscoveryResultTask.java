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

/**
 * Runnable for deferred actions: kind picks the action, target is its receiver and payload its
 * argument. Both are cast to the types that kind expects, so a mismatch throws ClassCastException.
 * Any kind outside 0 to 15 runs the UpdateCallback result call after the switch.
 */
public final class DiscoveryResultTask implements Runnable {
    // Selects which action run() performs.
    public final int kind;

    public final Object target;

    public final Object payload;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                final BleScanCallback callback = (BleScanCallback) target;
                final BlePage page = (BlePage) callback.target;
                // Scan results that arrive after the scan was stopped or the scanner released are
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
                    // The advertised name takes precedence; device.getName() is used only when the
                    // scan record has no name or only whitespace.
                    if (advertisedName == null || advertisedName.trim().isEmpty()) {
                        advertisedName = device.getName();
                    }
                    if (result.getScanRecord() != null) {
                        serviceUuids = result.getScanRecord().getServiceUuids();
                    }
                    String cardType = CardUtils.detectCardType(serviceUuids, advertisedName);
                    // An empty card type means the device matches no known card, so it is not
                    // listed.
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
                            // The listing time travels with the row so BleDeviceTask can reject a
                            // tap on an entry that has gone stale.
                            long seenAt = SystemClock.elapsedRealtime();
                            String address = device.getAddress();
                            String hex = "";
                            if (address != null) {
                                hex = device.getAddress().replaceAll("[^0-9A-Fa-f]", "");
                            }
                            // Shows the last four hex digits, e.g. "AA:BB:CC:DD:EE:FF" gives
                            // "…EEFF". Four digits or fewer are shown whole, and a null address
                            // gives an empty suffix.
                            String suffix = hex.length() > 4 ? "\u2026" + hex.substring(hex.length() - 4) : hex;
                            CardUtils.addListButton(page, page.deviceList,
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
                LocaleManager manager = (LocaleManager) payload;
                MainActivity.onLocaleLoaded(instance5, manager);
                return;
            }
            case 6: {
                final EventReceiver eventReceiver = (EventReceiver) target;
                final MainActivity activity = eventReceiver.activity;
                ClipboardManager clipboard =
                        (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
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
                final CpeView cpeView = (CpeView) target;
                final JSONArray routeData = (JSONArray) payload;
                // Results for a destroyed view are ignored, and busy stays set in that case.
                if (!cpeView.destroyed) {
                    cpeView.busy = false;
                    cpeView.ethernetList.removeAllViews();
                    // A null array and an empty array both show the "none found" message.
                    if (routeData != null && routeData.length() != 0) {
                        cpeView.ethernetStatus.setText("Found " + routeData.length() + " Ethernet CPE(s).");
                        for (int i = 0; i < routeData.length(); i++) {
                            // Elements that are not objects are skipped, and missing fields become
                            // empty strings.
                            JSONObject entry = routeData.optJSONObject(i);
                            if (entry != null) {
                                String endpoint = entry.optString("endpoint", "");
                                cpeView.addRow(cpeView.ethernetList,
                                        endpoint + " \u00b7 " + entry.optString("health", ""),
                                        new CpeTask(cpeView, endpoint, 2));
                            }
                        }
                    } else {
                        cpeView.ethernetStatus.setText("No direct Ethernet CPE found.");
                    }
                }
                return;
            }
            case 9: {
                final CpeView cpeView = (CpeView) target;
                final List discoveredGateways = (List) payload;
                if (!cpeView.destroyed) {
                    cpeView.busy = false;
                    cpeView.discoverButton.setEnabled(true);
                    cpeView.gatewayList.removeAllViews();
                    // Unlike kind 8, the payload here must be non-null.
                    if (discoveredGateways.isEmpty()) {
                        cpeView.statusText.setText("No Passport OpenWrt gateways discovered.");
                    } else {
                        cpeView.statusText.setText("Found " + discoveredGateways.size()
                                + " OpenWrt gateway(s). Tap to connect:");
                        for (GatewayInfo gw : (List<GatewayInfo>) discoveredGateways) {
                            // "LAN Direct" takes precedence. Otherwise the gateway shows as
                            // "Offline" only when neither the relay nor the remote is reachable.
                            String route = gw.lanDirect
                                    ? "LAN Direct"
                                    : !gw.relayReachable && !gw.remoteReachable ? "Offline" : "Remote Relay";
                            String label = gw.displayName + " \u00b7 " + route
                                    + (gw.cpeCount > 0 ? " \u00b7 CPE " + gw.cpeOnline + "/" + gw.cpeCount : "");
                            // Each row's action is this class again with kind 10 and the gateway
                            // as payload.
                            cpeView.addRow(cpeView.gatewayList, label, new DiscoveryResultTask(cpeView, gw, 10));
                        }
                    }
                }
                return;
            }
            case 10: {
                final CpeView cpeView = (CpeView) target;
                // A tap during a running connect is ignored. busy is set before submitting so that
                // repeat taps cannot start a second connect.
                if (!cpeView.busy) {
                    cpeView.reset();
                    cpeView.busy = true;
                    cpeView.submitButton.setEnabled(false);
                    GatewayInfo gw = (GatewayInfo) payload;
                    cpeView.statusText.setText("Connecting to " + gw.displayName + " (LAN -> Relay)...");
                    String apdu = cpeView.dataField.getText().toString();
                    // The field is cleared once read, so the entered data goes with this connect
                    // only.
                    cpeView.dataField.setText("");
                    cpeView.worker.execute(new DeviceConnectAction(cpeView, gw, apdu, 15));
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
                callScreen.onRegistrationFailed(CardUtils.errorMessage((RuntimeException) payload));
                return;
            }
            case 13: {
                final QrScanActivity qrScanActivity = (QrScanActivity) target;
                final Exception error = (Exception) payload;
                QrScanActivity.showDecodeError(qrScanActivity, error);
                return;
            }
            case 14: {
                final QrScanActivity qrScanActivity2 = (QrScanActivity) target;
                final PendingProfile pending = (PendingProfile) payload;
                QrScanActivity.finishWithResult(qrScanActivity2, pending);
                return;
            }
            case 15: {
                final QrScanActivity activity2 = (QrScanActivity) target;
                final Uri uri = (Uri) payload;
                QrScanActivity.decodeGalleryImage(activity2, uri);
                return;
            }
        }
        ((UpdateCallback) target).onResult((UpdateInfo) payload);
    }

    /**
     * Argument order is (target, payload, kind), which differs from the field order.
     */
    public DiscoveryResultTask(Object object, Object object2, int i) {
        this.kind = i;
        this.target = object;
        this.payload = object2;
    }
}
