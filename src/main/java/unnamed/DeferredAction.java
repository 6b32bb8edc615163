/*
 * Runnable that defers one of four actions, chosen by kind, until it runs. Kinds 1, 2 and any
 * other value forward to static MainActivity methods. Kind 0 performs a Bluetooth card connection
 * on a BlePage.
 */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.content.ContextWrapper;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.MainActivity;

public final class DeferredAction implements Runnable {
    /**
     * Picks the branch in run. 0 is a BLE connect, 1 a reader connect, 2 a deferred runnable, and
     * anything else a USB device connect; context and payload are cast to suit the kind.
     */
    public final int kind;
    public final ContextWrapper context;
    public final long timestamp;
    public final Object payload;

    @Override
    public void run() {
        switch (kind) {
            case 2:
                MainActivity.runDeferred((MainActivity) context, timestamp, (Runnable) payload);
                break;
            case 1:
                MainActivity.connectReader((MainActivity) context, (UsbCcidCardReader) payload, timestamp);
                break;
            case 0:
                BlePage page = (BlePage) context;
                long now = SystemClock.elapsedRealtime();
                // Unlike the dialog path, a stale sighting here throws instead of setting status
                // text.
                if (!SimCatUtils.isWithinWindow(timestamp, now)) {
                    throw new IllegalStateException(page.strings().get("ble.deviceUnavailable"));
                }
                page.cardService.card.connect(page, (BluetoothDevice) payload);
                BleCardService service = page.cardService;
                BleApduTransport card = service.card;
                // The card is attached, stored on the page and shown under the same name before
                // startSession runs.
                SimCatUtils.attachCard(service, card, "beesim");
                page.activeCard = card;
                page.activeCardName = "beesim";
                page.showCard(card, "beesim");
                try {
                    page.startSession();
                } catch (RuntimeException error) {
                    String message = String.valueOf(error.getMessage());
                    // Only failures whose message contains 6999 or 6882 are converted. Any other
                    // RuntimeException is rethrown unchanged, including one with a null message,
                    // which String.valueOf turns into "null".
                    if (!message.contains("6999") && !message.contains("6882")) {
                        throw error;
                    }
                    // For those two cases the card is deactivated first, and then the recovery
                    // message is thrown with the original error as its cause.
                    page.cardService.card.sendDeactivate();
                    throw new IllegalStateException(page.strings().get("profiles.recoveryRequired"), error);
                }
                break;
            default:
                MainActivity.connectUsbDevice((MainActivity) context, (UsbDevice) payload, timestamp);
        }
    }

    /**
     * The two constructors differ in argument order. This one requires a MainActivity, while the
     * other accepts any ContextWrapper, as kind 0 needs for a BlePage.
     */
    public DeferredAction(MainActivity context, Object payload, long timestamp, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
        this.timestamp = timestamp;
    }

    public DeferredAction(ContextWrapper context, long timestamp, Object payload, int kind) {
        this.kind = kind;
        this.context = context;
        this.timestamp = timestamp;
        this.payload = payload;
    }
}
