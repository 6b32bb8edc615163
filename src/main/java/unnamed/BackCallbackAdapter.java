/*
 * Adapts a Runnable to the platform OnBackInvokedCallback (Android 13, API 33), so a back gesture
 * runs it; registered through BackCallbackCompat and unregistered with the same instance.
 */
package unnamed;

import android.window.OnBackInvokedCallback;

public final class BackCallbackAdapter implements OnBackInvokedCallback {
  public final Runnable action;

  public BackCallbackAdapter(Runnable action) {
    this.action = action;
  }

  @Override
  public void onBackInvoked() {
    action.run();
  }
}
