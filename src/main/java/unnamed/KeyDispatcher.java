/*
 * Callback that sends a key event on to the default dispatch and returns whether it was handled.
 */
package unnamed;

import android.view.KeyEvent;

public interface KeyDispatcher {
    boolean superDispatchKeyEvent(KeyEvent keyEvent);
}
