/*
 * Test helper for the BLE reader tests: a verified session (TestSession), the Bluetooth
 * permissions granted, the adapter on, and the 9eSIM reader stand-in (stubs.ble.NineEsimReaderStub,
 * over the card stand-in) plugged into Robolectric's Bluetooth shadows: its advertisement is a
 * stored scan result, and every GATT client the app opens to it gets the reader's service and has
 * its callback joined to the reader. A running BleCardService is what screens that bind it get.
 * waitFor polls a condition while the main looper (and with it the clock) runs on, since the
 * link and card work runs on worker threads.
 */
package org.jm01.euicc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import stubs.ble.EstkmeReaderStub;
import stubs.ble.NineEsimReaderStub;
import stubs.card.SimulatedEuicc;

final class BleRig {
    static final String SECRET = "424242";

    final Application app = RuntimeEnvironment.getApplication();
    final SimulatedEuicc card = SimulatedEuicc.sample();
    final NineEsimReaderStub reader = new NineEsimReaderStub("9eSIM 1A2B3C", "C0:FF:EE:1A:2B:3C", SECRET, card);
    final BleCardService service;

    BleRig() {
        TestSession.signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.POST_NOTIFICATIONS);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(BluetoothManager.class)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(reader.address);
        shadowOf(device).setName(reader.name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            BluetoothGattService gattService = reader.buildService();
            shadowGatt.addDiscoverableService(gattService);
            shadowGatt.allowCharacteristicNotification(gattService.getCharacteristic(NineEsimReaderStub.TX_UUID));
            shadowGatt.setGattCallback(reader.link(gatt, shadowGatt.getGattCallback(), gattService,
                    () -> shadowGatt.notifyConnection(reader.address), () -> shadowGatt.notifyDisconnection(reader.address)));
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(reader.advertisement()), -52, System.nanoTime()));
        service = Robolectric.buildService(BleCardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleCardService.class), service.onBind(null));
    }

    /** Plugs an ESTKme RED 1 reader stand-in over the same card in beside the 9eSIM one, as a second scan result. */
    EstkmeReaderStub plugEstkme() {
        EstkmeReaderStub estk = new EstkmeReaderStub("ESTKme 4D5E6F", "C0:FF:EE:4D:5E:6F", false, card);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(BluetoothManager.class)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(estk.address);
        shadowOf(device).setName(estk.name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadowGatt = Shadow.extract(gatt);
            BluetoothGattService gattService = estk.buildService();
            shadowGatt.addDiscoverableService(gattService);
            shadowGatt.allowCharacteristicNotification(gattService.getCharacteristic(EstkmeReaderStub.NOTIFY_UUID));
            shadowGatt.setGattCallback(estk.link(gatt, shadowGatt.getGattCallback(), gattService,
                    () -> shadowGatt.notifyConnection(estk.address)));
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(estk.advertisement()), -60, System.nanoTime()));
        return estk;
    }

    static void waitFor(String what, BooleanSupplier condition) {
        CallRig.waitFor(what, condition);
    }

    /** Every text shown under root, one per line. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The view under root that shows exactly text (a button, a list row). */
    static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View hit = find(((ViewGroup) root).getChildAt(i), text);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
