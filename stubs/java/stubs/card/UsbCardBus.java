/*
 * Stand-in for the USB bus the card readers hang on. Simulated USB devices (CcidReaderStub) are
 * registered here under their device name. How it is plugged in: the test-side Robolectric shadow
 * of android.hardware.usb.UsbDeviceConnection (src/test/java/stubs/card/ShadowStubUsbConnection)
 * looks the connection's UsbDevice up here and forwards claimInterface, getRawDescriptors,
 * controlTransfer and bulkTransfer to it, while Robolectric's ShadowUsbManager lists the device
 * (addOrUpdateUsbDevice) and grants the permission. The project's own transport code (CcidReader,
 * UsbCcidCardReader, UsbAtSession) thus runs unchanged on the simulated device.
 */
package stubs.card;

import java.util.HashMap;
import java.util.Map;

public final class UsbCardBus {
    /** What a simulated USB device does with the requests of a device connection. */
    public interface Device {
        boolean isAttached();

        boolean claimInterface(int interfaceId);

        byte[] rawDescriptors();

        int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length);

        int bulkTransfer(int endpointAddress, byte[] buffer, int offset, int length, int timeoutMs);
    }

    private static final Map<String, Device> DEVICES = new HashMap<>();

    private UsbCardBus() {
    }

    public static synchronized void register(String deviceName, Device device) {
        DEVICES.put(deviceName, device);
    }

    public static synchronized void unregister(String deviceName) {
        DEVICES.remove(deviceName);
    }

    public static synchronized Device lookup(String deviceName) {
        return DEVICES.get(deviceName);
    }

    public static synchronized void clear() {
        DEVICES.clear();
    }
}
