/*
 * Counts down the given latch when the SEService reports it is connected, so a thread waiting on
 * that latch can proceed.
 */
package unnamed;

import android.se.omapi.SEService;

import java.util.concurrent.CountDownLatch;

public final class ServiceReadyListener implements SEService.OnConnectedListener {
    public final CountDownLatch latch;

    public ServiceReadyListener(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public final void onConnected() {
        this.latch.countDown();
    }
}
