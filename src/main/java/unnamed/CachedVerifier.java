/*
 * Holds the latest verified token from one provider; refresh clears it first, so isValid is false
 * until a call stores a result, and bumps a generation so only the newest concurrent call may
 * store.
 */
package unnamed;

import java.time.Instant;

import org.jm01.euicc.PassportGate$Provider;

public final class CachedVerifier {
  public static final CachedVerifier shared = new CachedVerifier(new PassportGateProvider(3));
  public static volatile PassportGate$Provider defaultProvider;

  public final PassportGate$Provider provider;
  public volatile ExpiringToken cached;
  public long generation;

  public CachedVerifier(PassportGateProvider provider) { this.provider = provider; }
  public boolean isValid() {
    ExpiringToken current = cached;
    return current != null && current.isValidAt(Instant.now());
  }

  public boolean refresh() {
    long current;
    synchronized (this) { cached = null; current = ++generation; }
    ExpiringToken result = null;
    // The provider runs outside the lock so slow verification does not block isValid or other
    // refreshes; any exception counts as no token.
    try { result = provider.verify(); } catch (Exception ignored) { result = null; }
    synchronized (this) {
      // A newer refresh has started; its result wins.
      if (generation != current) return false;
      cached = result != null && result.isValidAt(Instant.now()) ? result : null;
      return isValid();
    }
  }
}
