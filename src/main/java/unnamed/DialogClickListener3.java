/*
 * Dialog click handler whose kind picks the action on target. It can pass the click to the time
 * zone handler, run a Runnable, or check a calling page toggle again.
 */
package unnamed;

import android.content.DialogInterface;

import org.jm01.euicc.KeepAliveActivity;

public final class DialogClickListener3 implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Any kind other than 0 or 1 sets the calling page toggle back to checked, whichever
        // button was pressed.
        switch (kind) {
            case 0:
                KeepAliveActivity.onTimeZoneChosen((KeepAliveActivity) target, dialog, which);
                return;
            case 1:
                ((Runnable) target).run();
                return;
            default:
                ((CallingPage) target).toggle.setChecked(true);
        }
    }

    public DialogClickListener3(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
