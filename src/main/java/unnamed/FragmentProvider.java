package unnamed;

import androidx.fragment.app.f;

public abstract class FragmentProvider {
    public abstract f findFragment(String str);

    public abstract boolean isHostAlive();
}
