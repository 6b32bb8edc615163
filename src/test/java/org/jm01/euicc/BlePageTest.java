/*
 * Drives the BLE page of MainActivity end to end under Robolectric, with a BleRig reader and card
 * behind it. Each test starts from openPage, which launches BleCardActivity, follows the activity
 * it starts into MainActivity and takes the page that becomes active. The tests then click the
 * page's views and wait with BleRig.waitFor while worker threads talk to the reader. Results are
 * checked both on screen, through BleRig.texts of the page's views, and on the card itself, whose
 * profile flags show whether a switch really reached it.
 */
package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BlePage;

/**
 * The BLE page, opened as BleCardActivity opens it (MainActivity's profiles module with the BLE
 * source), reading the card behind the 9eSIM reader stand-in and acting on its profiles.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePageTest {
    /**
     * Built anew before each test, so each test gets a fresh sample card and a profile switched in
     * one test does not carry into the next.
     */
    private BleRig rig;
    private BlePage page;

    @Before
    public void openPage() {
        rig = new BleRig();
        // BleCardActivity hands over to MainActivity by starting it. That started intent is
        // replayed here, so MainActivity opens as BleCardActivity asked.
        Robolectric.buildActivity(BleCardActivity.class).setup();
        Intent next = shadowOf(rig.app).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the work that setup posted to the main thread before the page is taken from main.
        shadowOf(Looper.getMainLooper()).idle();
        page = main.blePage;
        // The page the tests act on must be the one MainActivity shows, not merely one it holds.
        assertSame(page, main.activePage());
    }

    /** Scans on the page, taps the reader and connects with the secret typed in its dialog. */
    private void pair(String secret) {
        // Views are found by their localized label, so the clicks follow the UI language rather
        // than fixed text.
        BleRig.find(page.contentView, page.strings().get("ble.scan")).performClick();
        // The scan runs off the main thread. waitFor keeps the looper and clock moving until the
        // reader's name is listed.
        BleRig.waitFor("reader listed", () -> BleRig.texts(page.deviceList).contains(rig.reader.name));
        // Child 0 is the reader, because the rig stores one scan result unless plugEstkme adds a
        // second.
        page.deviceList.getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(secret);
        // The positive button connects with the typed secret. The outcome is not awaited here, so
        // callers wait for what they expect.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void confirmEnableOfSecondProfile() {
        // find returns the first view, depth first, whose text is exactly the enable label. OK on
        // the confirmation dialog then starts the switch.
        BleRig.find(page.container, page.strings().get("profiles.enable")).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void pairedReaderShowsCardAndSwitchChangesIt() {
        pair(BleRig.SECRET);
        // The EID on screen shows that the card was read through the paired reader.
        BleRig.waitFor("card shown", () -> BleRig.texts(page.container).contains(rig.card.eid));
        String shown = BleRig.texts(page.container);
        // Every profile of the card must be listed, not only the enabled one.
        for (stubs.card.SimulatedEuicc.Profile profile : rig.card.profiles) assertTrue(shown.contains(profile.iccid));

        confirmEnableOfSecondProfile();
        BleRig.waitFor("switched on the card", () -> rig.card.find("8944110000000000025").enabled);
        // The switch must also disable the profile that was enabled before.
        assertFalse(rig.card.find("8944110000000000017").enabled);
    }

    @Test
    public void scanStartedAgainRunsItsFullPeriod() {
        BleRig.find(page.contentView, page.strings().get("ble.scan")).performClick();
        BleRig.waitFor("reader listed", () -> BleRig.texts(page.deviceList).contains(rig.reader.name));
        // Tapping the reader stops the scan; its pairing dialog is cancelled.
        page.deviceList.getChildAt(0).performClick();
        // Cancelling the pairing dialog leaves the scan stopped by the tap.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(page.scanStopped);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        // Scanned again: 11 s on, the first scan's 15 s are over but not the second's.
        BleRig.find(page.contentView, page.strings().get("ble.scan")).performClick();
        // Time runs from 0: the first scan would end at 15 s, and the second, started at 5 s, ends
        // at 20 s. At 16 s a timer left from the first scan would already have fired, so the flag
        // must still be false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse("second scan still running", page.scanStopped);
    }

    @Test
    public void cardWithoutEidIsNotOfferedForDownload() {
        // A card with an empty EID that holds the same first profile, so it can be read but offers
        // no identity to download to.
        stubs.card.SimulatedEuicc blank = new stubs.card.SimulatedEuicc("");
        blank.addProfile(rig.card.profiles.get(0));
        // Swaps the service's card link directly without pairing; the refresh below reads it.
        rig.service.activeCard = new TestCardLink(blank);
        BleRig.find(page.contentView, page.strings().get("common.refresh")).performClick();
        // Waits on an ICCID because there is no EID to show.
        BleRig.waitFor("card shown", () -> BleRig.texts(page.container).contains("8944110000000000017"));

        // A well-formed activation code, so the refusal can only come from the missing EID.
        page.dataField.setText("LPA:1$smdp.example.com$MATCHING-ID");
        BleRig.find(page.contentView, page.strings().get("lpa.download")).performClick();
        // A plain idle is enough: the refusal is expected on the main thread, without any card
        // work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page.strings().get("common.unavailable"), page.stateView.getText().toString());
    }

    @Test
    public void estkmeReaderIsReadThroughItsChannel() {
        // A second reader over the same card, so the list holds two rows in an order the test does
        // not rely on.
        stubs.ble.EstkmeReaderStub estk = rig.plugEstkme();
        BleRig.find(page.contentView, page.strings().get("ble.scan")).performClick();
        BleRig.waitFor("reader listed", () -> BleRig.texts(page.deviceList).contains(estk.name));
        // Clicks the row that shows the second reader's name. Unlike pair, no secret dialog is
        // handled.
        for (int i = 0; i < page.deviceList.getChildCount(); i++) {
            if (BleRig.texts(page.deviceList.getChildAt(i)).contains(estk.name)) page.deviceList.getChildAt(i).performClick();
        }
        BleRig.waitFor("card shown", () -> BleRig.texts(page.container).contains(rig.card.eid));
        assertTrue(BleRig.texts(page.container).contains("8944110000000000025"));
        // The link is checked by type, since this reader is reached through CcidEsimReader.
        assertTrue(page.activeCard instanceof unnamed.CcidEsimReader);
    }

    @Test
    public void wrongSecretIsRejected() {
        // Any secret other than SECRET; the reader refuses it.
        pair("111111");
        BleRig.waitFor("rejection shown", () -> page.statusView.getText().toString().contains("9eSIM reader password rejected"));
        // No card data may appear after a refused pairing.
        assertTrue(BleRig.texts(page.container).isEmpty());
    }

    @Test
    public void readerThatGoesAwayIsReported() {
        pair(BleRig.SECRET);
        BleRig.waitFor("card shown", () -> BleRig.texts(page.container).contains(rig.card.eid));
        // Drops the link from the reader's side.
        rig.reader.goAway();
        BleRig.waitFor("link lost", () -> !page.activeCard.isConnected());

        confirmEnableOfSecondProfile();
        BleRig.waitFor("loss shown", () -> page.statusView.getText().toString().startsWith("9eSIM reconnect incomplete"));
        // The switch tried after the loss must fail with the reconnect message and leave the
        // previously enabled profile on.
        assertTrue(rig.card.find("8944110000000000017").enabled);
    }
}
