/*
 * Text watcher that copies the watched field's whole current text into the activity's
 * profileStatus view on every change.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import org.jm01.euicc.MainActivity;

public final class ProfileStatusWatcher implements TextWatcher {
    public final MainActivity activity;
    public ProfileStatusWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void beforeTextChanged(CharSequence c, int i, int i1, int i2) {
    }

    @Override
    public final void onTextChanged(CharSequence totalStatus, int i, int i1, int i2) {
        // Copies the full text, not only the changed range that the int arguments describe.
        this.activity.profileStatus.setText(totalStatus);
    }

    @Override
    public final void afterTextChanged(Editable e) {
    }
}
