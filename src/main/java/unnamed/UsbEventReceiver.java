/*
 * Handles USB broadcasts for the call screen (CallScreen) in one of two modes chosen by kind. Kind 0 watches
 * attach and detach: a supported device attaching triggers a card refresh, and a supported device
 * detaching while the active card is USB disconnects that card and posts the page's card-lost
 * task (a state refresh). Any other kind treats the intent as a permission reply and posts a DeferredActionTask with
 * the device and the granted flag to the page's handler.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import org.jm01.euicc.BleCardService;

public final class UsbEventReceiver extends BroadcastReceiver {
    public final int kind;
    public final CallScreen owner;

    public UsbEventReceiver(CallScreen view, int i) {
        this.kind = i;
        this.owner = view;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            // Only the extras are read on the receiving call; the handling itself is deferred to
            // the page's handler. A missing extra gives a null device and false for the flag.
            default:
                UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                boolean booleanExtra = intent.getBooleanExtra("permission", false);
                CallScreen activity = owner;
                activity.handler.post(new DeferredActionTask(this, usbDevice, booleanExtra, 2));
                return;
            case 0:
                // Events that arrive after the page is destroyed are ignored.
                if (owner.destroyed) {
                    return;
                }
                String action = intent.getAction();
                if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(action)) {
                    UsbDevice usbDevice2 = (UsbDevice) intent.getParcelableExtra("device");
                    if (usbDevice2 != null && CcidReader.isSupported(usbDevice2)) {
                        owner.connectUsbReader(false);
                    }
                } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
                    UsbDevice detached = (UsbDevice) intent.getParcelableExtra("device");
                    // The detached device's key leaves the pending set whether or not the device
                    // is supported.
                    if (detached != null) {
                        UsbPermissionHelper.pendingDevices.remove(UsbPermissionHelper.deviceKey(detached));
                    }
                    if (detached != null && CcidReader.isSupported(detached)) {
                        BleCardService bleCardService = owner.cardService;
                        // Only an active card of kind "usb" is torn down. Any disconnect failure
                        // is swallowed, so the card-lost task is still posted.
                        if (bleCardService != null && "usb".equals(bleCardService.activeCardKind)) {
                            try {
                                if (owner.cardService.activeCard != null) {
                                    owner.cardService.activeCard.disconnect();
                                }
                            } catch (Throwable unused) {
                            }
                            CallScreen activity2 = owner;
                            activity2.handler.post(activity2.refreshTask);
                        }
                    }
                }
        }

    }
}
