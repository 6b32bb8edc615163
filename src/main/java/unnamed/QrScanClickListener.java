/*
 * Click listener for the QR scan screen that forwards each click to one QrScanActivity action
 * chosen by kind: 0 focuses on tap, 1 opens the gallery picker, and any other value cancels the
 * scan.
 */
package unnamed;

import android.view.View;

import org.jm01.euicc.QrScanActivity;

public final class QrScanClickListener implements View.OnClickListener {
    public final QrScanActivity activity;
    public final int kind;

    public QrScanClickListener(QrScanActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    public final void onClick(View view) {
        switch (kind) {
            default:
                activity.onCancelClick(view);
                break;
            case 0:
                activity.onPreviewTap(view);
                break;
            case 1:
                activity.onGalleryClick(view);
                break;
        }
    }
}
