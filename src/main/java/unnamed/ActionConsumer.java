/*
 * Routes one callback value to a screen, with the branch picked by processSystemId. Modes 0 to 2
 * act on a BlePage: 0 posts a Runnable to its UI, 1 sets its status text and posts a text update,
 * and 2 stores a new ProfileList and posts a task with it. Any other mode hands the value to
 * MainActivity, either as a loaded profile list or as a message.
 */
package unnamed;

import android.content.ContextWrapper;

import java.util.function.Consumer;

import org.jm01.euicc.MainActivity;

public final class ActionConsumer implements Consumer {
    /**
     * The value passed as enabled must be a BlePage for modes 0 to 2 and a MainActivity for any
     * other mode, or the casts in accept throw ClassCastException.
     */
    public final int processSystemId;
    public final ContextWrapper enabled;

    public ActionConsumer(ContextWrapper enabled, int i) {
        this.processSystemId = i;
        this.enabled = enabled;
    }

    @Override
    public void accept(Object obj) {
        switch (this.processSystemId) {
            case 0:
                Runnable runnable = (Runnable) obj;
                BlePage blePage = (BlePage) this.enabled;
                blePage.postToUi(runnable);
                return;
            case 1:
                String state = (String) obj;
                BlePage blePage2 = (BlePage) this.enabled;
                blePage2.setStatusText(state);
                blePage2.handler.post(new TextUpdater(blePage2, state, 1));
                return;
            case 2:
                ProfileList profileList = (ProfileList) obj;
                BlePage blePage3 = (BlePage) this.enabled;
                // The field is set on the calling thread, so it already holds the new list before
                // the posted task runs.
                blePage3.profileList = profileList;
                blePage3.handler.post(new ProfileActionTask3(blePage3, profileList, 2));
                return;
            default:
                // ProfileDownloader hands its card state and its messages to the same consumer.
                if (obj instanceof ProfileList) { MainActivity.onProfileListLoaded((MainActivity) this.enabled, (ProfileList) obj); return; }
                // Any value that is not a ProfileList must be a String here, or the cast throws
                // ClassCastException.
                MainActivity.showMessage((MainActivity) this.enabled, (String) obj);
                return;
        }
    }
}
