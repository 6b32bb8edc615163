/*
 * Declares getViewModelStore for objects that expose a ViewModelStoreHolder.
 */
package unnamed;

public interface ViewModelStoreOwner {
    ViewModelStoreHolder getViewModelStore();
}
