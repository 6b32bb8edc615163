/*
 * Click listener of a screen's back button; kind 0 closes a DocViewerActivity.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import org.jm01.euicc.DocViewerActivity;

public final class FinishClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int kind;

    public FinishClickListener(Activity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        DocViewerActivity.handleBackClick((DocViewerActivity) activity, view);
    }
}
