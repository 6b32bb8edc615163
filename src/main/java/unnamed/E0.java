/*
 * Exposes J0's view lifecycle as a LifecycleOwner, creating the registry on first request and
 * reusing it afterwards.
 */
package unnamed;

public final class E0 implements LifecycleOwner {
    public final J0 a;

    public E0(J0 a) {
        this.a = a;
    }

    @Override
    public final Lifecycle getLifecycle() {
        if (this.a.mViewLifecycleRegistry == null) {
            this.a.mViewLifecycleRegistry = new LifecycleRegistry(this.a.mViewLifecycleOwner);
        }
        return this.a.mViewLifecycleRegistry;
    }
}
