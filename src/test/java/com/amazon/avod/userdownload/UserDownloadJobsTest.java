package com.amazon.avod.userdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.amazon.avod.acos.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.ContentStore;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.download.DownloadExecutorFactory;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.experiments.WeblabTreatment;
import com.amazon.avod.http.ServiceCallTest;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.identity.DeviceProperties;
import com.amazon.avod.identity.Identity;
import com.amazon.avod.identity.SignedInTestIdentity;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.download.plugin.ContentFetcherPlugin;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.capability.BatteryInfoProvider;
import com.amazon.avod.playback.capability.DeviceIdentity;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.purchase.AssociateTagManager;
import com.amazon.avod.purchase.PreloadManagerAdapter;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;
import com.amazon.avod.qos.listeners.QoSEventManagerFactory;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.readynow.NoOpReadyNowCommunicator;
import com.amazon.avod.service.charon.CharonApiName;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.internal.DownloadSharedComponents;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DisableCause;
import com.amazon.avod.userdownload.reporting.EnableCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.avod.userdownload.sync.AppDownloadSyncActionFactory;
import com.amazon.avod.userdownload.sync.CharonSyncConfig;
import com.amazon.avod.userdownload.sync.DownloadSyncComponent;
import com.amazon.avod.userdownload.sync.DownloadSyncManager;
import com.amazon.avod.util.ApplicationVisibilityTracker;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Defaults;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;
import com.google.common.reflect.Reflection;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Provider;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The download jobs through UserDownloadManager and its downloads database: queue, pause and resume,
 * delete and a refused request, with no media components attached, so a queued download waits
 * instead of running; then, with the media components attached (and no media engine behind them),
 * a failed download retried by its alarm broadcast and a download sync against the local server
 * (the sync service's answer applied; the app's image action storing a failed download's images).
 * The service layer's base URL is that server; the app runs as a release build (a weak
 * precondition, such as an early weblab read, is logged, not thrown).
 */
@RunWith(RobolectricTestRunner.class)
public class UserDownloadJobsTest {
    private Application mApp;
    private SignedInTestIdentity mIdentity;
    private UserDownloadManager mManager;
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        final QueueDispatcher noAnswers = new QueueDispatcher();
        noAnswers.setFailFast(true);
        mServer.setDispatcher(noAnswers);
        mServer.start();
        ServiceCallTest.startServiceLayer(mServer);
        Throwables2.setDebugBuild(false);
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
        // the identities the media system would hand to the framework (the sync's device type)
        MediaSystemSharedDependencies.getInstance().initialize(mIdentity, DeviceProperties.getInstance(), null, null,
                MediaSystemSharedDependencies.PV_PLAYER_NAME);
        StorageHelper.resetInstance();
        StorageHelper.getInstance().initialize(mApp, PlatformStorageFactory.createNonSharedStorage(mApp),
                new NoOpSDCardStorageUtils());
        mManager = startDownloads();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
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

    @Test
    public void pausedDownloadWaitsUntilItsTokenIsResumedAndDisabledDownloadsStayPaused() throws Exception {
        mManager.queue(newRequest(true).build(), QueueCause.USER_QUEUE);
        awaitStateOtherThan(UserDownloadState.QUEUEING);

        final PauseToken token = mManager.pause(PauseCause.PLAYBACK_STARTED_PAUSE);
        assertTrue(mManager.getDownloadWaitingCauses().contains(PauseCause.PLAYBACK_STARTED_PAUSE));
        mManager.resume(token);
        assertFalse(mManager.getDownloadWaitingCauses().contains(PauseCause.PLAYBACK_STARTED_PAUSE));
        // the media system's own pause still holds it: no media components are attached
        assertEquals(UserDownloadState.WAITING, onlyDownload().getState());

        mManager.disable(DisableCause.SDK_DISABLE);
        assertEquals(UserDownloadState.PAUSED, onlyDownload().getState());
        mManager.enable(EnableCause.USER_RETRY);
        assertEquals(UserDownloadState.WAITING, onlyDownload().getState());
    }

