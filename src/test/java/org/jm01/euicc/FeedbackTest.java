package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.diagnostics.DiagnosticsServer;
import unnamed.DiagnosticsUploader;

/** Sending feedback from MainActivity (behind the sign-in gate) to the diagnostics server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private DiagnosticsServer server;
    private MainActivity activity;

    @Before
    public void openBehindGate() throws Exception {
        server = DiagnosticsServer.start(100);
        Context context = RuntimeEnvironment.getApplication();
        TestSession.signIn(context);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(DiagnosticsServer.URL_SETTING);
        System.clearProperty(DiagnosticsServer.TOKEN_SETTING);
    }

    private String sendAndWait() throws Exception {
        activity.lastFeedbackResult = "";
        activity.sendFeedback();
        long deadline = System.currentTimeMillis() + 20000;
        while (activity.lastFeedbackResult.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity.lastFeedbackResult;
    }

    @Test
    public void feedbackIsUploaded() throws Exception {
        assertEquals(activity.t().format("feedback.sent", 1), sendAndWait());
        // The uploader thread outlives a test and keeps its first context, so an earlier test's pending
        // record may arrive here too; this round's record is among what the server received.
        boolean found = false;
        for (JSONObject record : server.received()) {
            found |= record.getString("content1").startsWith("install=") && record.getString("content1").contains(" app=1.0(1) ");
        }
        assertTrue(found);
    }

    @Test
    public void refusedUploadShowsTheFailure() throws Exception {
        System.setProperty(DiagnosticsServer.TOKEN_SETTING, "not-the-server-key");
        assertTrue(sendAndWait().startsWith(activity.t().text("feedback.failed") + ": UNAUTHORIZED"));
        assertEquals(0, server.received().size());
    }

    @Test
    public void controlCharactersInTheLogArriveUnchanged() throws Exception {
        // The pending file holds a control character as a JSON escape; the server gets the character itself.
        activity.logEvent("bell\u0007 escape\u001b[0m");
        shadowOf(Looper.getMainLooper()).idle();
        sendAndWait();
        boolean found = false;
        for (JSONObject record : server.received()) found |= record.getString("content2").contains("bell\u0007 escape\u001b[0m");
        assertTrue(found);
    }

    @Test
    public void aBrokenPendingLineDoesNotKeepTheSentRecord() throws Exception {
        // A line cut short (say by a crash mid-write) ahead of the feedback record: once sent, the
        // record leaves the pending file and is not sent again.
        DiagnosticsUploader.appendLine(activity, "{\"ts\":");
        activity.logEvent("after a broken line");
        shadowOf(Looper.getMainLooper()).idle();
        sendAndWait();
        int copies = 0;
        for (JSONObject record : server.received()) if (record.getString("content2").contains("after a broken line")) copies++;
        assertEquals(1, copies);
        assertEquals(0, DiagnosticsUploader.pendingFile(activity).length());
    }
}
