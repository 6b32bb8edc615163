/*
 * Runnable that finishes work deferred to a later moment, chosen by kind. Kind 0 passes a sign-in
 * result to PassportActivity, kind 1 attaches a USB CCID reader to the page's card service, and
 * any other kind handles a USB event for the page that owns the receiver. target and payload are
 * untyped and cast by kind, so a target or payload that doesn't fit the kind throws
 * ClassCastException.
 */
package unnamed;

import android.hardware.usb.UsbDevice;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.PassportActivity;

public final class DeferredActionTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;
    public final boolean flag;
    public DeferredActionTask(PassportActivity activity, boolean flag, String reason) { this.kind = 0; target = activity; this.flag = flag; payload = reason; }
    public DeferredActionTask(Object target, Object payload, boolean flag, int kind) { this.kind = kind; this.target = target; this.payload = payload; this.flag = flag; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: PassportActivity.finishRun((PassportActivity) target, flag, (String) payload); break;
            case 1: {
                // The pending-request flag is cleared before the destroyed check, so it is reset
                // even when the page is gone.
                CallScreen activity = (CallScreen) target;UsbCcidCardReader reader = (UsbCcidCardReader) payload;activity.usbConnecting = false;
                if (!activity.destroyed) {
                    BleCardService service = activity.cardService;
                    if (service != null) {
                        try {
                            SimCatUtils.attachReader(service, reader, "usb", null);
                            reader.getDescription();
                            // flag decides whether reading starts at once or the page only shows
                            // that it is ready.
                            if (flag) activity.startRegistration();
                            else activity.refreshState();
                        } catch (RuntimeException e) {
                            // A failure while attaching or describing the reader becomes an
                            // on-screen error instead of propagating.
                            activity.showRegistrationFailure(SimCatUtils.errorMessage(e));
                        }
                    }
                }
                break;
            }
            default: {
                CallScreen activity = ((UsbEventReceiver) target).owner;UsbDevice device = (UsbDevice) payload;
                if (!activity.destroyed && device != null) {
                    // In this branch the pending flag is cleared only when flag is true; a false
                    // flag leaves it set and shows the unavailable message.
                    if (flag) { activity.usbConnecting = false;activity.startRegistration(); }
                    else activity.showRegistrationFailure(activity.strings.getString("common.unavailable"));
                }
                break;
            }
        }
    }
}
