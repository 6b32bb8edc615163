/*
 * Abstract factory method that takes a manager object and a class name.
 */
package unnamed;

public abstract class FragmentFactoryBase {
    public abstract androidx.fragment.app.a createFragment(androidx.fragment.app.f fragmentManager, String className);
}
