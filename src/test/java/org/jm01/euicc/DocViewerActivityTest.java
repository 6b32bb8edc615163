/*
 * Opens DocViewerActivity through its own static open call, replays the intent that call started,
 * and inspects the laid-out views. The requested section must carry a hint chip and end up
 * scrolled to just below the top, while an unknown document falls back to the calling guide with
 * no scroll. Each test signs in first, so the viewer opens behind the sign-in gate.
 */
package org.jm01.euicc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/** The help viewer opened as the call screens open it: a document, scrolled to a section. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DocViewerActivityTest {

    /**
     * Builds the activity from the exact intent open() started, after checking that the intent
     * targets the viewer.
     */
    private DocViewerActivity open(String docId, String anchor) {
        Application app = RuntimeEnvironment.getApplication();
        TestSession.signIn(app);
        DocViewerActivity.open(app, docId, anchor);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(DocViewerActivity.class.getName(), intent.getComponent().getClassName());
        // Frames only come as the clock moves, so the endless background animation cannot keep idle() busy.
        ShadowChoreographer.setPaused(true);
        DocViewerActivity doc = Robolectric.buildActivity(DocViewerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return doc;
    }

    /**
     * Appends the text of every TextView in the tree, depth first and in child order.
     */
    static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        texts(view, out);
        return out;
    }

    /**
     * Returns the first ScrollView found depth first, or null when there is none.
     */
    private static ScrollView findScroll(View view) {
        if (view instanceof ScrollView) return (ScrollView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ScrollView found = findScroll(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void opensTheDocumentAtTheRequestedSection() {
        // The anchor is passed with spaces around it, and the section titled SMS is still expected
        // to be found.
        DocViewerActivity doc = open("calling", " SMS ");
        View root = doc.getWindow().getDecorView();
        assertTrue(texts(root).contains("Calling help"));

        ScrollView scroll = findScroll(root);
        assertNotNull(scroll);
        LinearLayout content = (LinearLayout) scroll.getChildAt(0);
        View smsCard = null;
        // If more than one card contains an SMS text, the last one is kept.
        for (int i = 0; i < content.getChildCount(); i++) {
            if (texts(content.getChildAt(i)).contains("SMS")) smsCard = content.getChildAt(i);
        }
        assertNotNull(smsCard);
        // The requested section carries the hint chip.
        assertTrue(texts(smsCard).contains("★ Open the guide"));

        // The scroll is expected to stop 12 dp above the section, for example 12 px at density 1;
        // maxScroll is how far the content overflows the padded viewport.
        int gap = Math.round(12 * doc.getResources().getDisplayMetrics().density);
        int maxScroll = Math.max(0, content.getHeight() - (scroll.getHeight() - scroll.getPaddingTop() - scroll.getPaddingBottom()));
        // Both must hold so the expected position is above zero and the final check cannot pass
        // without any scrolling.
        assertTrue(smsCard.getTop() > gap && maxScroll > 0);
        // A smooth scroll finishes on later frames; let them pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll applies the scroller's last step before scrollY is read.
        scroll.computeScroll();
        // The target is the section top minus the gap, capped at the furthest possible scroll.
        assertEquals(Math.min(smsCard.getTop() - gap, maxScroll), scroll.getScrollY());
    }

    @Test
    public void unknownDocumentShowsTheCallingGuideFromTheTop() {
        DocViewerActivity doc = open("no-such-doc", null);
        View root = doc.getWindow().getDecorView();
        assertTrue(texts(root).contains("Calling help"));
        assertEquals(0, findScroll(root).getScrollY());
    }
}
