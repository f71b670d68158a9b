package com.amazon.avod.userdownload;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.RelativeLayout;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.DashContentSessionTest;
import com.amazon.avod.core.constants.ContentType;
import com.amazon.avod.drm.ShadowMediaDrmDevice;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.framework.MediaSystemSharedDependencies;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.smoothstream.dash.standin.DashTestServer;
import com.amazon.avod.sync.SyncTrigger;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.amazon.avod.userdownload.reporting.DisableCause;
import com.amazon.avod.userdownload.reporting.EnableCause;
import com.amazon.avod.userdownload.reporting.PauseCause;
import com.amazon.avod.userdownload.reporting.QueueCause;
import com.amazon.tahoe.react.StartTestSupport;
import com.amazon.tahoe.react.VideoPlaybackScreenTest;
import com.amazon.tahoe.react.VideoSdkTestSupport;
import com.amazon.video.sdk.PlayerSdk;
import com.amazon.video.sdk.player.ContentConfigData;
import com.amazon.video.sdk.player.Player;
import com.amazon.video.sdk.player.PlayerConfigData;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;
import okhttp3.mockwebserver.RecordedRequest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/**
 * The download jobs on the downloads of the started app (the video SDK loaded, on a device with
 * Widevine): two titles queued while downloads are paused wait, one is deleted, and a title without
 * a download right is refused; resumed, the other fails (its content server answers 404), ends in
 * ERROR and is re-run when its retry alarm's broadcast arrives. Disabled, the download manager
 * pauses the waiting download; a forced download sync stores the failed download's image in its
 * folder (the app's sync actions). Protected DASH titles download and play offline (below).
 */
@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own: it loads the SDK (see PlayerSdkTest); the tests below the first name one more
// package each, for a sandbox of their own too. The device's MediaDrm is the stand-in's.
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.userdownload"}, shadows = ShadowMediaDrmDevice.class)
public class UserDownloadJobsTest {
    /** The offline licence the licensing service grants: its policy, as the device stand-in reads it. */
    private static final String LICENCE = Base64.getEncoder().encodeToString(("LicenseType=Offline\nPlayAllowed=True\n"
            + "PersistAllowed=True\nPlaybackDurationRemaining=172800\nLicenseDurationRemaining=2592000\n").getBytes(StandardCharsets.UTF_8));

