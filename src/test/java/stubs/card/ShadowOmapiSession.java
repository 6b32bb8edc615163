/*
 * Test-side shadow of android.se.omapi.Session: Robolectric's secure-element service shadow has
 * no ATR, so the session answers with the ATR of the SimulatedEuicc registered for its reader
 * (EuiccApplet). Use with @Config(shadows = ShadowOmapiSession.class).
 */
package stubs.card;

import android.se.omapi.Session;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(Session.class)
public class ShadowOmapiSession {
    @RealObject
    private Session realSession;

    @Implementation
    protected byte[] getATR() {
        return EuiccApplet.atrOf(realSession.getReader().getName());
    }
}
