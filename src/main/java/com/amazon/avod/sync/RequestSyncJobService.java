/*
 * Runs scheduled sync jobs in the background. onStartJob reads the sync authority string on the
 * calling thread and passes it, with the job parameters, to a runnable on the service's own
 * executor, then returns at once. The runnable builds a Bundle from the job parameters and hands
 * it to RequestSyncDelegate when one exists. It then reports the job as finished.
 */
package com.amazon.avod.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Bundle;

import com.amazon.avod.framework.R;
import com.amazon.avod.threading.ExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.JobServiceHelper;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

public class RequestSyncJobService extends JobService {

    private static final boolean SHOULD_RESCHEDULE = true;
    private final ExecutorService mExecutorService;

    public RequestSyncJobService() {
        mExecutorService = ExecutorBuilder.newBuilderFor(this).build();
    }

    @Override
    public boolean onStartJob(@Nonnull final JobParameters params) {

        mExecutorService.execute(new RequestSyncJobServiceRunnable(params, getString(R.string.sync_authority)));
        // Returning true tells JobScheduler that the work goes on in another thread, so the job
        // stays held until the runnable calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(@Nonnull final JobParameters params) {
        return SHOULD_RESCHEDULE;
    }

    private class RequestSyncJobServiceRunnable implements Runnable{

        private final JobParameters mParams;
        private final String mSyncAuthority;

        RequestSyncJobServiceRunnable(@Nonnull final  JobParameters params, @Nonnull final String syncAuthority) {
            mParams = Preconditions.checkNotNull(params, "params");
            mSyncAuthority= Preconditions.checkNotNull(syncAuthority, "syncAuthority");

        }

        @Override
        public void run() {
            Bundle extras = JobServiceHelper.createBundle(mParams);
            if (extras != null) {
                RequestSyncDelegate.requestSync(getApplicationContext(), mSyncAuthority, extras);
            }
            DLog.logf("RequestSyncJobService has been completed with extras: %s", extras);
            // This is reached whether or not a bundle was built, so the job is released in either
            // case; the false value asks for no reschedule.
            jobFinished(mParams, !SHOULD_RESCHEDULE);
        }
    }

}
