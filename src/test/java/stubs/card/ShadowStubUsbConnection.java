/*
 * Test-side plug of the card stand-ins: a Robolectric shadow of UsbDeviceConnection that hands
 * the requests of a connection whose UsbDevice is registered in stubs.card.UsbCardBus (a
 * CcidReaderStub, ...) to that simulated device. Devices not on the bus keep Robolectric's own
 * behaviour. Use with @Config(shadows = ShadowStubUsbConnection.class) and list the device with
 * shadowOf(usbManager).addOrUpdateUsbDevice(stub.device, true).
 */
package stubs.card;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each overridden call first looks for this connection's device on UsbCardBus. If it finds none,
 * the call goes to ShadowUsbDeviceConnection unchanged, so one shadow serves both simulated and
 * ordinary devices.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowStubUsbConnection extends ShadowUsbDeviceConnection {
    /**
     * The connection being shadowed; its device name is what ties it to a bus entry.
     */
    @RealObject
    private UsbDeviceConnection realConnection;

    /**
     * Reads the connection's private mDevice field by reflection and looks the device up by its
     * name. It returns null when the connection has no device or no bus entry has that name.
     */
    private UsbCardBus.Device device() {
        UsbDevice usbDevice = ReflectionHelpers.getField(realConnection, "mDevice");
        return usbDevice == null ? null : UsbCardBus.lookup(usbDevice.getDeviceName());
    }

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        UsbCardBus.Device device = device();
        // A bus device gets only the interface id; the force flag is dropped.
        return device == null ? super.claimInterface(usbInterface, force) : device.claimInterface(usbInterface.getId());
    }

    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface usbInterface) {
        UsbCardBus.Device device = device();
        // Releasing reports whether the simulated device is still attached, so a release after
        // detach reports failure.
        return device == null ? super.releaseInterface(usbInterface) : device.isAttached();
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        UsbCardBus.Device device = device();
        // This method has no fallback to the parent shadow: a device off the bus, and a detached
        // one, both give null here.
        return device == null || !device.isAttached() ? null : device.rawDescriptors();
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length,
                                  int timeout) {
        UsbCardBus.Device device = device();
        // The timeout is not passed on to the simulated device.
        return device == null ? super.controlTransfer(requestType, request, value, index, buffer, length, timeout)
                : device.controlTransfer(requestType, request, value, index, buffer, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbCardBus.Device device = device();
        // The device gets the endpoint's address, not the endpoint object, to pick the pipe, and
        // it gets the caller's offset.
        return device == null ? super.bulkTransfer(endpoint, buffer, offset, length, timeout)
                : device.bulkTransfer(endpoint.getAddress(), buffer, offset, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        UsbCardBus.Device device = device();
        // The overload without an offset maps to offset 0, so a bus device answers bulk transfers
        // through one method.
        return device == null ? super.bulkTransfer(endpoint, buffer, length, timeout)
                : device.bulkTransfer(endpoint.getAddress(), buffer, 0, length, timeout);
    }
}
