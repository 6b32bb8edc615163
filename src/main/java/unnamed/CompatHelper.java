/*
 * Static wrappers around framework calls from newer Android API levels. Each method forwards its
 * arguments to a single platform call and does no version check of its own.
 */
package unnamed;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ServiceInfo;
import android.view.Window;

import java.util.concurrent.Executor;

import org.jm01.euicc.BleCardService;

public abstract class CompatHelper {
    public static boolean bindServiceCompat(Context context, Intent intent, ServiceConnection connection, int bindFlags, Executor executor) {
        // The Executor variant of bindService delivers the ServiceConnection callbacks on the
        // given executor.
        return context.bindService(intent, bindFlags, executor, connection);
    }

    public static void disableBubbles(Notification.Builder notification) {
        // Passing null clears any bubble metadata on the builder.
        notification.setBubbleMetadata(null);
    }

    public static void disableContextual(Notification.Action.Builder action) {
        action.setContextual(false);
    }

    public static void disableNavigationBarContrast(Window window) {
        // false tells the system it need not add its contrast scrim behind the navigation bar; the
        // status-bar method below does the same for the status bar.
        window.setNavigationBarContrastEnforced(false);
    }

    public static void disableStatusBarContrast(Window window) {
        window.setStatusBarContrastEnforced(false);
    }

    public static void setSystemContextualActions(Notification.Builder notification, boolean allow) {
        notification.setAllowSystemGeneratedContextualActions(allow);
    }

    public static void startForegroundConnected(BleCardService service, Notification notification) {
        // Both start methods use notification id 99, so the foreground notification is the same
        // one either way. This one declares the microphone type in addition to connected-device.
        service.startForeground(99, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }

    public static void startForegroundDefault(BleCardService service, Notification notification) {
        service.startForeground(99, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
    }
}
