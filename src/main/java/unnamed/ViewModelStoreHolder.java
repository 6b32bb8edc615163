/*
 * Wraps one mutable HashMap, the store returned by ViewModelStoreOwner.getViewModelStore().
 */
package unnamed;

import java.util.HashMap;

public final class ViewModelStoreHolder {
    public final HashMap storeMap = new HashMap();
}
