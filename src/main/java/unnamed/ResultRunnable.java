/*
 * When posted, shows a ProfileState's profile list on a BlePage, and does nothing if the page is
 * destroyed by then.
 */
package unnamed;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final BlePage owner;
    public final ProfileState result;

    public ResultRunnable(BlePage owner, ProfileState result, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.result = result;
    }

    @Override
    public final void run() {
        // Every kind takes the same action, so kind does not change the outcome.
        switch (this.kind) {
            case 0:
                if (!this.owner.destroyed) {
                    this.owner.showProfiles(this.result.profileList);
                    return;
                }
                return;
            default:
                if (!this.owner.destroyed) {
                    this.owner.showProfiles(this.result.profileList);
                    return;
                }
                return;
        }
    }
}
