/*
 * Dispatches on mode over an untyped target, payload and flag. Each case casts target and payload
 * to the types it expects, so a mismatched pairing fails with ClassCastException only when run is
 * called. Modes 0 to 2 pass a Uri, QrResult or String result to MainActivity, mode 3 finishes a
 * PassportActivity run, mode 4 attaches a USB reader to a CallScreen's card service, and any other
 * mode handles a USB device outcome from a UsbEventReceiver.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.net.Uri;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.MainActivity;
import org.jm01.euicc.PassportActivity;

public final class MainTask implements Runnable {

    public final int mode;
    public final Object target;
    public final Object payload;
    public final boolean flag;

    /**
     * Always mode 1, with payload holding the QrResult.
     */
    public MainTask(MainActivity target, boolean flag, QrResult qrResult) {
        this.mode = 1;
        this.target = target;
        this.flag = flag;
        this.payload = qrResult;
    }

    public MainTask(Object target, Object payload, boolean flag, int n) {
        this.mode = n;
        this.target = target;
        this.payload = payload;
        this.flag = flag;
    }

    public void run() {
        switch (mode) {
            case 0: {
                MainActivity.onUriResult((MainActivity)target, (Uri)payload, flag);
                break;
            }
            case 1: {
                MainActivity.onQrResult((MainActivity)target, flag, (QrResult)payload);
                break;
            }
            case 2: {
                MainActivity.onTextResult((MainActivity)target, (String)payload, flag);
                break;
            }
            case 3: {
                PassportActivity.finishRun((PassportActivity)target, flag, (String)payload);
                break;
            }
            case 4: {
                CallScreen callScreen = (CallScreen)target;
                UsbCcidCardReader pendingProfile = (UsbCcidCardReader)payload;
                // usbConnecting is cleared first, even when the screen is destroyed or has no card
                // service.
                callScreen.usbConnecting = false;
                if (!callScreen.destroyed) {
                    BleCardService service = callScreen.cardService;
                    if (service != null) {
                        try {
                            // Attaches the reader as "usb", then opens a channel on its slot. flag
                            // chooses startRegistration over refreshState. A RuntimeException from
                            // any of these steps is shown through showRegistrationFailure, while
                            // other throwables propagate.
                            SimCatUtils.attachCard(service, pendingProfile, "usb");
                            pendingProfile.openChannel(pendingProfile.slot);
                            if (flag) {
                                callScreen.startRegistration();
                            } else {
                                callScreen.refreshState();
                            }
                        } catch (RuntimeException runtimeException) {
                            callScreen.showRegistrationFailure(SimCatUtils.errorMessage(runtimeException));
                        }
                    }
                }
                break;
            }
            // target must be a UsbEventReceiver. A destroyed owner or a null device does nothing.
            // On failure, usbConnecting is left unchanged and the localized "common.unavailable"
            // is shown.
            default: {
                CallScreen callScreen2 = ((UsbEventReceiver)target).owner;
                if (callScreen2.destroyed) break;
                UsbDevice usbDevice = (UsbDevice)payload;
                if (usbDevice == null) break;
                if (flag) {
                    callScreen2.usbConnecting = false;
                    callScreen2.startRegistration();
                    break;
                }
                callScreen2.showRegistrationFailure(callScreen2.strings.get("common.unavailable"));
            }
        }
    }
}
