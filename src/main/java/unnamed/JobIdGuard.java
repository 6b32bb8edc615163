/*
 * Pins a job ID on the first setJobId call; later calls must pass the same ID or get
 * IllegalArgumentException. onJobEnd is an empty hook.
 */
package unnamed;

public abstract class JobIdGuard {
    public boolean jobIdSet;
    public int jobId;

    public void onJobEnd() {
    }

    public final void setJobId(int i) {
        if (!this.jobIdSet) {
            this.jobIdSet = true;
            this.jobId = i;
        } else if (this.jobId != i) {
            throw new IllegalArgumentException("Given job ID " + i + " is different than previous " + this.jobId);
        }
    }
}
