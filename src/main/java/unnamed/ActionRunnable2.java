package unnamed;

import android.view.View;
import android.widget.ScrollView;

import org.jm01.euicc.DocViewerActivity;
import org.jm01.euicc.MainActivity;

/**
 * Runnable for small deferred UI steps, chosen by kind; first, second and third hold the values
 * the kind expects. 0 scrolls a document to an anchor view after layout, 7 shows a passkey list
 * message on MainActivity.
 */
public final class ActionRunnable2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ActionRunnable2(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // Posted after layout, so the anchor's top is known by now.
                DocViewerActivity.runScrollToAnchor((DocViewerActivity) first, (View) second, (ScrollView) third);
                return;
            }
            default: {
                // Kind 7: the passkey list's message on MainActivity.
                MainActivity activity = (MainActivity) ((PassportCallback) first).activity;
                activity.passkeyBindBusy = false;
                if (activity.passkeyFeedback != null) {
                    String detail = (String) third;
                    activity.passkeyFeedback.setText(activity.passkeyText((String) second) + (detail != null && !detail.isEmpty() ? " \u00b7 " + detail : ""));
                    activity.passkeyFeedback.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
