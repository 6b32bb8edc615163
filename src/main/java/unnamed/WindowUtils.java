/*
 * Static helpers that let a DialpadActivity show over the lock screen and turn the screen on, plus
 * a no-op and a DelegateLastClassLoader factory.
 */
package unnamed;

import dalvik.system.DelegateLastClassLoader;

import org.jm01.euicc.DialpadActivity;

public abstract class WindowUtils {
  public static void doNothing() {}

  public static void setShowWhenLocked(DialpadActivity activity) {
    activity.setShowWhenLocked(true);
  }

  public static void setTurnScreenOn(DialpadActivity activity) {
    activity.setTurnScreenOn(true);
  }

  public static DelegateLastClassLoader createClassLoader(String source, ClassLoader parent) {
    return new DelegateLastClassLoader(source, parent);
  }
}
