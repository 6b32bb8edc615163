/*
 * Deferred action that carries an object, a flag and a kind; run uses kind to pick one of three
 * actions and passes the flag along.
 */
package unnamed;

import org.jm01.euicc.BleCardService;
import org.jm01.euicc.KeepAliveActivity;

public final class ActionRunnable3 implements Runnable {
    public final Object target;
    public final boolean flag;
    /**
     * 0 and 1 call KeepAliveActivity helpers; every other value takes the default branch.
     */
    public final int kind;

    public ActionRunnable3(Object target, boolean flag, int kind) {
        this.kind = kind;
        this.target = target;
        this.flag = flag;
    }

    public final void run() {
        switch (kind) {
            default: {
                // The default branch requires target to be a TaskRunnable3 whose own target is a
                // BleCardService. In that branch flag holds the result of the passport check.
                BleCardService service = (BleCardService) ((TaskRunnable3) target).target;
                // The refresh mark is cleared before anything is decided, so it is reset even when
                // the service is already closed.
                service.passportRefreshing = false;
                // Once the service's resources are closed, nothing is rescheduled and nothing is
                // closed again.
                if (!service.resourcesClosed) {
                    // keep polling while the passport is still valid, otherwise shut the service down
                    if (flag) {
                        service.passportWatch.postDelayed(service.checkPassport, 1000L);
                    } else {
                        service.closeOwned();
                        service.stopSelf();
                    }
                }
                break;
            }
            case 1:
                KeepAliveActivity.fetchFromCloud((KeepAliveActivity) target, flag);
                break;
            case 0:
                KeepAliveActivity.showSyncFailedStatus((KeepAliveActivity) target, flag);
                break;
        }
    }
}
