/*
 * Drives MainActivity under Robolectric against simulated eUICC cards reached three ways: a CCID
 * reader registered with the shadow UsbManager, OMAPI applets added to ShadowSecureElementService,
 * and an AT modem on USB. Setup signs in, plugs in the reader and builds the activity. Each test
 * then starts reads, either by clicking Refresh and Select on the overview or by calling
 * requestLocalCardRead, drives profile actions through dialogs, and polls with await until the
 * result shows in activity fields or in a simulated card. Assertions check the card that should
 * change and also one that must not, so an action sent to the wrong card fails. Teardown clears
 * the static UsbCardBus and secure-element registrations so cards from one test are not seen by
 * the next.
 */
package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSecureElementService;

import stubs.card.AtModemStub;
import stubs.card.CcidReaderStub;
import stubs.card.EuiccApplet;
import stubs.card.ShadowOmapiSession;
import stubs.card.ShadowStubUsbConnection;
import stubs.card.SimulatedEuicc;
import stubs.card.UsbCardBus;
import unnamed.ProfileList;
import unnamed.ReaderEntry;

/**
 * MainActivity behind the sign-in gate reads a USB CCID reader's eUICC and switches its profile; from the
 * hub's screen it also reads and writes an OMAPI card and a USB AT dongle's card.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowStubUsbConnection.class, ShadowOmapiSession.class})
public class MainActivityCardTest {
    // The eUICC behind the CCID reader; tests that act on other sources assert its copy of the
    // same ICCID stays untouched.
    private SimulatedEuicc card;
    private CcidReaderStub reader;
    private UsbManager usb;
    private MainActivity activity;

    @Before
    public void openWithReader() {
        Context context = RuntimeEnvironment.getApplication();
        TestSession.signIn(context);
        card = SimulatedEuicc.sample();
        reader = new CcidReaderStub("/dev/bus/usb/001/004", card);
        usb = context.getSystemService(UsbManager.class);
        // The second argument grants USB permission up front, so reads go straight to the card
        // instead of waiting for a permission answer.
        shadowOf(usb).addOrUpdateUsbDevice(reader.device, true);
        // The reader is registered before the activity is built, so it is already present when
        // setup() runs create, start and resume.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-thread work that startup posted before any test step begins.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unplug() {
        UsbCardBus.clear();
        ShadowSecureElementService.reset();
    }

    // Polls at most 400 times with a 25 ms sleep, about 10 s, idling the main looper each turn so
    // results posted from background threads reach the views. It never fails on timeout; callers
    // assert afterward, so a timeout shows up as that assertion's message. The last idle delivers
    // anything posted after the condition turned true.
    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Overview → Refresh, then the Select of the source row whose label starts with source (USB, SIM). */
    private void refreshAndSelect(String source) throws InterruptedException {
        refresh(source);
        BleRig.find(row(source), activity.t().text("common.select")).performClick();
    }

    /** Overview → Refresh; waits until every read it queued has ended and the source is listed. */
    private void refresh(String source) throws InterruptedException {
        BleRig.find(activity.overviewScroll, activity.t().text("common.refresh")).performClick();
        // Waits on both conditions: reading must be over and the source's row must exist before
        // Select can be found in it.
        await(() -> !activity.reading && row(source) != null);
        // On failure the message carries every text in the survey list, showing what was listed
        // instead.
        assertTrue(source + " not listed: " + BleRig.texts(activity.surveyList), row(source) != null);
    }

    private View row(String source) {
        for (int i = 0; i < activity.surveyList.getChildCount(); i++) {
            View row = activity.surveyList.getChildAt(i);
            // Matches the prefix source plus " · ", so "USB" only matches rows whose label begins
            // "USB · "; the first match wins, so with two SIM rows refreshAndSelect picks the one
            // listed first.
            if (BleRig.texts(row).startsWith(source + " · ")) return row;
        }
        return null;
    }

    /** Profiles → the profile's Actions → item (0 enable, 1 disable, 2 rename, 3 delete). */
    private AlertDialog action(String iccid, int item) {
        // Profile rows carry their ICCID as the view tag; the Actions button is then found by its
        // translated label inside that row.
        BleRig.find(activity.list.findViewWithTag(iccid), activity.t().text("profiles.actions")).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        // Clicking an item opens a new dialog (a confirmation or the rename box), which is now the
        // latest one and is what callers confirm or fill in.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void confirm(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs the work the positive button posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void omapiCardIsListedByNameAndDisabled() throws InterruptedException {
        SimulatedEuicc sim = SimulatedEuicc.sample();
        // A separate sample card as applet SIM1, so the OMAPI card and the reader card hold the
        // same ICCIDs but are distinct objects.
        ShadowSecureElementService.addMockApplet(new EuiccApplet("SIM1", sim));
        refreshAndSelect("SIM");
        // Without a nickname a profile shows the name the card gave it.
        String shown = BleRig.texts(activity.list);
        // Each name is matched with its trailing newline, so it must end a text line rather than
        // only start a longer text.
        assertTrue(shown, shown.contains("Travel Data\n") && shown.contains("Home\n") && shown.contains("Work Line\n"));
        // Menu item 1 is disable, applied to the profile the sample card has enabled.
        confirm(action("8944110000000000017", 1));
        await(() -> !sim.find("8944110000000000017").enabled);
        assertFalse(sim.find("8944110000000000017").enabled);
        // The reader card's profile with the same ICCID is still enabled, showing the disable went
        // only to the OMAPI card.
        assertTrue(card.find("8944110000000000017").enabled);
    }

    @Test
    public void secondOmapiReaderMenuOpensItsOwnCard() throws InterruptedException {
        ShadowSecureElementService.addMockApplet(new EuiccApplet("SIM1", SimulatedEuicc.sample()));
        // A second card with its own EID and a single enabled profile, "Second Slot", so its list
        // cannot be mistaken for the sample's.
        SimulatedEuicc slot2 = new SimulatedEuicc("89049032123451234512345678900029");
        slot2.addProfile(new SimulatedEuicc.Profile("8944220000000000016", "A0000005591010FFFFFFFF8900002000",
                "Second Slot", "Example Mobile", "", true, "smdp.example.com"));
        ShadowSecureElementService.addMockApplet(new EuiccApplet("SIM2", slot2));
        // Only refreshes; the SIM2 row is opened through its own More menu below rather than
        // through Select.
        refresh("SIM");
        // The SIM2 row's More → Profiles opens that slot's card, not the first SIM's.
        View row2 = null;
        for (int i = 0; i < activity.surveyList.getChildCount(); i++) {
            // The last row whose text contains " · SIM2" on a line end is kept; if none matches,
            // row2 stays null.
            if (BleRig.texts(activity.surveyList.getChildAt(i)).contains(" · SIM2\n")) row2 = activity.surveyList.getChildAt(i);
        }
        BleRig.find(row2, activity.t().text("common.more")).performClick();
        // Item 1 of the More menu is Profiles, which makes SIM2 the main device and lists its
        // card.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SIM2", activity.mainDevice);
        String shown = BleRig.texts(activity.list);
        assertTrue(shown, shown.contains("Second Slot\n") && !shown.contains("Travel Data\n"));
    }

    @Test
    public void atDongleIsReadAndRenamesAProfile() throws InterruptedException {
        SimulatedEuicc stickCard = SimulatedEuicc.sample();
        // The dongle gets its own sample card on a different bus path, so a rename reaching the
        // reader card would be caught.
        AtModemStub dongle = new AtModemStub("/dev/bus/usb/002/003", stickCard);
        shadowOf(usb).addOrUpdateUsbDevice(dongle.device, true);
        // Refresh reads the dongle's card as the main card.
        refresh("AT");
        // action() dereferences the tagged row, so this waits until the profile list has actually
        // drawn it after the read.
        await(() -> activity.list.findViewWithTag("8944110000000000033") != null);
        AlertDialog rename = action("8944110000000000033", 2);
        ((EditText) shadowOf(rename).getView()).setText("Office");
        confirm(rename);
        await(() -> "Office".equals(stickCard.find("8944110000000000033").nickname));
        assertEquals("Office", stickCard.find("8944110000000000033").nickname);
        // The reader card's profile with the same ICCID keeps its empty nickname.
        assertEquals("", card.find("8944110000000000033").nickname);
    }

    @Test
    public void readerCardFollowsADelete() throws InterruptedException {
        refreshAndSelect("USB");
        // Before the delete, the reader card on the overview lists the profile.
        assertTrue(BleRig.texts(activity.readerBody).contains("8944110000000000033"));
        confirm(action("8944110000000000033", 3));
        // Delete asks twice: the first confirmation opens a second dialog, which is accepted here.
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // Waits for both the card losing the profile and the reader card redrawing without it,
        // since the redraw can trail the delete.
        await(() -> card.find("8944110000000000033") == null && !BleRig.texts(activity.readerBody).contains("8944110000000000033"));
        assertTrue(card.find("8944110000000000033") == null);
        String shown = BleRig.texts(activity.readerBody);
        assertFalse(shown, shown.contains("8944110000000000033"));
    }

    @Test
    public void readsTheReaderCardAndSwitchesProfile() throws InterruptedException {
        // Starts the reader read directly, without going through the overview's Refresh button.
        activity.requestLocalCardRead();
        await(() -> activity.readerSnapshot instanceof ProfileList && !activity.reading);
        ProfileList read = (ProfileList) activity.readerSnapshot;
        assertEquals(card.eid, read.eid);
        // The sample card holds three profiles.
        assertEquals(3, read.profiles.size());
        assertEquals(activity.t().text("common.connected"), activity.readerStatus.getText().toString());

        // Selecting a ReaderEntry built from the read makes the reader the main card; the entry
        // carries the EID, enabled ICCID, profile count, the ProfileList itself and the reader's
        // device name.
        MainActivity.onEntrySelected(activity, new ReaderEntry("reader", "CCID Reader", "", true, read.eid,
                read.getEnabledIccid(), read.profiles.size(), 1, "", 0, "", false, read, reader.device.getDeviceName(),
                "", 0), null);
        // The card's pending install notification is counted on the overview.
        assertEquals(activity.t().format("profiles.notificationCount", 1),
                ((android.widget.TextView) activity.notificationsBox.getChildAt(0)).getText().toString());
        // Switches from the enabled ...017 profile to ...025; the wait below ends once the new
        // snapshot reports ...025 enabled.
        activity.beginCardOp("switch", "8944110000000000025", "");
        await(() -> activity.snapshot instanceof ProfileList
                && "8944110000000000025".equals(((ProfileList) activity.snapshot).getEnabledIccid()));
        assertTrue(card.find("8944110000000000025").enabled);
        assertFalse(card.find("8944110000000000017").enabled);
        assertEquals("8944110000000000025", ((ProfileList) activity.snapshot).getEnabledIccid());
    }

    @Test
    public void readerGoneShowsTheMessage() throws InterruptedException {
        activity.requestLocalCardRead();
        await(() -> activity.readerSnapshot instanceof ProfileList && !activity.reading);
        ProfileList read = (ProfileList) activity.readerSnapshot;
        MainActivity.onEntrySelected(activity, new ReaderEntry("reader", "CCID Reader", "", true, read.eid,
                read.getEnabledIccid(), read.profiles.size(), 1, "", 0, "", false, read, reader.device.getDeviceName(),
                "", 0), null);
        // The reader is cut off both at the card bus and in UsbManager, so the operation below
        // cannot reach the card by either path.
        reader.detach();
        shadowOf(usb).removeUsbDevice(reader.device);
        activity.beginCardOp("disable", "8944110000000000017", "");
        String expected = "Device disconnected; reconnect and tap 'Read cards' before retrying";
        await(() -> expected.equals(activity.statusView.getText().toString()));
        assertEquals(expected, activity.statusView.getText().toString());
        // The failed disable left the card's enabled profile as it was.
        assertTrue(card.find("8944110000000000017").enabled);
    }
}
