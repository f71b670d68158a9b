package com.amazon.tahoe.react;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.service.charon.CharonApiName;
import com.amazon.avod.sync.RequestSyncJobService;
import com.amazon.avod.sync.SyncScheduler;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.sync.syncadapter.SyncService;
import com.amazon.avod.userdownload.UserDownloadJobsTest;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.sync.CharonSyncConfig;
import com.google.common.base.Optional;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Download sync through the sync framework of the started app: the start requests the startup
 * sync, and a global sync request (as the service layer makes on a wrong-region answer) goes the
 * same way; each request's job hands it to the Android sync framework for the app's sync account,
 * the framework (the test's part) runs the app's sync adapter, and the sync scheduler runs the
 * download sync registered by the start, which posts the device's downloads to the local sync
 * service and applies its answer (a title's download deleted).
 */
@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own: it loads the SDK (see PlayerSdkTest).
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.sync"})
public class DownloadSyncTest {
    private static final String AUTHORITY = "com.amazon.tahoe.react.avod.sync";

    @Test
    public void syncRequestRunsDownloadSyncThroughTheSyncAdapter() throws Exception {
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request ->
                !request.getPath().startsWith(CharonApiName.SYNC.getApiPath()) ? null
                        : new MockResponse().setBody("{\"minutesToNextSync\":600,\"results\":[{\"titleId\":\"B000000001\","
                                + "\"action\":\"DELETE\",\"status\":\"SUCCESS\",\"actionData\":{\"reason\":\"EXPIRED\"}}]}"))) {
            services.loadSdk();
            final UserDownloadManager downloads = UserDownloadManager.getInstance();
            downloads.queue(UserDownloadJobsTest.newRequest("B000000001", true,
                    MediaSystemSharedDependencies.getInstance().getIdentity().getHouseholdInfo().getCurrentUser().get(),
                    Optional.<String>absent()),
                    QueueCause.USER_QUEUE);
            CharonSyncConfig.getInstance().setDebugStyleOverride(WeblabTreatment.T1);
            assertEquals(SyncTrigger.STARTUP.getValue(), runRequestedSyncJob().getString(SyncTrigger.SYNC_KEY));

            SyncScheduler.getInstance().scheduleGlobalSync();
            final Bundle extras = runRequestedSyncJob();
            assertEquals(SyncTrigger.GLOBAL_SYNC.getValue(), extras.getString(SyncTrigger.SYNC_KEY));
            final SyncService syncService = Robolectric.setupService(SyncService.class);
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            ISyncAdapter.Stub.asInterface(syncService.onBind(new Intent("android.content.SyncAdapter")))
                    .startSync(null, AUTHORITY, syncAccount(), extras);

            RecordedRequest request = services.server.takeRequest(30, TimeUnit.SECONDS);
            while (!request.getPath().startsWith(CharonApiName.SYNC.getApiPath())) {
                request = services.server.takeRequest(30, TimeUnit.SECONDS);
            }
            assertEquals("POST", request.getMethod());
            assertTrue(request.getBody().readUtf8().contains("B000000001"));
            for (int i = 0; i < 100 && !downloads.getAllDownloadsForAllUsers().isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertTrue(downloads.getAllDownloadsForAllUsers().isEmpty());
        }
    }

    /** As the system would: runs the pending sync request job, which hands the request to the sync framework. */
    private static Bundle runRequestedSyncJob() throws Exception {
        final JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (int i = 0; i < 100 && scheduler.getAllPendingJobs().isEmpty(); i++) {
            Thread.sleep(50);
        }
        final JobInfo job = scheduler.getAllPendingJobs().get(0);
        scheduler.cancel(job.getId());
        final RequestSyncJobService jobService = Robolectric.setupService(RequestSyncJobService.class);
        jobService.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null));
        for (int i = 0; i < 100 && !shadowOf(jobService).getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        return ShadowContentResolver.getStatus(syncAccount(), AUTHORITY).syncExtras;
    }

    private static Account syncAccount() {
        return AccountManager.get(app()).getAccountsByType("com.amazon.tahoe.react.avod.account")[0];
    }
}
