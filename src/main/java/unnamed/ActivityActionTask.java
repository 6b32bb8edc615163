/*
 * Runnable that, when run, calls exactly one static MainActivity update method on the stored
 * activity, picked by an integer action code fixed at construction.
 */
package unnamed;

import org.jm01.euicc.MainActivity;

public final class ActivityActionTask implements Runnable
{
    public final int action;
    public final MainActivity activity;

    public ActivityActionTask(MainActivity activity, int action)
    {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run()
    {
        // Codes 0 to 5 map in order to status, profiles, readers, buttons, log and header; each
        // case returns, so one run() triggers one update.
        switch (action)
        {
            case 0:
                MainActivity.updateStatus(activity);
                return;
            case 1:
                MainActivity.updateProfiles(activity);
                return;
            case 2:
                MainActivity.updateReaders(activity);
                return;
            case 3:
                MainActivity.updateButtons(activity);
                return;
            case 4:
                MainActivity.updateLog(activity);
                return;
            case 5:
                MainActivity.updateHeader(activity);
                return;
            // Any other code, negatives included, updates the footer.
            default:
                MainActivity.updateFooter(activity);
        }
    }
}
