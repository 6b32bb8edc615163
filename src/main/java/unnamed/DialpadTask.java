/*
 * Forwards to one DialpadActivity static handler chosen by the mode fixed at construction. Mode 0
 * calls refreshCallState, 1 onCallConnected, 2 onCallEnded, 3 clearInput, 4 updateFlightView and 5
 * resetInput.
 */
package unnamed;

import org.jm01.euicc.DialpadActivity;

public final class DialpadTask implements Runnable {

    public final int mode;
    public final DialpadActivity activity;

    public DialpadTask(DialpadActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public void run() {
        switch (mode) {
            case 0: {
                DialpadActivity.refreshCallState(activity);
                break;
            }
            case 1: {
                DialpadActivity.onCallConnected(activity);
                break;
            }
            case 2: {
                DialpadActivity.onCallEnded(activity);
                break;
            }
            case 3: {
                DialpadActivity.clearInput(activity);
                break;
            }
            case 4: {
                DialpadActivity.updateFlightView(activity);
                break;
            }
            case 5: {
                DialpadActivity.resetInput(activity);
                break;
            }
            // Every mode outside 0 to 5, including negative values, ends up calling
            // removeFlightView.
            default: {
                DialpadActivity.removeFlightView(activity);
                break;
            }
        }
    }
}
