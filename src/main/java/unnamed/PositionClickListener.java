/*
 * Commits the fixed tab position arg1 on its TabBar when the view is clicked.
 */
package unnamed;

import android.view.View;

public final class PositionClickListener implements View.OnClickListener {
    public final TabBar enabled;
    public final int arg1;

    public PositionClickListener(TabBar enabled, int arg1) {
        this.enabled = enabled;
        this.arg1 = arg1;
    }

    @Override
    public void onClick(View view) {
        this.enabled.commitSelection(this.arg1);
    }
}
