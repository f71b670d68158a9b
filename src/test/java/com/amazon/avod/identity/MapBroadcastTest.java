package com.amazon.avod.identity;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.amazon.avod.util.JobServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The MAP broadcast reaches its processing service: the receiver schedules the job service with the
 * broadcast's action, and the processing service refreshes the identity from local state.
 */
@RunWith(RobolectricTestRunner.class)
public class MapBroadcastTest {
    private static final String ACTION = "com.amazon.dcp.sso.action.account.added";

    @Test
    public void broadcastIsScheduledForTheJobServiceAndRefreshesIdentity() {
        final Application app = RuntimeEnvironment.getApplication();
        new AVODMAPBroadcastReceiver().onReceive(app, new Intent(ACTION));

        final List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(AVODMAPBroadcastProcessingJobService.class.getName(), jobs.get(0).getService().getClassName());
        final Bundle extras = JobServiceHelper.createBundle(toJobParameters(jobs.get(0)));
        assertEquals(ACTION, extras.getString(AVODMAPBroadcastReceiver.EXTRA_MAP_BROADCAST_ACTION));

        final SignedInTestIdentity identity = new SignedInTestIdentity();
        new AVODMAPBroadcastProcessingIntentService(identity).onHandleIntent(new Intent().putExtras(extras));
        assertEquals(1, identity.mRefreshes.size());
        assertEquals(Identity.RefreshSource.LOCAL, identity.mRefreshes.get(0));
    }

    /** The parameters the system hands the job service for this job. */
    private static JobParameters toJobParameters(final JobInfo job) {
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false,
                null, null, null);
    }
}
