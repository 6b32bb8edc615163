package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Builds a platform notification with title, text, actions, car extension actions and an
 * optional big text style.
 */
public final class NotificationBuilder {
	public final Context context;
	public final Notification notification;
	public CharSequence contentTitle;
	public PendingIntent contentIntent;
	public CharSequence contentText;
	public String channelId;
	public Bundle extras;
	public final ArrayList<NotificationAction> actions = new ArrayList<>();
	// Actions published only through the car extension bundle.
	public final ArrayList<NotificationAction> carActions = new ArrayList<>();
	/**
	 * When set, the build adds a big text style whose text is style.activity.
	 */
	public ProfileActionHandler style;
	public final boolean showWhen;
	public boolean localOnly;
	public int priority;
	public final ArrayList<String> people;
	public final boolean allowSystemGeneratedContextualActions;

	/**
	 * Constructor.
	 *
	 * <p>Automatically sets the when field to {@link System#currentTimeMillis()
	 * System.currentTimeMillis()} and the audio stream to the {@link Notification#STREAM_DEFAULT}.
	 *
	 * @param context The {@link Context Context} used to create the platform builder.
	 */
	public NotificationBuilder(Context context) {
		showWhen = true;
		localOnly = false;
		// Set defaults to match the defaults of a Notification
		notification = new Notification();
		this.context = context;
		channelId = null;
		notification.when = System.currentTimeMillis();
		notification.audioStreamType = Notification.STREAM_DEFAULT;
		priority = Notification.PRIORITY_DEFAULT;
		people = new ArrayList<>();
		allowSystemGeneratedContextualActions = true;
	}

	/**
	 * Set the time that the event occurred.  Notifications in the panel are sorted by this time.
	 */
	public void setWhen(long when) {
		notification.when = when;
	}

	/**
	 * Set the small icon resource, which will be used to represent the notification in the status
	 * bar.
	 *
	 * @param icon A resource ID in the application's package of the drawable to use.
	 */
	public void setSmallIcon(int icon) {
		notification.icon = icon;
	}

	/**
	 * Set the title (first row) of the notification, in a standard notification.
	 */
	public void setContentTitle(String title) {
		contentTitle = truncateText(title);
	}

	/**
	 * Set the text (second row) of the notification, in a standard notification.
	 */
	public void setContentText(String text) {
		contentText = truncateText(text);
	}

	/**
	 * Supply a {@link PendingIntent} to be sent when the notification is clicked.
	 */
	public void setContentIntent(PendingIntent intent) {
		contentIntent = intent;
	}

	/**
	 * Supply text that will be displayed in the status bar as the notification is added.
	 */
	public void setTicker(String ticker) {
		notification.tickerText = truncateText(ticker);
	}

	/**
	 * Set whether this notification should not bridge to other devices.
	 */
	public void setLocalOnly() {
		localOnly = true;
	}

	/**
	 * Setting this flag will make it so the notification is automatically canceled when the user
	 * clicks it in the panel.
	 */
	public void setAutoCancel2() {
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
	}

	/**
	 * Set the maximum priority for this notification.
	 */
	public void setHighPriority() {
		priority = Notification.PRIORITY_MAX;
	}

	/**
	 * Add an action to this notification. Actions are typically displayed by the system as a button
	 * adjacent to the notification content.
	 */
	public void addAction(int icon,String title,PendingIntent intent){
		actions.add(new NotificationAction(icon,title,intent));
	}

	/**
	 * Add rich notification style.
	 */
	public void setStyle(ProfileActionHandler style) {
		// The back-reference is set before the recursive call; that call finds the same style and
		// returns at once. Passing null clears the style.
		if (NotificationBuilder.this.style != style) {
			NotificationBuilder.this.style = style;
			if (NotificationBuilder.this.style != null
					&& (NotificationBuilder) NotificationBuilder.this.style.cardState != NotificationBuilder.this) {
				NotificationBuilder.this.style.cardState = NotificationBuilder.this;
				setStyle(NotificationBuilder.this.style);
			}
		}
	}

