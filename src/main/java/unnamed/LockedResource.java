/*
 * Holds a `CardLock`. `close` enters this object's monitor, reentrantly twice, then the lock's
 * monitor, and releases them at once. The call therefore waits until no other thread holds either
 * monitor.
 */
package unnamed;

import java.util.UUID;

public final class LockedResource implements AutoCloseable {
    public final CardLock resource;

    public LockedResource(final ProfileSupplier profile, final CardLock resource) {
        // the generated ids are not kept
        UUID.randomUUID().toString();
        UUID.randomUUID().toString();
        UUID.randomUUID().toString();
        UUID.randomUUID().toString();

        this.resource = resource;
    }

    @Override
    public final void close() {
        synchronized (this) {
            synchronized (this) {
                synchronized (resource) {

                }
            }
        }
    }
}
