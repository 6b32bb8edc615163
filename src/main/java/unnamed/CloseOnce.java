/*
 * compareAndSet lets only the first close on an instance act; that call sets the class-wide
 * sharedClosed flag to false, and later closes do nothing.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CloseOnce implements AutoCloseable {
    public static final AtomicBoolean sharedClosed = new AtomicBoolean();
    public final AtomicBoolean closed = new AtomicBoolean();

    @Override
    public final void close() {
        if (this.closed.compareAndSet(false, true)) {
            sharedClosed.set(false);
        }
    }
}
