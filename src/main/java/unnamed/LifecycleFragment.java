/*
 * Platform fragment that passes its host activity's lifecycle callbacks to the activity's
 * LifecycleRegistry as LifecycleEvent values. Each callback calls super first and then sends the
 * event, so the event follows the platform state change. ON_CREATE is sent from onActivityCreated,
 * once the activity exists.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

public final class LifecycleFragment extends Fragment {
    public static final int INITIAL_STATE;

    public LifecycleFragment() {
    }

    @Override
    public final void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        dispatchLifecycle(LifecycleEvent.ON_CREATE);
    }

    @Override
    public final void onStart() {
        super.onStart();
        dispatchLifecycle(LifecycleEvent.ON_START);
    }

    @Override
    public final void onResume() {
        super.onResume();
        dispatchLifecycle(LifecycleEvent.ON_RESUME);
    }

    @Override
    public final void onPause() {
        super.onPause();
        dispatchLifecycle(LifecycleEvent.ON_PAUSE);
    }

    @Override
    public final void onStop() {
        super.onStop();
        dispatchLifecycle(LifecycleEvent.ON_STOP);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        dispatchLifecycle(LifecycleEvent.ON_DESTROY);
    }

    public final void dispatchLifecycle(LifecycleEvent event) {
        // Does nothing when the fragment has no activity or when the host's lifecycle is not a
        // LifecycleRegistry.
        Activity activity = getActivity();
        if (activity instanceof LifecycleOwner) {
            LifecycleOwnerBase lifecycle = ((LifecycleOwner) activity).getLifecycle();
            if (lifecycle instanceof LifecycleRegistry) {
                ((LifecycleRegistry) lifecycle).handleLifecycleEvent(event);
            }
        }
    }

    /**
     * The argument is ignored, so this behaves like the no-argument constructor.
     */
    public LifecycleFragment(int initialState) {
    }

    static {
        INITIAL_STATE = 0;
    }
}
