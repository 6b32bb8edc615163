/*
 * ListMatcher that hands the given record and pop-flag lists to fragmentManager.V, along with
 * popId and flags, unless a guard vetoes the call.
 */
package unnamed;

import java.util.ArrayList;

public final class BackStackPopAction implements ListMatcher {

    public final androidx.fragment.app.j fragmentManager;
    public final int popId;
    public final int flags;

    public BackStackPopAction(androidx.fragment.app.j fragmentManager, int popId) {
        this.fragmentManager = fragmentManager;
        this.popId = popId;
        // flags is always 1 for instances built by this constructor.
        this.flags = 1;
    }

    @Override
    public final boolean matches(ArrayList records, ArrayList isRecordPop) {
        androidx.fragment.app.j fragmentManager2 = fragmentManager;
        androidx.fragment.app.f fragment = fragmentManager2.o;
        int id2 = popId;
        // A negative popId, with a non-null o whose child provider is alive, makes matches return
        // false without calling V.
        if (fragment != null && id2 < 0) {
            FragmentProvider childFragmentManager = fragment.peekChildFragmentManager();
            if (childFragmentManager != null && childFragmentManager.isHostAlive()) {
                return false;
            }
        }
        return fragmentManager2.V(records, isRecordPop, id2, flags);
    }
}
