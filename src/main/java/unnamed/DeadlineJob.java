/*
 * At construction, builds a JobInfo for the given component and id with an override deadline of 0,
 * so the job may run at once. It also fetches the JobScheduler from the application context and
 * records the id through setJobId first.
 */
package unnamed;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public final class DeadlineJob extends JobIdGuard {

    public final JobInfo jobInfo;
    public final JobScheduler jobScheduler;

    public DeadlineJob(Context context, ComponentName jobComponent, int jobId) {
        setJobId(jobId);
        this.jobInfo =
                new JobInfo.Builder(jobId, jobComponent)
                        .setOverrideDeadline((long) 0)
                        .build();
        this.jobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
    }
}
