/*
 * One click listener class serves every MainActivity button. The id given at construction picks
 * which static MainActivity handler runs, and each click passes the activity and the clicked view
 * to it.
 */
package unnamed;

import android.view.View;

import org.jm01.euicc.MainActivity;

/**
 * operationType is the id a button of MainActivity was built with; this table maps each id to its
 * handler, so check it when adding or renumbering ids.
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
        // Each case returns, so no case falls into the next. Case 17 is last and simply ends the
        // switch.
        switch (this.operationType) {
            // Written first but matched only for ids outside 0–17, which all run onReadClicked.
            default:
                MainActivity.onReadClicked(this.activity, view);
                return;
            case 0:
                MainActivity.onCallingDocClicked(this.activity, view);
                return;
            case 1:
                MainActivity.onEnterCodeClicked(this.activity, view);
                return;
            case 2:
                MainActivity.onDialpadClicked(this.activity, view);
                return;
            case 3:
                MainActivity.onManagementClicked(this.activity, view);
                return;
            case 4:
                MainActivity.onUsbListClicked(this.activity, view);
                return;
            case 5:
                MainActivity.onKeepAliveClicked(this.activity, view);
                return;
            case 6:
                MainActivity.onFeedbackClicked(this.activity, view);
                return;
            case 7:
                MainActivity.onQrScanClicked(this.activity, view);
                return;
            case 8:
                MainActivity.onDeclineCallClicked(this.activity, view);
                return;
            case 9:
                MainActivity.onPickBleClicked(this.activity, view);
                return;
            case 10:
                MainActivity.onPasskeyRefreshClicked(this.activity, view);
                return;
            case 11:
                MainActivity.onQrGalleryClicked(this.activity, view);
                return;
            case 12:
                MainActivity.onPasskeyBindClicked(this.activity, view);
                return;
            case 13:
                MainActivity.onPasteCodeClicked(this.activity, view);
                return;
            case 14:
                MainActivity.onAnswerCallClicked(this.activity, view);
                return;
            case 15:
                MainActivity.onCopyLogClicked(this.activity, view);
                return;
            case 16:
                MainActivity.onRenameCardClicked(this.activity, view);
                return;
            case 17:
                // No return is needed here, because nothing follows this case.
                MainActivity.onSignOutClicked(this.activity, view);
        }
    }
}
