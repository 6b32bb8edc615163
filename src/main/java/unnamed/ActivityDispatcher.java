/*
 * Runnable that passes one string to one of seven MainActivity static entry points, picked by the
 * action code given at construction; each case returns after its single call, and any code other
 * than 0 to 5 runs applyLanguage.
 */
package unnamed;

import org.jm01.euicc.MainActivity;

public final class ActivityDispatcher implements Runnable {
  public final MainActivity activity;
  public final String argument;
  public final int action;

  public ActivityDispatcher(MainActivity instance, String data, int op) {
    action = op;
    activity = instance;
    argument = data;
  }

  @Override
  public void run() {
    switch (action) {
      case 0:
        MainActivity.appendLogLine(activity, argument);
        return;
      case 1:
        MainActivity.showReaderStatus(activity, argument);
        return;
      case 2:
        MainActivity.showDownloadState(activity, argument);
        return;
      case 3:
        MainActivity.showBleError(activity, argument);
        return;
      case 4:
        MainActivity.showPasskeyResult(activity, argument);
        return;
      case 5:
        MainActivity.showReadStatus(activity, argument);
        return;
      default:
        MainActivity.applyLanguage(activity, argument);
    }
  }
}
