/*
 * Drives ProfileManager's ES10 reads and writes through CcidReader against a stub CCID reader
 * holding a sample simulated eUICC. The USB connection shadow routes the reader's transfers to the
 * stub. Each test then checks the returned ProfileState or ProfileList and also the card's own
 * state. Failure cases set card or reader flags and check the message text that ErrorTranslator
 * gives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.card.CcidReaderStub;
import stubs.card.ShadowStubUsbConnection;
import stubs.card.SimulatedEuicc;
import stubs.card.UsbCardBus;

/** ES10 reads and writes of ProfileManager over CcidReader on a simulated CCID reader and eUICC. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubUsbConnection.class)
public class ProfileManagerTest {
    private SimulatedEuicc card;
    private CcidReaderStub reader;
    private UsbManager usb;
    private ProfileManager manager;

    /**
     * Each test starts with a fresh sample card in a stub reader at a fixed device path. The
     * reader is listed with UsbManager with permission granted, and CcidReader finds it there.
     */
    @Before
    public void plugReader() {
        Context context = RuntimeEnvironment.getApplication();
        card = SimulatedEuicc.sample();
        reader = new CcidReaderStub("/dev/bus/usb/001/002", card);
        usb = context.getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(reader.device, true);
        manager = new ProfileManager(new CcidReader(CcidReader.findReader(usb), usb));
    }

    @After
    public void unplug() {
        // Empties the bus so no device from this test is still routed in the next one.
        UsbCardBus.clear();
    }

    @Test
    public void readsEidProfilesAndNotification() {
        ProfileList list = manager.readCardState(true);
        assertEquals(card.eid, list.eid);
        assertEquals(3, list.profiles.size());
        assertEquals("8944110000000000017", list.getEnabledIccid());
        // The second profile in the sample's order, whose fields come from the card's answer.
        ProfileEntry home = list.profiles.get(1);
        assertEquals("Home", home.nickname);
        assertEquals("Home Plan", home.name);
        assertEquals("A0000005591010FFFFFFFF8900001100", home.aid);
        assertEquals(1, list.notifications.size());
        NotificationEntry notification = (NotificationEntry) list.notifications.get(0);
        assertEquals("install", notification.operation);
        assertEquals("8944110000000000033", notification.iccid);
        assertEquals("smdp.example.com", notification.address);
    }

    @Test
    public void switchEnablesTheOtherProfile() {
        // Switching from ...017 to ...025 must show up both in the returned list and in the card's
        // flags.
        ProfileState result = manager.switchProfile(card.eid, "8944110000000000017", "8944110000000000025");
        assertTrue(result.message, result.hasEnabled);
        assertEquals("8944110000000000025", result.profileList.getEnabledIccid());
        assertTrue(card.find("8944110000000000025").enabled);
        assertFalse(card.find("8944110000000000017").enabled);
        // The card queued a disable and an enable notification behind the install one.
        assertEquals(3, manager.readCardState(false).notifications.size());
    }

    @Test
    public void disableLeavesNoProfileEnabled() {
        ProfileState result = manager.disableProfile(card.eid, "8944110000000000017");
        assertTrue(result.message, result.hasEnabled);
        assertEquals("", result.profileList.getEnabledIccid());
        // A fresh read confirms the card itself has no enabled profile, not just the returned
        // list.
        assertEquals("", manager.readCardState(false).getEnabledIccid());
    }

    @Test
    public void deleteRemovesADisabledProfile() {
        ProfileState result = manager.deleteProfile(card.eid, "8944110000000000033");
        assertTrue(result.message, result.hasEnabled);
        // The sample's three profiles go down to two.
        assertEquals(2, result.profileList.profiles.size());
        assertNull(card.find("8944110000000000033"));
    }

    @Test
    public void renameSetsTheNickname() {
        // A non-ASCII nickname must read back unchanged from the card.
        ProfileState result = manager.renameProfile(card.eid, "8944110000000000033", "Büro");
        assertTrue(result.message, result.hasEnabled);
        assertEquals("Büro", ProfileManager.findProfile(manager.readCardState(false), "8944110000000000033").nickname);
    }

    @Test
    public void refusedDeleteShowsTheCardRefusal() {
        // The card refuses this delete. The result then has no profile list, and its message
        // carries the card's response bytes, which the translator puts into the card-refused text.
        card.find("8944110000000000025").deleteForbidden = true;
        ProfileState result = manager.deleteProfile(card.eid, "8944110000000000025");
        assertFalse(result.hasEnabled);
        assertNull(result.profileList);
        LocaleStrings strings = new LocaleStrings(RuntimeEnvironment.getApplication());
        assertEquals(strings.format("err.ccid.cardRefused", "BF33038001039000"),
                ErrorTranslator.translateIfKnown(strings, result.message));
        assertTrue(card.find("8944110000000000025") != null);
    }

    @Test
    public void writeProtectedCardLeavesTheResultUncertain() {
        // With the card write-protected, the disable fails with status 6982 in the message, is
        // translated as uncertain, and leaves the profile enabled.
        card.writeProtected = true;
        ProfileState result = manager.disableProfile(card.eid, "8944110000000000017");
        assertFalse(result.hasEnabled);
        assertTrue(result.message, result.message.contains("(SW 6982)"));
        LocaleStrings strings = new LocaleStrings(RuntimeEnvironment.getApplication());
        assertEquals(strings.text("err.ccid.verifyUncertain"), ErrorTranslator.translateIfKnown(strings, result.message));
        assertTrue(card.find("8944110000000000017").enabled);
    }

    @Test
    public void cardTakenOutGivesNoCardMessage() {
        // A reader with its card taken out yields the no-card text.
        reader.removeCard();
        LocaleStrings strings = new LocaleStrings(RuntimeEnvironment.getApplication());
        try {
            manager.readCardState(false);
            fail("read without a card");
        } catch (RuntimeException error) {
            assertEquals(strings.text("err.ble.noCard"), ErrorTranslator.translateException(strings, error));
        }
    }

    @Test
    public void readerGoneFailsTheRead() {
        // A detached reader fails at claiming its interface; the expected text is the message as
        // it stands.
        reader.detach();
        try {
            manager.readCardState(false);
            fail("read on a detached reader");
        } catch (RuntimeException error) {
            assertEquals("Cannot claim the reader interface",
                    ErrorTranslator.translateException(new LocaleStrings(RuntimeEnvironment.getApplication()), error));
        }
    }

    @Test
    public void aPacketCountEndingInZeroIsNotNoNotifications() {
        LocaleStrings strings = new LocaleStrings(RuntimeEnvironment.getApplication());
        // A count of 10 ends in "0" but must still map to the timeout text; only a count of
        // exactly 0 maps to no notifications.
        assertEquals(strings.text("err.simlink.timeout"), ErrorTranslator.translateIfKnown(strings, "SimLink timeout, received 10 packets"));
        assertEquals(strings.text("err.ble.noNotifications"), ErrorTranslator.translateIfKnown(strings, "SimLink timeout, received 0 packets"));
    }
}
