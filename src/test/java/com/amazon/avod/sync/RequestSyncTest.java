/*
 * Checks that a sync launched for a trigger goes through the job scheduler and ends as one sync
 * request on the app's sync account, with the trigger in its extras. The test first installs a
 * fresh config registry, a signed-in identity, first-party device properties and the shared media
 * dependencies. It then launches, takes the single pending job, and runs it on a Robolectric
 * service until the job reports finished. Last, it reads the shadow content resolver's status for
 * the account and sync authority. The tear-down clears the identity and device singletons that the
 * test installs.
 */
package com.amazon.avod.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.SignedInTestIdentity;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * A sync request reaches RequestSyncJobService and its delegate: the launcher schedules the job
 * with the trigger, and the job hands it to the sync framework for the app's sync account.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RequestSyncTest {

    @After
    public void tearDown() {
        Identity.resetInstance();
        DeviceProperties.resetInstance();
    }

    @Test
    public void launchedTriggerIsRequestedFromTheSyncFrameworkForTheSyncAccount() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(app);
        Identity.setInstance(new SignedInTestIdentity());
        DeviceProperties.setInstance(new DeviceProperties() {
            @Override
            public boolean isThirdParty() {
                return false;
            }
        });
        MediaSystemSharedDependencies.getInstance().initialize(Identity.getInstance(), DeviceProperties.getInstance(), null,
                null, MediaSystemSharedDependencies.PV_PLAYER_NAME);

        RequestSyncServiceLauncher.launchForTrigger(app, SyncTrigger.ACCOUNT_ADDED);
        final List<JobInfo> jobs = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Exactly one job must be pending, so the launcher scheduled a single job for the trigger.
        assertEquals(1, jobs.size());
        assertEquals(RequestSyncJobService.class.getName(), jobs.get(0).getService().getClassName());

        final RequestSyncJobService service = Robolectric.setupService(RequestSyncJobService.class);
        // The parameters carry the pending job's id and extras, so the service sees what the
        // launcher scheduled. A true result means the job goes on running after onStartJob
        // returns.
        assertTrue(service.onStartJob(new JobParameters(null, null, jobs.get(0).getId(), jobs.get(0).getExtras(),
                null, null, 0, false, false, false, null, null, null)));
        // Polls at most 100 times at 50 ms, about 5 seconds, for the service to call jobFinished.
        for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadowOf(service).getIsJobFinished());

        final Account[] accounts = AccountManager.get(app).getAccountsByType("com.amazon.tahoe.react.avod.account");
        assertEquals(1, accounts.length);
        final ShadowContentResolver.Status status =
                ShadowContentResolver.getStatus(accounts[0], "com.amazon.tahoe.react.avod.sync");
        // One request only, and its extras hold the trigger's value under SYNC_KEY.
        assertEquals(1, status.syncRequests);
        assertEquals(SyncTrigger.ACCOUNT_ADDED.getValue(), status.syncExtras.getString(SyncTrigger.SYNC_KEY));
    }
}
