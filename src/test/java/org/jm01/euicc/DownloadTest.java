/*
 * Types activation codes into the prompt that MainActivity raises and checks what follows: a
 * preview of server and matching ID, a status line carrying the parser's reason, or a request for
 * a confirmation code. Each test signs in and builds a fresh activity first.
 */
package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Activation codes typed into MainActivity (behind the sign-in gate): parsed, refused, confirmation code asked. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private MainActivity activity;

    @Before
    public void openBehindGate() {
        Context context = RuntimeEnvironment.getApplication();
        TestSession.signIn(context);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the prompt with an empty prefill, types the code, accepts it and returns whichever
     * dialog is latest after the looper idles, which is the preview when the code parses.
     */
    private AlertDialog type(String code) {
        activity.promptActivationCode("", false);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(code);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void typedCodeIsParsedIntoThePreview() {
        AlertDialog preview = type("LPA:1$SMDP.Example.com$ABCD-1234");
        // The preview shows the server and matching ID on two lines, with the server's letter case
        // kept.
        assertEquals("SMDP.Example.com\nABCD-1234", shadowOf(preview).getMessage().toString());
    }

    @Test
    public void malformedCodeShowsTheCodesReason() {
        // A version other than 1 is refused; the status holds the localized prefix, a colon and
        // the parser's reason.
        type("LPA:2$smdp.example.com$ABCD-1234");
        assertEquals(activity.t().text("write.errActivation") + ": Activation code must be LPA:1$server$matching ID",
                activity.statusView.getText().toString());
    }

    @Test
    public void codeAskingForConfirmationAsksForIt() {
        // An empty fourth field followed by 1 makes accepting the preview ask for a confirmation
        // code in a text field.
        AlertDialog preview = type("LPA:1$smdp.example.com$ABCD-1234$$1");
        preview.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.t().text("lpa.confirmationCode"), shadowOf(ask).getTitle().toString());
        assertTrue(shadowOf(ask).getView() instanceof EditText);
    }
}
