/*
 * Empties a pool list by nulling each slot below size, so the array drops its references, then
 * resets size and the garbage flag.
 */
package unnamed;

public final class PoolCleaner {
  public ObjectList pool;

  public void clear() {
    ObjectList list = pool;
    if (list.count() > 0) {
      Object item = list.get(0);
      // clearing a non-empty pool fails
      Strings2.reportLeak(item);
      throw null;
    }
    int size = list.size;
    Object[] values = list.values;
    for (int i = 0; i < size; i++) {
      values[i] = null;
    }
    list.size = 0;
    list.garbage = false;
  }
}
