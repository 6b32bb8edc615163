/*
 * Runs the OMAPI path end to end on a sample simulated card registered as reader SIM1. A worker
 * thread opens a session, reads the card state and disables the enabled profile, while the test
 * thread drives the main looper. Results and failures come back to the test thread for the
 * assertions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSecureElementService;

import stubs.card.EuiccApplet;
import stubs.card.ShadowOmapiSession;
import stubs.card.SimulatedEuicc;

/** The OMAPI path: ProfileSession over OmapiChannel on the secure-element service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowOmapiSession.class)
public class OmapiChannelTest {
    /**
     * Removes the mock applets from the service shadow, so this test's reader does not stay
     * registered for later tests.
     */
    @After
    public void reset() {
        ShadowSecureElementService.reset();
    }

    @Test
    public void readsAndDisablesOverOmapi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SimulatedEuicc card = SimulatedEuicc.sample();
        ShadowSecureElementService.addMockApplet(new EuiccApplet("SIM1", card));
        // One-element arrays carry results out of the lambda, which can capture only effectively
        // final locals.
        ProfileList[] read = new ProfileList[1];
        ProfileState[] result = new ProfileState[1];
        RuntimeException[] failure = new RuntimeException[1];
        // The service connects through the main looper, so the card work runs on a worker as in the app.
        Thread worker = new Thread(() -> {
            try (ProfileSession session = ProfileSession.open(context, null, "omapi", "SIM1", 0)) {
                read[0] = ((ProfileManager) session.backend).readCardState(false);
                result[0] = session.disableProfile(card.eid, "8944110000000000017");
            } catch (RuntimeException error) {
                failure[0] = error;
            }
        });
        worker.start();
        // Idling the main looper lets the service connection made from the worker complete;
        // join(20) keeps the loop polling until the worker ends.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(20);
        }
        // Rethrows the worker's error on the test thread, so the test fails with that error rather
        // than a null result.
        if (failure[0] != null) throw failure[0];
        assertEquals(card.eid, read[0].eid);
        assertEquals(3, read[0].profiles.size());
        assertTrue(result[0].message, result[0].hasEnabled);
        // An empty enabled ICCID means no profile is enabled after the disable.
        assertEquals("", result[0].profileList.getEnabledIccid());
    }
}
