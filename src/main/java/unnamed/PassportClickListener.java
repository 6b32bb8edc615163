/*
 * Click listener that sends a view click to one of four static PassportActivity handlers (passkey,
 * send code, sign in, retry), chosen by kind, so a single class can serve every button.
 */
package unnamed;

import android.view.View;

import org.jm01.euicc.PassportActivity;

public final class PassportClickListener implements View.OnClickListener {
    public final int kind;
    public final PassportActivity activity;
    public PassportClickListener(PassportActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: PassportActivity.onPasskeyClick(activity, view); break;
            case 1: PassportActivity.onSendCodeClick(activity, view); break;
            case 2: PassportActivity.onSignInClick(activity, view); break;
            // Any kind other than 0-2 falls through to the retry handler.
            default: PassportActivity.onRetryClick(activity, view); break;
        }
    }
}
