/*
 * Static wrappers over notification, foreground-service and service-binding calls, each forwarding
 * its arguments to one Android API. Both foreground helpers use notification id 99, so calling one
 * after the other reuses the same ongoing notification while changing the declared service types.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import java.util.concurrent.Executor;

import org.jm01.euicc.BleCardService;

public abstract class ServiceCompatHelper {
    public static void disableContextualActions(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }

    public static void clearBubbleMetadata(Notification.Builder builder) {
        // Null clears any bubble metadata set earlier on this builder.
        builder.setBubbleMetadata(null);
    }

    public static void setContextualActionsAllowed(Notification.Builder builder, boolean allowed) {
        builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    // 16 = connectedDevice foreground service type.
    public static void startConnectedDeviceForeground(BleCardService service, Notification notification) {
        service.startForeground(99, notification, 16);
    }

    /**
     * Reorders the arguments for Context.bindService(intent, flags, executor, connection), so
     * connection callbacks run on the given executor; the result is bindService's own return
     * value.
     */
    public static boolean bindServiceSafely(Context context, Intent intent, ServiceConnection connection, int flags, Executor executor) {
        return context.bindService(intent, flags, executor, connection);
    }

    // 144 = connectedDevice | microphone foreground service types.
    public static void startForegroundWithExtraType(BleCardService service, Notification notification) {
        service.startForeground(99, notification, 144);
    }
}
