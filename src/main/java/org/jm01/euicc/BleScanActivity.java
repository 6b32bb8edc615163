package org.jm01.euicc;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

import unnamed.BleScanCallback;
import unnamed.BleScanClickListener;
import unnamed.BleScanDialogClickListener;
import unnamed.BleScanRowClickListener;
import unnamed.BleScanSelectClickListener;
import unnamed.LocaleStrings;
import unnamed.SimCatUtils;
import unnamed.UiTaskRunnable;

/**
 * Scans for BLE card readers and lists the recognised ones (BleScanCallback sorts the results into
 * cards through TaskRunnable kind 1). Tapping a card picks the reader: a 9eSIM reader first asks
 * for its secret, which is remembered per reader and can be cleared from its card. The pick goes
 * back to the caller as the activity result (extras device, name, type, secret).
 */
public class BleScanActivity extends Activity {
    /** A scan stops by itself after this long. */
    public static final long SCAN_PERIOD_MS = 15000L;

    public final Handler main = new Handler(Looper.getMainLooper());
    public final Set<String> seen = new HashSet<>();
    public LocaleStrings text;
    public volatile boolean closed;
    public boolean scanning;
    public BluetoothLeScanner scanner;
    public BleScanCallback callback;
    public Runnable stopTask;
    public TextView statusView;
    public Button scanButton;
    public LinearLayout deviceList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PassportActivity.require(this)) return;
        text = new LocaleStrings(this);
        int pad = SimCatUtils.activityDpToPx(this, 16);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);
        column.setBackgroundColor(0xFF0F172A);
        column.addView(SimCatUtils.createToolbar(this, text.get("ble.scan"), new BleScanClickListener(this, 2), null));
        statusView = SimCatUtils.addTextRow(this, column, text.get("common.ready"), 13, 0xFFCBD5E1);
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        scanButton = SimCatUtils.createActionButton(this, text.get("ble.scan"), true, new BleScanClickListener(this, 0));
        actions.addView(scanButton, new LinearLayout.LayoutParams(0, -2, 1f));
        actions.addView(SimCatUtils.createActionButton(this, text.get("common.refresh"), false, new BleScanClickListener(this, 1)),
                new LinearLayout.LayoutParams(0, -2, 1f));
        column.addView(actions);
        deviceList = new LinearLayout(this);
        deviceList.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(deviceList);
        column.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        setContentView(column);
        startScan();
    }

    @Override
    public void onDestroy() {
        closed = true;
        stopScan();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != 99 || closed || grantResults.length == 0) return;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        startScan();
    }

    /**
     * Starts a scan when the Bluetooth permissions are held and the adapter is on; the scan stops
     * itself after SCAN_PERIOD_MS through UiTaskRunnable kind 1.
     */
    public final void startScan() {
        if (scanning || closed) return;
        if (Build.VERSION.SDK_INT >= 31 && (checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(android.Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(new String[]{android.Manifest.permission.BLUETOOTH_SCAN, android.Manifest.permission.BLUETOOTH_CONNECT}, 99);
            setStatus(text.get("ble.unauthorized"), "ERROR", 0xFFEF4444);
            return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner leScanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            setStatus(text.format("ble.unavailable", "bluetooth-off"), "ERROR", 0xFFEF4444);
            return;
        }
        callback = new BleScanCallback(this);
        scanner = leScanner;
        scanning = true;
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
        stopTask = new UiTaskRunnable(1, this);
        main.postDelayed(stopTask, SCAN_PERIOD_MS);
        setStatus(text.get("ble.scan") + " \u2026", "INFO", 0xFFCBD5E1);
        paintScanButton();
    }

    public final void stopScan() {
        if (stopTask != null) {
            main.removeCallbacks(stopTask);
            stopTask = null;
        }
        BluetoothLeScanner current = scanner;
        scanner = null;
        if (current != null && callback != null) {
            try {
                current.stopScan(callback);
            } catch (RuntimeException ignored) {
                // The adapter may have gone off meanwhile; the scan is over either way.
            }
        }
        scanning = false;
        if (!closed && scanButton != null) paintScanButton();
    }

    public static void stopScanFor(BleScanActivity activity) {
        activity.stopTask = null;
        activity.stopScan();
        if (!activity.closed) {
            activity.setStatus(activity.text.get("common.devices") + ": " + activity.seen.size(), "INFO", 0xFFCBD5E1);
        }
    }

    public final void paintScanButton() {
        scanButton.setText(scanning ? text.get("common.close") : text.get("ble.scan"));
    }

    public final void setStatus(String message, String level, int color) {
        statusView.setText(message);
        statusView.setTextColor(color);
        statusView.setTag(level);
    }

    /**
     * One reader card: name, type, the last address digits and signal. A 9eSIM reader with a
     * remembered secret also gets a button that forgets it.
     */
    public final void addDeviceCard(String name, String type, String address, int rssi, long seenAt) {
        LinearLayout row = SimCatUtils.addCardPanel(this, deviceList);
        String hex = address.replaceAll("[^0-9A-Fa-f]", "");
        String suffix = hex.length() > 4 ? "\u2026" + hex.substring(hex.length() - 4) : hex;
        TextView title = SimCatUtils.addTextRow(this, row, name + " \u00b7 " + type, 16, 0xFFF8FAFC);
        SimCatUtils.addTextRow(this, row, suffix + " \u00b7 " + rssi + " dBm", 13, 0xFF94A3B8);
        row.setOnClickListener(new BleScanSelectClickListener(this, address, name, type, deviceList.getChildCount() - 1, seenAt));
        title.setClickable(false);
        if ("9esim".equals(type) && !SimCatUtils.loadSecret(this, address, name).isEmpty()) {
            Button clear = SimCatUtils.createActionButton(this, text.get("common.clear"), false, null);
            clear.setOnClickListener(new BleScanRowClickListener(this, address, name, row));
            row.addView(clear);
        }
    }

    public static void onScanToggleClicked(BleScanActivity activity, View view) {
        if (activity.scanning) {
            stopScanFor(activity);
        } else {
            activity.startScan();
        }
    }

    /** Forgets the listed readers and scans again. */
    public static void onScanButtonClicked(BleScanActivity activity, View view) {
        activity.stopScan();
        activity.seen.clear();
        activity.deviceList.removeAllViews();
        activity.startScan();
    }

    public static void onCloseClicked(BleScanActivity activity, View view) {
        activity.setResult(RESULT_CANCELED);
        activity.finish();
    }

    /**
     * A tap on a reader card. A stale sighting only shows "device unavailable". A 9eSIM reader with
     * a remembered secret is picked with it; without one, a dialog asks for the secret.
     */
    public static void onDeviceCardClicked(BleScanActivity activity, String address, String name, String type, int index, long seenAt, View view) {
        if (!SimCatUtils.isWithinWindow(seenAt, SystemClock.elapsedRealtime())) {
            activity.setStatus(activity.text.get("ble.deviceUnavailable"), "ERROR", 0xFFEF4444);
            return;
        }
        if (!"9esim".equals(type)) {
            activity.finishWithPick(address, name, type, "");
            return;
        }
        String saved = SimCatUtils.loadSecret(activity, address, name);
        if (!saved.isEmpty()) {
            activity.finishWithPick(address, name, type, saved);
            return;
        }
        EditText input = new EditText(activity);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(activity.text.get("ble.secret"));
        new AlertDialog.Builder(activity)
                .setTitle(name)
                .setMessage(activity.text.get("ble.pair"))
                .setView(input)
                .setNegativeButton(activity.text.get("common.cancel"), null)
                .setPositiveButton(activity.text.get("common.connect"),
                        new BleScanDialogClickListener(activity, input, address, name, type, index, seenAt))
                .show();
    }

    /**
     * The secret dialog's connect button: an empty secret is refused; otherwise the secret is
     * remembered for the reader and the reader is picked with it.
     */
    public static void onNineEsimConfirmed(BleScanActivity activity, EditText input, String address, String name, String type,
                                           int index, long seenAt, DialogInterface dialog, int which) {
        String secret = input.getText().toString().trim();
        input.setText("");
        if (secret.isEmpty()) {
            activity.setStatus(activity.text.get("ble.secret"), "ERROR", 0xFFEF4444);
            return;
        }
        if (!SimCatUtils.isWithinWindow(seenAt, SystemClock.elapsedRealtime())) {
            activity.setStatus(activity.text.get("ble.deviceUnavailable"), "ERROR", 0xFFEF4444);
            return;
        }
        SimCatUtils.saveSecrets(activity, address, name, secret);
        activity.finishWithPick(address, name, type, secret);
    }

    public static void onClearSavedSecretClicked(BleScanActivity activity, String address, String name, LinearLayout row, View view) {
        SimCatUtils.clearSecret(activity, address, name);
        row.removeView(view);
        activity.setStatus(name + " \u00b7 " + activity.text.get("common.clear"), "INFO", 0xFFCBD5E1);
    }

    public final void finishWithPick(String address, String name, String type, String secret) {
        stopScan();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        Intent result = new Intent()
                .putExtra("device", manager.getAdapter().getRemoteDevice(address))
                .putExtra("name", name)
                .putExtra("type", type)
                .putExtra("secret", secret);
        setResult(RESULT_OK, result);
        finish();
    }
}
