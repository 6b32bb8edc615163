/*
 * Finishes a passport recheck on the service: it clears the in-progress flag, then resumes the
 * one-second polling if the gate is still valid, or otherwise closes owned resources and stops the
 * service.
 */
package unnamed;

import org.jm01.euicc.BleCardService;

// passport 重新檢查完成後的處理
public final class ServiceWatchdogTask implements Runnable {
    public final DelayedTask task;
    public final boolean keepWatching; // gate仍有效

    public ServiceWatchdogTask(DelayedTask task, boolean keepWatching) {
        this.task = task;
        this.keepWatching = keepWatching;
    }

    @Override
    public void run() {
        BleCardService s = (BleCardService) this.task.target;
        // The flag is cleared before the closed check, so it never stays set after shutdown.
        s.passportRefreshing = false;
        if (s.resourcesClosed) return;
        if (keepWatching) s.passportWatch.postDelayed(s.checkPassport, 1000);
        else { s.closeOwned(); s.stopSelf(); }
    }
}
