/*
 * Abstract Activity base combining ComponentOwner and LifecycleHost, adding no members.
 */
package unnamed;

import android.app.Activity;

public abstract class OwnerActivity extends Activity implements ComponentOwner, LifecycleHost {

}
