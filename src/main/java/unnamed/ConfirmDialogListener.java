/*
 * Dialog click handler that queues a DispatchTask on the owning BlePage, passing the profile
 * entry, profile list and flag captured when the listener was built.
 */
package unnamed;

import android.content.DialogInterface;

public final class ConfirmDialogListener implements DialogInterface.OnClickListener {
    public final BlePage owner;
    public final boolean flag;
    public final ProfileList item;
    public final ProfileEntry target;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BlePage session = owner;
        session.submit(new DispatchTask(target, session, item, flag));
    }

    public ConfirmDialogListener(ProfileEntry target, BlePage owner, ProfileList item, boolean flag) {
        this.owner = owner;
        this.flag = flag;
        this.item = item;
        this.target = target;
    }
}
