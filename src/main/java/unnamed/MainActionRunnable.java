/*
 * Defers one call to a static MainActivity text handler, picked by the action number, so the
 * activity and text can be posted together as a Runnable.
 */
package unnamed;

import org.jm01.euicc.MainActivity;

public final class MainActionRunnable implements Runnable {
    public final int action;
    public final MainActivity activity;
    public final String text;

    public MainActionRunnable(MainActivity activity, String text, int action) {
        this.action = action;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                MainActivity.applyText(this.activity, this.text);
                return;
            case 1:
                MainActivity.showText(this.activity, this.text);
                return;
            case 2:
                MainActivity.handleText(this.activity, this.text);
                return;
            case 3:
                MainActivity.processText(this.activity, this.text);
                return;
            case 4:
                MainActivity.displayText(this.activity, this.text);
                return;
            // Any action outside 0–4 is sent to reportText rather than ignored.
            default:
                MainActivity.reportText(this.activity, this.text);
                return;
        }
    }
}
