/*
 * Routes a click on a ReaderEntry to a MainActivity static handler chosen by which, passing the
 * clicked view along. 0 calls onEntrySelected, 1 onEntryDetails, 2 onEntryRefresh and 3
 * onEntryProfiles. Any other value, including negatives, calls onEntryMenu.
 */
package unnamed;

import android.view.View;

import org.jm01.euicc.MainActivity;

public final class MenuClickListener implements View.OnClickListener {

    public final int which;
    public final MainActivity activity;
    public final ReaderEntry profile;

    public MenuClickListener(MainActivity mainActivity, ReaderEntry entry, int which) {
        this.which = which;
        this.activity = mainActivity;
        this.profile = entry;
    }
    public void onClick(View view) {
        if (this.which != 0) {
            if (this.which != 1) {
                if (this.which != 2) {
                    if (this.which != 3) {
                        MainActivity.onEntryMenu(this.activity, this.profile, view);
                    } else {
                        MainActivity.onEntryProfiles(this.activity, this.profile, view);
                    }
                } else {
                    MainActivity.onEntryRefresh(this.activity, this.profile, view);
                }
            } else {
                MainActivity.onEntryDetails(this.activity, this.profile, view);
            }
        } else {
            MainActivity.onEntrySelected(this.activity, this.profile, view);
        }
    }
}
