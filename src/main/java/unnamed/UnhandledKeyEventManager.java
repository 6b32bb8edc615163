/*
 * Keeps one manager per root view, stored in that view's tag, and walks a view tree to find a view
 * for an unhandled key event. The walk only continues through views found in viewsWithListeners,
 * tries children from last to first, and then falls back to the view's own listener list.
 */
package unnamed;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class UnhandledKeyEventManager {
    public static final ArrayList pending = new ArrayList<>();
    public WeakHashMap viewsWithListeners = null;
    public SparseArray listenersByKey = null;
    public WeakReference focusedView = null;

    /**
     * The manager is created on first use and cached in the root's tag, so later calls on the same
     * root return the same instance.
     */
    public static UnhandledKeyEventManager getInstance(View root) {
        UnhandledKeyEventManager manager = (UnhandledKeyEventManager) root.getTag(R.id.tag_unhandled_key_event_manager);
        if (manager == null) {
            manager = new UnhandledKeyEventManager();
            root.setTag(R.id.tag_unhandled_key_event_manager, manager);
        }
        return manager;
    }

    /**
     * Returns null when the map is unset or doesn't contain keyView. Children are checked in
     * reverse index order, so the child drawn last is tried first.
     */
    public final View findHandledView(View keyView) {
        WeakHashMap views = viewsWithListeners;
        if (views == null || !views.containsKey(keyView)) {
            return null;
        }

        if (keyView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) keyView;
            for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
                View view = findHandledView(viewGroup.getChildAt(i));
                if (view != null) {
                    return view;
                }
            }
        }
        notifyUnhandled(keyView);
        return null;
    }

    public static void notifyUnhandled(View v) {
        // Listeners live in an ArrayList under the view's tag, and only the last one is looked at.
        // An absent or empty list does nothing.
        ArrayList listeners = (ArrayList) v.getTag(R.id.tag_unhandled_key_listeners);
        if (listeners != null) {
            int last = listeners.size() - 1;
            if (last >= 0) {
                Util.failCast(listeners.get(last));
                throw null;
            }
        }
    }
}
