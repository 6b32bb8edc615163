/*
 * Immutable record of one USB device: its text fields, vendor id, the device handle, whether
 * permission was granted, and a related SimAuthInfo reader.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

public final class UsbDeviceInfo {
    public final String manufacturer;
    public final String productName;
    public final int vendorId;
    public final UsbDevice device;
    public final boolean permissionGranted;
    public final SimAuthInfo reader;
    public final String serialNumber;

    public UsbDeviceInfo(String manufacturer, String productName, int vendorId, UsbDevice device, boolean permissionGranted, SimAuthInfo reader, String serialNumber) {
        // Null strings become empty so callers can show or compare them without null checks.
        // device and reader may still be null.
        this.manufacturer = manufacturer != null ? manufacturer : "";
        this.productName = productName != null ? productName : "";
        this.vendorId = vendorId;
        this.device = device;
        this.permissionGranted = permissionGranted;
        this.reader = reader;
        this.serialNumber = serialNumber != null ? serialNumber : "";
    }
}
