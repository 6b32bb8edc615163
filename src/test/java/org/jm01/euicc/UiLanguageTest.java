package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import unnamed.LocaleStrings;

/** The simcat_ui language choice changes what MainActivity shows; missing texts stay English. */
@RunWith(RobolectricTestRunner.class)
public class UiLanguageTest {

    private static List<String> shownTexts(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return DocViewerActivityTest.texts(activity.getWindow().getDecorView());
    }

    @Test
    public void chosenLanguageChangesTheScreenWithEnglishFallback() {
        Application app = RuntimeEnvironment.getApplication();
        TestSession.signIn(app);
        // Nothing chosen: the default language has no table, so the screen is in English.
        List<String> before = shownTexts(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(before.contains("Settings"));

        // What the language picker stores; "zh_CN" normalizes to zh-Hans.
        LocaleStrings.saveLocale(app, "zh_CN");
        List<String> after = shownTexts(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(after.contains("设置"));
        // settings.keepLog has no Simplified Chinese text and falls back to English.
        assertTrue(after.contains("Keep the log"));
    }

    @Test
    public void pickingTheActiveLanguageClosesThePicker() {
        TestSession.signIn(RuntimeEnvironment.getApplication());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String code = activity.t().localeCode;
        String name = LocaleStrings.getLocaleName(activity, code);
        BleRig.find(activity.getWindow().getDecorView(), activity.t().text("settings.language") + ": " + name).performClick();
        // In the picker, the language already in use just closes it.
        BleRig.find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(code, activity.t().localeCode);
    }
}
