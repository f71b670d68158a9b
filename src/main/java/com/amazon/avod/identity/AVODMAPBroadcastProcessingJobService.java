/*
 * Runs MAP broadcast processing as a scheduled job. onStartJob hands the job parameters to a
 * runnable on a background executor. The runnable rebuilds a Bundle from them, passes it with the
 * shared Identity to the processing delegate, and then reports the job as finished.
 */
package com.amazon.avod.identity;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JobServiceHelper;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * {@link JobService} that processes broadcast data from MAP.
 */
public class AVODMAPBroadcastProcessingJobService extends JobService {

    /**
     * onStopJob returns this, so a job stopped early is run again. run passes its negation, so a
     * completed job is not retried.
     */
    private static final boolean SHOULD_RESCHEDULE = true;

    private final ExecutorService mExecutorService = ExecutorBuilder.newBuilderFor(this).build();

    @Override
    public boolean onStartJob(@Nonnull final JobParameters params) {
        mExecutorService.execute(new AVODMAPBroadcastProcessingRunnable(params));
        // True tells the scheduler that the work goes on in the executor and the job stays active
        // until jobFinished is called.
        return true;
    }

    @Override
    public boolean onStopJob(@Nonnull final JobParameters params) {
        return SHOULD_RESCHEDULE;
    }

    private class AVODMAPBroadcastProcessingRunnable implements Runnable {
        private final JobParameters mParams;
        private final Identity mIdentity;

        AVODMAPBroadcastProcessingRunnable(@Nonnull final JobParameters params) {
            mParams = Preconditions.checkNotNull(params, "jobParameters");
            // Retrieve the Identity instance used by the application
            mIdentity = Identity.getInstance();
        }

        @Override
        public void run() {
            AVODMAPBroadcastProcessingDelegate.processBroadcast(
                    JobServiceHelper.createBundle(mParams),
                    mIdentity);
            DLog.logf("AVODMAPBroadcastProcessingJobService has been completed");
            // Without this call the job stays active after processing ends.
            jobFinished(mParams, !SHOULD_RESCHEDULE);
        }
    }
}
