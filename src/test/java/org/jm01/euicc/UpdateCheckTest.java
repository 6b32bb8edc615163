package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.update.UpdateServer;

/** MainActivity's update check against the update server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Test
    public void newerReleaseIsOffered() throws Exception {
        UpdateServer server = UpdateServer.start();
        try {
            server.publish(MainActivity.UPDATE_CHANNEL, "9.9.9", 99, "http://127.0.0.1:9/simcat.apk",
                    Arrays.asList("Faster downloads", "Fewer crashes"));
            TestSession.signIn(RuntimeEnvironment.getApplication());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            AlertDialog dialog = null;
            long deadline = System.currentTimeMillis() + 20000;
            // If no dialog shows within the deadline, dialog stays null and the shadow lookup in
            // the assertion fails.
            while (dialog == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                dialog = ShadowAlertDialog.getLatestAlertDialog();
            }
            // The title's "{0}" is filled with the version name followed by the build number in
            // parentheses, here "9.9.9(99)".
            assertEquals(activity.t().text("settings.checkUpdate.available").replace("{0}", "9.9.9(99)"),
                    shadowOf(dialog).getTitle().toString());
            // Each note becomes one line that starts with a bullet and a space, and the lines are
            // joined by newlines.
            assertEquals("\u2022 Faster downloads\n\u2022 Fewer crashes", shadowOf(dialog).getMessage().toString());
        } finally {
            server.stop();
            // Clears the system property named by URL_SETTING so that it does not carry past this
            // test.
            System.clearProperty(UpdateServer.URL_SETTING);
        }
    }
}
