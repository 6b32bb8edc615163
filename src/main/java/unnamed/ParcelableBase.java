/*
 * Empty abstract base that only marks subclasses as Parcelable. The subclasses supply the parcel
 * methods.
 */
package unnamed;

import android.os.Parcelable;

public abstract class ParcelableBase implements Parcelable {
}
