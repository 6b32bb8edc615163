/*
 * Drives calling and SMS end to end through the app's screens and BleCardService, with a new
 * CallRig per test supplying the signed-in session, granted permissions, card link and installed
 * engine. Most steps act on a view or on the service, then block in CallRig.waitFor until the
 * service's IMS driver reports the expected state, because the engine replies from a separate
 * process and one looper idle is not enough. The two keep-alive tests need no engine and check
 * only what KeepAliveActivity writes to its keepalive preferences.
 */
package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Button;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.CallScreen;
import unnamed.CallbookStore;
import unnamed.LocaleStrings;

/** Calls and SMS over the card, begun behind the sign-in gate, with the engine stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CallingTest {
    /**
     * Rebuilt before every test and closed after it, so each test starts with a fresh service and
     * session.
     */
    private CallRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new CallRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    /**
     * Presses the positive button of the most recent AlertDialog, then idles the main looper so
     * work posted by the click runs; a dialog must already be showing, or getLatestAlertDialog
     * yields null and this throws.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The call tab: register, dial from the page and hang up, send an SMS and see it logged. */
    @Test
    public void callPageRegistersDialsAndSendsSms() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Child 2 of the tab bar opens the calling page; the 400 ms idle lets the page bind
        // BleCardService, which resolves to the rig's own instance, as the equality check below
        // confirms.
        main.tabBar.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        CallScreen page = main.callingPage;
        assertEquals(rig.service, page.cardService);

        // Turning the switch on is what starts registration here; this test never calls the
        // driver's start itself.
        page.registerSwitch.setChecked(true);
        CallRig.waitFor("registered", rig.service.ims::ready);
        assertEquals(page.strings.getString("calling.reg.ok"), page.statusTitle.getText().toString());
        assertEquals("Registered", page.statusDetail.getText().toString());

        page.numberField.setText("+447700900123");
        page.dialButton.performClick();
        // Dialing first asks for confirmation, and the call starts only after that dialog is
        // accepted.
        confirmDialog();
        CallRig.waitFor("call active", rig.service.ims::inCall);
        assertTrue(page.hangupButton.isEnabled());
        page.hangupButton.performClick();
        CallRig.waitFor("call ended", () -> !rig.service.ims.callActive());
        assertEquals("Call ended", rig.service.ims.status());

        page.recipientField.setText("+447700900123");
        // An empty body is refused by the page itself, so a plain idle is enough and no engine
        // round trip is awaited.
        page.bodyField.setText("");
        page.smsSendButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Type a message before sending", page.smsStatusView.getText().toString());

        page.bodyField.setText("hello over the card");
        page.smsSendButton.performClick();
        // After delivery the page has cleared the body field and logged the text, and the first
        // smsLog entry must read delivered.
        CallRig.waitFor("sms delivered", () -> "SMS delivered".equals(rig.service.ims.smsStatus()));
        assertEquals("", page.bodyField.getText().toString());
        assertTrue(page.smsLogView.getText().toString().contains("hello over the card"));
        assertEquals("delivered", rig.service.ims.smsLog().entries.get(0).status);
    }

    /** The dialpad: empty number refused, dial, DTMF, hang up; the number is listed and starred. */
    @Test
    public void dialpadDialsSendsDtmfAndHangsUp() {
        // This test begins after registration, so it registers through the rig rather than through
        // a screen switch.
        rig.register();
        DialpadActivity pad = Robolectric.buildActivity(DialpadActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Labels are looked up through LocaleStrings so the searches match whatever language the
        // pad shows.
        LocaleStrings text = new LocaleStrings(pad);
        android.view.View root = pad.getWindow().getDecorView();
        Button dial = CallRig.button(root, text.get("calls.dial"));

        // With an empty number the dial action only explains; nothing is sent.
        dial.callOnClick();
        // The explanation appears as on-screen text, and a null latest dialog shows that no
        // confirmation was opened.
        assertNotNull(CallRig.text(root, text.get("sms.error.invalidInput")));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // split("") gives one string per character, so "07700900123" presses the eleven keys 0, 7,
        // 7, 0, 0, 9, 0, 0, 1, 2, 3 in order.
        for (String key : "07700900123".split("")) CallRig.button(root, key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dial.isEnabled());
        dial.performClick();
        confirmDialog();
        CallRig.waitFor("call active", rig.service.ims::inCall);
        // Once the call is active and before hang-up, the dialed number is already first in
        // recents.
        assertEquals("07700900123", CallbookStore.loadList(pad, "recents").get(0));

        // With a call up, pressing 5 sends a DTMF digit, and the driver's history then holds
        // exactly "5".
        CallRig.button(root, "5").performClick();
        CallRig.waitFor("dtmf delivered", () -> "delivered".equals(rig.service.ims.dtmfStatus()));
        assertEquals("5", rig.service.ims.dtmfHistory());

        CallRig.button(root, text.get("calls.hangup")).performClick();
        CallRig.waitFor("call ended", () -> !rig.service.ims.callActive());
        // the callbook lists the number as a recent; its star makes it a favourite
        assertNotNull(CallRig.button(root, "07700900123"));
        // ☆ marks an unstarred entry; after pressing it the number heads favorites and the button
        // shows ★.
        CallRig.button(root, "☆").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("07700900123", CallbookStore.loadList(pad, "favorites").get(0));
        assertNotNull(CallRig.button(root, "★"));
    }

    /** An incoming call raises the alert; its answer and decline buttons reach the service. */
    @Test
    public void incomingCallAlertAnswersAndDeclines() throws Exception {
        rig.register();
        NotificationManager notifications = rig.app.getSystemService(NotificationManager.class);

        // The JSON goes into the engine's inbox as if the network offered a call from this peer.
        rig.network("{\"type\":\"call\",\"peer\":\"+15550100\"}");
        // Both the service state and notification id 100 are awaited, since either may appear
        // first.
        CallRig.waitFor("incoming", () -> rig.service.ims.incoming() && shadowOf(notifications).getNotification(100) != null);
        Notification alert = shadowOf(notifications).getNotification(100);
        assertNotNull(alert);
        // The first action is answer and the second decline; their saved intents go straight to
        // onStartCommand, as a tap on the button would send them.
        Intent answer = shadowOf(alert.actions[0].actionIntent).getSavedIntent();
        assertEquals("phone-answer", answer.getAction());
        rig.service.onStartCommand(answer, 0, 1);
        // Answering must both start the call and clear notification 100.
        CallRig.waitFor("answered", () -> rig.service.ims.inCall() && shadowOf(notifications).getNotification(100) == null);
        assertNull(shadowOf(notifications).getNotification(100));
        // The call is ended with a raw driver command instead of through a screen.
        rig.service.ims.command("call_end", "");
        CallRig.waitFor("ended", () -> !rig.service.ims.callActive());

        rig.network("{\"type\":\"call\",\"peer\":\"+15550111\"}");
        CallRig.waitFor("second incoming", () -> rig.service.ims.incoming() && shadowOf(notifications).getNotification(100) != null);
        Intent decline = shadowOf(shadowOf(notifications).getNotification(100).actions[1].actionIntent).getSavedIntent();
        // Declining leaves no active call and removes the alert, and the declined caller still
        // heads recents.
        rig.service.onStartCommand(decline, 0, 2);
        CallRig.waitFor("declined", () -> !rig.service.ims.callActive() && shadowOf(notifications).getNotification(100) == null);
        assertNull(shadowOf(notifications).getNotification(100));
        assertEquals("+15550111", CallbookStore.loadList(rig.app, "recents").get(0));
    }

    /** A graceful stop frees the card within its grace time even when the engine hangs and never exits. */
    @Test
    public void gracefulStopReleasesTheCardWhenTheEngineHangs() throws Exception {
        rig.register();
        // The engine runs as a child process of the test JVM; among children whose command line
        // ends with stubs.engine.Engine, the most recently started one is taken.
        ProcessHandle engine = ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").endsWith("stubs.engine.Engine"))
                .max(Comparator.comparing(p -> p.info().startInstant().orElseThrow())).orElseThrow();
        try {
            // the engine freezes: it reads no more commands and does not exit
            assertEquals(0, new ProcessBuilder("kill", "-STOP", Long.toString(engine.pid())).start().waitFor());
            // While registered, the card lease is held for authentication.
            assertTrue(rig.service.lease.authBusy);
            // stop(true) is the graceful stop; the wait below shows that it gives up on the frozen
            // engine and frees the lease within waitFor's 30 s limit.
            rig.service.ims.stop(true);
            CallRig.waitFor("card lease released", () -> !rig.service.lease.authBusy);
            assertFalse(rig.service.ims.running());
        } finally {
            // A stopped process still takes a forced kill, so it is not left suspended after the
            // test.
            engine.destroyForcibly();
        }
    }

    /** A keep-alive record is saved and applied: a passed repeating due moment moves ahead. */
    @Test
    public void keepAliveRecordIsSavedAndApplied() throws Exception {
        KeepAliveActivity screen = Robolectric.buildActivity(KeepAliveActivity.class).setup().get();
        screen.numberField.setText("+447700900555");
        screen.dueField.setText("not a date");
        screen.zoneButton.performClick();
        // Item 0 of the zone picker is UTC, as the next assertion checks.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("UTC", screen.zoneButton.getText().toString());
        CallRig.button(screen.getWindow().getDecorView(), screen.strings.get("common.save")).performClick();
        // An unparseable due text is refused with the invalidDue message.
        assertEquals(screen.strings.get("keepalive.invalidDue"), screen.statusText.getText().toString());

        // A start in the past with a 30-day repeat must be moved forward when saved.
        screen.dueField.setText("2020-01-01 10:00");
        screen.repeatSwitch.setChecked(true);
        screen.intervalField.setText("30");
        CallRig.button(screen.getWindow().getDecorView(), screen.strings.get("common.save")).performClick();
        assertEquals(screen.strings.get("keepalive.saved"), screen.statusText.getText().toString());

        SharedPreferences prefs = screen.getSharedPreferences("keepalive", 0);
        JSONArray saved = new JSONArray(prefs.getString("records", "[]"));
        assertEquals(1, saved.length());
        JSONObject record = saved.getJSONObject(0);
        assertEquals("+447700900555", record.getString("number"));
        // The repeat interval is stored under days.
        assertEquals(30, record.getInt("days"));
        assertTrue(record.getLong("due") > System.currentTimeMillis());
        // 1577872800000 is the entered start, 2020-01-01 10:00 UTC, in epoch milliseconds; the
        // saved due minus it must be a whole number of 30-day periods of 2,592,000,000 ms, so the
        // record moves by the interval and not to some other future time.
        assertEquals(0, (record.getLong("due") - 1577872800000L) % (30L * 24 * 60 * 60 * 1000));
    }

    /** A repeating record moved across a clock change keeps its local time in the record's zone. */
    @Test
    public void keepAliveRepeatKeepsLocalTimeAcrossClockChange() throws Exception {
        KeepAliveActivity screen = Robolectric.buildActivity(KeepAliveActivity.class).setup().get();
        screen.zoneButton.performClick();
        // Item 2 of the zone picker is Europe/Berlin.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals("Europe/Berlin", screen.zoneButton.getText().toString());
        screen.repeatSwitch.setChecked(true);
        // With a one-day repeat, each start moves to its first daily occurrence after now.
        screen.intervalField.setText("1");
        // a winter and a summer start: whatever today is, one of them moves across a clock change
        String[][] records = {{"+447700900556", "2020-01-06 09:00"}, {"+447700900557", "2020-07-06 09:00"}};
        for (String[] record : records) {
            screen.numberField.setText(record[0]);
            screen.dueField.setText(record[1]);
            // Both records come from the same form, so the zone, repeat and interval set above
            // apply to each.
            CallRig.button(screen.getWindow().getDecorView(), screen.strings.get("common.save")).performClick();
        }

        JSONArray saved = new JSONArray(screen.getSharedPreferences("keepalive", 0).getString("records", "[]"));
        assertEquals(2, saved.length());
        // Each due moment, formatted in Berlin time, must read 09:00; stepping by fixed 24-hour
        // spans across a clock change would land an hour off, at 10:00 from the winter start or
        // 08:00 from the summer one.
        SimpleDateFormat berlin = new SimpleDateFormat("HH:mm", Locale.US);
        berlin.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        for (int i = 0; i < saved.length(); i++) {
            assertTrue(saved.getJSONObject(i).getLong("due") > System.currentTimeMillis());
            // The number is the failure message, so it names the record that drifted.
            assertEquals(saved.getJSONObject(i).getString("number"), "09:00", berlin.format(saved.getJSONObject(i).getLong("due")));
        }
    }
}
