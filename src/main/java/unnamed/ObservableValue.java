/*
 * Holds a value with an observer registry and dispatch flags. The data and pendingData fields
 * start as the shared UNSET sentinel, which is compared by identity, so "never set" stays distinct
 * from a stored null.
 */
package unnamed;

import androidx.arch.core.executor.ArchTaskExecutor;

public abstract class ObservableValue {
    public Object value;
    public final ObserverRegistry observers = new ObserverRegistry();
    public volatile Object data;
    public volatile Object pendingData;
    public boolean inDispatch;
    public boolean redispatch;
    public static final Object UNSET = new Object();

    public ObservableValue() {
        data = UNSET;
        pendingData = data;
    }

    /**
     * Throws IllegalStateException unless ArchTaskExecutor reports the current thread as the main
     * thread.
     */
    public static void assertMainThread() {
        if (!ArchTaskExecutor.getInstance().isMainThread()) {
            throw new IllegalStateException("Cannot invoke setValue on a background thread");
        }
    }
}
