/*
 * Ensures the given ViewModelStoreHolder holds a LoaderStore under the default-key scheme,
 * creating one with an empty loader map when none is stored. It also renders a LoaderManager-style
 * description of itself and its owner.
 */
package unnamed;

public final class LoaderViewModelFactory extends ViewModelBase {
    public final LoaderHost owner;

    public LoaderViewModelFactory(LoaderHost owner, ViewModelStoreHolder viewModelStore) {
        this.owner = owner;
        String canonicalName = LoaderStore.class.getCanonicalName();
        // A null canonical name means the store key below cannot be formed, so construction stops
        // here.
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        Class<LoaderStore> modelClass = LoaderStore.class;
        String key = "androidx.lifecycle.ViewModelProvider.DefaultKey" + ":" + canonicalName;
        LoaderStore existing = (LoaderStore) viewModelStore.storeMap.get(key);

        // An existing LoaderStore is reused untouched; only an absent entry leads to a fresh
        // store.
        if (!modelClass.isInstance(existing)) {
            LoaderStore viewModel = new LoaderStore();
            IntKeyedArray loaders = new IntKeyedArray();
            // Smallest power-of-two allocation (less 12 header bytes) that fits 40 bytes, i.e. 10 ints
            int shift = 4;
            int bytes;
            // Trace: shift 4 gives 4 bytes, 5 gives 20 and 6 gives 52, the first value of at least
            // 40, so the capacity below is 52 / 4 = 13 slots. If shift reached 32, bytes would
            // stay 40.
            while (true) {
                bytes = 40;
                if (shift >= 32) {
                    break;
                }
                bytes = (1 << shift) - 12;
                if (40 <= bytes) {
                    break;
                }
                shift++;
            }
            int capacity = bytes / 4;
            loaders.keys = new int[capacity];
            loaders.values = new Object[capacity];
            loaders.size = 0;
            viewModel.loaders = loaders;
            LoaderStore previous = (LoaderStore) viewModelStore.storeMap.put(key, viewModel);
            // A store that was replaced is cleared so its loaders do not outlive it.
            if (previous != null) {
                previous.clear();
            }
        }
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder(128);
        // The output reads "LoaderManager{" followed by the identity hash in hex, " in ", the
        // owner's identity and "}}".
        sb.append("LoaderManager").append("{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        sb.append(" in ");
        SimCatUtils.appendIdentity(owner, sb);
        sb.append("}}");
        return sb.toString();
    }
}
