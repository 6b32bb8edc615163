/*
 * Builds an action record from a drawable resource id, a title and a PendingIntent. The
 * constructor wraps the icon and works out its type. If the resolved type is 2, it copies the
 * resource id into iconType. Extras start as an empty Bundle, and the action is always enabled and
 * shows user interface.
 */
package unnamed;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

public final class ActionBuilder {
    public final PendingIntent actionIntent;
    public boolean enabled;
    public final Bundle extras;
    public IconHolder iconHolder;
    public int iconType;
    public final boolean showsUserInterface;
    public final CharSequence title;

    public ActionBuilder(int action_widget, String text_view_title, PendingIntent dismiss_call_action) {
        Bundle bundle = new Bundle();
        this.enabled = true;
        // A resource id of 0 means no icon, so iconHolder stays null and iconType keeps its
        // default of 0.
        this.iconHolder = action_widget == 0 ? null : IconHolder.fromResource(action_widget);
        IconHolder iconCompat = this.iconHolder;
        if (iconCompat != null) {
            int i = iconCompat.type;
            // A type of -1 means the holder wraps a platform Icon, so the type is read from that
            // Icon.
            if (i == -1) {
                if (Build.VERSION.SDK_INT >= 28) {
                    i = ((Icon) iconCompat.icon).getType();
                } else {
                    // Before API 28, getType is reached by reflection. Any lookup or invocation
                    // failure is logged and leaves the type at -1, so iconType is not set.
                    try {
                        i = ((Integer) Icon.class.getMethod("getType", new Class[0]).invoke((Icon) iconCompat.icon, new Object[0])).intValue();
                    } catch (IllegalAccessException e) {
                        Log.e("IconCompat", "Unable to get icon type " + iconCompat.icon, e);
                        i = -1;
                    } catch (InvocationTargetException e2) {
                        Log.e("IconCompat", "Unable to get icon type " + iconCompat.icon, e2);
                        i = -1;
                    } catch (NoSuchMethodException e3) {
                        Log.e("IconCompat", "Unable to get icon type " + iconCompat.icon, e3);
                        i = -1;
                    }
                }
            }
            if (i == 2) {
                this.iconType = iconCompat.getResId();
            }
        }
        this.title = Strings.toCharSequence(text_view_title);
        this.actionIntent = dismiss_call_action;
        this.extras = bundle;
        this.showsUserInterface = true;
        this.enabled = true;
    }
}
