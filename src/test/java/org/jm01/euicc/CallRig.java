/*
 * Test helper for the calling tests: a verified session (TestSession), the engine stand-in
 * installed where NativeIMS looks for it (EngineInstaller), audio and notification permissions
 * granted, the ringer on vibrate, and a running BleCardService holding a connected card link to
 * the card stand-in. Screens that bind the service get this instance. waitFor polls a condition
 * while the main looper runs, since the engine answers from its own process.
 */
package org.jm01.euicc;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.card.SimulatedEuicc;
import stubs.engine.EngineInstaller;

final class CallRig {
    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<BleCardService> controller;
    final BleCardService service;

    CallRig() throws Exception {
        TestSession.signIn(app);
        EngineInstaller.install(app, Files.createTempDirectory("engine").toFile());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        ((AudioManager) app.getSystemService(AudioManager.class)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        controller = Robolectric.buildService(BleCardService.class).create();
        service = controller.get();
        service.activeCard = new TestCardLink(SimulatedEuicc.sample());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleCardService.class), service.onBind(null));
    }

    /** Registers through the service's own IMS driver, for tests that begin after registration. */
    void register() {
        service.ims.start();
        waitFor("registered", service.ims::ready);
    }

    /** Hands an incoming call or SMS to the engine stand-in's network side. */
    void network(String json) throws Exception {
        File inbox = new File(app.getApplicationInfo().nativeLibraryDir, EngineInstaller.INBOX);
        File part = new File(inbox, System.nanoTime() + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(part.renameTo(new File(inbox, part.getName().replace(".part", ".json"))));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** The first button under root showing exactly this text. */
    static Button button(View root, String text) {
        if (root instanceof Button && text.contentEquals(((Button) root).getText())) return (Button) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                Button found = button(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first text view under root showing exactly this text. */
    static android.widget.TextView text(View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return (android.widget.TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                android.widget.TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    void close() {
        controller.destroy();
        TestSession.signOut();
    }
}