	/**
	 * Sets which notification channel this notification should be posted to.
	 *
	 * @param channelId The id of this notification's channel
	 */
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	/**
	 * Apply all settings and return a new Notification object.
	 *
	 * @return A Notification object that can be put to the
	 * {@link android.app.NotificationManager NotificationManager}.
	 */
	public Notification buildNotification() {
		new ArrayList<>();
		Bundle compatExtras = new Bundle();
		Notification.Builder builder =
				new Notification.Builder(context, channelId);
		Notification n = notification;
		// Fields set on the notification object are copied here; the rest keep the defaults of a
		// new Notification.
		builder.setWhen(n.when)
				.setSmallIcon(n.icon, n.iconLevel)
				.setContent(n.contentView)
				.setTicker(n.tickerText, null)
				.setVibrate(n.vibrate)
				.setLights(n.ledARGB, n.ledOnMS, n.ledOffMS)
				// set the ongoing bit
				.setOngoing((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
				.setOnlyAlertOnce((n.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0)
				.setAutoCancel((n.flags & Notification.FLAG_AUTO_CANCEL) != 0)
				.setDefaults(n.defaults)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setContentInfo(null)
				.setContentIntent(contentIntent)
				.setDeleteIntent(n.deleteIntent)
				.setFullScreenIntent(null,
						(n.flags & Notification.FLAG_HIGH_PRIORITY) != 0)
				.setLargeIcon((Bitmap) null)
				.setNumber(0)
				.setProgress(0, 0, false);

		builder.setSubText(null)
				.setUsesChronometer(false)
				.setPriority(priority);

		// A null holder is rebuilt from iconRes. Type -1 passes the platform icon through. Types 1
		// to 5 are converted, and any other type throws and fails the whole build.
		for (NotificationAction action : actions) {
			if (action.iconHolder == null && action.iconRes != 0) {
				action.iconHolder = CompatIcon.ofResource(action.iconRes);
			}
			CompatIcon iconHolder = action.iconHolder;
			Icon icon;
			if (iconHolder == null) {
				icon = null;
			} else if (iconHolder.type == -1) {
				// The holder already wraps a platform icon.
				icon = (Icon) iconHolder.data;
			} else {
				switch (iconHolder.type) {
					case 1:
						icon = Icon.createWithBitmap((Bitmap) iconHolder.data);
						break;
					case 2:
						icon = Icon.createWithResource(iconHolder.getResPackage(), iconHolder.intValue);
						break;
					case 3:
						icon = Icon.createWithData((byte[]) iconHolder.data, iconHolder.intValue, 0);
						break;
					case 4:
						icon = Icon.createWithContentUri((String) iconHolder.data);
						break;
					case 5:
						icon = Icon.createWithAdaptiveBitmap((Bitmap) iconHolder.data);
						break;
					default:
						throw new IllegalArgumentException("Unknown type");
				}
				PorterDuff.Mode tintMode = iconHolder.tintMode;
				// Tint mode is applied only when it differs from the default.
				if (tintMode != CompatIcon.DEFAULT_TINT_MODE) {
					icon.setTintMode(tintMode);
				}
			}
			Notification.Action.Builder actionBuilder = new Notification.Action.Builder(
					icon, action.title, action.actionIntent);
			Bundle actionExtras;
			if (action.extras != null) {
				// The action's extras are copied so the keys added below never change the action's
				// own bundle.
				actionExtras = new Bundle(action.extras);
			} else {
				actionExtras = new Bundle();
			}
			actionExtras.putBoolean("android.support.allowGeneratedReplies",
					action.allowGeneratedReplies);
			actionBuilder.setAllowGeneratedReplies(action.allowGeneratedReplies);
			// Semantic action 0 is always written to the extras; the platform setters are called
			// only on API 28 and 29 and above.
			actionExtras.putInt("android.support.action.semanticAction",
					0);
			if (Build.VERSION.SDK_INT >= 28) {
				Api28Calls.setSemanticAction(actionBuilder);
			}
			if (Build.VERSION.SDK_INT >= 29) {
				Api29Calls.setContextual(actionBuilder);
			}
			actionExtras.putBoolean("android.support.action.showsUserInterface",
					action.showsUserInterface);
			actionBuilder.addExtras(actionExtras);
			builder.addAction(actionBuilder.build());
		}

		if (extras != null) {
			compatExtras.putAll(extras);
		}
		builder.setShowWhen(showWhen);
		builder.setLocalOnly(localOnly)
				.setGroup(null)
				.setGroupSummary(false)
				.setSortKey(null);
		builder.setCategory(null)
				.setColor(0)
				.setVisibility(0)
				.setPublicVersion(null)
				.setSound(n.sound, n.audioAttributes);

		for (String person : people) {
			builder.addPerson(person);
		}
		// Car actions go under "android.car.EXTENSIONS" then "invisible_actions", keyed by list
		// position. For example, two actions get keys "0" and "1". An existing car bundle in
		// extras is reused, but its invisible actions are replaced. This writes into the extras
		// field itself, so later builds see the change.
		if (carActions.size() > 0) {
			if (extras == null) {
				extras = new Bundle();
			}
			Bundle carExtras = extras.getBundle("android.car.EXTENSIONS");
			if (carExtras == null) {
				carExtras = new Bundle();
			}

			Bundle invisibleActions = new Bundle();
			for (int i = 0; i < carActions.size(); i++) {
				String id = Integer.toString(i);
				NotificationAction action = carActions.get(i);
				// Only the resource id is stored; actions without a resource icon store 0.
				int iconResId = action.iconRes;

				Bundle actionBundle = new Bundle();
				actionBundle.putInt("icon", iconResId);
				actionBundle.putCharSequence("title", action.title);
				actionBundle.putParcelable("actionIntent", action.actionIntent);
				Bundle mappedExtras;
				if (action.extras != null) {
					mappedExtras = new Bundle(action.extras);
				} else {
					mappedExtras = new Bundle();
				}
				mappedExtras.putBoolean("android.support.allowGeneratedReplies",
						action.allowGeneratedReplies);
				actionBundle.putBundle("extras", mappedExtras);
				actionBundle.putParcelableArray("remoteInputs", null);
				actionBundle.putBoolean("showsUserInterface",
						action.showsUserInterface);
				actionBundle.putInt("semanticAction", 0);
				invisibleActions.putBundle(id, actionBundle);
			}
			carExtras.putBundle("invisible_actions", invisibleActions);
			if (extras == null) {
				extras = new Bundle();
			}
			extras.putBundle("android.car.EXTENSIONS", carExtras);
			compatExtras.putBundle("android.car.EXTENSIONS", carExtras);
		}
		// Extras may still be null here when none were set and there are no car actions.
		builder.setExtras(extras)
				.setRemoteInputHistory((CharSequence[]) null);
		builder.setBadgeIconType(0)
				.setShortcutId(null)
				.setTimeoutAfter(0L)
				.setGroupAlertBehavior(0);
		// With a channel id, sound, defaults, lights and vibration are cleared because the channel
		// decides them.
		if (!TextUtils.isEmpty(channelId)) {
			builder.setSound(null)
					.setDefaults(0)
					.setLights(0, 0, 0)
					.setVibrate(null);
		}
		if (Build.VERSION.SDK_INT >= 29) {
			Api29Calls.setAllowSystemGeneratedContextualActions(builder, allowSystemGeneratedContextualActions);
			Api29Calls.setBubbleMetadata(builder);
		}
		if (style != null) {
			// The style attaches itself to the builder, so it must come before build.
			new Notification.BigTextStyle(builder)
					.setBigContentTitle(null)
					.bigText((CharSequence) style.activity);
		}
		Notification notif = builder.build();
		if (style != null) {
			Bundle notificationExtras = notif.extras;
		}
		return notif;
	}

	/** Getting excessively long Strings from Notifications can cause system problems. */
	private static final int MAX_CHARSEQUENCE_LENGTH = 1024 * 5;

	/** Ensures Notification text is shorter than the platform's limit even at creation time. */
	public static CharSequence truncateText(String text) {
		if (text == null) {
			return text;
		}
		return text.length() > MAX_CHARSEQUENCE_LENGTH
				? text.subSequence(0, MAX_CHARSEQUENCE_LENGTH) : text;
	}
}
