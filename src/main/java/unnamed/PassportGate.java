/*
 * Caches a token from a provider and reports whether it is still unexpired. A generation counter
 * bumped under the lock lets overlapping refresh calls run, but only the newest one may store its
 * result.
 */
package unnamed;

import java.time.Instant;

import org.jm01.euicc.PassportGate$Provider;

public final class PassportGate {
    public static volatile PassportGate$Provider defaultProvider = null;
    public static final PassportGate DEFAULT = new PassportGate(new PassportGateProvider(1));
    public volatile ExpiringToken cached = null;
    public long generation = 0;
    public final PassportGate$Provider provider;

    public PassportGate(PassportGateProvider provider) {
        this.provider = provider;
    }

    public final boolean isValid() {
        ExpiringToken token = cached;
        if (token != null && token.isValidAt(Instant.now())) {
            return true;
        }
        return false;
    }

    public final boolean refresh() {
        long l;
        ExpiringToken newToken = null;
        synchronized (this) {
            this.cached = null;
            l = ++this.generation;
        }
        // Verification runs outside the lock, and any exception counts as no token.
        try {
            newToken = this.provider.verify();
        } catch (Exception ignored) {
        }
        synchronized (this) {
            // A newer refresh started in the meantime, so this result is dropped and false is
            // returned.
            if (this.generation != l) {
                return false;
            }
            cached = newToken != null && newToken.isValidAt(Instant.now()) ? newToken : null;
            return isValid();
        }
    }
}
