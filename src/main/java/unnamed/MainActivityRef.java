/*
 * Polling loop that reschedules itself on the activity's usbPollHandler. Kind 0 checks every 2
 * seconds for a newly attached USB reader until the activity is destroyed. Any other kind checks
 * the IMS call state every half second, but only while the activity is resumed, so once it pauses
 * the loop stops and must be posted again.
 */
package unnamed;

import android.hardware.usb.UsbDevice;
import android.view.View;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.MainActivity;
import org.jm01.euicc.NativeIMS;

public final class MainActivityRef implements Runnable {
    // 0: USB reader polling, otherwise incoming-call polling.
    public final int kind;

    public final MainActivity activity;

    public MainActivityRef(MainActivity mainActivity, int n) {
        kind = n;
        activity = mainActivity;
    }

    @Override
    public final void run() {
        if (kind != 0) {
            MainActivity ma = activity;
            if (!ma.destroyed && ma.hostResumed) {
                BleCardService service = BleCardService.activeInstance;
                NativeIMS ims = service != null ? service.ims : null;
                boolean active = ims != null && ims.callActive();
                // The volume stream changes only when the call state flips. 0 selects the
                // voice-call stream during a call, and Integer.MIN_VALUE restores the default.
                if (active != ma.lastCallStreamBound) {
                    ma.lastCallStreamBound = active;
                    ma.setVolumeControlStream(active ? 0 : Integer.MIN_VALUE);
                }
                // The incoming-call card is shown (0) or removed (8), and stays hidden while
                // "call" is the main module.
                boolean incoming = ims != null && ims.incoming() && !"call".equals(ma.mainModule);
                View card = ma.globalIncomingCard;
                if (card != null) {
                    card.setVisibility(incoming ? 0 : 8);
                    if (incoming && ma.globalIncomingPeer != null) {
                        ma.globalIncomingPeer.setText(NativeIMS.formatPeer(ims.incomingPeer(), ma.strings()));
                    }
                }
                ma.usbPollHandler.postDelayed(this, 500L);
            }
        } else {
            MainActivity ma = activity;
            if (!ma.destroyed) {
                UsbDevice reader = CcidReader.findReader(ma.usb);
                String key = reader != null ? reader.getDeviceName() : null;
                // Only a reader name not already recorded counts as new. Clearing the key when no
                // reader is found lets a re-attached reader trigger again.
                if (key != null && !key.equals(ma.lastUsbReaderKey)) {
                    ma.lastUsbReaderKey = key;
                    ma.logEvent("USB reader appeared: " + key);
                    if (ma.activePage() == ma.callingPage) {
                        ma.callingPage.connectUsbReader(false);
                        // On the calling page a connect starts and a follow-up task is posted for
                        // 3.5 seconds later. Elsewhere the card is read only if there is no survey
                        // or no snapshot yet.
                        ma.usbPollHandler.postDelayed(new DispatchTask3(2, this), 3500L);
                    } else if (ma.survey.isEmpty() || ma.readerSnapshot == null) {
                        ma.requestLocalCardRead();
                    }
                } else if (key == null) {
                    ma.lastUsbReaderKey = null;
                }
                ma.usbPollHandler.postDelayed(this, 2000L);
            }
        }
    }
}
