/*
 * Dialog click listener that routes a button press to one of two activity handlers chosen by kind,
 * forwarding the stored text and data together with the dialog and button.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Calendar;

import org.jm01.euicc.KeepAliveActivity;
import org.jm01.euicc.MainActivity;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final String text;
    public final Activity activity;
    public final Object data;
    /**
     * 0 selects the time-zone conversion on KeepAliveActivity; every other value renames a card
     * alias on MainActivity.
     */
    public final int kind;

    public DialogClickListener2(Activity activity, String text, Object data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.data = data;
    }

    public final void onClick(DialogInterface dialog, int button) {
        switch (kind) {
            default:
                // activity and data must match the casts for the chosen kind, or the click throws
                // ClassCastException.
                MainActivity.runPromptRenameCardAlias((MainActivity) activity, text, (EditText) data, dialog, button);
                break;
            case 0:
                KeepAliveActivity.applyTimeZoneConversion((KeepAliveActivity) activity, text, (Calendar) data, dialog, button);
                break;
        }
    }
}
