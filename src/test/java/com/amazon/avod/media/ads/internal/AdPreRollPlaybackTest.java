package com.amazon.avod.media.ads.internal;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.widget.RelativeLayout;

import com.amazon.avod.acos.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.ads.api.AdManifest;
import com.amazon.avod.ads.http.DefaultAdHttpClient;
import com.amazon.avod.ads.http.HttpParameters;
import com.amazon.avod.ads.http.NoopCookieStore;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.events.EventManager;
import com.amazon.avod.http.ServiceCallTest;
import com.amazon.avod.http.internal.TokenCache;
import com.amazon.avod.identity.SignedInTestIdentity;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.DaggerMediaSystem_MediaSystemComponent;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.NoopAdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.config.AdQualityConfig;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerStateType;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.SinglePlayerVideoPresentation;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.android.AndroidVideoPlayer;
import com.amazon.avod.media.playback.android.AndroidVideoPlayerDiagnosticsController;
import com.amazon.avod.media.playback.android.AndroidVideoPresentationFactory;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.core.AndroidDeviceIdentity;
import com.amazon.avod.playback.core.ApplicationComponents;
import com.amazon.avod.playback.session.AdEnabledPlaybackStateMachineFactory;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.AdaptiveStreamingModule_Dagger;
import com.amazon.avod.purchase.AssociateTagManager;
import com.amazon.avod.purchase.PreloadManagerAdapter;
import com.amazon.avod.qahooks.VerificationLogger;
import com.amazon.avod.qos.SimpleVideoPresentationEventReporter;
import com.amazon.avod.qos.internal.event.QosEventModelMediaComponent;
import com.amazon.avod.qos.reporter.QosEventReporterFactory;
import com.amazon.avod.util.Throwables2;
import com.amazon.bolthttp.HttpInterceptor;
import com.google.common.collect.ImmutableList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ad-enabled player (player-lifecycle state machine) plays a VMAP plan's pre-roll on the project's
 * MediaPlayer-based player (Robolectric's media player, a 2 s clip) and then returns to the main content.
 * The main content's player and session are stand-ins: the streaming player needs a whole content session.
 */
@RunWith(RobolectricTestRunner.class)
public class AdPreRollPlaybackTest {
    private final MockWebServer mServer = new MockWebServer();
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                mEvents.add("request " + request.getPath());
                return new MockResponse();
            }
        });
        mServer.start();
        // The service layer (QoS reports go to this machine's server).
        ServiceCallTest.startServiceLayer(mServer);
        // As in a release build: early weblab reads answer the default treatment (no weblab service here).
        Throwables2.setDebugBuild(false);
        EventManager.resetInstance();
        EventManager.getInstance().setInitializationDependencies(app);
        EventManager.getInstance().initialize();
        new QosEventModelMediaComponent().initialize();
        try {
            AssociateTagManager.getInstance().initialize(app, android.R.string.ok, stub(PreloadManagerAdapter.class,
                    Collections.singletonMap("getPreloadAssociateTag", null)));
        } catch (final IllegalStateException alreadyInitializedInThisProcess) {
            // Another test of this run set it up.
        }
        NetworkConnectionManager.getInstance().initialize(app);
        StorageHelper.resetInstance();
        StorageHelper.getInstance().initialize(app, PlatformStorageFactory.createNonSharedStorage(app),
                new NoOpSDCardStorageUtils());
        // The ad server's creative is a 2 s clip ready 100 ms after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 100));
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void preRollPlaysAndMainContentResumes() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        if (!AndroidDeviceIdentity.getInstance().isInitialized()) {
            AndroidDeviceIdentity.getInstance().initialize(new ApplicationComponents.InitParams(app, "default", "default",
                    false, stub(TokenCache.class, Map.of()), "device", "deviceType", "terminator",
                    stub(HttpInterceptor.class, Map.of())));
        }
        MediaSystem.resetInstance();
        MediaSystem.getInstance().setInitializationDependencies(app, () -> null, null, new NoopAdvertisingIdCollector(),
                AndroidDeviceIdentity.getInstance(), new SignedInTestIdentity());
        final DaggerMediaSystem_MediaSystemComponent media = (DaggerMediaSystem_MediaSystemComponent)
                DaggerMediaSystem_MediaSystemComponent.builder()
                        .adaptiveStreamingModule_Dagger(new AdaptiveStreamingModule_Dagger(new NoopAdvertisingIdCollector()))
                        .build();
        final MediaSystemSharedContext shared = media.getMediaSystemSharedContext();
        shared.initialize(app, AndroidDeviceIdentity.getInstance());
        final AdEventTransport adTransport = new AdEventTransport();
        final QOSCommunicationService qos = () -> adTransport;
        final ExecutorService executor = Executors.newCachedThreadPool();
        final PrioritizingDownloadService downloads = new PrioritizingDownloadService();
        final AdUriProxy uriProxy = new AdUriProxy(downloads, new AndroidPlatform(app), executor, qos);

        // The plan: the VMAP's pre-roll break, its one ad served by the ad server.
        final String vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                + "<vmap:AdBreak timeOffset=\"start\" breakType=\"linear\" breakId=\"pre\"><vmap:AdSource><vmap:VASTAdData>"
                + "<VAST version=\"3.0\"><Ad id=\"pre-ad\"><InLine><AdSystem>S</AdSystem><Creatives><Creative><Linear>"
                + "<Duration>00:00:02</Duration><TrackingEvents><Tracking event=\"start\">" + mServer.url("/track/start")
                + "</Tracking><Tracking event=\"complete\">" + mServer.url("/track/complete") + "</Tracking></TrackingEvents><MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" "
                + "width=\"320\" height=\"180\" bitrate=\"300\">" + mServer.url("/pre.mp4") + "</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST></vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>"
                + "</vmap:VMAP>";
        final QosEventReporterFactory qosReporters = (QosEventReporterFactory) media.getEventReporterFactory();
        // Ad clips ("video/mp4") are played by the project's MediaPlayer-based player.
        final AndroidVideoPresentationFactory clipPresentations = new AndroidVideoPresentationFactory(
                () -> new AndroidVideoPlayer(shared, qos), () -> new SimpleVideoPresentationEventReporter(qosReporters),
                () -> new AndroidVideoPlayerDiagnosticsController(shared), app);
        final AdManagerBasedFactory adFactory = new AdManagerBasedFactory(clipPresentations, executor,
                uriProxy, AdsConfig.getInstance(),
                new AdClipMediaFileChooser(downloads, AdQualityConfig.getInstance(shared.getDeviceConfiguration())), qos);
        final AdManifest manifest = AdManifest.createAdManifest(VastVmapParser.loadVmapDocument(vmap).getAdBreaks(),
                new DefaultAdHttpClient(new HttpParameters.Builder().withUserAgent("test").build(), new NoopCookieStore()));
        final AdPlanFactory planFactory = (titleId, offerType, reporter, duration, premium, consumptionId, resources, scheme) -> {
            final AdManagerBasedAdPlan plan = adFactory.newAdPlan(offerType, false);
            plan.initialize(manifest, duration, reporter);
            return plan;
        };

        // The main content: a stand-in for the streaming player and its session.
        final MainContentPlayer main = new MainContentPlayer();
        final VideoSpecification mainSpec = VideoSpecification.newBuilder().setTitleId("title").setUrl("http://main/")
                .setMimeType("video/aiv-asin").setStartTime(TimeSpan.ZERO).setDuration(TimeSpan.fromMinutes(60))
                .setAudioFormat(AudioFormat.STEREO).setMediaQuality(MediaQuality.HIGHEST).build();
        final SinglePlayerVideoPresentation mainPresentation = new SinglePlayerVideoPresentation(mainSpec, main,
                new SimpleVideoPresentationEventReporter(qosReporters),
                new AndroidVideoPlayerDiagnosticsController(shared), new VideoPlayerLifecyleEventHandler(), "watch-session",
                null, new VerificationLogger());
        // Like the player-lifecycle session's context, it holds no ad plan: what it is not asked here, it refuses.
        final Map<String, Object> contextAnswers = new HashMap<>();
        contextAnswers.put("getContentSession", stub(ContentSession.class, Map.of("getConsumptionId", "consumption")));
        contextAnswers.put("getRendererSchemeType", null);
        contextAnswers.put("getVideoSpec", mainSpec);
        final PlaybackSessionContext sessionContext = stub(PlaybackSessionContext.class, contextAnswers);
        final TimelineMonitor timelineMonitor = new TimelineMonitor();
        final PlaybackMediaEventReporters adReporters = media.getPlaybackMediaEventReportersFactory()
                .create(null, null, adTransport, new ConsumptionIdProvider(), false);
        final PlaybackSessionResources resources = stub(PlaybackSessionResources.class, Map.of(
                "getTimelineMonitor", timelineMonitor, "getPlaybackEventTransport", new PlaybackEventTransport(),
                "getAdEventBus", adTransport, "getMediaEventReportersAd", adReporters,
                "getPmetAcquisitionEventListener", new PmetAcquisitionEventListener(new ContentManagementEventBus())));
        final PlaybackSession session = stub(PlaybackSession.class,
                Map.of("getContext", sessionContext, "getResources", resources));

        // Wired as the ad-enabled presentation factory wires its player-lifecycle presentation.
        final AdEnabledVideoPlayer player = new AdEnabledVideoPlayer();
        final AdPlaybackStateMachine machine = new AdEnabledPlaybackStateMachineFactory().newPLSMBasedAdEnabledStateMachine(
                executor, planFactory, uriProxy, new VolumeManager(app), new NoopAdvertisingIdCollector(),
                new DiagnosticsOverlayToggler(), app, mainPresentation, "AVOD", player, session);
        final MultiPlayerVideoPresentation presentation = new MultiPlayerVideoPresentation(mainPresentation, player,
                machine, "AVOD", timelineMonitor);
        player.initialize(main, machine);
        presentation.setAdEventListener(new EventRecorder());

        presentation.prepareAsync();
        waitFor(() -> machine.getCurrentState().getType() == StandardPlayerStateType.PREPARED);
        assertEquals(1, presentation.getAdPlan().getBreaks().size());
        final RelativeLayout parent = new RelativeLayout(app);
        presentation.setRenderingSettings(new VideoRenderingSettings(parent),
                new VideoRenderingSettings(parent, new Surface(new SurfaceTexture(0))));
        player.start();
        waitFor(() -> machine.getCurrentState().getType() == AdEnabledPlayerStateType.MONITORING_FOR_AD_BREAK
                && mEvents.contains("request /track/complete"));

        // The break paused the main content, its clip played to its end on the MediaPlayer (the VAST start
        // and complete beacons went out), then the main content was brought back and started.
        assertEquals(ImmutableList.of("main background true", "main pause", "begin break pre", "begin clip pre-ad",
                "end clip pre-ad", "end break pre", "main background false", "main start"), mEvents.stream()
                .filter(e -> !e.startsWith("request")).collect(ImmutableList.toImmutableList()));
        assertEquals(ImmutableList.of("request /track/start", "request /track/complete"), mEvents.stream()
                .filter(e -> e.startsWith("request /track")).collect(ImmutableList.toImmutableList()));
        assertTrue(presentation.getAdPlan().getBreaks().get(0).isPlayed());
        presentation.terminate(false);
        executor.shutdown();
    }

    private void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out; events: " + mEvents, condition.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T> T stub(final Class<T> type, final Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            if (!answers.containsKey(method.getName())) {
                throw new UnsupportedOperationException(method.getName());
            }
            return answers.get(method.getName());
        });
    }

    private final class EventRecorder implements AdEnabledVideoEventListener {
        @Override public void onBeginAdBreak(final AdBreak adBreak) { mEvents.add("begin break " + adBreak.getId()); }
        @Override public void onEndAdBreak(final AdBreak adBreak) { mEvents.add("end break " + adBreak.getId()); }
        @Override public void onAdBreakError(final AdBreak adBreak, final AdError error) { mEvents.add("break error " + error); }
        @Override public void onBeginAdClip(final AdClip adClip) { mEvents.add("begin clip " + adClip.getAdId()); }
        @Override public void onEndAdClip(final AdClip adClip) { mEvents.add("end clip " + adClip.getAdId()); }
        @Override public void onAdClipError(final AdClip adClip, final AdError error) { mEvents.add("clip error " + error); }
    }

    /**
     * Stands in for the main content's streaming player (it needs a whole content session); the
     * project's MediaPlayer-based player refuses to be put in the background, which an ad break does
     * to the main content player.
     */
    private final class MainContentPlayer extends VideoPlayerBase {
        MainContentPlayer() {
            super(new PlaybackListenerProxy());
        }

        @Override public void prepareAsync(final VideoSpecification spec, final File path) { notifyPrepared(PlaybackDataSource.STREAMING); }
        @Override public void start() { mEvents.add("main start"); }
        @Override public void pause() { mEvents.add("main pause"); }
        @Override protected void terminatePlayback(final boolean complete, final MediaException error) { }
        @Override public PlaybackExperienceController getPlaybackExperienceController() {
            return (PlaybackExperienceController) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[] {PlaybackExperienceController.class}, (proxy, method, args) -> {
                        if (method.getName().equals("setVideoPlayerInBackground")) {
                            mEvents.add("main background " + args[0]);
                        }
                        return method.getName().equals("getZoomLevel") ? PlaybackZoomLevel.NATIVE : null;
                    });
        }
        @Override public PlayerStatistics getPlayerStatistics() { return PlayerStatistics.EMPTY_PLAYER_STATS; }
        @Override public void setRenderingSettings(final VideoRenderingSettings settings) { }
        @Override public void seekTo(final long position) { }
        @Override public void seekToUTCEncodeTime(final long position) { }
        @Override public long getCurrentPositionUTC() { return 0; }
        @Override public void seekToUTC(final long time) { }
        @Override public long getDuration() { return TimeSpan.fromMinutes(60).getTotalMilliseconds(); }
        @Override public long getCurrentEncodeTimeUTCMillis() { return 0; }
        @Override public long getCurrentPosition() { return 0; }
        @Override public long getBufferPosition() { return 0; }
        @Override public int getBufferPercentage() { return 0; }
    }
}
