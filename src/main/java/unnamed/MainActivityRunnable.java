/*
 * Defers a call into MainActivity: the constructor captures the activity, a list, a LocaleStrings
 * callback and a kind, and run passes them unchanged to one of two static MainActivity methods,
 * casting the list back to ArrayList.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.jm01.euicc.MainActivity;

// Runs one of two MainActivity actions on the given list, chosen by kind.
public final class MainActivityRunnable implements Runnable {
  public final int kind;
  public final MainActivity activity;
  public final List items;
  public final LocaleStrings callback;

  public MainActivityRunnable(MainActivity mainActivity, ArrayList arrayList, LocaleStrings localeStrings, int i) {
    this.kind = i;
    this.activity = mainActivity;
    this.items = arrayList;
    this.callback = localeStrings;
  }

  public final void run() {
    switch (this.kind) {
      case 0:
        MainActivity.showFeedbackResult(this.activity, (ArrayList) this.items, this.callback);
        return;
      // Every kind except 0 lands here.
      default:
        MainActivity.showLocalReadResult(this.activity, (ArrayList) this.items, this.callback);
        return;
    }
  }
}
