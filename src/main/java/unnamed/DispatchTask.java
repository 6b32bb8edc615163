/*
 * Packs a deferred action as a Runnable chosen by kind, with target, first, second and flag
 * carrying its arguments. The general constructor stores these as given, while the typed
 * constructors fix kind 0 or 1 and place each argument in the slot that run casts it from. Kind 1
 * forwards to MainActivity.handleResult and kind 2 sends a toggle request through a GatewayScreen. Kind
 * 0 deletes, disables or switches a profile for a BlePage, and any other kind opens a USB CCID
 * reader and posts the result to the caller's handler.
 */
package unnamed;

import android.content.ContextWrapper;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.jm01.euicc.MainActivity;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final ContextWrapper target;
    public final Object first;
    public final Object second;
    public final boolean flag;

    public DispatchTask(BaseActivityWrapper target, Object first, Object second, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.first = first;
        this.second = second;
        this.flag = flag;
    }

    /**
     * BlePage goes into target, ProfileList into first and ProfileEntry into second, matching the
     * casts in case 0.
     */
    public DispatchTask(ProfileEntry target, BlePage first, ProfileList second, boolean flag) {
        kind = 0;
        this.target = first;
        this.flag = flag;
        this.first = second;
        this.second = target;
    }

    public DispatchTask(MainActivity target, LocaleStrings first, boolean flag, String second) {
        kind = 1;
        this.target = target;
        this.first = first;
        this.flag = flag;
        this.second = second;
        }

    @Override public final void run() {
        switch (kind) {
            case 1 -> MainActivity.handleResult((MainActivity)target, (LocaleStrings)first, flag, (String)second);
            case 2 -> {
                var controller = (GatewayScreen)target;
                String msisdn = (String)second;
                boolean isEnabled = flag;
                // The ToggleRequest is built from the msisdn in second and the flag, and the
                // GatewayClient in first is passed alongside it.
                controller.refreshReaders((GatewayClient)first, new CpeOperationTask(controller, (GatewayClient)first, "/v1/manage/toggle", new ToggleRequest(msisdn, isEnabled), 5));
            }

            default -> {
                var controller = (CallScreen)target;
                var usbDevice = (UsbDevice)first;
                var usb = (UsbManager)second;
                boolean issueCertificate = flag;
                var responseHandler = controller.handler;
                // On success, the opened reader is posted in a MainTask; a RuntimeException from
                // creating or opening it is posted as a DiscoveryResultTask instead.
                try {
                    var reader = new UsbCcidCardReader(usbDevice, usb, 0);
                    reader.openChannel(0); responseHandler.post(new MainTask(controller, reader, issueCertificate, 4));
                } catch (RuntimeException e) {
                    responseHandler.post(new DiscoveryResultTask(controller, e, 12));
                }
            }

            case 0 -> {
                var manager = new ProfileManager(((BlePage)target).transport);
                ProfileEntry profile = (ProfileEntry)second;
                boolean isEnabled = flag;
                ProfileState result;
                // flag true deletes the profile; otherwise an enabled profile is disabled, and a
                // disabled one is switched to from the currently enabled profile.
                if (isEnabled)
                    result = manager.deleteProfile(((ProfileList)first).eid, profile.iccid);
                else if (profile.isEnabled())
                    result = manager.disableProfile(((ProfileList)first).eid, profile.iccid);
                else
                    result = manager.switchProfile(((ProfileList)first).eid, ((ProfileList)first).getEnabledIccid(), profile.iccid);

                var codePrinter = (BlePage)target;

                // A returned list becomes selectedProfile and is posted in a ResultRunnable;
                // otherwise the page reloads when canDelete is set, and runtime errors from the
                // reload are ignored.
                if (result.profileList != null) {
                    codePrinter.selectedProfile = result.profileList;
                    codePrinter.handler.post(new ResultRunnable(codePrinter, result, 0));
                } else {
                    if (result.canDelete) try { ((BlePage)target).reload(); } catch (RuntimeException ignored) {}
                }

                String summary = result.message;
                // When hasEnabled is false, a localized note is appended after a middle dot before
                // the message is shown.
                if (!result.hasEnabled) summary += " · " + (( BlePage)target).getLocalizer().localize("lpa.writeUnconfirmed");
                (( BlePage)target).showMessage(summary);
            }
        }
    }
}
