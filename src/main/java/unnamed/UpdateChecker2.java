/*
 * Serves two separate roles with the same two fields. As an UpdateCallback, it shows a download
 * dialog when an update is both available and marked for notification. As a ThrowingCheck, it
 * signs in with a code through PassportActivity.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;

import java.util.List;

import org.jm01.euicc.PassportActivity;

/**
 * The untyped fields change meaning by use: onResult needs an Activity and a LocaleStrings, while
 * check needs two Strings.
 */
public final class UpdateChecker2 implements ThrowingCheck, UpdateCallback {
    public final Object owner;
    public final Object strings;

    public UpdateChecker2(Object owner, Object strings) {
        this.owner = owner;
        this.strings = strings;
    }

    @Override
    public void onResult(UpdateInfo info) {
        Activity activity = (Activity) owner;
        // Stops before building a dialog on an activity that is finishing or already destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        if (info.available && info.notify) {
            String downloadUrl = info.downloadUrl;
            // Without a download URL no dialog is shown, because the download button would have
            // nothing to open.
            if (downloadUrl == null || downloadUrl.isEmpty()) {
                return;
            }
            LocaleStrings strings = (LocaleStrings) this.strings;
            // The "{0}" placeholder in the title is replaced by the latest version.
            String title = strings.getString2("settings.checkUpdate.available").replace("{0}", info.latestVersion);
            StringBuilder notesBuilder = new StringBuilder();
            for (String note : (List<String>) info.notes) {
                if (notesBuilder.length() > 0) {
                    notesBuilder.append("\n");
                }
                notesBuilder.append("\u2022 ").append(note);
            }
            // Notes become bullet lines, so ["Fix A","Fix B"] gives "• Fix A\n• Fix B". With no
            // notes, the message is just the latest version.
            String message = notesBuilder.length() > 0 ? notesBuilder.toString() : info.latestVersion;
            new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(strings.getString2("settings.checkUpdate.download"), new DialogClickListener3(activity, info, 5))
                .setNegativeButton(strings.getString2("common.cancel"), null)
                .show();
        }
    }

    @Override
    public boolean check() throws Exception {
        // Here owner and strings are cast to String, so this path fails if they hold an Activity
        // and LocaleStrings.
        return PassportActivity.signInWithCode((String) owner, (String) strings);
    }
}
