/*
 * Runs one NativeIMS operation: mode 0 starts an engine session for ims, and any other mode runs
 * its self-test.
 */
package unnamed;

import org.jm01.euicc.NativeIMS;

public final class NativeImsTask implements Runnable {
    public final int mode;
    public final NativeIMS ims;

    public NativeImsTask(NativeIMS ims, int mode) {
        this.mode = mode;
        this.ims = ims;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> NativeIMS.runEngineSession(ims);
            default -> NativeIMS.runSelfTest(ims);
        }
    }
}
