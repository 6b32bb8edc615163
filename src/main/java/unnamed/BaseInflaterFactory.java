/*
 * Activity base that doubles as a LayoutInflater.Factory2, whose subclasses report whether their
 * factory applies.
 */
package unnamed;

import android.view.LayoutInflater;

public abstract class BaseInflaterFactory extends BaseActivity implements LayoutInflater.Factory2 {
    public abstract boolean usesCustomFactory();
}
