/*
 * Holds a fragment host and, on updateFragment, calls U on the host's l field; only a
 * FragmentActivityHost is accepted.
 */
package unnamed;

import androidx.fragment.app.h;

public final class FragmentUpdateRunner {
    public final h host;

    public FragmentUpdateRunner(FragmentActivityHost host) {
        this.host = host;
    }

    public final void updateFragment() {
        host.l.U();
    }
}
