/*
 * Routes a module-specific launcher entry into MainActivity, passing module() as the "simcat_tab"
 * extra, and then finishes itself. It stops early, without forwarding or finishing, when
 * PassportActivity.require returns false. The BleCardActivity subclass also tags the request with
 * profile_source "ble".
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.jm01.euicc.BleCardActivity;
import org.jm01.euicc.MainActivity;
import org.jm01.euicc.PassportActivity;

public abstract class ModuleLauncherActivity extends Activity {
    public abstract String module();
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!PassportActivity.require(this)) return;
        Intent main = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity in the task forward and hands
        // it this intent, instead of stacking a second copy.
        main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        main.putExtra("simcat_tab", module());
        if (this instanceof BleCardActivity) {
            main.putExtra("profile_source", "ble");
        }
        startActivity(main);
        // Finishing right after forwarding keeps the launcher out of the back stack.
        finish();
    }
}
