/*
 * Passes its launching Intent to PasskeyFlow, then brings MainActivity to the front,
 * reusing an existing instance, and finishes. Failures in either step are ignored, so the activity
 * always finishes.
 */
package org.jm01.euicc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import unnamed.PasskeyFlow;

public final class PasskeyWebReturnActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        try {
            PasskeyFlow.handleCallbackIntent(this, data);
        } catch (Exception ignored) {
        }
        try {
            Intent main = new Intent(this, MainActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(main);
        } catch (Exception ignored) {
        }
        finish();
    }
}
