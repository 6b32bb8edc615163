/*
 * Runnable that passes one string to one of seven MainActivity static entry points, picked by the
 * action code given at construction; each case returns after its single call, and any code other
 * than 0 to 5 runs runSyncPassportLocale15.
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
        MainActivity.runLogEvent110(activity, argument);
        return;
      case 1:
        MainActivity.runRequestReaderRead112(activity, argument);
        return;
      case 2:
        MainActivity.runPostDownloadState109(activity, argument);
        return;
      case 3:
        MainActivity.runRereadConnectedBle58(activity, argument);
        return;
      case 4:
        MainActivity.runStartUnbindSingle6(activity, argument);
        return;
      case 5:
        MainActivity.runBeginRead69(activity, argument);
        return;
      default:
        MainActivity.runSyncPassportLocale15(activity, argument);
    }
  }
}
