/*
 * Handles toggle changes for three switches chosen by kind: 0 starts or stops IMS registration in
 * the call screen (CallScreen), 1 turns IMS recording on or off, and any other kind forwards to
 * MainActivity.onSwitchChanged. Stopping IMS follows the exit_mode preference: "safe" calls
 * stop(true) and "direct" calls stop(false) at once. Any other stored value, including the default
 * "ask", shows a dialog offering both choices. After either direct stop, ActionTask kind 3 is
 * posted to the activity's handler.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.MainActivity;
import org.jm01.euicc.NativeIMS;

public final class SwitchListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    /**
     * This is cast to CallScreen for kinds 0 and 1 and to MainActivity otherwise, so the kind
     * must match the activity that owns the switch.
     */
    public final ContextWrapper context;

    public SwitchListener(ContextWrapper context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
        switch (this.kind) {
            case 0: {
                CallScreen activity = (CallScreen) this.context;
                // While the activity sets this flag, changes are ignored entirely.
                if (activity.suppressSwitchEvents) {
                    return;
                }
                if (isChecked) {
                    activity.startRegistration();
                    return;
                }
                // Turning the switch off does nothing unless the service exists and its IMS stack
                // is running.
                BleCardService service = activity.cardService;
                if (service == null) {
                    return;
                }
                NativeIMS ims = service.ims;
                if (ims == null || !ims.running()) {
                    return;
                }
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                String exitMode = prefs.getString("exit_mode", "ask");
                Handler handler = activity.handler;
                if ("safe".equals(exitMode)) {
                    BleCardService service2 = activity.cardService;
                    // Running state is checked again right before stopping; ActionTask is posted
                    // even if IMS stopped in the meantime.
                    if (service2 != null && service2.ims != null && service2.ims.running()) {
                        activity.cardService.ims.stop(true);
                    }
                    handler.post(new ActionTask(activity, 3));
                    return;
                }
                if ("direct".equals(exitMode)) {
                    BleCardService service2 = activity.cardService;
                    if (service2 != null && service2.ims != null && service2.ims.running()) {
                        activity.cardService.ims.stop(false);
                    }
                    handler.post(new ActionTask(activity, 3));
                    return;
                }
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setText(activity.strings.translate("calling.exitDialog.always"));
                checkBox.setChecked(false);
                // Padding scales with screen density; e.g. density 2.0 gives 36 px at the sides
                // and 18 px at top and bottom.
                int padding = (int)(activity.getResources().getDisplayMetrics().density * 18.0f);
                checkBox.setPadding(padding, padding / 2, padding, padding / 2);
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(1);
                TextView message = new TextView(activity);
                message.setText(activity.strings.translate("calling.exitDialog.message"));
                message.setPadding(padding, padding / 2, padding, 0);
                message.setTextColor(-7829368);
                layout.addView(message);
                layout.addView(checkBox);
                // The checkbox and preferences go to both exit buttons, which differ only in kind:
                // 0 for direct and 1 for safe. Cancel checks the switch again (DialogClickListener3).
                new AlertDialog.Builder(activity).setTitle(activity.strings.translate("calling.exitDialog.title")).setView(layout).setNegativeButton(activity.strings.translate("common.cancel"), new DialogClickListener3(2, activity)).setNeutralButton(activity.strings.translate("more.exitMode.direct"), new ExitDialogClickListener(activity, checkBox, prefs, 0)).setPositiveButton(activity.strings.translate("more.exitMode.safe"), new ExitDialogClickListener(activity, checkBox, prefs, 1)).show();
                return;
            }
            case 1: {
                BleCardService service = ((CallScreen) this.context).cardService;
                if (service != null) {
                    NativeIMS ims = service.ims;
                    if (ims != null) {
                        // The new state is applied directly; with no service or IMS, the change is
                        // dropped without notice.
                        ims.setRecordEnabled(isChecked);
                    }
                }
                return;
            }
            default:
                MainActivity.onSwitchChanged((MainActivity) this.context, button, isChecked);
                return;
        }
    }
}
