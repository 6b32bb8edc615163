/*
 * Binds a dialog button to BleScanActivity.onNineEsimConfirmed. An EditText, three strings, an
 * index and a timestamp are captured at construction, and the handler receives them together with
 * the dialog and the pressed button id.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import org.jm01.euicc.BleScanActivity;

public final class BleScanDialogClickListener implements DialogInterface.OnClickListener {
    public final EditText input;
    public final int index;
    public final String text1;
    public final String text2;
    public final String text3;
    public final BleScanActivity activity;
    public final long timestamp;

    public BleScanDialogClickListener(BleScanActivity activity, EditText input, String text1, String text2, String text3, int index, long timestamp) {
        this.activity = activity;
        this.input = input;
        this.text1 = text1;
        this.text2 = text2;
        this.text3 = text3;
        this.index = index;
        this.timestamp = timestamp;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2 = index;
        long j = timestamp;
        // The EditText itself is passed rather than its text, so reading the field is left to the
        // handler at click time.
        BleScanActivity.onNineEsimConfirmed(activity, input, text1, text2, text3, i2, j, dialogInterface, i);
    }
}
