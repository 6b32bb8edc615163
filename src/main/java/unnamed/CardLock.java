/*
 * Guards the card with two flags under this instance's lock: acquire marks a general operation and
 * acquireExclusive marks IMS authentication. Each throws IllegalStateException while either flag
 * is set. release clears only the authentication flag and returns at once when it is already
 * clear.
 */
package unnamed;

public final class CardLock {
    public boolean operationBusy;
    public boolean authBusy;

    public final synchronized void acquire() {
        if (this.operationBusy || this.authBusy) {
            throw new IllegalStateException("The card is in use by another operation or IMS authentication");
        }
        this.operationBusy = true;
    }

    public final synchronized void acquireExclusive() {
        if (this.operationBusy || this.authBusy) {
            throw new IllegalStateException("card busy");
        }
        this.authBusy = true;
    }

    public final synchronized void release() {
        if (!this.authBusy) {
            return;
        }
        this.authBusy = false;
    }
}
