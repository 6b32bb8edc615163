/*
 * Passes a dialog button click to one of four MainActivity handlers chosen by id, forwarding the
 * two strings captured at construction together with the dialog and the button pressed, so one
 * listener class serves several dialogs.
 */
package unnamed;

import android.content.DialogInterface;

import org.jm01.euicc.MainActivity;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final int id;
    public final MainActivity activity;
    public final String firstArgument;
    public final String secondArgument;

    public DialogButtonListener(MainActivity activity, String firstArgument, String secondArgument, int id) {
        this.id = id;
        this.activity = activity;
        this.firstArgument = firstArgument;
        this.secondArgument = secondArgument;
    }

    @Override public void onClick(DialogInterface dialog, int which) {
        // Any id other than 0, 1 or 2 goes to onOtherDialogChoice.
        switch (id) {
            case 0: MainActivity.onFirstDialogChoice(activity, firstArgument, secondArgument, dialog, which); break;
            case 1: MainActivity.onSecondDialogChoice(activity, firstArgument, secondArgument, dialog, which); break;
            case 2: MainActivity.onThirdDialogChoice(activity, firstArgument, secondArgument, dialog, which); break;
            default: MainActivity.onOtherDialogChoice(activity, firstArgument, secondArgument, dialog, which); break;
        }
    }
}
