/*
 * Bridges JobScheduler callbacks to a JobIntentService. A started job records its parameters and
 * asks the service to run its work processor. A stopped job asks the service to stop its current
 * work and then forgets the parameters.
 */
package unnamed;

import android.app.job.JobParameters;
import android.app.job.JobServiceEngine;

import androidx.core.app.JobIntentService;

public final class IntentJobEngine extends JobServiceEngine implements JobEngineHost {
    public final JobIntentService service;
    public final Object lock = new Object();

    public JobParameters params;

    public IntentJobEngine(final JobIntentService service) {
        super(service);
        this.service = service;
    }

    @Override
    public final boolean onStartJob(final JobParameters params) {
        this.params = params;
        this.service.ensureProcessorRunningLocked(false);
        // Returning true tells the scheduler that the work continues after this call returns.
        return true;
    }

    @Override
    public final boolean onStopJob(final JobParameters jobParameters) {
        // The service's answer is passed back to JobScheduler, which takes it as whether to
        // reschedule the job.
        final boolean doStopCurrentWork = this.service.doStopCurrentWork();
        synchronized (this.lock) {
            this.params = null;
            return doStopCurrentWork;
        }
    }
}
