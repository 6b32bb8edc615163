/*
 * Holds the state of an observable value, with `data` and `version` both starting at the `NOT_SET`
 * sentinel. `assertMainThread` throws unless `ArchTaskExecutor` reports the main thread.
 */
package unnamed;

import androidx.arch.core.executor.ArchTaskExecutor;

public abstract class LiveDataBase {
    /**
     * Compared by identity, so no real value can be mistaken for "unset".
     */
    public static final Object NOT_SET = new Object();

    public Object pendingData;
    public boolean dispatching;
    public boolean dispatchInvalidated;
    public final ObserverSet observers = new ObserverSet();
    public volatile Object data;
    public volatile Object version = data = NOT_SET;

    public static void assertMainThread() {
        if (!ArchTaskExecutor.getInstance().isMainThread()) {
            throw new IllegalStateException("Cannot invoke setValue on a background thread");
        }
    }
}
