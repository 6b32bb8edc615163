package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.card.CcidReaderStub;
import stubs.card.ShadowStubUsbConnection;
import stubs.card.SimulatedEuicc;
import stubs.card.UsbCardBus;
import unnamed.ProfileList;
import unnamed.ReaderEntry;

/** MainActivity behind the sign-in gate reads a USB CCID reader's eUICC and switches its profile. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubUsbConnection.class)
public class MainActivityCardTest {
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
        shadowOf(usb).addOrUpdateUsbDevice(reader.device, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void unplug() {
        UsbCardBus.clear();
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheReaderCardAndSwitchesProfile() throws InterruptedException {
        activity.requestLocalCardRead();
        await(() -> activity.readerSnapshot instanceof ProfileList);
        ProfileList read = (ProfileList) activity.readerSnapshot;
        assertEquals(card.eid, read.eid);
        assertEquals(3, read.profiles.size());
        assertEquals(activity.t().text("common.connected"), activity.readerStatus.getText().toString());

        MainActivity.onEntrySelected(activity, new ReaderEntry("reader", "CCID Reader", "", true, read.eid,
                read.getEnabledIccid(), read.profiles.size(), 1, "", 0, "", false, read, reader.device.getDeviceName(),
                "", 0), null);
        // The card's pending install notification is counted on the overview.
        assertEquals(activity.t().format("profiles.notificationCount", 1),
                ((android.widget.TextView) activity.notificationsBox.getChildAt(0)).getText().toString());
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
        await(() -> activity.readerSnapshot instanceof ProfileList);
        ProfileList read = (ProfileList) activity.readerSnapshot;
        MainActivity.onEntrySelected(activity, new ReaderEntry("reader", "CCID Reader", "", true, read.eid,
                read.getEnabledIccid(), read.profiles.size(), 1, "", 0, "", false, read, reader.device.getDeviceName(),
                "", 0), null);
        reader.detach();
        shadowOf(usb).removeUsbDevice(reader.device);
        activity.beginCardOp("disable", "8944110000000000017", "");
        String expected = "Device disconnected; reconnect and tap 'Read cards' before retrying";
        await(() -> expected.equals(activity.statusView.getText().toString()));
        assertEquals(expected, activity.statusView.getText().toString());
        assertTrue(card.find("8944110000000000017").enabled);
    }
}
