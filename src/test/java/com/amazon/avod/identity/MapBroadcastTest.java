package com.amazon.avod.identity;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.amazon.identity.auth.device.api.MAPAccountManager;
import com.amazon.tahoe.react.StartTestSupport;
import com.amazon.tahoe.react.VideoSdkTestSupport;
import com.google.common.base.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * MAP broadcasts on the started app (the video SDK loaded): the device's account removed, then
 * added again; each broadcast reaches the manifest's receiver, whose job refreshes the identity
 * from the device's accounts, so the identity's current user goes and comes back.
 */
@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own: it loads the SDK (see PlayerSdkTest).
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.identity"})
public class MapBroadcastTest {

    @Test
    public void accountRemovedAndAddedBroadcastsChangeTheIdentity() throws Exception {
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> null)) {
            services.loadSdk();
            final String account = currentAccount().get();

            new MAPAccountManager(app()).deregisterAccount(account, null);
            deliver("com.amazon.dcp.sso.action.account.removed");
            assertFalse(currentAccount().isPresent());

            StartTestSupport.register(account, "secret", "PFM", "ATVPDKIKX0DER");
            deliver("com.amazon.dcp.sso.action.account.added");
            assertEquals(Optional.of(account), currentAccount());
        }
    }

    private static Optional<String> currentAccount() {
        final Optional<User> user = Identity.getInstance().getHouseholdInfo().getCurrentUser();
        return user.isPresent() ? Optional.of(user.get().getAccountId()) : Optional.<String>absent();
    }

    /** As the system would: the broadcast reaches the app's receivers, then the job it scheduled runs. */
    private static void deliver(final String action) throws Exception {
        app().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        final JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (final JobInfo job : scheduler.getAllPendingJobs()) {
            if (job.getService().getClassName().equals(AVODMAPBroadcastProcessingJobService.class.getName())) {
                scheduler.cancel(job.getId());
                final AVODMAPBroadcastProcessingJobService service = Robolectric.setupService(AVODMAPBroadcastProcessingJobService.class);
                assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                        null, null, 0, false, false, false, null, null, null)));
                for (int i = 0; i < 100 && !shadowOf(service).getIsJobFinished(); i++) {
                    Thread.sleep(50);
                }
                assertTrue(shadowOf(service).getIsJobFinished());
                return;
            }
        }
        throw new AssertionError("no job scheduled for " + action);
    }
}
