package com.amazon.avod.userdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.acos.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.SignedInTestIdentity;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.readynow.NoOpReadyNowCommunicator;
import com.amazon.avod.session.SessionManager;
import com.amazon.avod.session.SessionRetrieverType;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The download jobs through UserDownloadManager and its downloads database: queue, delete and a
 * refused request. No media components are attached, so a queued
 * download waits instead of running.
 */
@RunWith(RobolectricTestRunner.class)
public class UserDownloadJobsTest {
    private Application mApp;
    private SignedInTestIdentity mIdentity;
    private UserDownloadManager mManager;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(mApp);
        mIdentity = new SignedInTestIdentity();
        Identity.setInstance(mIdentity);
        DeviceProperties.setInstance(new DeviceProperties() {
            @Override
            public boolean isThirdParty() {
                return false;
            }

            @Override
            public boolean isKidsEditionDevice() {
                return false;
            }
        });
        SessionManager.resetInstance();
        SessionManager.getInstance().overrideDefaultRetrieverType(SessionRetrieverType.DCM);
        SessionManager.getInstance().initialize(mApp);
        StorageHelper.resetInstance();
        StorageHelper.getInstance().initialize(mApp, PlatformStorageFactory.createNonSharedStorage(mApp),
                new NoOpSDCardStorageUtils());
        mManager = startDownloads();
    }

    @Test
    public void queuedDownloadIsStoredAndWaitsForTheDownloadEngine() throws Exception {
        final UserDownload download = mManager.queue(newRequest(true).build(), QueueCause.USER_QUEUE);

        assertEquals(UserDownloadState.QUEUEING, download.getState());
        assertEquals(UserDownloadState.WAITING, awaitStateOtherThan(UserDownloadState.QUEUEING));
        assertEquals("B000000001", startDownloads().getAllDownloadsForAllUsers().iterator().next().getAsin());
    }

    @Test(expected = UserDownloadRequest.IllegalUserDownloadRequestException.class)
    public void requestWithoutADownloadRightIsRefused() throws Exception {
        mManager.queue(newRequest(false).build(), QueueCause.USER_QUEUE);
    }

    @Test
    public void deletedDownloadLeavesTheDatabase() throws Exception {
        final UserDownload download = mManager.queue(newRequest(true).build(), QueueCause.USER_QUEUE);
        awaitStateOtherThan(UserDownloadState.QUEUEING);

        mManager.delete(mManager.getAllDownloadsForAllUsers().iterator().next(), DeletionCause.USER_DELETE);

        assertTrue(awaitEmpty(mManager));
        assertTrue(startDownloads().getAllDownloadsForAllUsers().isEmpty());
    }

    private UserDownloadManager startDownloads() throws Exception {
        final Downloads downloads = new Downloads(new DownloadSharedComponents(DeviceProperties.getInstance(),
                NetworkConnectionManager.getInstance(), ServiceClient.getInstance(), mIdentity, StorageHelper.getInstance()));
        Downloads.setInstance(downloads);
        downloads.getReadyNowFacilitator().initialize(mApp, new NoOpReadyNowCommunicator(),
                ApplicationVisibilityTracker.getInstance(), false);
        downloads.getDownloadManager().initialize(mApp, true);
        return downloads.getDownloadManager();
    }

    private UserDownloadRequest.Builder newRequest(final boolean isDownloadRightAvailable) throws Exception {
        return UserDownloadRequest.newBuilder()
                .setTitleId("B000000001")
                .setAllTitleIds(ImmutableSet.of("B000000001"))
                .setDownloadAction(Optional.of(new DownloadAction.Builder()
                        .setIsDownloadRightAvailable(isDownloadRightAvailable)
                        .setFailure("NO_RIGHTS").setFailureMessageHeader("No rights").setFailureMessageBody("None left")
                        .setPredictedOfferTypeFromEntitlement("PRIME_SUBSCRIPTION")
                        .setWindowEnd(System.currentTimeMillis() + 86400000L).build()))
                .setUser(mIdentity.getHouseholdInfo().getCurrentUser().get())
                .setAudioTrackIds(ImmutableList.<String>of())
                .setMediaQuality(MediaQuality.MEDIUM)
                .setAudioFormat(AudioFormat.STEREO)
                .setDownloadVisibility(DownloadVisibility.ALWAYS)
                .setDownloadMetadata(UserDownloadMetadata.newBuilder()
                        .setTitle("A movie").setContentType(ContentType.MOVIE)
                        .setSeasonMetadata(Optional.<UserDownloadMetadata.SeasonMetadata>absent())
                        .setImageUrl(Optional.<String>absent()).setImageUrl16x9(Optional.<String>absent())
                        .setHeroImageUrl(Optional.<String>absent()).setSynopsis(Optional.<String>absent())
                        .setDirectors(ImmutableList.<String>of())
                        .build());
    }

    private UserDownloadState awaitStateOtherThan(final UserDownloadState state) throws InterruptedException {
        UserDownloadState current = state;
        for (int i = 0; i < 50 && current == state; i++) {
            current = mManager.getAllDownloadsForAllUsers().iterator().next().getState();
            if (current == state) {
                Thread.sleep(100);
            }
        }
        return current;
    }

    private static boolean awaitEmpty(final UserDownloadManager manager) throws InterruptedException {
        for (int i = 0; i < 50 && !manager.getAllDownloadsForAllUsers().isEmpty(); i++) {
            Thread.sleep(100);
        }
        return manager.getAllDownloadsForAllUsers().isEmpty();
    }
}
