/*
 * Tests PassportActivity, the sign-in gate, and the passkey return path against AccountServer.
 * Setup starts that server and signs out, so every test begins with no session. Tests find the
 * email and code fields and the buttons by walking the window's view tree, then use awaitStatus to
 * poll until the screen is no longer busy and its status has left the checking text. Comparing
 * AccountServer.requestCount before and after each action tells refusals made on the device from
 * refusals by the server. Other tests check that the gate keeps MainActivity shut, which launcher
 * entries exist and how a web passkey return is routed.
 */
package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.account.AccountServer;
import unnamed.PasskeyFlow;
import unnamed.UiaClient;

/*
 * Conscrypt stays off here: the JDK's HTTPS client builds its TLS tables once per JVM and cannot
 * build them while Conscrypt serves "EC" parameters ahead of the JDK.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PassportActivityTest {
    @Before
    public void setUp() throws Exception {
        AccountServer.start();
        TestSession.signOut();
    }

    @Test
    public void launcherShowsTheSignInForm() {
        PassportActivity a = Robolectric.buildActivity(PassportActivity.class).setup().get();
        assertEquals(a.text.text("passport.required"), a.status.getText().toString());
        // Exactly two fields: by use below, the first takes the email and the second the code.
        assertEquals(2, fields(a).size());
        for (String key : new String[] {"passport.sendCode", "passport.signIn", "passkey.loginButton", "passport.retry"}) {
            // Every button of the form is usable as soon as the screen opens.
            assertTrue(key, button(a, key).isEnabled());
        }
    }

    @Test
    public void emptyEmailOrCodeGivesTheMessageWithoutARequest() throws Exception {
        PassportActivity a = Robolectric.buildActivity(PassportActivity.class).setup().get();
        int before = AccountServer.requestCount();
        button(a, "passport.sendCode").performClick();
        // With no email the send is refused; with an email but no code sign-in is refused, and
        // neither reaches the server.
        assertEquals(a.text.text("passport.sendFailed"), awaitStatus(a));
        fields(a).get(0).setText("someone@gmail.com");
        button(a, "passport.signIn").performClick();
        assertEquals(a.text.text("passport.denied"), awaitStatus(a));
        assertEquals(before, AccountServer.requestCount());
    }

    @Test
    public void sendCodeShowsTheRefusal() throws Exception {
        PassportActivity a = Robolectric.buildActivity(PassportActivity.class).setup().get();
        int before = AccountServer.requestCount();
        fields(a).get(0).setText("someone@gmail.com");
        button(a, "passport.sendCode").performClick();
        assertEquals(a.text.text("passport.sendFailed"), awaitStatus(a));
        // A filled email makes exactly one request, which the server refuses.
        assertEquals(before + 1, AccountServer.requestCount());
    }

    @Test
    public void signInWithCodeShowsTheRefusal() throws Exception {
        PassportActivity a = Robolectric.buildActivity(PassportActivity.class).setup().get();
        int before = AccountServer.requestCount();
        fields(a).get(0).setText("someone@gmail.com");
        fields(a).get(1).setText("123456");
        button(a, "passport.signIn").performClick();
        assertEquals(a.text.text("passport.denied"), awaitStatus(a));
        assertEquals(before + 1, AccountServer.requestCount());
        // After a refused sign-in the code field is emptied.
        assertEquals("", fields(a).get(1).getText().toString());
    }

    @Test
    public void passkeyShowsTheRefusal() throws Exception {
        PassportActivity a = Robolectric.buildActivity(PassportActivity.class).setup().get();
        int before = AccountServer.requestCount();
        fields(a).get(0).setText("someone@gmail.com");
        button(a, "passkey.loginButton").performClick();
        // The server's reason "refused" is appended to the passkey failure text.
        assertEquals(a.text.text("passkey.failed") + " · refused", awaitStatus(a));
        assertEquals(before + 1, AccountServer.requestCount());
    }

    @Test
    public void storedSessionAndRetryAreReverifiedAndRefused() throws Exception {
        // The key store is installed and appContext set before saveSession is called, so a stored
        // session exists when the gate opens.
        TestKeyStore.install();
        UiaClient.appContext = RuntimeEnvironment.getApplication();
        UiaClient.saveSession("stored-session-0123456789abcdef");
        int before = AccountServer.requestCount();
        PassportActivity a = Robolectric.buildActivity(PassportActivity.class).setup().get();
        // The stored session is rechecked with the server at launch, which takes one request and
        // ends refused.
        assertEquals(a.text.text("passport.required"), awaitStatus(a));
        assertEquals(before + 1, AccountServer.requestCount());
        button(a, "passport.retry").performClick();
        assertEquals(a.text.text("passport.required"), awaitStatus(a));
        // Retry sends one more check, which is refused too.
        assertEquals(before + 2, AccountServer.requestCount());
        // With no accepted session require returns false.
        assertFalse(PassportActivity.require(a));
    }

    @Test
    public void gateKeepsMainActivityShutWithoutASession() {
        // Only create() runs, so the gate must act during onCreate.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PassportActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void verifiedSessionOpensMainActivity() {
        TestSession.signIn(RuntimeEnvironment.getApplication());
        PassportActivity a = Robolectric.buildActivity(PassportActivity.class).setup().get();
        // finishRun with a signed-in session starts MainActivity and closes the gate.
        PassportActivity.finishRun(a, true, "passport.required");
        assertTrue(a.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeScreenEntriesAreTheGateAndTheModules() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // The gate is the manifest's first entry, the one the start command launches.
        assertEquals(PassportActivity.class.getName(), StartApp.launcher(app).getComponent().getClassName());
        List<String> entries = new ArrayList<>();
        // Queries launcher activities in this package only; containsAll lets further entries exist
        // besides the three checked.
        for (ResolveInfo entry : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()), 0)) {
            entries.add(entry.activityInfo.name);
        }
        assertTrue(entries.toString(), entries.containsAll(Arrays.asList(PassportActivity.class.getName(),
                PhoneCallingActivity.class.getName(), BleCardActivity.class.getName())));
    }

    @Test
    public void webPasskeyReturnReachesTheGate() {
        PassportActivity first = Robolectric.buildActivity(PassportActivity.class).setup().get();
        // Starting the flow opens the passkey page, whose return link is read back to build a
        // valid return.
        PasskeyFlow.startPasskeyFlow(first, false, null, "someone@gmail.com", null);
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(passkeyReturnLink(first) + "?status=error&error=credential_not_found"));
        PasskeyWebReturnActivity web = Robolectric.buildActivity(PasskeyWebReturnActivity.class, back).create().get();
        assertTrue(web.isFinishing());
        // The return activity finishes at once and forwards to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());
        PassportActivity a = Robolectric.buildActivity(PassportActivity.class).setup().get();
        // A gate opened afterward shows the not-bound description with the error reason appended.
        assertEquals(a.text.text("passkey.notBoundDesc") + " · credential_not_found", a.status.getText().toString());
    }

    @Test
    public void passkeyReturnLinkWithoutTheFlowsStateIsIgnored() throws Exception {
        PassportActivity first = Robolectric.buildActivity(PassportActivity.class).setup().get();
        PasskeyFlow.startPasskeyFlow(first, false, null, "someone@gmail.com", null);
        int before = AccountServer.requestCount();
        Robolectric.buildActivity(PasskeyWebReturnActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("simcat://passkey?status=ok&token=another-apps-token"))).create();
        PassportActivity a = Robolectric.buildActivity(PassportActivity.class).setup().get();
        assertEquals(a.text.text("passport.required"), awaitStatus(a));
        // The ignored token caused no request, and the gate is still asking for sign-in.
        assertEquals(before, AccountServer.requestCount());
    }

    /** The return link that the passkey page was handed when the web flow was opened from a. */
    static String passkeyReturnLink(Activity a) {
        // Consumes started intents in order and returns the "return" query parameter of the first
        // ACTION_VIEW; intents drained here are gone for later checks.
        for (Intent started; (started = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                return started.getData().getQueryParameter("return");
            }
        }
        throw new AssertionError("the passkey page was not opened");
    }

    /** Runs the main looper until the screen is no longer busy and its status has been set. */
    private static String awaitStatus(PassportActivity a) throws InterruptedException {
        String checking = a.text.text("passport.checking");
        // 750 turns of 20 ms give the 15 s named in the failure message.
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String status = a.status.getText().toString();
            // Both must hold: busy alone can be false before the request starts, and the status
            // may still show the checking text.
            if (!a.busy && !status.equals(checking)) {
                return status;
            }
            Thread.sleep(20);
        }
        fail("no result within 15 s: " + a.status.getText());
        // Never reached, since fail throws; it only satisfies the compiler.
        return null;
    }

    private static Button button(PassportActivity a, String key) {
        String label = a.text.text(key);
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>())) {
            // A prefix match also finds buttons whose label has extra text after it; the first in
            // tree order is returned.
            if (v instanceof Button && ((Button) v).getText().toString().startsWith(label)) {
                return (Button) v;
            }
        }
        throw new AssertionError("no button " + key);
    }

    private static List<EditText> fields(PassportActivity a) {
        List<EditText> fields = new ArrayList<>();
        for (View v : views(a.getWindow().getDecorView(), new ArrayList<>())) {
            if (v instanceof EditText) {
                fields.add((EditText) v);
            }
        }
        return fields;
    }

    /**
     * Adds v and then its descendants in depth-first preorder to out, which it returns.
     */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                views(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }
}
