/*
 * Sends a USB permission request no more than once per device key, recording requested keys in a
 * static synchronized set.
 */
package unnamed;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Asks for USB permission at most once per device key for the lifetime of the process.
public abstract class UsbPermissionRequester {
    public static final Set pendingRequests = Collections.synchronizedSet(new HashSet());

    /**
     * Returns true only when a request was actually sent, and false for null arguments, an already
     * permitted device or a key already requested.
     */
    public static boolean requestPermissionOnce(UsbManager usbManager, UsbDevice dev, PendingIntent permissionIntent) {
        if (usbManager == null || dev == null || permissionIntent == null) {
            return false;
        }
        if (usbManager.hasPermission(dev)) {
            return false;
        }
        String key = deviceKey(dev);
        // add returns false for a key already present, and the synchronized set makes check and
        // insert one step, so two threads cannot both send; keys are never removed.
        if (!pendingRequests.add(key)) {
            return false;
        }
        usbManager.requestPermission(dev, permissionIntent);
        return true;
    }

    public static String deviceKey(UsbDevice dev) {
        String name = dev.getDeviceName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        // Fallback when the device name is null or empty; for example, vendor 1234, product 5678
        // and id 3 give "1234:5678:3".
        return dev.getVendorId() + ":" + dev.getProductId() + ":" + dev.getDeviceId();
    }
}
