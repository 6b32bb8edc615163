/*
 * Wraps a LockHandle so that try-with-resources can call close(), which briefly takes and drops
 * the handle's monitor, waiting for any current holder.
 */
package unnamed;

import java.util.UUID;

public final class ScopedLock implements AutoCloseable {
  public final CardLock handle;

  public ScopedLock(ProfileLoader rotator, CardLock handle) {
    UUID.randomUUID().toString();
    UUID.randomUUID().toString();
    UUID.randomUUID().toString();
    UUID.randomUUID().toString();
    this.handle = handle;
  }

  @Override
  public void close() {
    synchronized (this) {
      synchronized (this) {
        // waits until no other thread holds the handle's monitor
        synchronized (handle) {
        }
      }
    }
  }
}
