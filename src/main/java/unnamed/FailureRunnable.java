package unnamed;

/**
 * Shows, on the call screen's main thread, why opening a card reader failed: kind 0 for the USB
 * CCID reader, kind 1 for the phone's own SIM over OMAPI. The screen's registration failure view
 * clears the connecting state and turns the registration switch off.
 */
public final class FailureRunnable implements Runnable {
    public final CallScreen page;
    public final RuntimeException error;
    public final int kind;

    public FailureRunnable(CallScreen page, RuntimeException error, int kind) {
        this.page = page;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        String source = kind == 0 ? "USB" : "OMAPI";
        page.showRegistrationFailure(source + ": " + SimCatUtils.errorMessage(error));
    }
}
