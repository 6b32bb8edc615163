package unnamed;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;

/**
 * A notification action with an optional icon, a title and the intent sent when it is chosen.
 */
public final class NotificationAction {

	public boolean showsUserInterface;
	public CompatIcon iconHolder;
	// Icon resource for this action, if the icon is a resource icon.
	public int iconRes;
	public final CharSequence title;
	public final PendingIntent actionIntent;
	public final Bundle extras;
	public final boolean allowGeneratedReplies;

	public NotificationAction(int resIcon, String title, PendingIntent pendingIntent) {
		CompatIcon icon;
		// A resource id of 0 means no icon, so the holder stays null and iconRes stays 0.
		if (resIcon == 0) {
			icon = null;
		} else {
			icon = CompatIcon.ofResource(resIcon);
		}
		Bundle extras = new Bundle();
		this.showsUserInterface = true;
		this.iconHolder = icon;
		if (icon != null) {
			int type = icon.type;
			if (type == -1) {
				// The holder wraps a platform icon; ask the platform for its type.
				Icon platformIcon = (Icon) icon.data;
				// Below API 28 getType is reached by reflection; any failure leaves the type at
				// -1, so iconRes is not set.
				if (Build.VERSION.SDK_INT >= 28) {
					type = platformIcon.getType();
				} else {
					try {
						type = (Integer) platformIcon.getClass().getMethod("getType").invoke(platformIcon);
					} catch (IllegalAccessException e) {
						Log.e("IconCompat", "Unable to get icon type " + platformIcon, e);
						type = -1;
					} catch (InvocationTargetException e) {
						Log.e("IconCompat", "Unable to get icon type " + platformIcon, e);
						type = -1;
					} catch (NoSuchMethodException e) {
						Log.e("IconCompat", "Unable to get icon type " + platformIcon, e);
						type = -1;
					}
				}
			}
			// Only resource icons (type 2) record iconRes, which is the only icon data the car
			// extension bundle carries.
			if (type == 2) {
				this.iconRes = icon.getResId();
			}
		}
		// Titles longer than 5120 characters are cut to the first 5120.
		this.title = NotificationBuilder.truncateText(title);
		this.actionIntent = pendingIntent;
		this.extras = extras;
		this.allowGeneratedReplies = true;
		this.showsUserInterface = true;
	}
}
