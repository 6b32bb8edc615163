/*
 * Checked-change listener that passes the button and its new state to a static handler on
 * KeepAliveActivity or MainActivity, chosen by kind.
 */
package unnamed;

import android.app.Activity;
import android.widget.CompoundButton;

import org.jm01.euicc.KeepAliveActivity;
import org.jm01.euicc.MainActivity;

public final class SettingsCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Activity activity;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // Kind 0 needs a KeepAliveActivity and any other value needs a MainActivity. With the
        // wrong activity the cast throws.
        switch (kind) {
            case 0:
                KeepAliveActivity.onRepeatToggled((KeepAliveActivity) activity, compoundButton, z);
                return;
            default:
                MainActivity.saveSwitchSetting((MainActivity) activity, compoundButton, z);
        }
    }

    public SettingsCheckListener(Activity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
}
