/*
 * Tracks a lifecycle state for an owner that is held only weakly. Events map to states through
 * handleEvent, which then calls setCurrentState. The state field is always updated, but the
 * dispatch step guards against re-entry and is skipped once the owner is collected.
 */
package unnamed;

import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class LifecycleRegistry extends LifecycleOwnerBase {
    public final WeakReference owner;
    public final ObserverMap registry;
    public boolean handlingEvent;
    public State state;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.registry = new ObserverMap();
        new HashMap<>();
        this.handlingEvent = false;
        new ArrayList<State>();
        this.owner = new WeakReference(owner);
        this.state = State.INITIALIZED;
    }

    /**
     * Example: ON_STOP maps to CREATED and ON_PAUSE maps to STARTED, so moving downward reuses the
     * same states as moving upward.
     */
    public void handleEvent(LifecycleEvent lifecycleEvent) {
        State state;
        switch (lifecycleEvent) {
            case ON_CREATE:
            case ON_STOP: {
                state = State.CREATED;
                break;
            }
            case ON_START:
            case ON_PAUSE: {
                state = State.STARTED;
                break;
            }
            case ON_RESUME: {
                state = State.RESUMED;
                break;
            }
            case ON_DESTROY: {
                state = State.DESTROYED;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unexpected event value " + lifecycleEvent);
            }
        }
        this.setCurrentState(state);
    }

    public void setCurrentState(State state) {
        // Setting the same state again does nothing.
        if (this.state == state) {
            return;
        }

        this.state = state;
        // A nested call made while handling only records the new state and returns without
        // dispatching.
        if (this.handlingEvent) {
            return;
        }
        this.handlingEvent = true;

        LifecycleOwner owner = (LifecycleOwner) this.owner.get();
        // A collected owner only logs a warning. The state has still changed.
        if (owner == null) {
            Log.w("LifecycleRegistry", "LifecycleOwner is garbage collected, you shouldn\'t try dispatch new events from it.");
        } else {
            ObserverMap observerMap = this.registry;
            observerMap.getClass();
        }
        this.handlingEvent = false;
    }
}
