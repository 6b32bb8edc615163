/*
 * Test helper: puts a verified account session in place from test code, so tests of the screens
 * behind the sign-in gate (PassportActivity.require) can begin there. The gate's default
 * verifier is given a provider that vouches for a session valid for twelve hours and the gate is
 * refreshed through its own code; signOut() takes the session away again. Statics outlive a
 * test under Robolectric, so a test that needs the gate shut calls signOut() first. Both first
 * start the refusing account stand-in (stubs.account.AccountServer), so the account client, once
 * loaded, points at loopback.
 */
package org.jm01.euicc;

import android.content.Context;

import java.time.Duration;
import java.time.Instant;

import stubs.account.AccountServer;
import unnamed.ExpiringToken;
import unnamed.PassportGate;
import unnamed.UiaClient;

public final class TestSession {
    private TestSession() {
    }

    public static void signIn(Context context) {
        startStandIn();
        UiaClient.appContext = context.getApplicationContext();
        final ExpiringToken session = new ExpiringToken("test-session-token", Instant.now().plus(Duration.ofHours(12)));
        PassportGate.defaultProvider = new PassportGate$Provider() {
            @Override
            public ExpiringToken verify() {
                return session;
            }
        };
        if (!PassportGate.DEFAULT.refresh()) {
            throw new IllegalStateException("test session not accepted by the gate");
        }
    }

    public static void signOut() {
        startStandIn();
        PassportGate.defaultProvider = null;
        PassportGate.DEFAULT.refresh();
    }

    private static void startStandIn() {
        try {
            AccountServer.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
