/*
 * Mirrors every text edit into the activity's profileStatus view, replacing its text with the full
 * current content. The before and after hooks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import org.jm01.euicc.MainActivity;

public final class StatusTextWatcher implements TextWatcher {
    public final MainActivity activity;

    public StatusTextWatcher(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.profileStatus.setText(s);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
