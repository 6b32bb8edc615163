/*
 * Wraps one of seven DialpadActivity static operations as a Runnable, so it can be passed wherever
 * a Runnable is accepted. The integer action ID fixed at construction picks the operation on every
 * run.
 */
package unnamed;

import org.jm01.euicc.DialpadActivity;

public final class DialpadAction implements Runnable {
    public final int actionId;
    public final DialpadActivity activity;

    public DialpadAction(DialpadActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // IDs 0 to 5 map to dial, backspace, open call doc, plus key, render and answer in that
        // order. Any other value, including negatives, reaches the default and calls
        // invokeEndCall.
        switch (actionId) {
            case 0:
                DialpadActivity.invokeDial(activity);
                break;
            case 1:
                DialpadActivity.invokeBackspace(activity);
                break;
            case 2:
                DialpadActivity.invokeOpenCallDoc(activity);
                break;
            case 3:
                DialpadActivity.invokePlusKey(activity);
                break;
            case 4:
                DialpadActivity.invokeRender(activity);
                break;
            case 5:
                DialpadActivity.invokeAnswer(activity);
                break;
            default:
                DialpadActivity.invokeEndCall(activity);
                break;
        }
    }
}
