/*
 * Runs one of two jobs, picked by processSystemId. Mode 0 passes a USB device and a request code
 * to MainActivity. Any other mode checks that Google Play services are available, asks the FIDO2
 * client for a register or sign intent, and passes the result to listeners that use the same
 * request code. Each failure in that path becomes a message shown on the UI thread.
 */
package unnamed;

import android.app.Activity;
import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.os.Parcelable;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.fido2.Fido2ApiClient;
import com.google.android.gms.fido.fido2.Fido2PendingIntent;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRequestOptions;
import com.google.android.gms.tasks.Task;

import org.jm01.euicc.MainActivity;

public final class BackgroundTask2 implements Runnable {
    /**
     * Holds a UsbDevice in mode 0, and otherwise FIDO2 creation or request options.
     */
    public final Object iccid;
    public final Activity enabled;
    public final int requestCode;
    public final int processSystemId;

    public BackgroundTask2(Activity activity, Parcelable parcelable, int n, int n2) {
        this.processSystemId = n2;
        this.enabled = activity;
        this.iccid = parcelable;
        this.requestCode = n;
    }

    @Override
    public void run() {
        // Only mode 0 returns inside the switch; every other mode falls through to the FIDO2 path
        // below.
        switch (this.processSystemId) {
            case 0:
                UsbDevice usbDevice = (UsbDevice) this.iccid;
                int n = this.requestCode;
                MainActivity mainActivity = (MainActivity) this.enabled;
                MainActivity.onUsbDevice(mainActivity, usbDevice, n);
                return;
        }
        Activity activity = this.enabled;
        Object object = this.iccid;
        int n = this.requestCode;
        try {
            int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
            // isGooglePlayServicesAvailable returns 0 when the services can be used. Any other
            // result code is shown as "GMS " plus that code, and no FIDO2 call is made.
            if (status != 0) {
                String string = "GMS " + status;
                BackgroundTask backgroundTask = new BackgroundTask(activity, string);
                activity.runOnUiThread(backgroundTask);
                return;
            }
            Fido2ApiClient fido2ApiClient = Fido.getFido2ApiClient(activity);
            // Any value that is not creation options is cast to request options; another type
            // throws ClassCastException, which the catch below turns into a message.
            Task<Fido2PendingIntent> task = object instanceof PublicKeyCredentialCreationOptions
                    ? fido2ApiClient.getRegisterIntent((PublicKeyCredentialCreationOptions) object)
                    : fido2ApiClient.getSignIntent((PublicKeyCredentialRequestOptions) object);
            // The success listener receives request code n, so the outcome can be matched to this
            // request. Failures go to PassportCheckTask with mode 5.
            task.addOnSuccessListener(new PendingIntentLauncher(activity, n))
                    .addOnFailureListener(new PassportCheckTask(5, activity));
            return;
        } catch (Exception exception) {
            // String.valueOf turns a null exception message into the text "null", so the UI always
            // gets a non-null string.
            String string = String.valueOf(exception.getMessage());
            BackgroundTask backgroundTask = new BackgroundTask(activity, string);
            activity.runOnUiThread(backgroundTask);
            return;
        }
    }
}
