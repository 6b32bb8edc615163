/*
 * Dialog button listener that holds the arguments for one of three MainActivity actions. When
 * clicked, it forwards them along with the dialog and the button pressed. The mode decides how the
 * untyped target and payload fields are cast.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import org.jm01.euicc.MainActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final int mode;

    public final MainActivity activity;
    
    public final Object target;
    public final Object payload;

    public final String name;
    public final String text;

    public ConfirmClickListener(final MainActivity activity, final EditText editText, final LocaleStrings localeStrings, final String profileName, final String cornerMark) {
        // This constructor always uses mode 2, the rename path, with an EditText target and a
        // LocaleStrings payload.
        this.mode = 2;
        this.activity = activity;
        this.target = editText;
        this.payload = localeStrings;
        this.name = profileName;
        this.text = cornerMark;
    }

    public ConfirmClickListener(final MainActivity activity, final ProfileInfo profile, final String profileName, final ActivationCode ac, final String description, final int mode) {
        // mode must be 0 or 1 here, since any other value sends a ProfileInfo into the EditText
        // cast, which throws ClassCastException.
        this.mode = mode;
        this.activity = activity;
        this.target = profile;
        this.name = profileName;
        this.payload = ac;
        this.text = description;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int which) {
        // Mode 0 runs the preview download, mode 1 the final download confirmation, and any other
        // value the rename prompt.
        switch (this.mode) {
            case 0: {
                MainActivity.confirmDownloadTarget(activity, (ProfileInfo)this.target, this.name, (ActivationCode)this.payload, this.text, dialogInterface, which);
                break;
            }
            case 1: {
                MainActivity.startDownload(activity, (ProfileInfo)this.target, this.name, (ActivationCode)this.payload, this.text, dialogInterface, which);
                break;
            }
            default: {
                MainActivity.onRenameConfirmed(activity, (EditText)this.target, (LocaleStrings)this.payload, this.name, this.text, dialogInterface, which);
                break;
            }
        }
    }
}
