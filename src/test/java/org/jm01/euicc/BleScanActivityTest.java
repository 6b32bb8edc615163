/*
 * Tests BleScanActivity on its own and as the picker MainActivity launches, each test with a new
 * BleRig. The first test pairs the listed reader, reads the pick back with
 * BleDeviceHandle.fromResult and checks that SimCatUtils stored the secret; a second scan screen
 * then clears it. The permission test feeds a refusal into onRequestPermissionsResult. The hub
 * test replays MainActivity's started intent into a scan screen and hands its result back with
 * receiveResult. It then switches profiles on the card and, after the reader drops the link,
 * checks the failure text and that the card is unchanged.
 */
package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BleDeviceHandle;
import unnamed.LocaleStrings;
import unnamed.ProfileList;
import unnamed.SimCatUtils;

/**
 * The scan screen behind the sign-in gate: it lists the reader stand-in, pairs it and forgets its
 * secret; the hub reads the card of the reader paired there and acts on its profiles over it.
 */
@RunWith(RobolectricTestRunner.class)
public class BleScanActivityTest {
    @Test
    public void scanListsReaderAndPairingRemembersItsSecret() {
        BleRig rig = new BleRig();
        BleScanActivity scan = Robolectric.buildActivity(BleScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Rows show the reader name and its type joined by a middle dot. This text view sits
        // inside the clickable row, which pair clicks.
        View title = BleRig.find(scan.deviceList, rig.reader.name + " \u00b7 9esim");
        assertNotNull("reader listed", title);

        pair(scan, title);

        // Pairing finishes the screen with RESULT_OK, carrying the device, type and secret.
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        BleDeviceHandle pick = BleDeviceHandle.fromResult(shadowOf(scan).getResultIntent());
        assertEquals(rig.reader.address, pick.device.getAddress());
        assertEquals("9esim", pick.type);
        assertEquals(BleRig.SECRET, pick.secret);
        // Besides the result, the secret is stored, keyed by address and name.
        assertEquals(BleRig.SECRET, SimCatUtils.loadSecret(rig.app, rig.reader.address, rig.reader.name));

        // Scanned again, the paired reader offers to forget its secret.
        BleScanActivity again = Robolectric.buildActivity(BleScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // On a new scan screen the paired reader's row offers the clear action. After the click,
        // loadSecret gives the empty string for that reader.
        BleRig.find(again.deviceList, new LocaleStrings(rig.app).get("common.clear")).performClick();
        assertEquals("", SimCatUtils.loadSecret(rig.app, rig.reader.address, rig.reader.name));
    }

    @Test
    public void deniedBluetoothPermissionIsNotAskedForAgain() {
        BleRig rig = new BleRig();
        // Denied after BleRig granted them, so the screen starts without the scan and connect
        // rights.
        shadowOf(rig.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        BleScanActivity scan = Robolectric.buildActivity(BleScanActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        // The screen asks on setup, with request code 99.
        assertEquals(99, asked.requestCode);

        // The user refuses: the screen stays unauthorized and does not ask again (a request made
        // while one is open is answered at once with an empty result, and so on without end).
        scan.onRequestPermissionsResult(99, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // The same request object is still the last one, so no second request followed the
        // refusal.
        assertSame("asked only once", asked, shadowOf(scan).getLastRequestedPermission());
        // The status view is left showing the unauthorized text.
        assertEquals(new LocaleStrings(rig.app).get("ble.unauthorized"), scan.statusView.getText().toString());
    }

    /** Taps the listed reader and connects with the secret typed in the reader's own pairing dialog. */
    private static void pair(BleScanActivity scan, View title) {
        ((View) title.getParent()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message confirms that the latest dialog is the pairing dialog of the tapped reader.
        assertEquals("Pair a Bluetooth card reader", shadowOf(dialog).getMessage().toString());
        ((EditText) shadowOf(dialog).getView()).setText(BleRig.SECRET);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the screen connects and finishes with its result before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Actions > Enable > OK on a profile card of the hub. */
    private static void enable(MainActivity main, String iccid) {
        // Profile cards are tagged with their ICCID, so the actions button is looked up inside
        // that card only. Item 0 of its menu is Enable, and OK confirms.
        BleRig.find(main.list.findViewWithTag(iccid), main.t().text("profiles.actions")).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void hubSwitchesProfileOverPairedReaderAndReportsItGone() {
        BleRig rig = new BleRig();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BleRig.find(main.getWindow().getDecorView(), main.t().text("ble.scan")).performClick();
        // The hub's scan button starts BleScanActivity for a result. That intent is taken and run
        // as a real screen.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        BleScanActivity scan = Robolectric.buildActivity(BleScanActivity.class, pick).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pair(scan, BleRig.find(scan.deviceList, rig.reader.name + " \u00b7 9esim"));
        // Returns the scan screen's result to the hub, as the system would.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        // The card counts as read once a profile card tagged with this ICCID exists.
        BleRig.waitFor("card read", () -> main.list.findViewWithTag("8944110000000000025") != null);

        enable(main, "8944110000000000025");
        BleRig.waitFor("switched on the card", () -> rig.card.find("8944110000000000025").enabled);
        assertFalse(rig.card.find("8944110000000000017").enabled);
        // Card and hub must agree: the hub's snapshot, read as a ProfileList, must name the newly
        // enabled ICCID.
        BleRig.waitFor("hub shows it", () -> "8944110000000000025".equals(((ProfileList) main.snapshot).getEnabledIccid()));
        // The link is still open after the switch, so the loss below is caused only by goAway.
        assertTrue(rig.service.activeCard.isConnected());

        rig.reader.goAway();
        BleRig.waitFor("link lost", () -> !rig.service.activeCard.isConnected());
        enable(main, "8944110000000000033");
        String expected = "Device disconnected; reconnect and tap 'Read cards' before retrying";
        // A switch tried after the loss must show exactly this message and never reach the card.
        BleRig.waitFor("loss shown", () -> expected.equals(main.statusView.getText().toString()));
        assertFalse(rig.card.find("8944110000000000033").enabled);
    }
}
