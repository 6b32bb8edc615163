package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.BleDeviceHandle;
import unnamed.LocaleStrings;
import unnamed.SimCatUtils;

/** The scan screen behind the sign-in gate: it lists the reader stand-in, pairs it and forgets its secret. */
@RunWith(RobolectricTestRunner.class)
public class BleScanActivityTest {
    @Test
    public void scanListsReaderAndPairingRemembersItsSecret() {
        BleRig rig = new BleRig();
        BleScanActivity scan = Robolectric.buildActivity(BleScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View title = BleRig.find(scan.deviceList, rig.reader.name + " \u00b7 9esim");
        assertNotNull("reader listed", title);

        ((View) title.getParent()).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(BleRig.SECRET);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        BleDeviceHandle pick = BleDeviceHandle.fromResult(shadowOf(scan).getResultIntent());
        assertEquals(rig.reader.address, pick.device.getAddress());
        assertEquals("9esim", pick.type);
        assertEquals(BleRig.SECRET, pick.secret);
        assertEquals(BleRig.SECRET, SimCatUtils.loadSecret(rig.app, rig.reader.address, rig.reader.name));

        // Scanned again, the paired reader offers to forget its secret.
        BleScanActivity again = Robolectric.buildActivity(BleScanActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        BleRig.find(again.deviceList, new LocaleStrings(rig.app).get("common.clear")).performClick();
        assertEquals("", SimCatUtils.loadSecret(rig.app, rig.reader.address, rig.reader.name));
    }
}
