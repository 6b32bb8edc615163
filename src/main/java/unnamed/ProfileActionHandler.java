/*
 * Routes profile-list callbacks to BlePage. Start, finish and failure go to handleProfileAction
 * with a failure flag, while a result opens a rename dialog. The untyped fields are cast on every
 * use, with first as the ProfileList and second as the BlePage.
 */
package unnamed;

import android.app.AlertDialog;
import android.widget.EditText;

public final class ProfileActionHandler implements ProfileActions {
    /**
     * Both fields start null and are assigned by whoever creates the handler; onResult
     * dereferences second, so it must be set before any callback.
     */
    public Object first;
    public Object second;

    @Override
    public void onStart(ProfileEntry profile) {
        BlePage.handleProfileAction(profile, (BlePage) second, (ProfileList) first, false);
    }

    @Override
    public void onFinish(ProfileEntry profile) {
        BlePage.handleProfileAction(profile, (BlePage) second, (ProfileList) first, false);
    }

    @Override
    public void onFailure(ProfileEntry profile) {
        // This is the only path that passes true to handleProfileAction.
        BlePage.handleProfileAction(profile, (BlePage) second, (ProfileList) first, true);
    }

    @Override
    public void onResult(ProfileEntry profile) {
        final BlePage activity = (BlePage) this.second;
        LocaleStrings locale = activity.localeManager();
        final EditText nicknameInput = new EditText(activity);
        // Pre-filled with the current nickname, so saving without edits keeps it.
        nicknameInput.setText(profile.nickname);
        nicknameInput.setHint(locale.getString2("profiles.nicknamePlaceholder"));
        nicknameInput.setSingleLine(true);
        // Packed ARGB values: -460036 is 0xFFF8FAFC, an opaque near-white, and -10193781 is
        // 0xFF64748B, an opaque grey.
        nicknameInput.setTextColor(-460036);
        nicknameInput.setHintTextColor(-10193781);
        nicknameInput.setBackground(SimCatUtils.createFocusSelector(activity));
        nicknameInput.setPadding(activity.dpToPx(14), activity.dpToPx(12), activity.dpToPx(14), activity.dpToPx(12));
        // Cancel has no listener and only dismisses the dialog; Save hands the field, the strings,
        // the list and the profile to a DialogActionListener of kind 0.
        new AlertDialog.Builder(activity)
                .setTitle(locale.getString2("profiles.renameTitle"))
                .setMessage(locale.getString2("profiles.iccid") + ": " + profile.iccid)
                .setView(nicknameInput)
                .setNegativeButton(locale.getString2("common.cancel"), null)
                .setPositiveButton(locale.getString2("common.save"), new DialogActionListener(activity, nicknameInput, locale, (ProfileList) first, profile, 0))
                .show();
    }

    public ProfileActionHandler() {
    }

    /**
     * Ignores its argument, so the fields stay null just as with the no-argument form.
     */
    public ProfileActionHandler(int unused) {
    }
}
