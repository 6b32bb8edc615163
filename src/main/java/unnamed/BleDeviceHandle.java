/*
 * One BLE reader picked on the scan screen: the device, its advertised name, the reader type the
 * scan gave it ("9esim", "beesim", ...) and, for a 9eSIM reader, the secret it was paired with.
 * BleScanActivity hands it back as its result; the reading side opens the reader's link with it.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

public final class BleDeviceHandle {
    public final BluetoothDevice device;
    public final String name;
    public final String type;
    public final String secret;

    public BleDeviceHandle(BluetoothDevice device, String name) {
        this(device, name, "beesim", "");
    }

    public BleDeviceHandle(BluetoothDevice device, String name, String type, String secret) {
        this.device = device;
        this.name = name == null ? "" : name;
        this.type = type == null || type.isEmpty() ? "beesim" : type;
        this.secret = secret == null ? "" : secret;
    }

    /**
     * The pick carried by a BleScanActivity result (extras device, name, type, secret), or null.
     */
    public static BleDeviceHandle fromResult(Intent data) {
        BluetoothDevice device = data == null ? null : data.getParcelableExtra("device");
        if (device == null) {
            return null;
        }
        return new BleDeviceHandle(device, data.getStringExtra("name"), data.getStringExtra("type"), data.getStringExtra("secret"));
    }

    /**
     * Opens the reader's link; blocks, so it runs off the main thread. A 9eSIM reader
     * authenticates with the secret, a BeeSIM reader runs its handshake, an ESTKme reader (RED 1
     * framed, RED 2 CCID) is read through ProfileManager over its BleSimChannel; other reader
     * types are not read as cards.
     */
    public final CardConnection connect(Context context) {
        if ("9esim".equals(type)) {
            BleSimReaderChannel channel = new BleSimReaderChannel(name, secret);
            channel.connectWithRetry(context, device);
            return channel;
        }
        if ("beesim".equals(type)) {
            BleApduTransport transport = new BleApduTransport();
            transport.connect(context, device);
            return transport;
        }
        if ("estk_red".equals(type) || "estk_red2".equals(type)) {
            BleSimChannel channel = new BleSimChannel("estk_red2".equals(type));
            channel.connect(context, device);
            return new CcidEsimReader(channel);
        }
        throw new IllegalStateException("BLE reader type " + type + " cannot be read as a card");
    }

    @Override
    public String toString() {
        return name + " (" + device.getAddress() + ")";
    }
}
