/*
 * Mutable holder with two parallel groups of fragment, added flag and transaction, and no methods
 * of its own.
 */
package unnamed;

public final class FragmentTransactionState {
  public androidx.fragment.app.f firstFragment;
  public boolean firstAdded;
  public androidx.fragment.app.a firstTransaction;
  public androidx.fragment.app.f secondFragment;
  public boolean secondAdded;
  public androidx.fragment.app.a secondTransaction;
}
