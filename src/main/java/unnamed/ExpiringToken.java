/*
 * Token paired with its expiry; it counts as valid only when non-blank and expiring strictly after
 * the given instant.
 */
package unnamed;

import java.time.Instant;

public final class ExpiringToken {
  public final String token;
  public final Instant expiresAt;

  public ExpiringToken(String token, Instant expiresAt) {
    this.token = token;
    this.expiresAt = expiresAt;
  }

  public boolean isValidAt(Instant now) {
    return token != null && !token.trim().isEmpty()
        && expiresAt != null && expiresAt.isAfter(now);
  }
}
