/*
 * Handles a button on the exit dialog. A nonzero mode is the "safe" exit, which stops a running
 * NativeIMS with stop(true). Mode 0 is the "direct" exit, which uses stop(false). If the checkbox
 * is ticked, either choice is saved under "exit_mode". Both paths then post ActionTask(screen, 3)
 * to the screen's handler.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.NativeIMS;

public final class ExitDialogClickListener
implements DialogInterface.OnClickListener {
    public final int mode;
    public final CallScreen screen;
    public final CheckBox rememberBox;
    public final SharedPreferences preferences;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (this.mode != 0) {
            if (this.rememberBox.isChecked()) {
                this.preferences.edit().putString("exit_mode", "safe").apply();
            }
            // The IMS stop is skipped when there is no card service, no IMS or the IMS is not
            // running; the follow-up task is posted either way.
            BleCardService service = this.screen.cardService;
            if (service != null) {
                NativeIMS ims = service.ims;
                if (ims != null && ims.running()) {
                    this.screen.cardService.ims.stop(true);
                }
            }
            // Posted through the handler, so it runs after this click callback returns.
            this.screen.handler.post(new ActionTask(this.screen, 3));
        } else {
            if (this.rememberBox.isChecked()) {
                this.preferences.edit().putString("exit_mode", "direct").apply();
            }
            BleCardService service = this.screen.cardService;
            if (service != null) {
                NativeIMS ims = service.ims;
                if (ims != null && ims.running()) {
                    this.screen.cardService.ims.stop(false);
                }
            }
            this.screen.handler.post(new ActionTask(this.screen, 3));
        }
    }

    public ExitDialogClickListener(CallScreen callScreen, CheckBox checkBox, SharedPreferences sharedPreferences, int mode) {
        this.mode = mode;
        this.screen = callScreen;
        this.rememberBox = checkBox;
        this.preferences = sharedPreferences;
    }
}
