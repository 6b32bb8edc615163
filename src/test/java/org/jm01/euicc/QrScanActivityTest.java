package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.engine.EngineInstaller;

/** A QR image picked from the gallery is decoded by the engine (stand-in) and its code fills MainActivity's preview. */
@RunWith(RobolectricTestRunner.class)
public class QrScanActivityTest {
    /**
     * The trailing "$$1" fields are what the test expects to come back as a confirmation-required
     * flag.
     */
    private static final String CODE = "LPA:1$smdp.example.com$ABCD-1234-WXYZ$$1";

    @Test
    public void galleryImageIsDecodedAndFillsTheCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSession.signIn(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.launchBleQrScan();
        Intent scan = nextForResult(main, QrScanActivity.class.getName());
        QrScanActivity qr = Robolectric.buildActivity(QrScanActivity.class, scan).setup().get();
        EngineInstaller.install(qr);

        // The button is found by its literal label. If no button has that text, findButton returns
        // null and the click throws.
        findButton(qr.getWindow().getDecorView(), "从相册选择").performClick();
        Intent pick = nextForResult(qr, Intent.ACTION_CHOOSER);
        // Returning a result for the chooser intent acts as the gallery handing back the PNG's
        // file URI.
        shadowOf(qr).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qrImage(qr, CODE))));
        // The engine is a child process: wait for its answer to reach the UI thread.
        long deadline = System.currentTimeMillis() + 60000;
        // The loop ends once the scanner finishes after setting its result, or when the deadline
        // passes.
        while (!qr.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent result = shadowOf(qr).getResultIntent();
        assertEquals(CODE, result.getStringExtra(QrScanActivity.EXTRA_LPA_CODE));
        // For ABCD-1234-WXYZ (14 characters), the first four and last four stay and the six
        // between become asterisks. The "$$1" suffix is left out of the masked form.
        assertEquals("LPA:1$smdp.example.com$ABCD******WXYZ", result.getStringExtra(QrScanActivity.EXTRA_MASKED));
        assertTrue(result.getBooleanExtra(QrScanActivity.EXTRA_CONFIRM_REQ, false));

        // The result is delivered against the same scan intent, so MainActivity matches it to its
        // request.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        // The preview shows the SM-DP+ address and the matching ID on two lines.
        assertEquals("smdp.example.com\nABCD-1234-WXYZ",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void galleryQrWithWebAddressIsAnInvalidCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestSession.signIn(context);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        EngineInstaller.install(main);
        findButton(main.getWindow().getDecorView(), main.t().text("lpa.gallery")).performClick();
        Intent pick = nextForResult(main, Intent.ACTION_CHOOSER);
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(qrImage(main, "https://example.com/esim"))));
        String waiting = main.t().text("lpa.waiting");
        long deadline = System.currentTimeMillis() + 60000;
        // The status keeps its waiting text until the decode answer arrives, or until 60 seconds
        // pass.
        while (waiting.equals(main.statusView.getText().toString()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(main.t().text("lpa.invalidCode"), main.statusView.getText().toString());
    }

    private static File qrImage(Context context, String text) throws Exception {
        // Encodes the text as a 320x320 QR matrix. Each set module becomes a black pixel and every
        // other pixel is white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 320, 320);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // The file name is fixed, so each call overwrites the previous image in the cache
        // directory.
        File file = new File(context.getCacheDir(), "esim-qr.png");
        ImageIO.write(image, "png", file);
        return file;
    }

    /** The next Intent the activity started for a result whose component or action is the one given. */
    private static Intent nextForResult(Activity activity, String componentOrAction) {
        // Takes started-for-result intents in order and discards those that don't match. If the
        // queue runs out, the null entry makes the loop throw.
        while (true) {
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            // An intent matches either by its action, as for the chooser, or by the class name of
            // an explicit component.
            if (componentOrAction.equals(intent.getAction())
                    || (intent.getComponent() != null && componentOrAction.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
    }

    /**
     * Depth-first search in child order that returns the first Button whose text equals the given
     * string, or null if none does.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
