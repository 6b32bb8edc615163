/*
 * Exercises MainActivity's shell behind the sign-in gate: tab switching, the USB permission
 * broadcast, a USB reader being attached, sign-out and the return from the web passkey flow. Setup
 * signs in, creates a real BleCardService and makes bindService hand back its binder, then builds
 * the activity through a controller kept in hub so one test can pause and resume it. Tests send
 * broadcasts or click views, idle the main looper, and read activity fields such as readerStatus,
 * logView and pendingReaderPermission.
 */
package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import unnamed.TabBar;

/** MainActivity behind the sign-in gate: tabs, the event log and USB events on the reader card. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so a test can pause and resume the same activity instance around another activity.
     */
    private ActivityController<MainActivity> hub;
    private MainActivity activity;

    @Before
    public void openBehindGate() {
        Application app = RuntimeEnvironment.getApplication();
        TestSession.signIn(app);
        // The card service runs for real; its binder is what binding hands back.
        BleCardService service = Robolectric.buildService(BleCardService.class).create().get();
        // Any bindService to BleCardService is answered with this service's binder instead of
        // starting a separate service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleCardService.class), service.onBind(null));
        hub = Robolectric.buildActivity(MainActivity.class).setup();
        activity = hub.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyTabOpensItsModule() {
        // Visits each tab in order, so every module is checked after coming from the one before.
        for (int i = 0; i < TabBar.tabKeys.length; i++) {
            activity.tabBar.getChildAt(i).performClick();
            // The switcher slides for 150 ms before only the chosen module stays visible.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            assertEquals(TabBar.tabKeys[i], activity.mainModule);
            // Exactly one slot, the chosen one, may be VISIBLE; all others must be GONE.
            for (int slot = 0; slot < TabBar.tabKeys.length; slot++) {
                assertEquals("tab " + i + " slot " + slot, slot == i ? View.VISIBLE : View.GONE,
                        activity.switcher.modules[slot].getVisibility());
            }
        }
    }

    @Test
    public void deniedReaderPermissionShowsOnReaderCardAndLog() {
        // UsbPollTask marks a pending request as the reader's before asking for permission.
        activity.pendingReaderPermission = true;
        // setPackage makes the broadcast explicit to this app; it carries a denied answer and no
        // device.
        activity.sendBroadcast(new Intent("org.jm01.euicc.USB_PERMISSION").setPackage(activity.getPackageName())
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        String expected = activity.t().text("common.unavailable") + " (USB)";
        assertEquals(expected, activity.readerStatus.getText().toString());
        assertTrue(activity.logView.getText().toString().contains(expected));
        // The flag is cleared after the denial, so a later permission answer is not routed to the
        // reader card.
        assertFalse(activity.pendingReaderPermission);
    }

    @Test
    public void attachedReaderReachesReaderCard() {
        UsbDevice reader = ccidReader();
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // The reader is registered without permission, so the read must ask for it first.
        shadowOf(usb).addOrUpdateUsbDevice(reader, false);
        activity.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, reader));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.t().text("lpa.waiting"), activity.readerStatus.getText().toString());
        // The attach is logged with a hash of the device rather than its plain name.
        assertTrue(activity.logView.getText().toString().contains("USB-CCID hash="));
        // Without permission the read waits for the answer, which the receiver routes to the reader.
        assertTrue(activity.pendingReaderPermission);
    }

    @Test
    public void signOutShutsTheGate() {
        BleRig.find(activity.getWindow().getDecorView(), activity.t().text("passport.signOut")).performClick();
        assertEquals(PassportActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opened again with no sign-in, the hub sends the user back to the gate.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(PassportActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void passkeyWebReturnWithErrorShowsFailureAndDetail() {
        // Starts the passkey web flow, which opens the passkey page with a return link read back
        // below.
        activity.startPasskeyBind();
        // Pausing stands for the user leaving for the browser while the return activity runs.
        hub.pause();
        Robolectric.buildActivity(PasskeyWebReturnActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(PassportActivityTest.passkeyReturnLink(activity) + "?status=error&error=refused"))).setup();
        hub.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.t().text("passkey.failed") + " · refused", activity.passkeyFeedback.getText().toString());
    }

    /**
     * Builds a USB device with one configuration holding one interface named "CCID" and two
     * endpoints, on the same bus path the card tests use. Its serial reader returns "0001",
     * matching the serial given to the builder.
     */
    private static UsbDevice ccidReader() {
        UsbInterface ccid = new UsbInterface(0, 0, "CCID", 0x0B, 0, 0);
        ccid.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "default", 0x80, 50);
        config.setInterfaces(new Parcelable[]{ccid});
        return new UsbDevice.Builder("/dev/bus/usb/001/004", 0x076B, 0x3021, 0, 0, 0, "HID Global", "OMNIKEY 3021", "1.00",
                new UsbConfiguration[]{config}, "0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }
}
