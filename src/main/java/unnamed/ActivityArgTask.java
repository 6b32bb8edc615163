/*
 * Runnable that passes its stored label and integer value to one of four static MainActivity
 * display methods, picked by an action code fixed at construction.
 */
package unnamed;

import org.jm01.euicc.MainActivity;

public final class ActivityArgTask implements Runnable
{
    public final int action;
    public final MainActivity activity;
    public final String label;
    public final int value;

    public ActivityArgTask(MainActivity activity, String label, int value, int action)
    {
        this.action = action;
        this.activity = activity;
        this.label = label;
        this.value = value;
    }

    @Override
    public final void run()
    {
        switch (action)
        {
            // Codes 0, 1 and 2 select message, error and notice in that order.
            case 0:
                MainActivity.showMessage(activity, label, value);
                return;
            case 1:
                MainActivity.showError(activity, label, value);
                return;
            case 2:
                MainActivity.showNotice(activity, label, value);
                return;
            // Any other code, negatives included, shows progress rather than failing.
            default:
                MainActivity.showProgress(activity, label, value);
        }
    }
}
