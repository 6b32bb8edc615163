package unnamed;

import android.app.AlertDialog;
import android.widget.EditText;

/**
 * first holds the ProfileList and second the BlePage; both are cast on every callback.
 */
public final class ProfileActionHandler implements ProfileCallbacks {
    public Object first;
    public Object second;

    @Override
    public void onStart(ProfileInfo2 profile) {
        BlePage.handleProfileAction(profile, (BlePage) second, (ProfileList) first, false);
    }

    @Override
    public void onFinish(ProfileInfo2 profile) {
        BlePage.handleProfileAction(profile, (BlePage) second, (ProfileList) first, false);
    }

    @Override
    public void onFailure(ProfileInfo2 profile) {
        // Only a failure passes true to handleProfileAction.
        BlePage.handleProfileAction(profile, (BlePage) second, (ProfileList) first, true);
    }

    /**
     * Shows a rename dialog prefilled with the current nickname. Save goes to DialogActionListener
     * kind 0, and Cancel only dismisses.
     */
    @Override
    public void onResult(ProfileInfo2 profile) {
        final BlePage activity = (BlePage) this.second;
        LocaleManager locale = activity.localeManager();
        final EditText nicknameInput = new EditText(activity);
        nicknameInput.setText(profile.nickname);
        nicknameInput.setHint(locale.getString2("profiles.nicknamePlaceholder"));
        nicknameInput.setSingleLine(true);
        nicknameInput.setTextColor(-460036);
        nicknameInput.setHintTextColor(-10193781);
        nicknameInput.setBackground(CardUtils.makeSelectorBackground(activity));
        nicknameInput.setPadding(activity.dpToPx(14), activity.dpToPx(12), activity.dpToPx(14), activity.dpToPx(12));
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

    public void setParsed(String text) {
        // Whatever ValueParser.parse returns replaces second.
        second = ValueParser.parse(text);
    }

    public ProfileActionHandler(int unused) {
    }
}
