/*
 * Self-rescheduling poller that runs on MainActivity's usbPollHandler in one of two modes. Mode 0
 * watches USB for a reader and a modem dongle, remembering each device's last name so only a newly
 * seen device triggers logging, a permission request or a card read. It then reposts itself every
 * 2 s. Any other mode follows the native IMS call state, switching the volume stream and the
 * incoming-call banner, and reposts every 0.5 or 1 s. Both modes stop for good once the activity
 * is destroyed, and mode 1 also stops while the host is not resumed.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.MainActivity;
import org.jm01.euicc.NativeIMS;

public final class UsbPollTask implements Runnable {
    public final int mode;
    public final MainActivity activity;

    public UsbPollTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                MainActivity mainActivity = activity;
                // Breaking out without a repost ends the loop, and nothing in this class restarts
                // it.
                if (mainActivity.destroyed) {
                    break;
                }
                UsbDevice readerDevice = CcidReader.findReader(mainActivity.usb);
                String deviceName = readerDevice != null ? readerDevice.getDeviceName() : null;
                // Comparing with lastUsbReaderKey makes this fire once per attachment. The same
                // name on the next poll is skipped, while a null name clears the key so that
                // re-plugging fires again.
                if (deviceName != null && !deviceName.equals(activity.lastUsbReaderKey)) {
                    activity.lastUsbReaderKey = deviceName;
                    activity.logEvent("USB reader appeared: " + deviceName);
                    // Without permission, the broadcast is pinned to this package and made mutable
                    // from API 31 so the system can add the grant extra. The poll then retries in
                    // 2 s without reading.
                    if (activity.usb != null && !activity.usb.hasPermission(readerDevice)) {
                        PendingIntent broadcast = PendingIntent.getBroadcast(activity, 0, new Intent("org.jm01.euicc.USB_PERMISSION").setPackage(activity.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT < 31 ? 0 : PendingIntent.FLAG_MUTABLE));
                        if (UsbPermissionHelper.requestPermission(activity.usb, readerDevice, broadcast)) {
                            // Setting this to true tells SystemEventReceiver that the answer
                            // concerns the reader, so a denial is shown on readerStatus.
                            activity.pendingReaderPermission = true;
                            activity.logEvent("Requested single USB permission for reader");
                        }
                        activity.usbPollHandler.postDelayed(this, 2000L);
                        return;
                    }
                    // If the calling page is showing, it is refreshed and a UiTaskRunnable with
                    // selector 5 is scheduled 3.5 s later. Otherwise a card read starts only when
                    // the survey is empty or there is no reader snapshot yet.
                    if (activity.activePage() == activity.callingPage) {
                        activity.callingPage.connectUsbReader(false);
                        activity.usbPollHandler.postDelayed(new UiTaskRunnable(5, this), 3500L);
                    } else if (activity.survey.isEmpty() || activity.readerSnapshot == null) {
                        activity.requestLocalCardRead();
                    }
                } else if (deviceName == null) {
                    activity.lastUsbReaderKey = null;
                }
                UsbDevice modemDevice = null;
                if (activity.usb != null) {
                    // An IllegalStateException from findModem is treated as no modem found.
                    try {
                        modemDevice = UsbAtSession.findWifiDongle(activity.usb);
                    } catch (IllegalStateException e) {
                        // ignore
                    }
                }
                String deviceName2 = modemDevice != null ? modemDevice.getDeviceName() : null;
                if (deviceName2 != null && !deviceName2.equals(activity.lastUsbStickKey)) {
                    activity.lastUsbStickKey = deviceName2;
                    activity.logEvent("USB dongle appeared: " + deviceName2);
                    if (!activity.usb.hasPermission(modemDevice)) {
                        PendingIntent broadcast2 = PendingIntent.getBroadcast(activity, 0, new Intent("org.jm01.euicc.USB_PERMISSION").setPackage(activity.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT < 31 ? 0 : PendingIntent.FLAG_MUTABLE));
                        if (UsbPermissionHelper.requestPermission(activity.usb, modemDevice, broadcast2)) {
                            // False routes a later denial to setStatus instead of readerStatus.
                            activity.pendingReaderPermission = false;
                            activity.logEvent("Requested single USB permission for dongle");
                        }
                        activity.usbPollHandler.postDelayed(this, 2000L);
                        return;
                    } else if (activity.survey.isEmpty()) {
                        activity.requestLocalCardRead();
                    }
                } else if (deviceName2 == null) {
                    activity.lastUsbStickKey = null;
                }
                // Regular 2 s repost, reached whenever no permission request returned early.
                activity.usbPollHandler.postDelayed(this, 2000L);
                break;
            default:
                if (activity.destroyed || !activity.hostResumed) {
                    break;
                }
                BleCardService bleCardService = BleCardService.activeInstance;
                NativeIMS nativeIMS = bleCardService != null ? bleCardService.ims : null;
                boolean isActive = nativeIMS != null && nativeIMS.callActive();
                // Only a transition in call activity touches the volume stream, so
                // setVolumeControlStream runs once per change, not every tick. Stream 0 is the
                // voice-call stream, and Integer.MIN_VALUE restores the default.
                boolean streamChanged = isActive != activity.lastCallStreamBound;
                activity.lastCallStreamBound = isActive;
                if (streamChanged) {
                    activity.setVolumeControlStream(isActive ? 0 : Integer.MIN_VALUE);
                }
                boolean isIncoming = nativeIMS != null && nativeIMS.incoming();
                // The banner is hidden while mainModule is "call".
                boolean showIncoming = isIncoming && !"call".equals(activity.mainModule);
                if (activity.globalIncomingCard != null) {
                    // 0 is VISIBLE and 8 is GONE. Visibility and text are written only when they
                    // differ, which avoids a relayout every tick.
                    int visibility = showIncoming ? 0 : 8;
                    if (activity.globalIncomingCard.getVisibility() != visibility) {
                        activity.globalIncomingCard.setVisibility(visibility);
                    }
                    if (showIncoming && activity.globalIncomingPeer != null) {
                        // nativeIMS is non-null here, because showIncoming implies incoming()
                        // returned true on it.
                        String formatPeer = NativeIMS.formatPeer(nativeIMS.incomingPeer(), activity.strings());
                        if (!formatPeer.contentEquals((CharSequence) activity.globalIncomingPeer.getText())) {
                            activity.globalIncomingPeer.setText(formatPeer);
                        }
                    }
                }
                // Polls every 500 ms while a call is active or the incoming banner shows,
                // otherwise every 1000 ms.
                activity.usbPollHandler.postDelayed(this, isActive || showIncoming ? 500L : 1000L);
                break;
        }
    }
}