    @Test
    public void queuedDownloadsArePausedDeletedAndAFailedOneIsRetriedByItsBroadcast() throws Exception {
        final DashTestServer title = new DashTestServer(12, true);
        try (MockWebServer cdn = new MockWebServer(); VideoSdkTestSupport services = new VideoSdkTestSupport(request ->
                request.getPath().equals("/images/B000000001.jpg") ? new MockResponse().setBody("JPEG") : resources(request, title, cdn),
                "playback.dash.isWidevineEnabled", "true")) {
            // the content server doesn't serve the title yet: 404
            final QueueDispatcher gone = new QueueDispatcher();
            gone.setFailFast(new MockResponse().setResponseCode(404));
            cdn.setDispatcher(gone);
            cdn.start();
            services.loadSdk();
            final UserDownloadManager manager = UserDownloadManager.getInstance();
            manager.waitOnInitializationWithMediaComponentsUninterruptibly();
            final User user = MediaSystemSharedDependencies.getInstance().getIdentity().getHouseholdInfo().getCurrentUser().get();

            // plain http to the local server (its TLS follows a CONNECT)
            final String image = "http://" + services.server.getHostName() + ":" + services.server.getPort() + "/images/B000000001.jpg";
            final PauseToken token = manager.pause(PauseCause.PLAYBACK_STARTED_PAUSE);
            manager.queue(ImmutableList.of(newRequest("B000000001", true, user, Optional.of(image)),
                    newRequest("B000000002", true, user, Optional.<String>absent())),
                    QueueCause.USER_QUEUE);
            assertTrue(await(() -> download(manager, user, "B000000002").getState() == UserDownloadState.WAITING));
            assertEquals(0, download(manager, user, "B000000001").getPercentage(), 0);
            assertTrue(manager.getDownloadWaitingCauses().contains(PauseCause.PLAYBACK_STARTED_PAUSE));
            manager.delete(download(manager, user, "B000000002"), DeletionCause.USER_DELETE);
            assertTrue(await(() -> !manager.getDownloadForAsin("B000000002", UserDownloadFilter.newAccessBasedFilter(user)).isPresent()));
            try {
                manager.queue(newRequest("B000000003", false, user, Optional.<String>absent()), QueueCause.USER_QUEUE);
                throw new AssertionError("queued without a download right");
            } catch (final UserDownloadRequest.IllegalUserDownloadRequestException expected) {
                assertEquals(1, manager.getAllDownloadsForAllUsers().size());
            }
            // a disabled download manager pauses the download; enabled, it waits again
            manager.disable(DisableCause.SDK_DISABLE);
            assertTrue(await(() -> download(manager, user, "B000000001").getState() == UserDownloadState.PAUSED));
            manager.enable(EnableCause.USER_RETRY);
            assertTrue(await(() -> download(manager, user, "B000000001").getState() == UserDownloadState.WAITING));

            // resumed on Wi-Fi, it fails (its content server answers 404): retried at once, then by its alarm
            connectWifi();
            manager.resume(token);
            assertFalse(manager.getDownloadWaitingCauses().contains(PauseCause.PLAYBACK_STARTED_PAUSE));
            final ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
            assertTrue(await(() -> alarms.peekNextScheduledAlarm() != null));
            final ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
            assertEquals(DownloadQueueConfig.RETRY_DOWNLOAD_ACTION, shadowOf(alarm.operation).getSavedIntent().getAction());
            final int attempt = download(manager, user, "B000000001").getRetryAttempt().get();
            final int asked = cdn.getRequestCount();
            fire(alarms, alarm);
            assertTrue(await(() -> download(manager, user, "B000000001").getRetryAttempt().get() > attempt));
            assertTrue(cdn.getRequestCount() > asked);

            // a forced download sync (the start's sync manager, with the app's actions) stores the failed download's image
            assertTrue(await(() -> download(manager, user, "B000000001").getState() == UserDownloadState.ERROR));
            Executors.newSingleThreadExecutor().submit(() -> Downloads.getInstance().getSyncManager()
                    .performSync(SyncTrigger.DOWNLOADS_FORCE_SYNC)).get(30, TimeUnit.SECONDS);
            final File[] images = new File(download(manager, user, "B000000001").getStoragePath(), "images").listFiles();
            assertEquals(1, images.length);
            assertEquals("JPEG", Files.asCharSource(images[0], StandardCharsets.UTF_8).read());

            // once its server serves the title (its audio a moment after its video), the next alarm's retry downloads it
            final List<String> changes = record(manager, user);
            final CountDownLatch audio = new CountDownLatch(1);
            ShadowStatFs.registerStats(app().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
            cdn.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(final RecordedRequest request) throws InterruptedException {
                    if (request.getPath().startsWith("/media/audio")) {
                        audio.await();
                    }
                    return slowly(title).dispatch(request);
                }
            });
            assertTrue(await(() -> alarms.peekNextScheduledAlarm() != null));
            fire(alarms, alarms.peekNextScheduledAlarm());
            // all 12 video fragments stored (no audio yet: 0%), then the audio comes
            assertTrue(changes.toString(), await(() -> Collections.frequency(changes, "B000000001 DOWNLOADING 0.0") == 12));
            audio.countDown();
            await(() -> download(manager, user, "B000000001").getState() == UserDownloadState.DOWNLOADED);
            final UserDownload downloaded = download(manager, user, "B000000001");
            assertEquals(downloaded + " " + changes, UserDownloadState.DOWNLOADED, downloaded.getState());
            assertEquals(100, downloaded.getPercentage(), 0);
            // the title's video and audio fragments, in their streams' folders
            final File files = new File(downloaded.getStoragePath(), DashTestServer.AUDIO_TRACK_IDS[0]);
            assertEquals(12, new File(files, "0").list().length);
            assertEquals(12, new File(files, "1").list().length);
        }
    }

    /** Disabling the downloads of one app that hosts the SDK leaves another host app's download waiting, not paused. */
    @Test
    @Config(instrumentedPackages = "com.amazon.avod.settings")
    public void disablingOneHostAppLeavesAnotherHostAppsDownloadWaiting() throws Exception {
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> null)) {
            final UserDownloadManager manager = startDownloads(services);
            final User user = MediaSystemSharedDependencies.getInstance().getIdentity().getHouseholdInfo().getCurrentUser().get();
            manager.pause(PauseCause.PLAYBACK_STARTED_PAUSE);
            manager.disable(DisableCause.SDK_DISABLE, "com.example.first");
            manager.queue(newRequestBuilder("B000000001", true, user, Optional.<String>absent())
                    .setOwningAppPackageName("com.example.second").build(), QueueCause.USER_QUEUE);
            assertTrue(await(() -> download(manager, user, "B000000001").getState() == UserDownloadState.WAITING));
        }
    }

    /**
     * Two titles queued on Wi-Fi download one after the other from the DASH title's server (the
     * session's heuristics are the native engine's stand-in): each goes DOWNLOADING with its
     * progress rising and ends DOWNLOADED with its files on disk; the first is paused in the middle
     * (it waits) and resumed. Deleting a downloaded title removes its files.
     */
    @Test
    @Config(instrumentedPackages = "com.amazon.avod.download")
    public void queuedTitlesDownloadOneAfterTheOtherPauseResumeAndDelete() throws Exception {
        final DashTestServer title = new DashTestServer(12, true);
        try (MockWebServer cdn = new MockWebServer(); VideoSdkTestSupport services = new VideoSdkTestSupport(request -> resources(request, title, cdn),
                "playback.dash.isWidevineEnabled", "true")) {
            final UserDownloadManager manager = startDownloads(services, cdn, title);
            final User user = MediaSystemSharedDependencies.getInstance().getIdentity().getHouseholdInfo().getCurrentUser().get();
            final List<String> changes = record(manager, user);
            manager.queue(ImmutableList.of(newRequest("B000000001", true, user, Optional.<String>absent()),
                    newRequest("B000000002", true, user, Optional.<String>absent())), QueueCause.USER_QUEUE);

            assertTrue(await(() -> download(manager, user, "B000000001").getPercentage() > 0));
            final PauseToken token = manager.pause(PauseCause.PLAYBACK_STARTED_PAUSE);
            assertTrue(await(() -> download(manager, user, "B000000001").getState() == UserDownloadState.WAITING));
            assertTrue(download(manager, user, "B000000001").getPercentage() < 100);
            manager.resume(token);
            assertTrue(await(() -> download(manager, user, "B000000002").getState() == UserDownloadState.DOWNLOADED));

            final List<String> first = changes.stream().filter(change -> change.startsWith("B000000001")).collect(Collectors.toList());
            assertEquals(first.toString(), "B000000001 DOWNLOADED", first.get(first.size() - 1).replaceAll(" [0-9.]+$", ""));
            assertTrue(first.toString(), first.indexOf("B000000001 WAITING") > 0);
            // the second starts once the first is downloaded
            assertTrue(changes.toString(), changes.indexOf("B000000002 DOWNLOADING") > changes.indexOf(first.get(first.size() - 1)));
            for (final String asin : new String[] {"B000000001", "B000000002"}) {
                final List<Float> progress = changes.stream().filter(change -> change.startsWith(asin + " DOWNLOADING "))
                        .map(change -> Float.valueOf(change.substring(change.lastIndexOf(' ') + 1))).collect(Collectors.toList());
                assertTrue(progress.toString(), progress.size() > 2 && progress.get(progress.size() - 1) > progress.get(0));
                assertTrue(download(manager, user, asin).getStoragePath().list().length > 0);
            }

            final File files = download(manager, user, "B000000001").getStoragePath();
            manager.delete(download(manager, user, "B000000001"), DeletionCause.USER_DELETE);
            assertTrue(await(() -> !files.exists() && manager.getAllDownloadsForAllUsers().size() == 1));
        }
    }

    /** A protected title whose manifest gives its default key id in lowercase, the usual form, downloads. */
    @Test
    @Config(instrumentedPackages = "com.amazon.avod.smoothstream.dash")
    public void aTitleWithALowercaseDefaultKeyIdDownloads() throws Exception {
        final DashTestServer title = new DashTestServer(3, true);
        try (MockWebServer cdn = new MockWebServer(); VideoSdkTestSupport services = new VideoSdkTestSupport(request -> resources(request, title, cdn),
                "playback.dash.isWidevineEnabled", "true")) {
            cdn.setDispatcher(new Dispatcher() {
                @Override
                public MockResponse dispatch(final RecordedRequest request) {
                    return !DashTestServer.MANIFEST_PATH.equals(request.getPath()) ? title.dispatch(request) : new MockResponse().setBody(title.manifest()
                            .replace("<ContentProtection ", "<ContentProtection cenc:default_KID=\"9eb4050d-e44b-4802-932e-27d75083e266\" "));
                }
            });
            cdn.start();
            final UserDownloadManager manager = startDownloads(services);
            final User user = MediaSystemSharedDependencies.getInstance().getIdentity().getHouseholdInfo().getCurrentUser().get();
            manager.queue(ImmutableList.of(newRequest("B000000001", true, user, Optional.<String>absent())), QueueCause.USER_QUEUE);
            assertTrue(await(() -> download(manager, user, "B000000001").getState() == UserDownloadState.DOWNLOADED));
        }
    }

    /**
     * Two downloaded titles play from their files on the SDK's player with the network off, the first
     * through the player's default playback session, the second through the task-scheduler one (on by
     * server config): each session finds the title's download and reads it from the download's folder,
     * with no service call, as the media clock runs. A title that isn't downloaded streams from its server.
     */
    @Test
    // A package without event-bus subscribers: each @Subscribe method of an instrumented class receives every event twice.
    @Config(instrumentedPackages = "com.amazon.avod.playback.player", shadows = VideoPlaybackScreenTest.ShadowVideoSurfaceView.class)
    public void downloadedTitlesPlayFromTheirFilesOnTheSdkPlayerWithTheNetworkOff() throws Exception {
        final DashTestServer title = new DashTestServer(12, true);
        try (MockWebServer cdn = new MockWebServer(); VideoSdkTestSupport services = new VideoSdkTestSupport(request -> resources(request, title, cdn),
                "playback.dash.isWidevineEnabled", "true")) {
            final UserDownloadManager manager = startDownloads(services, cdn, title);
            final PlayerSdk sdk = services.loadSdk();
            final User user = MediaSystemSharedDependencies.getInstance().getIdentity().getHouseholdInfo().getCurrentUser().get();
            manager.queue(ImmutableList.of(newRequest("B000000001", true, user, Optional.<String>absent()),
                    newRequest("B000000002", true, user, Optional.<String>absent())), QueueCause.USER_QUEUE);
            assertTrue(await(() -> download(manager, user, "B000000002").getState() == UserDownloadState.DOWNLOADED));
            DashContentSessionTest.useJavaDashEngine();
            final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final int fetched = title.mediaRequests().size();
            playsOnTheSdkPlayer(sdk, activity, "B000000003");
            assertTrue(title.mediaRequests().size() > fetched);

            cdn.shutdown();
            shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // the app learns of it before playback starts (not in the middle of the session's prepare)
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(NetworkConnectionManager.getInstance().hasDataConnection());
            calls(services.server);
            playsOnTheSdkPlayer(sdk, activity, "B000000001");
            final ConfigEditor config = ConfigRegistry.getInstance().getConfigEditor(ConfigType.DEBUG_OVERRIDES);
            config.setStringConfig("playback_isDependencyGraphLifecycleEnabled_hardoff", "false");
            config.setStringConfig("playback_isDependencyGraphLifecycleEnabled", "true");
            config.setStringConfig("playback_getResourcesStateEnabled", "false");
            playsOnTheSdkPlayer(sdk, activity, "B000000002");
            assertEquals(0, calls(services.server));
        }
    }

    /** The title plays on a player of the SDK, from its start to 4 s on, and is unloaded. */
    private static void playsOnTheSdkPlayer(final PlayerSdk sdk, final Activity activity, final String asin) throws InterruptedException {
        final RelativeLayout overlay = new RelativeLayout(activity);
        activity.setContentView(overlay);
        final Player player = sdk.getPlayerFeature(new PlayerConfigData(activity, overlay, null));
        player.start(new ContentConfigData("token", asin, 0L));
        assertTrue(asin + " " + player.getPlaybackState(), play(() -> player.getCurrentTime().getCurrentPosition() >= 4000));
        player.unload();
    }

    /**
     * The service calls the server has had since the last look. The tunnels (CONNECT) aside: another test's
     * leftover work, which trusts another certificate, opens them through the shared proxy and makes no call.
     */
    private static int calls(final MockWebServer server) throws InterruptedException {
        int calls = 0;
        for (RecordedRequest request; (request = server.takeRequest(0, TimeUnit.MILLISECONDS)) != null; ) {
            calls += "CONNECT".equals(request.getMethod()) ? 0 : 1;
        }
        return calls;
    }

    /** The playback-resources service: the title's URLs on {@code cdn}, and its offline Widevine licence. */
    private static MockResponse resources(final RecordedRequest request, final DashTestServer title, final MockWebServer cdn) {
        if (!request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")) {
            return null;
        }
        return new MockResponse().setBody(request.getPath().contains("desiredResources=Widevine2License")
                ? "{\"widevine2License\":{\"license\":\"" + LICENCE + "\",\"metadata\":{\"keyIds\":{\"contentKeyIds\":[\"kid-1\"]}}}}"
                : DashContentSessionTest.playbackResources(title.manifestUrl(cdn)));
    }

    /** The title's server at a network's pace (the time a response takes grows with its size), slowly enough to pause. */
    private static Dispatcher slowly(final DashTestServer title) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                return title.dispatch(request).throttleBody(64 * 1024, 50, TimeUnit.MILLISECONDS);
            }
        };
    }

    /** The app's download manager, with the SDK loaded, on Wi-Fi and with room on the app's volume. */
    private static UserDownloadManager startDownloads(final VideoSdkTestSupport services) throws Exception {
        services.loadSdk();
        final UserDownloadManager manager = UserDownloadManager.getInstance();
        manager.waitOnInitializationWithMediaComponentsUninterruptibly();
        ShadowStatFs.registerStats(app().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
        connectWifi();
        return manager;
    }

    /** Starts the downloads with the title served at a network's pace. */
    private static UserDownloadManager startDownloads(final VideoSdkTestSupport services, final MockWebServer cdn,
            final DashTestServer title) throws Exception {
        cdn.setDispatcher(slowly(title));
        cdn.start();
        return startDownloads(services);
    }

    /** Records the user's download changes as "asin state" and progress as "asin state percentage". */
    private static List<String> record(final UserDownloadManager manager, final User user) {
        final List<String> changes = new CopyOnWriteArrayList<>();
        manager.addDownloadChangeListener(new UserDownloadChangeListener() {
            @Override
            public void onDownloadStateChanged(final UserDownload download) {
                changes.add(download.getAsin() + " " + download.getState());
            }

            @Override
            public void onDownloadProgressChanged(final UserDownload download) {
                changes.add(download.getAsin() + " " + download.getState() + " " + download.getPercentage());
            }

            @Override
            public void onDownloadAvailabilityChanged(final UserDownload download) {
            }

            @Override
            public void onDownloadsAvailabilityChanged(final ImmutableSet<UserDownload> downloads) {
            }

            @Override
            public ImmutableSet<User> getListeningUsers() {
                return ImmutableSet.of(user);
            }

            @Override
            public Predicate<UserDownload> getFilterForCallback() {
                return Predicates.alwaysTrue();
            }
        });
        return changes;
    }

    private static UserDownload download(final UserDownloadManager manager, final User user, final String asin) {
        return manager.getDownloadForAsin(asin, UserDownloadFilter.newAccessBasedFilter(user)).get();
    }

    /** The device joins a Wi-Fi network, as the system tells the app. */
    private static void connectWifi() {
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        final WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setRssi(-50);
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's clock (Robolectric's) reaches the alarm's time and the alarm fires. */
    private static void fire(final ShadowAlarmManager alarms, final ShadowAlarmManager.ScheduledAlarm alarm) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(alarm.triggerAtTime - SystemClock.elapsedRealtime()));
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper with its clock (the media clock's time) until the condition holds. */
    private static boolean play(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static boolean await(final BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }

    /** A request to download a movie, as the app would make it for the user. */
    public static UserDownloadRequest newRequest(final String asin, final boolean isDownloadRightAvailable, final User user,
            final Optional<String> imageUrl) throws Exception {
        return newRequestBuilder(asin, isDownloadRightAvailable, user, imageUrl).build();
    }

    private static UserDownloadRequest.Builder newRequestBuilder(final String asin, final boolean isDownloadRightAvailable,
            final User user, final Optional<String> imageUrl) throws Exception {
        return UserDownloadRequest.newBuilder()
                .setTitleId(asin)
                .setAllTitleIds(ImmutableSet.of(asin))
                .setDownloadAction(Optional.of(new DownloadAction.Builder()
                        .setIsDownloadRightAvailable(isDownloadRightAvailable)
                        .setFailure("NO_RIGHTS").setFailureMessageHeader("No rights").setFailureMessageBody("None left")
                        .setPredictedOfferTypeFromEntitlement("PRIME_SUBSCRIPTION")
                        .setWindowEnd(System.currentTimeMillis() + 86400000L).build()))
                .setUser(user)
                .setAudioTrackIds(ImmutableList.of(DashTestServer.AUDIO_TRACK_IDS[0]))
                .setMediaQuality(MediaQuality.MEDIUM)
                .setAudioFormat(AudioFormat.STEREO)
                .setDownloadVisibility(DownloadVisibility.ALWAYS)
                .setDownloadMetadata(UserDownloadMetadata.newBuilder()
                        .setTitle("A movie").setContentType(ContentType.MOVIE)
                        .setSeasonMetadata(Optional.<UserDownloadMetadata.SeasonMetadata>absent())
                        .setImageUrl(imageUrl).setImageUrl16x9(Optional.<String>absent())
                        .setHeroImageUrl(Optional.<String>absent()).setSynopsis(Optional.<String>absent())
                        .setDirectors(ImmutableList.<String>of())
                        .build());
    }
}
