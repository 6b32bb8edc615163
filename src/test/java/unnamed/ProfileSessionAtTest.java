package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.card.AtModemStub;
import stubs.card.ShadowStubUsbConnection;
import stubs.card.SimulatedEuicc;
import stubs.card.UsbCardBus;

/** The USB AT dongle path: ProfileSession over UsbAtSession and ApduChannel (AT+CCHO/CGLA/CCHC). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubUsbConnection.class)
public class ProfileSessionAtTest {
    @After
    public void unplug() {
        UsbCardBus.clear();
    }

    @Test
    public void readsAndRenamesOverAtCommands() {
        Context context = RuntimeEnvironment.getApplication();
        SimulatedEuicc card = SimulatedEuicc.sample();
        AtModemStub dongle = new AtModemStub("/dev/bus/usb/002/003", card);
        UsbManager usb = context.getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(dongle.device, true);
        try (ProfileSession session = ProfileSession.open(context, usb, "stick", "", 0)) {
            ProfileList before = ((ApduChannel) session.backend).runOnSim();
            assertEquals(card.eid, before.eid);
            assertEquals("8944110000000000017", before.getEnabledIccid());
            assertEquals(1, before.notifications.size());
            ProfileState result = session.setNickname(card.eid, "8944110000000000033", "Office");
            assertTrue(result.message, result.hasEnabled);
            assertEquals("Office", card.find("8944110000000000033").nickname);
        }
    }
}
