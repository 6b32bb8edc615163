/*
 * Runnable whose kind code picks one of three actions using the stored target and integer. Kind 0
 * scrolls a BlePage vertically to the value unless scrolling is locked. Kind 1 shows a
 * BLE-unavailable status containing the number. Any other kind hands the value to MainActivity.
 */
package unnamed;

import org.jm01.euicc.MainActivity;

public final class PendingUiAction implements Runnable {
    public final int kind;
    public final Object target;
    public final int arg;

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BlePage activity = (BlePage)target;
                if (!activity.scrollLocked) {
                    activity.scrollView.scrollTo(0, arg);
                }
                break;
            }
            case 1: {
                // For kind 1 the target is a scan callback, so the page is reached through that
                // callback's target field.
                BlePage activity = (BlePage)((BleScanCallback)target).target;
                activity.statusView.setText(activity.strings().format("ble.unavailable", String.valueOf(arg)));
                break;
            }
            default:
                MainActivity.handlePostedValue((MainActivity)target, arg);
                break;
        }
    }

    public PendingUiAction(Object object, int value, int kind) {
        this.kind = kind;
        target = object;
        arg = value;
    }
}
