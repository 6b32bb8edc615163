/*
 * Posts a start or stop of NativeIMS listening as a Runnable: kind 0 starts it, any other kind
 * stops it.
 */
package unnamed;

import org.jm01.euicc.NativeIMS;

public final class NativeImsRunnable implements Runnable {
    public final NativeIMS ims;
    public final int kind;

    public NativeImsRunnable(NativeIMS ims, int kind) {
        this.kind = kind;
        this.ims = ims;
    }

    public final void run() {
        switch (kind) {
            case 0:
                ims.start();
                break;
            default:
                ims.stop();
                break;
        }
    }
}
