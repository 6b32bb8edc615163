/*
 * Releases one count of the shared latch when the secure element service connects, so a thread
 * waiting on that latch can proceed.
 */
package unnamed;

import android.se.omapi.SEService;

import java.util.concurrent.CountDownLatch;

public final class ConnectedLatchListener implements SEService.OnConnectedListener {
    public final CountDownLatch latch;

    public ConnectedLatchListener(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void onConnected() {
        latch.countDown();
    }
}
