/*
 * A BroadcastReceiver for MainActivity whose mode picks the events handled. Mode 0 handles
 * incoming SMS: it joins the bodies of all PDUs, takes group 1 of the first
 * DigitCodePatterns.DIGIT_CODE match, and posts it to the UI thread. Any other mode handles USB:
 * the answer to a permission request, and the attach or detach of a card reader or of the device
 * with vendor 6018 and product 12. Each USB event updates the matching status views and starts or
 * resets reads. pendingReaderPermission, set by UsbPollTask, says which device a permission answer
 * belongs to.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import java.util.regex.Matcher;

import org.jm01.euicc.MainActivity;

public final class SystemEventReceiver extends BroadcastReceiver {
    public final int mode;
    public final MainActivity activity;

    public SystemEventReceiver(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                MainActivity mainActivity = activity;
                if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
                    // "pdus" holds one byte array per message part, so a multipart SMS arrives as
                    // several parts that are joined in order.
                    Object[] objArr = (Object[]) intent.getSerializableExtra("pdus");
                    if (objArr != null) {
                        StringBuilder sb = new StringBuilder();
                        String stringExtra = intent.getStringExtra("format");
                        for (Object obj : objArr) {
                            try {
                                // SmsMessage is reached through reflection, and any part that
                                // fails to decode is skipped so the remaining bodies are still
                                // joined.
                                Class<?> cls = Class.forName("android.telephony.SmsMessage");
                                Object invoke = cls.getMethod("createFromPdu", byte[].class, String.class).invoke(null, obj, stringExtra);
                                sb.append((String) invoke.getClass().getMethod("getMessageBody").invoke(invoke));
                            } catch (Exception ignored) {
                            }
                        }
                        String string = sb.toString();
                        Matcher matcher = string != null ? DigitCodePatterns.DIGIT_CODE.matcher(string) : null;
                        // Only group 1 of the first match is used; with no match nothing is
                        // posted.
                        String group = matcher != null && matcher.find() ? matcher.group(1) : "";
                        if (!group.isEmpty()) {
                            // Hands the digits to a TaskRunnable with selector 8 on the UI thread.
                            mainActivity.runOnUiThread(new TaskRunnable(this, group, 8));
                            break;
                        }
                    }
                }
                break;
            default:
                MainActivity mainActivity2 = activity;
                if ("org.jm01.euicc.USB_PERMISSION".equals(intent.getAction())) {
                    // "permission" is the grant flag the USB permission broadcast carries, and a
                    // missing extra counts as denied.
                    boolean granted = intent.getBooleanExtra("permission", false);
                    boolean forReader = mainActivity2.pendingReaderPermission;
                    // The flag is read and cleared before branching, so each answer is consumed
                    // once and a later unmatched answer takes the dongle path.
                    mainActivity2.pendingReaderPermission = false;
                    if (granted) {
                        // A grant during a running read only sets pendingLocalRereadAfterPerm,
                        // deferring the reread instead of starting a second read.
                        if (mainActivity2.reading) {
                            mainActivity2.pendingLocalRereadAfterPerm = true;
                        } else {
                            mainActivity2.requestLocalCardRead();
                        }
                    } else if (forReader) {
                        String str = mainActivity2.t().text("common.unavailable") + " (USB)";
                        mainActivity2.readerStatus.setText(str);
                        mainActivity2.logEvent(str);
                    } else {
                        mainActivity2.setStatus(mainActivity2.t().text("common.unavailable") + " (USB)", false);
                    }
                } else if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(intent.getAction())) {
                    UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra("device");
                    if (usbDevice != null) {
                        // Any detached device loses its pendingDevices entry, before it is
                        // classified as reader or dongle.
                        UsbPermissionHelper.pendingDevices.remove(UsbPermissionHelper.deviceKey(usbDevice));
                    }
                    if (usbDevice != null && CcidReader.isSupported(usbDevice)) {
                        // The reader branch clears only reader state (snapshot, rendering, brand
                        // and status), and bumps uiGeneration as the dongle branch does.
                        mainActivity2.uiGeneration++;
                        mainActivity2.readerSnapshot = null;
                        mainActivity2.renderReader(null);
                        mainActivity2.setReaderBrand("");
                        String string = mainActivity2.t().text("common.notConnected");
                        mainActivity2.readerStatus.setText(string);
                        mainActivity2.logEvent(string);
                    } else if (usbDevice != null && usbDevice.getVendorId() == 6018 && usbDevice.getProductId() == 12) {
                        mainActivity2.uiGeneration++;
                        String string2 = mainActivity2.t().text("common.notConnected");
                        mainActivity2.setConnection(string2, -6311735);
                        mainActivity2.setStatus(string2, false);
                        mainActivity2.snapshot = null;
                        mainActivity2.list.removeAllViews();
                        mainActivity2.showEmpty();
                        mainActivity2.renderHero();
                        mainActivity2.renderNotifications(null);
                        mainActivity2.logEvent(string2);
                    }
                } else if ("android.hardware.usb.action.USB_DEVICE_ATTACHED".equals(intent.getAction())) {
                    UsbDevice usbDevice2 = (UsbDevice) intent.getParcelableExtra("device");
                    if (usbDevice2 != null && CcidReader.isSupported(usbDevice2)) {
                        String productName = usbDevice2.getProductName();
                        // Only DebugLog.hash of the "USB-CCID · name" label is logged, not the
                        // label itself; a null product name becomes "Reader".
                        String readerHash = DebugLog.hash("USB-CCID · " + (productName != null ? productName : "Reader"));
                        mainActivity2.renderFeedbackSessions();
                        mainActivity2.readerStatus.setText(mainActivity2.t().text("lpa.waiting"));
                        mainActivity2.logEvent("USB-CCID hash=" + readerHash);
                        // A reader attach triggers requestReaderRead, while a dongle attach below
                        // triggers requestUnifiedRead and reports through setStatus.
                        mainActivity2.requestReaderRead();
                    } else if (usbDevice2 != null && usbDevice2.getVendorId() == 6018 && usbDevice2.getProductId() == 12) {
                        String productName2 = usbDevice2.getProductName();
                        String modemHash = DebugLog.hash("USB-AT · " + (productName2 != null ? productName2 : "Modem"));
                        mainActivity2.renderFeedbackSessions();
                        mainActivity2.setStatus(mainActivity2.t().text("lpa.waiting"), true);
                        mainActivity2.logEvent("USB AT hash=" + modemHash);
                        mainActivity2.requestUnifiedRead();
                    }
                }
                break;
        }
    }
}
