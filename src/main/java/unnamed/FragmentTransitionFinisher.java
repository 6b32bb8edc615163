/*
 * Finishes a transaction's fragment transitions. It clears the enter-transition listener on each
 * fragment in record.a's list d, and starts postponed enter transitions when transitionCount is
 * positive. It then calls record.a.h with the transaction, allowTransition, whether nothing was
 * started, and true.
 */
package unnamed;

public final class FragmentTransitionFinisher implements EnterTransitionListener {

    public final boolean allowTransition;
    public int transitionCount;
    public final androidx.fragment.app.a transaction;

    public FragmentTransitionFinisher(androidx.fragment.app.a transaction, boolean allowTransition) {
        this.allowTransition = allowTransition;
        this.transaction = transaction;
    }

    public final void finishTransition() {
        // Decided once, before the loop. With a count of zero, postponed fragments are left as
        // they are and h receives true as its third argument.
        boolean startPostponed = transitionCount > 0;
        androidx.fragment.app.a record = transaction;
        androidx.fragment.app.j fragmentManager = record.a;
        int size = fragmentManager.d.size();
        int i2 = 0;
        while (i2 < size) {
            androidx.fragment.app.f fragment = (androidx.fragment.app.f) fragmentManager.d.get(i2);
            // The listener is cleared on every fragment, postponed or not.
            fragment.setOnStartEnterTransitionListener((EnterTransitionListener) null);
            if (startPostponed && fragment.isPostponed()) {
                fragment.startPostponedEnterTransition();
            }
            i2++;
        }

        record.a.h(record, allowTransition, !startPostponed, true);
    }
}
