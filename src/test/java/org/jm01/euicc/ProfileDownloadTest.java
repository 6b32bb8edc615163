/*
 * Each test starts from a signed-in MainActivity that has already read a simulated eUICC through a
 * stub CCID reader. It then feeds in a typed activation code and clicks through the dialogs that
 * follow. Setup reserves a loopback port by opening a server socket and closing it straight away,
 * so the download's connection to that port is expected to be refused. await keeps running the
 * main looper while it polls, which lets UI work posted from background threads land. The first
 * test checks the failure text, the progress log and the card's profile count. The second checks
 * that an empty confirmation code stops the download before any connection is tried.
 */
package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.net.InetAddress;
import java.net.ServerSocket;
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

import stubs.card.CcidReaderStub;
import stubs.card.ShadowStubUsbConnection;
import stubs.card.SimulatedEuicc;
import stubs.card.UsbCardBus;
import unnamed.ProfileList;

/**
 * A typed activation code downloaded from MainActivity (behind the sign-in gate) onto the eUICC of
 * a USB CCID reader: the lpac stand-in talks to the card through LpacApdu and to the SM-DP+ named
 * by the code through LpacHttp. No SM-DP+ listens on that loopback port, so the download ends
 * with the code's failure message after the card's ES10 steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStubUsbConnection.class)
public class ProfileDownloadTest {
    @After
    public void unplug() {
        // Removes the stub reader this test put on the shared USB bus, so the next test starts
        // without it.
        UsbCardBus.clear();
    }

    /**
     * Polls up to 800 times with a 25 ms sleep each round, about 20 seconds in all. Each round
     * idles the main looper so posted UI updates run. On timeout it returns quietly and leaves the
     * caller's assertion to fail. The last idle runs work posted just as the condition turned
     * true.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Clicks the positive button of the most recent dialog. The idle afterwards lets the next
        // dialog open before the next confirm() looks for it. A call with no dialog shown throws.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SimulatedEuicc card;
    private MainActivity activity;
    private int port;

    @Before
    public void readCardOnUsbReader() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSession.signIn(context);
        card = SimulatedEuicc.sample();
        CcidReaderStub reader = new CcidReaderStub("/dev/bus/usb/001/007", card);
        // The true grants USB permission for the device, so the app can open the reader without a
        // permission prompt.
        shadowOf(context.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(reader.device, true);
        Robolectric.buildService(BleCardService.class).create();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.requestLocalCardRead();
        // The read is complete once the snapshot is a ProfileList and the reading flag has dropped
        // back to false.
        await(() -> activity.readerSnapshot instanceof ProfileList && !activity.reading);
        // Port 0 lets the system pick a free port. Leaving the try block closes the socket, so the
        // stored port has no listener.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
    }

    @Test
    public void downloadRunsThroughCardAndSmdpWithProgressAndResult() throws Exception {
        MainActivity.onTextResult(activity, "LPA:1$127.0.0.1:" + port + "$ABCD-1234", false);
        confirm(); // preview: continue
        confirm(); // download
        confirm(); // final confirmation on the reader's card
        // The localized write-failed text is followed by the engine's detail: the step, the code
        // and the last stage reached.
        String failed = activity.t().text("lpa.writeFailed") + " (ES9+ InitiateAuthentication failed / -4 / Connecting)";
        await(() -> activity.downloadState.getText().toString().startsWith(failed));

        // The failure must also carry the ConnectException right after the engine detail, in
        // brackets.
        assertTrue(activity.downloadState.getText().toString(),
                activity.downloadState.getText().toString().startsWith(failed + " [ConnectException"));
        String log = activity.logView.getText().toString();
        assertTrue(log, log.contains(activity.t().text("lpa.stage.default") + ": Preparing"));
        assertTrue(log, log.contains(activity.t().text("lpa.stage.default") + ": Connecting"));
        // A download that never reached a server leaves the card with its three profiles.
        assertEquals(3, card.profiles.size());
    }

    @Test
    public void emptyConfirmationCodeIsRefusedBeforeTheServer() throws Exception {
        // The added "$$1" fields make the app ask for a confirmation code, which is why this test
        // has one more confirm() than the first.
        MainActivity.onTextResult(activity, "LPA:1$127.0.0.1:" + port + "$ABCD-1234$$1", false);
        confirm(); // preview: continue
        confirm(); // confirmation code left empty
        confirm(); // download
        confirm(); // final confirmation on the reader's card
        String refused = activity.t().text("lpa.confirmationCode");
        await(() -> refused.equals(activity.downloadState.getText().toString()));
        assertEquals(refused, activity.downloadState.getText().toString());
        // The log never reaches the Connecting stage, so the empty code is refused before any
        // server contact.
        assertFalse(activity.logView.getText().toString().contains("Connecting"));
    }
}
