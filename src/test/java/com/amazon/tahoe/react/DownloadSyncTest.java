package com.amazon.tahoe.react;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.SyncResult;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.service.charon.CharonApiName;
import com.amazon.avod.sync.RequestSyncJobService;
import com.amazon.avod.sync.SyncScheduler;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.sync.syncadapter.SyncService;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadJobsTest;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.sync.CharonSyncConfig;
import com.amazon.weblab.mobile.MobileWeblabClientFactory;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Download sync through the sync framework of the started app: the start requests the startup
 * sync, and a global sync request (as the service layer makes on a wrong-region answer) goes the
 * same way; each request's job hands it to the Android sync framework for the app's sync account,
 * the framework (the test's part) runs the app's sync adapter, and the sync scheduler runs the
 * download sync registered by the start. With the weblab service assigning T1 to the Charon sync
 * weblab, it posts the device's downloads to the local sync service and applies its answer (a
 * title's download deleted, a title the device doesn't have ignored); with C it posts nothing.
 */
@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own: it loads the SDK (see PlayerSdkTest); each test adds a package for one of its own.
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.sync"})
public class DownloadSyncTest {
    private static final String AUTHORITY = "com.amazon.tahoe.react.avod.sync";

    @Test
    @Config(instrumentedPackages = "com.amazon.avod.userdownload.sync")
    public void treatmentT1PostsTheDownloadsAndAppliesTheAnswer() throws Exception {
        final List<String> posted = syncDownloads("T1");
        assertEquals(1, posted.size());
        assertTrue(posted.get(0).contains("B000000001") && posted.get(0).contains("B000000002"));
        for (int i = 0; i < 200 && downloadedTitles().contains("B000000001"); i++) {
            Thread.sleep(50);
        }
        assertEquals(ImmutableSet.of("B000000002"), downloadedTitles());
    }

    @Test
    @Config(instrumentedPackages = "com.amazon.avod.userdownload.reporting")
    public void treatmentCPostsNothing() throws Exception {
        assertEquals(ImmutableList.of(), syncDownloads("C"));
        assertEquals(ImmutableSet.of("B000000001", "B000000002"), downloadedTitles());
    }

    /**
     * Starts the SDK with two downloads and the Charon sync weblab's treatment set on the weblab
     * service, runs a global sync through the sync adapter to its end and returns the bodies posted
     * to the sync service, which answers a delete of B000000001 and of B000000009 (not on the device).
     */
    private static List<String> syncDownloads(String treatment) throws Exception {
        final List<String> posted = new CopyOnWriteArrayList<>();
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> {
            if (!request.getPath().startsWith(CharonApiName.SYNC.getApiPath())) {
                return null;
            }
            posted.add(request.getBody().readUtf8());
            return new MockResponse().setBody("{\"minutesToNextSync\":600,\"results\":["
                    + "{\"titleId\":\"B000000001\",\"action\":\"DELETE\",\"status\":\"SUCCESS\",\"actionData\":{\"reason\":\"EXPIRED\"}},"
                    + "{\"titleId\":\"B000000009\",\"action\":\"DELETE\",\"status\":\"SUCCESS\",\"actionData\":{\"reason\":\"EXPIRED\"}}]}");
        }).videoRegion("US", "ATVPDKIKX0DER")) {
            MobileWeblabClientFactory.setServiceTreatment(CharonSyncConfig.getInstance().getWeblabName(), treatment);
            services.loadSdk();
            final UserDownloadManager downloads = UserDownloadManager.getInstance();
            for (String titleId : ImmutableList.of("B000000001", "B000000002")) {
                downloads.queue(UserDownloadJobsTest.newRequest(titleId, true,
                        MediaSystemSharedDependencies.getInstance().getIdentity().getHouseholdInfo().getCurrentUser().get(),
                        Optional.<String>absent()),
                        QueueCause.USER_QUEUE);
            }
            assertEquals(SyncTrigger.STARTUP.getValue(), runRequestedSyncJob().getString(SyncTrigger.SYNC_KEY));

            SyncScheduler.getInstance().scheduleGlobalSync();
            final Bundle extras = runRequestedSyncJob();
            assertEquals(SyncTrigger.GLOBAL_SYNC.getValue(), extras.getString(SyncTrigger.SYNC_KEY));
            final SyncService syncService = Robolectric.setupService(SyncService.class);
            ShadowBinder.setCallingUid(Process.SYSTEM_UID);
            final CountDownLatch finished = new CountDownLatch(1);
            ISyncAdapter.Stub.asInterface(syncService.onBind(new Intent("android.content.SyncAdapter")))
                    .startSync(new ISyncContext.Stub() {
                        @Override
                        public void sendHeartbeat() {
                        }

                        @Override
                        public void onFinished(SyncResult result) {
                            finished.countDown();
                        }
                    }, AUTHORITY, syncAccount(), extras);
            assertTrue(finished.await(30, TimeUnit.SECONDS));
            return posted;
        }
    }

    private static Set<String> downloadedTitles() {
        final Set<String> titles = new HashSet<>();
        for (UserDownload download : UserDownloadManager.getInstance().getAllDownloadsForAllUsers()) {
            titles.add(download.getAsin());
        }
        return titles;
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
