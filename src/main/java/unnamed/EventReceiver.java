/*
 * Reacts to broadcasts for MainActivity in two ways, chosen by kind. Kind 0 pulls a digit code out
 * of incoming SMS messages and hands it to the UI thread. Any other kind handles the USB
 * permission result and device attach and detach events. These update the activity's reader or
 * connection state and start the matching read.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.provider.Telephony;

import java.util.regex.Matcher;

import org.jm01.euicc.MainActivity;

public final class EventReceiver extends BroadcastReceiver {
  public final MainActivity host;
  public final int kind;

  public EventReceiver(MainActivity host, int kind) {
    this.kind = kind;
    this.host = host;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    MainActivity activity = host;
    switch (kind) {
      case 0:
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        // A missing PDU array ends handling quietly.
        Object[] pdus = (Object[]) intent.getSerializableExtra("pdus");
        if (pdus == null) return;
        StringBuilder messageBody = new StringBuilder();
        String format = intent.getStringExtra("format");
        // SmsMessage is reached through reflection
        for (Object current : pdus) {
          try {
            Object message = Class.forName("android.telephony.SmsMessage")
                .getMethod("createFromPdu", byte[].class, String.class).invoke(null, current, format);
            // The bodies of all parts are joined so that a code split across parts can still
            // match; a part that fails to parse is skipped.
            messageBody.append((String) message.getClass().getMethod("getMessageBody").invoke(message));
          } catch (Exception ignored) {}
        }
        String body = messageBody.toString();
        String code = "";
        if (body == null) {
          code = "";
        } else {
          Matcher matcher = DigitCodePatterns.DIGIT_CODE.matcher(body);
          // Only the first match is used, and group 1 becomes the code.
          code = matcher.find() ? matcher.group(1) : "";
        }
        // Posted to the UI thread, and only when a code was found.
        if (!code.isEmpty()) activity.runOnUiThread(new DiscoveryResultTask(this, code, 6));
        break;
      default:
        if ("org.jm01.euicc.USB_PERMISSION".equals(intent.getAction())) {
          boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
          // The flag is read and cleared before branching, so it decides only this result. When it
          // is true, the reader path is taken; otherwise beginRead runs.
          boolean reader = activity.pendingReaderPermission;
          activity.pendingReaderPermission = false;
          if (granted) {
            if (reader) activity.requestReaderRead();
            else activity.beginRead();
          } else if (reader) { String message = activity.getUiText().get("common.unavailable") + " (USB)"; activity.readerStatus.setText(message); activity.logEvent(message); }
          else activity.setStatus(activity.getUiText().get("common.unavailable") + " (USB)", false);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
          UsbDevice detachedDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          // Any pending permission entry for the detached device is dropped, whatever its type.
          if (detachedDevice != null) UsbPermissionHelper.pendingDevices.remove(UsbPermissionHelper.deviceKey(detachedDevice));
          if (detachedDevice != null && CcidReader.isSupported(detachedDevice)) {
            // Bumps uiGeneration before clearing the reader snapshot, view, brand and status.
            activity.uiGeneration++;
            activity.readerSnapshot = null;
            activity.renderReader(null);
            activity.setReaderBrand("");
            String message = activity.getUiText().get("common.notConnected");
            activity.readerStatus.setText(message);
            activity.logEvent(message);
          } else if (detachedDevice != null && detachedDevice.getVendorId() == 6018 && detachedDevice.getProductId() == 12) {
            activity.uiGeneration++;
            String message = activity.getUiText().get("common.notConnected");
            activity.setConnection(message, 0xFF94A3B8);
            activity.setStatus(message, false);
            activity.snapshot = null;
            activity.list.removeAllViews(); activity.showEmpty(); activity.renderHero(); activity.renderNotifications(null);
            activity.logEvent(message);
          }
        } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
          UsbDevice attachedDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
          // Attaching a CCID reader starts a reader read right away.
          if (attachedDevice != null && CcidReader.isSupported(attachedDevice)) {
            activity.readerStatus.setText(activity.getUiText().get("lpa.waiting"));
            activity.logEvent("USB-CCID");
            activity.requestReaderRead();
          } else if (attachedDevice != null && attachedDevice.getVendorId() == 6018 && attachedDevice.getProductId() == 12) {
            activity.setStatus(activity.getUiText().get("lpa.waiting"), true);
            activity.logEvent("USB AT");
            activity.requestUnifiedRead();
          }
        }
        break;
    }
  }

}
