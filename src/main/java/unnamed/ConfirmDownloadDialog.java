/*
 * Shows a confirmation dialog before a profile download from the activation code's host. It has a
 * localized title and message, a Cancel button that only dismisses the dialog, and a Confirm
 * button. The Confirm button's ConfirmDialogListener2 receives the optional input field, the
 * trimmed code, the activation code, the expected EID, the BLE service and all three consumers.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;

import org.jm01.euicc.BleCardService;

public abstract class ConfirmDownloadDialog {
    public static void showConfirmDialog(Activity activity, ActivationCode activationCode, String confirmationCode,
                                         String expectedEid, BleCardService ble, ActionConsumer firstConsumer,
                                         ActionConsumer secondConsumer, ActionConsumer thirdConsumer) {
        LocaleStrings localeManager = new LocaleStrings(activity);
        // A null confirmation code becomes empty, so the check below treats a null code and a
        // blank one alike.
        String trimmedCode = confirmationCode == null ? "" : confirmationCode.trim();
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(localeManager.getString("write.confirmExternal"))
                .setMessage(localeManager.getFormattedString("write.downloadFrom", activationCode.hostname) + "\n"
                        + localeManager.getString("write.noAutoEnable"))
                .setNegativeButton(localeManager.getString("common.cancel"), null);
        EditText editText;
        // The input field appears only when no code was supplied and the activation code demands
        // one; otherwise the listener gets a null field.
        if (trimmedCode.isEmpty() && activationCode.confirmationRequired) {
            editText = new EditText(activity);
            // Keeps Android from restoring a previously typed code into this field.
            editText.setSaveEnabled(false);
            editText.setHint(localeManager.getString("write.confirmationCode"));
            // masked text input
            editText.setInputType(129);
            dialogBuilder.setView(editText);
        } else {
            editText = null;
        }
        dialogBuilder.setPositiveButton(localeManager.getString("common.confirm"),
                new ConfirmDialogListener2(editText, trimmedCode, activationCode, secondConsumer, localeManager,
                        firstConsumer, expectedEid, ble, thirdConsumer)).show();
    }
}
