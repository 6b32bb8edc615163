/*
 * Static helper registering a BackCallbackAdapter on an OnBackInvokedDispatcher, a platform type
 * available from Android 13 (API 33).
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public abstract class BackCallbackCompat {
  // Registers the callback with the default priority (0).
  public static void registerCallback(OnBackInvokedDispatcher dispatcher, BackCallbackAdapter callback) {
    dispatcher.registerOnBackInvokedCallback(0, callback);
  }
}
