/*
 * Runnable whose kind, fixed by the constructor, selects one of six actions for setting up a card
 * reader or sending a request. Opening a connection happens in the run call, and the result goes
 * back through the page's handler. Kind 2 opens an OMAPI channel and posts a kind 4 task. Kind 3
 * opens a USB CCID reader and posts a DeferredActionTask. Kind 4 and the default branch attach the
 * opened reader to the bound BleCardService. Failures while opening are posted as FailureRunnable
 * instead of being thrown.
 */
package unnamed;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import java.util.Objects;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.MainActivity;

public final class TaskRunnable2 implements Runnable {
    /**
     * Stored as a ContextWrapper and cast back in run to MainActivity, CallScreen or
     * GatewayScreen, depending on kind.
     */
    public final ContextWrapper context;
    /**
     * payload and data change roles between kinds. For kind 2, data is the reader name; for kind
     * 4, data is the UsbDeviceInfo.
     */
    public final Object payload;
    public final Object data;
    public final boolean flag;
    public final int kind;

    public TaskRunnable2(BaseActivityWrapper context, Object payload, Object data, boolean flag, int kind) {
        this.kind = kind;
        this.context = context;
        this.payload = payload;
        this.data = data;
        this.flag = flag;
    }

    public TaskRunnable2(CallScreen page, String readerName, UsbDeviceInfo reader, boolean verbose) {
        this.kind = 2;
        this.context = page;
        this.data = readerName;
        this.payload = reader;
        this.flag = verbose;
    }

    /**
     * slot is not stored. This constructor produces kind 5, which run handles in its default
     * branch.
     */
    public TaskRunnable2(CallScreen page, UsbCcidCardReader usbReader, UsbDeviceInfo reader, int slot, boolean verbose) {
        this.kind = 5;
        this.context = page;
        this.payload = usbReader;
        this.data = reader;
        this.flag = verbose;
    }

    /**
     * readerName is not stored; the kind 4 branch uses only the channel, the reader and the flag.
     */
    public TaskRunnable2(CallScreen page, OmapiSecureChannel channel, UsbDeviceInfo reader, String readerName, boolean verbose) {
        this.kind = 4;
        this.context = page;
        this.payload = channel;
        this.data = reader;
        this.flag = verbose;
    }

    public TaskRunnable2(MainActivity page, boolean read, LocaleStrings reader, String slot) {
        this.kind = 0;
        this.context = page;
        this.flag = read;
        this.payload = reader;
        this.data = slot;
    }

    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.runSendFeedback((MainActivity) context, flag, (LocaleStrings) payload, (String) data);
                break;
            case 2: {
                CallScreen page = (CallScreen) context;
                String readerName = (String) data;
                UsbDeviceInfo reader = (UsbDeviceInfo) payload;
                boolean verbose = flag;
                Handler handler = page.handler;
                try {
                    OmapiSecureChannel channel = new OmapiSecureChannel(readerName);
                    Context app = page.getApplicationContext();
                    // The channel connects under its own lock, with the USIM preference set before
                    // connect.
                    synchronized (channel) {
                        channel.preferUsim = true;
                        channel.connect(app);
                    }
                    // On success, a kind 4 task carrying the channel is posted back through the
                    // handler.
                    handler.post(new TaskRunnable2(page, channel, reader, readerName, verbose));
                } catch (RuntimeException error) {
                    // A failure is posted as FailureRunnable kind 1 here and kind 0 in the USB
                    // branch; only RuntimeException is caught.
                    handler.post(new FailureRunnable(page, error, 1));
                }
                break;
            }
            case 3: {
                CallScreen page = (CallScreen) context;
                UsbDevice usbDevice = (UsbDevice) payload;
                UsbManager usbManager = (UsbManager) data;
                boolean verbose = flag;
                Handler handler = page.handler;
                try {
                    // The reader is built for the device with a third argument of 0 and
                    // reconnected before it is handed to DeferredActionTask with kind 1.
                    UsbCcidCardReader usbReader = new UsbCcidCardReader(usbDevice, usbManager, 0);
                    usbReader.reconnect();
                    handler.post(new DeferredActionTask(page, usbReader, verbose, 1));
                } catch (RuntimeException error) {
                    handler.post(new FailureRunnable(page, error, 0));
                }
                break;
            }
            case 1: {
                GatewayScreen activity = (GatewayScreen) context;
                GatewayClient dev = (GatewayClient) payload;
                String action = (String) data;
                boolean enabled = flag;
                // Kind 1 wraps the action and the enabled flag in a toggle body and gives
                // refreshReaders a ProfileOperation for the manage toggle path.
                ToggleRequest body = new ToggleRequest(action, enabled);
                activity.refreshReaders(dev, new ProfileOperation(activity, dev, "/v1/manage/toggle", body, 4));
                break;
            }
            default: {
                CallScreen page = (CallScreen) context;
                UsbCcidCardReader usbReader = (UsbCcidCardReader) payload;
                UsbDeviceInfo reader = (UsbDeviceInfo) data;
                boolean verbose = flag;
                // usbConnecting is cleared even when nothing else happens, that is, when the page is
                // closed or has no bound service.
                page.usbConnecting = false;
                // A closed page or a missing service leaves the opened reader unattached.
                if (!page.destroyed) {
                    BleCardService boundService = page.cardService;
                    if (boundService != null) {
                        try {
                            SimCatUtils.attachActiveCard(boundService, usbReader, "usb", reader.reader);
                            Objects.toString(reader.reader);
                            // After a successful attach, verbose starts registration; otherwise
                            // the state is refreshed.
                            if (verbose) {
                                page.startRegistration();
                            } else {
                                page.refreshState();
                            }
                        } catch (RuntimeException error) {
                            // Attach errors are shown on the page as a message instead of
                            // propagating.
                            page.showRegistrationFailure(SimCatUtils.errorMessage(error));
                        }
                    }
                }
                break;
            }
            case 4: {
                CallScreen page = (CallScreen) context;
                OmapiSecureChannel channel = (OmapiSecureChannel) payload;
                UsbDeviceInfo reader = (UsbDeviceInfo) data;
                boolean verbose = flag;
                page.usbConnecting = false;
                if (!page.destroyed) {
                    BleCardService boundService = page.cardService;
                    if (boundService != null) {
                        try {
                            // Same flow as the USB branch, but the channel is attached under the
                            // omapi tag.
                            SimCatUtils.attachActiveCard(boundService, channel, "omapi", reader.reader);
                            Objects.toString(reader.reader);
                            if (verbose) {
                                page.startRegistration();
                            } else {
                                page.refreshState();
                            }
                        } catch (RuntimeException error) {
                            page.showRegistrationFailure(SimCatUtils.errorMessage(error));
                        }
                    }
                }
                break;
            }
        }
    }
}
