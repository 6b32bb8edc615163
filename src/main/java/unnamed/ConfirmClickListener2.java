/*
 * Handles the button press of a confirmation dialog and passes the stored values, the dialog and
 * the pressed button to one of three static MainActivity handlers, picked by processSystemId.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;

import java.io.Serializable;

import org.jm01.euicc.MainActivity;

public final class ConfirmClickListener2 implements DialogInterface.OnClickListener {
    /**
     * Modes 0 and 1 expect a MainActivity plus three Strings. Any other mode expects
     * SharedPreferences, a String[], a Button and another String[], in that order, or the casts in
     * onClick throw.
     */
    public final int processSystemId;
    public final Serializable arg1;
    public final Object iccid;
    public final Serializable arg3;
    public final Object enabled;

    public ConfirmClickListener2(Object enabled, Serializable arg1, Object iccid, Serializable arg3, int i) {
        this.processSystemId = i;
        this.enabled = enabled;
        this.arg1 = arg1;
        this.iccid = iccid;
        this.arg3 = arg3;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // dialog and which are passed on unchanged, so each handler can tell which dialog button
        // was pressed.
        switch (this.processSystemId) {
            case 0:
                MainActivity.confirmFirstAction((MainActivity) this.enabled,
                        (String) this.arg1, (String) this.iccid, (String) this.arg3, dialog, which);
                return;
            case 1:
                MainActivity.confirmSecondAction((MainActivity) this.enabled,
                        (String) this.arg1, (String) this.iccid, (String) this.arg3, dialog, which);
                return;
            default:
                MainActivity.confirmPrefsAction((SharedPreferences) this.enabled,
                        (String[]) this.arg1, (Button) this.iccid, (String[]) this.arg3,
                        dialog, which);
                return;
        }
    }
}
