/*
 * Runnable that writes a given string onto a BlePage's text view: kind 0 sets statusView, and any
 * other kind sets detailView. Both branches do nothing once the page is marked destroyed.
 */
package unnamed;

import android.widget.TextView;

public final class TextUpdater implements Runnable {
    public final String text;
    public final BlePage host;
    public final int kind;
    public TextUpdater(BlePage page, String text, int mode) {
        kind = mode;
        this.host = page;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
            default: {
                if (!host.destroyed) {
                    TextView detailView = host.detailView;
                    // Only detailView is null-checked; the status branch assumes statusView
                    // exists.
                    if (detailView != null) {
                        detailView.setText(text);
                    }
                }
                break;
            }
            case 0: {
                if (!host.destroyed) {
                    host.statusView.setText(text);
                }
                break;
            }
        }
    }
}
