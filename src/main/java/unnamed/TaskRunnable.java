/*
 * Bundles a target, a payload and an integer kind into one Runnable whose run() picks an action by
 * kind and casts target and payload to the types that branch expects, so each kind must be paired
 * with matching objects or the cast throws ClassCastException. Most kinds only forward to a static
 * helper of an activity. The longer branches sort BLE scan results into reader cards, rebuild the
 * gateway and CPE lists on a GatewayScreen, and start a gateway connection. Kind 10 creates kind
 * 11 tasks as button actions, and kind 11 hands its work to the screen's executor.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.le.ScanResult;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jm01.euicc.BleScanActivity;
import org.jm01.euicc.DialpadActivity;
import org.jm01.euicc.KeepAliveActivity;
import org.jm01.euicc.MainActivity;
import org.jm01.euicc.QrScanActivity;
import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run(); any value outside 0 to 14 falls through to the UpdateCallback
     * default.
     */
    public final int kind;
    public final Object payload;
    public final Object target;

    /**
     * Argument order is target, payload, kind: the first parameter becomes target and the second
     * payload, whatever their declared names suggest.
     */
    public TaskRunnable(Object runnable, Object message, int runnableType) {
        this.kind = runnableType;
        this.target = runnable;
        this.payload = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((BleCardLink) target).closeGatt((BluetoothGatt) payload);
                return;
            case 1: {
                BleScanCallback scanCallback = (BleScanCallback) target;
                BleScanActivity scanActivity = scanCallback.scanActivity;
                // Results that arrive after the activity is closed or its scanner is cleared are
                // dropped, so no card is added to a finished screen.
                if (scanActivity.closed || scanActivity.scanner == null) {
                    return;
                }
                ScanResult result = (ScanResult) payload;
                if (result == null) {
                    return;
                }
                BluetoothDevice bluetoothDevice = result.getDevice();
                if (bluetoothDevice == null) {
                    return;
                }
                // Prefers the name advertised in the scan record; when getScanRecord() is null,
                // both the name and the UUID list stay null.
                String deviceName = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
                if (deviceName == null || deviceName.trim().isEmpty()) {
                    // Falls back to the device's own name. getName() can throw SecurityException
                    // when the Bluetooth connect permission is missing, and the empty catch leaves
                    // the name blank, so it later becomes the localized unknown label.
                    try {
                        deviceName = bluetoothDevice.getName();
                    } catch (SecurityException e) {
                    }
                }
                List<ParcelUuid> serviceUuids = result.getScanRecord() == null ? null : result.getScanRecord().getServiceUuids();
                List<String> uuids = null;
                if (serviceUuids != null) {
                    // UUIDs become strings with null entries kept in place; the matching loop
                    // below skips those nulls.
                    uuids = new ArrayList<>(serviceUuids.size());
                    for (ParcelUuid uuid : serviceUuids) {
                        uuids.add(uuid == null ? null : uuid.toString());
                    }
                }
                // Identify the reader type from the advertised name first, then from the service UUIDs.
                String deviceType = null;
                // Checks run in order and the first hit wins. The two-word test for estk_red2 must
                // stay ahead of the one-word test for estk_red, since every name that passes the
                // first also contains the second.
                if (deviceName != null) {
                    String lowerName = deviceName.trim().toLowerCase(Locale.ROOT);
                    if (lowerName.startsWith("beesim")) {
                        deviceType = "beesim";
                    } else if (lowerName.contains("9esim") || lowerName.contains("glocal")) {
                        deviceType = "9esim";
                    } else if (lowerName.contains("estkme red")) {
                        deviceType = "estk_red2";
                    } else if (lowerName.contains("estkme")) {
                        deviceType = "estk_red";
                    } else if (lowerName.contains("esim_writer") || lowerName.contains("simlink")) {
                        deviceType = "simlink";
                    }
                }
                // UUID matching is only a fallback when the name gave no type, and the first
                // recognized prefix ends the loop. The second prefix counts only for a nameless
                // device, so a named device that advertises it but fails the name checks stays
                // unclassified.
                if (deviceType == null && uuids != null) {
                    for (String uuid : uuids) {
                        if (uuid == null) {
                            continue;
                        }
                        String lowerUuid = uuid.toLowerCase(Locale.ROOT);
                        if (lowerUuid.startsWith("00004553")) {
                            deviceType = "estk_red";
                            break;
                        }
                        if (lowerUuid.startsWith("6e400001") && (deviceName == null || deviceName.trim().isEmpty())) {
                            deviceType = "9esim";
                            break;
                        }
                    }
                }
                // Unrecognized devices end up with an empty type and are dropped here, so the list
                // shows only recognized reader types.
                if (deviceType == null) {
                    deviceType = "";
                }
                if (deviceType.isEmpty()) {
                    return;
                }
                if (deviceName == null || deviceName.trim().isEmpty()) {
                    deviceName = scanActivity.text.get("common.unknown");
                } else {
                    deviceName = deviceName.trim();
                }
                String address = bluetoothDevice.getAddress();
                // The seen key joins type and address, so repeated advertisements from one device
                // add a single card. add reports false for a key already present, and a null or
                // empty address skips the card entirely.
                if (address != null && !address.isEmpty() && scanActivity.seen.add(deviceType + ":" + address)) {
                    // The card is stamped with elapsedRealtime, a monotonic clock that wall-clock
                    // changes do not move.
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    int rssi = result.getRssi();
                    BleScanActivity bleScanActivity = scanCallback.scanActivity;
                    bleScanActivity.addDeviceCard(deviceName, deviceType, address, rssi, elapsedRealtime);
                    return;
                }
                return;
            }

            // Kinds 2 to 7 and 12 to 14 only pass the target and the payload, cast to the types
            // shown, to a static helper of the named activity.
            case 2:
                DialpadActivity.handleDigits((DialpadActivity) target, (String) payload);
                return;

            case 3:
                KeepAliveActivity.openTopUp((KeepAliveActivity) target, (String) payload);
                return;

            case 4:
                KeepAliveActivity.addRecordToCalendar((KeepAliveActivity) target, (JSONObject) payload);
                return;

            case 5:
                MainActivity.handleScanResult((MainActivity) target, (QrScanResult) payload);
                return;

            case 6:
                MainActivity.handleUri((MainActivity) target, (Uri) payload);
                return;

            case 7:
                MainActivity.animateIn((MainActivity) target, (View) payload);
                return;

            case 8: {
                // Here the target is the SystemEventReceiver, not the activity. The payload string
                // is copied to that receiver's activity clipboard under the label "code", which is
                // the value of Context.CLIPBOARD_SERVICE, and the copy is then logged.
                SystemEventReceiver systemEventReceiver = (SystemEventReceiver) target;
                MainActivity mainActivity = systemEventReceiver.activity;
                ((ClipboardManager) mainActivity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("code", (String) payload));
                mainActivity.logEvent("VoWiFi: activation code from SMS (local)");
                return;
            }

            case 9: {
                GatewayScreen gatewayScreen = (GatewayScreen) target;
                JSONArray cpes = (JSONArray) payload;
                // A screen that is already closing ignores this late result. Otherwise busy is
                // cleared so another scan or connect can start.
                if (gatewayScreen.closing) {
                    return;
                }
                gatewayScreen.busy = false;
                gatewayScreen.profilesList.removeAllViews();
                // The old cards are removed first, so a null or empty array leaves only the
                // not-found message.
                if (cpes == null || cpes.length() == 0) {
                    gatewayScreen.ethernetStatus.setText("No direct Ethernet CPE found.");
                    return;
                }

                // The count is cpes.length(), so entries that are not JSON objects still count but
                // get no card.
                gatewayScreen.ethernetStatus.setText("Found " + cpes.length() + " Ethernet CPE(s).");
                for (int i = 0; i < cpes.length(); i++) {
                    JSONObject cpe = cpes.optJSONObject(i);
                    if (cpe != null) {
                        // A missing endpoint or health key yields an empty string. The card's
                        // button carries a TextUpdateTask of kind 1 bound to this endpoint.
                        String endpoint = cpe.optString("endpoint", "");
                        LinearLayout card = gatewayScreen.createCard(gatewayScreen.profilesList, false);
                        card.addView(gatewayScreen.createLabel(endpoint, 14, -460036, 1));
                        TextView health = gatewayScreen.createLabel(cpe.optString("health", ""), 12, -6311735, 0);
                        health.setPadding(0, gatewayScreen.dp(4), 0, gatewayScreen.dp(8));
                        card.addView(health);
                        gatewayScreen.createButton(card, "Inspect CPE", true, false, new TextUpdateTask(gatewayScreen, endpoint, 1), 0.0f, 0);
                    }
                }

                return;
            }

            case 10: {
                GatewayScreen gatewayScreen = (GatewayScreen) target;
                List<GatewayInfo> discovered = (List<GatewayInfo>) payload;
                if (gatewayScreen.closing) {
                    return;
                }
                gatewayScreen.busy = false;
                View scanPanel = gatewayScreen.scanPanel;
                // scanPanel may be null; when present it is re-enabled and restored to full
                // opacity now that the scan is over.
                if (scanPanel != null) {
                    scanPanel.setEnabled(true);
                    gatewayScreen.scanPanel.setAlpha(1.0f);
                }

                gatewayScreen.statusBar.removeAllViews();
                // discovered is used without a null check, so whoever posts this kind must pass a
                // list, empty when nothing was found.
                if (discovered.isEmpty()) {
                    gatewayScreen.setStatus("No Passport OpenWrt gateways discovered.", "EMPTY", -680437);
                } else {

                    gatewayScreen.setStatus("Found " + discovered.size() + " OpenWrt gateway(s). Tap to connect.", "FOUND " + discovered.size(), -15681151);
                    for (GatewayInfo g : discovered) {
                        LinearLayout card = gatewayScreen.createCard(gatewayScreen.statusBar, false);
                        LinearLayout headerRow = new LinearLayout(gatewayScreen);
                        // Orientation 0 is LinearLayout.HORIZONTAL and gravity 16 is
                        // Gravity.CENTER_VERTICAL. The name label gets width 0 with weight 1, so
                        // it fills the row ahead of the chip.
                        headerRow.setOrientation(0);
                        headerRow.setGravity(16);
                        headerRow.addView(gatewayScreen.createLabel(g.name, 15, -460036, 1), new LinearLayout.LayoutParams(0, -2, 1.0f));

                        // LAN reachability wins, then a relay that is online or configured gives
                        // Relay, and anything else gives Offline. For example, lanReachable false
                        // with relayConfigured true yields the Relay chip and the second color.
                        boolean paired = g.lanReachable;
                        boolean reachable = paired || g.relayOnline || g.relayConfigured;

                        String chip = paired ? "LAN" : (g.relayOnline || g.relayConfigured) ? "Relay" : "Offline";
                        int chipColor = paired ? -15681151 : reachable ? -13058568 : -9337954;

                        headerRow.addView(gatewayScreen.createChip(chip, chipColor));
                        card.addView(headerRow);
                        // The detail reads as a relay bridge whenever LAN is unreachable, even
                        // under an Offline chip. The CPE suffix appears only when cpeTotal is
                        // positive; for example, 2 of 3 online gives " · CPE 2/3".
                        String text;
                        if (g.lanReachable) {
                            text = "Direct LAN transport";
                        } else {
                            text = "Passport Relay bridge";
                        }
                        if (g.cpeTotal > 0) {
                            text += " \u00b7 CPE " + g.cpeOnline + "/" + g.cpeTotal;
                        }

                        TextView detail = gatewayScreen.createLabel(text, 12, -6311735, 0);
                        detail.setPadding(0, gatewayScreen.dp(4), 0, gatewayScreen.dp(8));
                        card.addView(detail);

                        // Each attach button queues a kind 11 TaskRunnable for this gateway, so a
                        // tap runs the connect branch below.
                        gatewayScreen.createButton(card, gatewayScreen.strings.text("gateway.attach"), true, false, new TaskRunnable(gatewayScreen, g, 11), 0.0f, 0);
                    }

                }

                return;
            }

            case 11: {
                GatewayScreen gatewayScreen = (GatewayScreen) target;
                // busy blocks a second connect while one is running. It is set here, and in the
                // code shown it is cleared only by the kind 9 and 10 branches.
                if (gatewayScreen.busy) {
                    return;
                }
                gatewayScreen.reset();
                gatewayScreen.busy = true;
                GatewayScreen.setButtonEnabled(gatewayScreen.actionButton, false);
                GatewayInfo gatewayInfo = (GatewayInfo) payload;
                String status = "Connecting to " + gatewayInfo.name + " (LAN -> Relay)...";
                gatewayScreen.setStatus(status, "CONNECTING", -12877066);
                // The token field is read and then emptied before the task starts, so the value
                // goes on only inside the ActionTask of kind 12 that the screen's executor runs.
                String adminPassword = gatewayScreen.gatewayTokenField.getText().toString();
                gatewayScreen.gatewayTokenField.setText("");
                BackgroundTask runnable = new BackgroundTask(gatewayScreen, gatewayInfo, adminPassword, 15);
                gatewayScreen.executor.execute(runnable);
                return;
            }

            case 12:
                ((QrScanActivity) target).showDecodeErrorMessage((Exception) payload);
                return;

            case 13:
                ((QrScanActivity) target).returnResult((QrScanResult) payload);
                return;

            case 14:
                ((QrScanActivity) target).loadGalleryImage((Uri) payload);
                return;

            // Every kind not listed lands here, so its target must be an UpdateCallback and its
            // payload an UpdateInfo.
            default:
                ((UpdateCallback) target).onResult((UpdateInfo) payload);
                return;
        }
    }
}
