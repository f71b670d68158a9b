package com.amazon.avod.identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import com.google.common.collect.ImmutableList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The MAP broadcast reaches its processing service: the receiver schedules the job service, and the
 * job refreshes the identity from the device's local sign-in state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MapBroadcastTest {

    @After
    public void tearDown() {
        Identity.resetInstance();
    }

    @Test
    public void broadcastIsScheduledForTheJobServiceWhichRefreshesIdentity() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final SignedInTestIdentity identity = new SignedInTestIdentity();
        Identity.setInstance(identity);

        new AVODMAPBroadcastReceiver().onReceive(app, new Intent("com.amazon.dcp.sso.action.account.added"));
        final List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(AVODMAPBroadcastProcessingJobService.class.getName(), jobs.get(0).getService().getClassName());

        final AVODMAPBroadcastProcessingJobService service = Robolectric.setupService(AVODMAPBroadcastProcessingJobService.class);
        assertTrue(service.onStartJob(new JobParameters(null, null, jobs.get(0).getId(), jobs.get(0).getExtras(),
                null, null, 0, false, false, false, null, null, null)));
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(ImmutableList.of(Identity.RefreshSource.LOCAL), identity.mRefreshes);
    }
}
