/*
 * Builds a J1 from the owner and the owner's view model store. It throws ClassCastException if
 * owner is not an f5.
 */
package unnamed;

public abstract class H1 {
    public static J1 a(D1 owner) {
        return new J1(owner, ((f5) owner).getViewModelStore());
    }
}