    @Test
    public void failedDownloadIsRetriedWhenItsRetryAlarmBroadcastArrives() throws Exception {
        connectWifi();
        mManager.queue(newRequest(true).build(), QueueCause.USER_QUEUE);
        awaitStateOtherThan(UserDownloadState.QUEUEING);

        // every attempt fails to get the content URLs: retried at once, then 3 s later by the alarm
        attachMediaComponents(mApp, mManager);
        final ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        for (int i = 0; i < 50 && alarms.peekNextScheduledAlarm() == null; i++) {
            Thread.sleep(100);
        }
        final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(DownloadQueueConfig.RETRY_DOWNLOAD_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
        assertEquals(2, onlyDownload().getRetryAttempt().get().intValue());
        Thread.sleep(Math.max(0, alarm.triggerAtTime - System.currentTimeMillis()));

        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        for (int i = 0; i < 50 && onlyDownload().getRetryAttempt().get() < 3; i++) {
            Thread.sleep(100);
        }
        assertEquals(3, onlyDownload().getRetryAttempt().get().intValue());
        assertEquals(StandardErrorCode.NETWORK_ERROR, onlyDownload().getErrorCode().get());
    }

    @Test
    public void downloadSyncAppliesTheSyncServiceAnswerToTheDownloadsDatabase() throws Exception {
        mManager.queue(newRequest(true).build(), QueueCause.USER_QUEUE);
        awaitStateOtherThan(UserDownloadState.QUEUEING);
        attachMediaComponents(mApp, mManager);
        CharonSyncConfig.getInstance().setDebugStyleOverride(WeblabTreatment.T1);
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                return !request.getPath().startsWith(CharonApiName.SYNC.getApiPath()) ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody("{\"minutesToNextSync\":600,\"results\":[{\"titleId\":\"B000000001\","
                                + "\"action\":\"DELETE\",\"status\":\"SUCCESS\",\"actionData\":{\"reason\":\"EXPIRED\"}}]}");
            }
        });
        final DownloadSyncManager syncManager = Downloads.getInstance().getSyncManager();
        syncManager.initialize(mApp, new AppDownloadSyncActionFactory());

        Executors.newSingleThreadExecutor().submit(() ->
                new DownloadSyncComponent(syncManager).performSync(SyncTrigger.DOWNLOADS_FORCE_SYNC)).get(30, TimeUnit.SECONDS);

        RecordedRequest request = mServer.takeRequest(10, TimeUnit.SECONDS);
        while (!request.getPath().startsWith(CharonApiName.SYNC.getApiPath())) {
            request = mServer.takeRequest(10, TimeUnit.SECONDS);
        }
        assertTrue(request.getBody().readUtf8().contains("B000000001"));
        assertTrue(awaitEmpty(mManager));
        assertTrue(startDownloads().getAllDownloadsForAllUsers().isEmpty());
    }

    @Test
    public void downloadSyncStoresTheImagesOfAFailedDownloadInItsFolder() throws Exception {
        connectWifi();
        final String imageUrl = mServer.url("/images/B000000001.jpg").toString();
        mManager.queue(newRequest(true).setDownloadMetadata(newMetadata(Optional.of(imageUrl))).build(), QueueCause.USER_QUEUE);
        awaitStateOtherThan(UserDownloadState.QUEUEING);
        attachMediaComponents(mApp, mManager);
        for (int i = 0; i < 50 && onlyDownload().getState() != UserDownloadState.ERROR; i++) {
            Thread.sleep(100);
        }
        CharonSyncConfig.getInstance().setDebugStyleOverride(WeblabTreatment.T1);
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                return request.getPath().equals("/images/B000000001.jpg") ? new MockResponse().setBody("JPEG")
                        : new MockResponse().setResponseCode(404);
            }
        });
        final DownloadSyncManager syncManager = Downloads.getInstance().getSyncManager();
        syncManager.initialize(mApp, new AppDownloadSyncActionFactory());

        Executors.newSingleThreadExecutor().submit(() -> syncManager.performSync(SyncTrigger.DOWNLOADS_FORCE_SYNC))
                .get(30, TimeUnit.SECONDS);

        final File[] images = new File(onlyDownload().getStoragePath(), "images").listFiles();
        assertEquals(1, images.length);
        assertEquals("JPEG", Files.asCharSource(images[0], StandardCharsets.UTF_8).read());
    }

    /**
     * Starts the events and QoS parts the media system starts and attaches the download media
     * components, with no media engine behind them: every request for a title's content URLs fails
     * with a network error, and the engine's other parts answer defaults.
     */
    private static void attachMediaComponents(final Application app, final UserDownloadManager manager) throws Exception {
        EventManager.resetInstance();
        EventManager.getInstance().setInitializationDependencies(app);
        EventManager.getInstance().initialize();
        new QosEventModelMediaComponent().initialize();
        try {
            AssociateTagManager.getInstance().initialize(app, android.R.string.ok, absentEngine(PreloadManagerAdapter.class));
        } catch (final IllegalStateException alreadyInitializedInThisProcess) {
            // another test of this run set it up
        }
        final MediaSystemSharedContext context = new MediaSystemSharedContext();
        context.initialize(app, absentEngine(DeviceIdentity.class));
        final RendererSchemeController schemes = new RendererSchemeController() {
            @Override
            public RendererScheme getRendererScheme(final RendererSchemeType schemeType, final DrmScheme drmScheme) {
                return absentEngine(RendererScheme.class);
            }
        };
        final QosEventReporterFactory reporters = new QosEventReporterFactory(context, new AndroidPlatform(app), new BatteryInfoProvider(app));
        manager.initializeWithMediaComponents(reporters, absentEngine(DownloadLicenseManager.class),
                new DownloadExecutorFactory(absentEngine(BaseDrmSystem.class), absentEngine(ContentStore.class),
                        absentEngine(ContentSessionFactory.class), new QoSEventManagerFactory(context, reporters),
                        (spec, type, session, reporter, scheme) -> {
                            throw new ContentException(ContentException.ContentError.NETWORK_ERROR);
                        }, schemes),
                ImmutableList.<Provider<? extends ContentFetcherPlugin>>of());
    }

    private void connectWifi() throws Exception {
        final ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        final WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) mApp.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // the connection manager is a process singleton, maybe started by an earlier test on its application
        final Field context = NetworkConnectionManager.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(NetworkConnectionManager.getInstance(), null);
        NetworkConnectionManager.getInstance().initialize(mApp);
    }

    private static <T> T absentEngine(final Class<T> type) {
        return Reflection.newProxy(type, (proxy, method, args) -> {
            final Class<?> answer = method.getReturnType();
            return answer.isInterface() ? absentEngine(answer)
                    : answer.isEnum() ? answer.getEnumConstants()[0] : Defaults.defaultValue(answer);
        });
    }

    private UserDownload onlyDownload() {
        return mManager.getAllDownloadsForAllUsers().iterator().next();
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
                .setDownloadMetadata(newMetadata(Optional.<String>absent()));
    }

    private static UserDownloadMetadata newMetadata(final Optional<String> imageUrl) {
        return UserDownloadMetadata.newBuilder()
                .setTitle("A movie").setContentType(ContentType.MOVIE)
                .setSeasonMetadata(Optional.<UserDownloadMetadata.SeasonMetadata>absent())
                .setImageUrl(imageUrl).setImageUrl16x9(Optional.<String>absent())
                .setHeroImageUrl(Optional.<String>absent()).setSynopsis(Optional.<String>absent())
                .setDirectors(ImmutableList.<String>of())
                .build();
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
