/*
 * Sends a USB permission request to the system only when the device lacks permission and no
 * request for the same device is already pending. The shared synchronized set holds the pending
 * keys for every caller. A key is the device name, or the vendor, product and device IDs when the
 * name is empty.
 */
package unnamed;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Dedupe USB permission requests for the same device. */
public abstract class UsbPermissionHelper {
    /**
     * Nothing in this class removes keys, so once a key is added, later requests for that device
     * return false until something else clears the set.
     */
    public static final Set pendingDevices = Collections.synchronizedSet(new HashSet<>());

    /**
     * Request USB permission only when needed and only once per device.
     */
    public static boolean requestPermission(UsbManager usb, UsbDevice device, PendingIntent intent) {
        if (usb == null || device == null || intent == null) {
            return false;
        }
        if (usb.hasPermission(device)) {
            return false;
        }
        String key = deviceKey(device);
        // add returns false when the key is already present, so the check and the insert happen in
        // one synchronized step.
        if (!pendingDevices.add(key)) {
            return false;
        }
        usb.requestPermission(device, intent);
        return true;
    }

    public static String deviceKey(UsbDevice device) {
        String name = device.getDeviceName();
        if (name != null && !name.isEmpty()) {
            return name;
        }
        // Fallback key: vendor 1234, product 5678 and device 3 give "1234:5678:3".
        return device.getVendorId() + ":" + device.getProductId() + ":" + device.getDeviceId();
    }
}
