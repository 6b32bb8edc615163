package unnamed;

import android.view.View;

import org.jm01.euicc.MainActivity;

/**
 * operationType numbers do not follow the handler names (0 calls handleAction4), so check this
 * table when adding or renumbering ids.
 */
public final class MainClickListener implements View.OnClickListener {
    public final int operationType;
    public final MainActivity activity;

    public MainClickListener(MainActivity mainActivity, int n) {
        this.operationType = n;
        this.activity = mainActivity;
    }

    @Override
    public void onClick(View view) {
        switch (this.operationType) {
            // Written first but matched only for ids outside 0–17, which all run handleAction0.
            default:
                MainActivity.handleAction0(this.activity, view);
                return;
            case 0:
                MainActivity.handleAction4(this.activity, view);
                return;
            case 1:
                MainActivity.handleAction3(this.activity, view);
                return;
            case 2:
                MainActivity.handleAction7(this.activity, view);
                return;
            case 3:
                MainActivity.handleAction11(this.activity, view);
                return;
            case 4:
                MainActivity.handleAction14(this.activity, view);
                return;
            case 5:
                MainActivity.handleAction15(this.activity, view);
                return;
            case 6:
                MainActivity.handleAction9(this.activity, view);
                return;
            case 7:
                MainActivity.handleAction1(this.activity, view);
                return;
            case 8:
                MainActivity.handleAction17(this.activity, view);
                return;
            case 9:
                MainActivity.handleAction5(this.activity, view);
                return;
            case 10:
                MainActivity.handleAction13(this.activity, view);
                return;
            case 11:
                MainActivity.handleAction6(this.activity, view);
                return;
            case 12:
                MainActivity.handleAction10(this.activity, view);
                return;
            case 13:
                MainActivity.handleAction2(this.activity, view);
                return;
            case 14:
                MainActivity.handleAction16(this.activity, view);
                return;
            case 15:
                MainActivity.handleAction12(this.activity, view);
                return;
            case 16:
                MainActivity.handleAction8(this.activity, view);
                return;
            // Last case, so no return is needed before the switch ends.
            case 17:
                MainActivity.handleAction18(this.activity, view);
        }
    }
}
