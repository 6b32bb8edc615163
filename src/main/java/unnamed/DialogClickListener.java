/*
 * Click listener for the activation dialog that forwards every captured value, plus the dialog and
 * the pressed button, to one of two static MainActivity handlers chosen by kind.
 */
package unnamed;

import android.content.DialogInterface;

import org.jm01.euicc.MainActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final boolean flag;
    public final String text;
    public final ActivationCode action;
    public final String name;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Kind 0 goes to the primary handler; any other value, not only 1, goes to the secondary
        // one.
        switch (kind) {
            case 0:
                MainActivity.onActivationDialogClick(activity, flag, text, action, name, dialog, which);
                break;
            default:
                MainActivity.onActivationDialogSecondaryClick(activity, flag, text, action, name, dialog, which);
        }
    }

    public DialogClickListener(MainActivity activity, boolean flag, String text, ActivationCode action, String name, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.flag = flag;
        this.text = text;
        this.action = action;
        this.name = name;
    }

}
