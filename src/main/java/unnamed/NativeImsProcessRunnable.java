package unnamed;

import org.jm01.euicc.NativeIMS;

public final class NativeImsProcessRunnable implements Runnable {
    public final NativeIMS ims;
    public final Process process;
    public final int kind;

    public NativeImsProcessRunnable(NativeIMS ims, Process process, int kind) {
        this.kind = kind;
        this.ims = ims;
        this.process = process;
    }

    public final void run() {
        switch (kind) {
            case 0:
                NativeIMS.attachProcess(ims, process);
                break;
            default:
                NativeIMS.detachProcess(ims, process);
                break;
        }
    }
}
