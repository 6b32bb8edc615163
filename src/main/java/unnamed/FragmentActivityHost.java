/*
 * Adapts a FragmentActivity to the h host type. View lookups go through the activity, and the host
 * reports whether the activity's window has a decor view yet.
 */
package unnamed;

import android.view.View;
import android.view.Window;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.h;

public final class FragmentActivityHost extends h {
    public final FragmentActivity activity;

    public FragmentActivityHost(FragmentActivity fragmentActivity) {
        super(fragmentActivity);
        this.activity = fragmentActivity;
    }

    @Override // androidx.fragment.app.h
    public final View m0(int i) {
        return this.activity.findViewById(i);
    }

    @Override // androidx.fragment.app.h
    public final boolean n0() {
        Window window = this.activity.getWindow();
        // Stays false until both the window and its decor view exist; peekDecorView only checks
        // and never forces the decor view to be created.
        return (window == null || window.peekDecorView() == null) ? false : true;
    }
}
