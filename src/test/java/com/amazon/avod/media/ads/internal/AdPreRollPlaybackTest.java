package com.amazon.avod.media.ads.internal;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.Base64;
import android.view.Surface;
import android.widget.RelativeLayout;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdEnabledVideoPresentation;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.smoothstream.dash.standin.DashTestServer;
import com.amazon.tahoe.react.StartTestSupport;
import com.amazon.tahoe.react.VideoSdkTestSupport;
import com.amazon.video.sdk.player.ContentConfigData;
import com.amazon.video.sdk.player.PlayerImpl;
import com.google.common.collect.ImmutableList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTrafficStats;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An ad-enabled presentation from the loaded SDK's media system (an offer type and a client id: the
 * task-scheduler session): the ad plan is the VMAP the playback-resources service vends as the
 * title's cuepoint playlist; its pre-roll plays on the project's MediaPlayer-based player
 * (Robolectric's media player, a 2 s clip), then the main content, a DASH title from this machine,
 * plays on the project's streaming player.
 */
@RunWith(StartTestSupport.Runner.class)
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.ads"})
public class AdPreRollPlaybackTest {
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    @Test
    public void preRollAndMidRollPlayAndMainContentResumesAfterEach() throws Exception {
        final DashTestServer title = new DashTestServer(5);
        try (MockWebServer cdn = new MockWebServer()) {
            serve(cdn, title);
            final String vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                    + adBreak("start", "pre", cdn) + adBreak("00:00:03.000", "mid", cdn) + "</vmap:VMAP>";
            try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> {
                if (!request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")) {
                    return null;
                }
                // The title's resources: its DASH manifest and, as its cuepoint playlist, the VMAP.
                return new MockResponse().setBody(playbackResources(title.manifestUrl(cdn), vmap));
            })) {
                services.loadSdk();
                final AdEnabledVideoPresentation presentation = startPresentation();
                final VideoPlayer player = presentation.getPlayer();
                waitFor(() -> mEvents.contains("end break mid") && player.getCurrentPosition() > 4000);

                // Each break's clip started and played to its end (the VAST start and complete beacons
                // went out), then the main content played on from the title's server (past the mid-roll at 3 s).
                // (Only the player-lifecycle path tells of the mid-roll clip's start.)
                final List<String> events = mEvents.stream().filter(e -> !e.startsWith("request")).collect(ImmutableList.toImmutableList());
                assertEquals(ImmutableList.of("prepared", "begin break pre", "begin clip pre-ad", "started", "end clip pre-ad",
                        "end break pre", "started"), events.subList(0, 7));
                assertEquals(ImmutableList.of("begin break mid", "begin clip mid-ad", "end clip mid-ad", "end break mid"),
                        events.subList(7, events.size()).stream().filter(e -> !e.equals("started")).collect(ImmutableList.toImmutableList()));
                assertEquals(ImmutableList.of("request /track/pre-start", "request /track/pre-complete",
                        "request /track/mid-start", "request /track/mid-complete"), mEvents.stream()
                        .filter(e -> e.startsWith("request /track")).collect(ImmutableList.toImmutableList()));
                assertTrue(presentation.getAdPlan().getBreaks().stream().allMatch(AdBreak::isPlayed));
                assertTrue(title.mediaRequests().toString(), title.mediaRequests().stream().anyMatch(r -> r.startsWith("video-")));
                presentation.terminate(false);
            }
        }
    }

    @Test
    // A sandbox of its own: the SDK loads once per sandbox.
    @Config(instrumentedPackages = "com.amazon.avod.media.ads.internal.adplaybackstatemachine")
    public void pauseDuringPreRollThenPlayPlaysMainContent() throws Exception {
        final DashTestServer title = new DashTestServer(5);
        try (MockWebServer cdn = new MockWebServer()) {
            serve(cdn, title);
            final String vmap = "<vmap:VMAP xmlns:vmap=\"http://www.iab.net/videosuite/vmap\" version=\"1.0\">"
                    + adBreak("start", "pre", cdn) + "</vmap:VMAP>";
            try (VideoSdkTestSupport services = new VideoSdkTestSupport(request ->
                    request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")
                            ? new MockResponse().setBody(playbackResources(title.manifestUrl(cdn), vmap)) : null)) {
                services.loadSdk();
                final AdEnabledVideoPresentation presentation = startPresentation();
                final VideoPlayer player = presentation.getPlayer();
                waitFor(() -> mEvents.contains("started"));

                // The user pauses the pre-roll's clip and presses play again: the main content plays.
                player.pause();
                player.start();
                waitFor(() -> player.getCurrentPosition() > 1000);
                presentation.terminate(false);
            }
        }
    }

    /** Starts the server with the title's media, noting each request among the events. */
    private void serve(final MockWebServer cdn, final DashTestServer title) throws Exception {
        cdn.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(final RecordedRequest request) {
                final MockResponse media = title.answer(request);
                mEvents.add("request " + request.getPath());
                return media != null ? media : new MockResponse();
            }
        });
        cdn.start();
    }

    /** Prepares the title's ad-enabled presentation through the loaded SDK's media system and starts its player. */
    private AdEnabledVideoPresentation startPresentation() throws Exception {
        // No native memory allocator or heuristics library here (see DashContentSessionTest).
        ShadowTrafficStats.setTotalRxBytes(1);
        override("playback_nativeMemoryAllocationMaxInMegabytes", "0");
        override("playback_nativeMemoryAllocationMinInMegabytes", "0");
        override("playback_heuristicAlgorithm", "LEGACY_SBH");
        // The ad server's creative is a 2 s clip ready 100 ms after it is asked for.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 100));

        // The ad plan places its breaks within the title's duration, which the specification carries.
        final AdEnabledVideoPresentation presentation = (AdEnabledVideoPresentation) MediaSystem.getInstance()
                .getVideoPresentationFactory().newVideoPresentation(
                        PlayerImpl.Companion.createVideoSpec(new ContentConfigData("token", "title", 0L),
                                TimeSpan.fromSeconds(10)),
                        null, videoOptions());
        final EventRecorder recorder = new EventRecorder();
        presentation.setAdEventListener(recorder);
        presentation.setListener(recorder);
        presentation.prepareAsync();
        waitFor(() -> mEvents.contains("prepared"));
        presentation.setRenderingSettings(new VideoRenderingSettings(new RelativeLayout(app()),
                new Surface(new SurfaceTexture(0))));
        presentation.getPlayer().start();
        return presentation;
    }

    /** An offer type and a client id: the task-scheduler session. */
    VideoOptions videoOptions() {
        return VideoOptions.newBuilder().setAdTreatment("AVOD", "customer").setClientId("test").build();
    }

    private void waitFor(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30000;
        // The media clocks run on Robolectric's clock: it is moved in step with real time.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue("timed out; events: " + mEvents, condition.getAsBoolean());
    }

    private static void override(final String key, final String value) {
        ConfigRegistry.getInstance().getConfigEditor(ConfigType.DEBUG_OVERRIDES).setStringConfig(key, value);
    }

    /** A VMAP break at the offset with one 2 s VAST clip, {@code <id>-ad}, whose start and complete beacons go to the server. */
    private static String adBreak(final String offset, final String id, final MockWebServer cdn) {
        return "<vmap:AdBreak timeOffset=\"" + offset + "\" breakType=\"linear\" breakId=\"" + id + "\"><vmap:AdSource><vmap:VASTAdData>"
                + "<VAST version=\"3.0\"><Ad id=\"" + id + "-ad\"><InLine><AdSystem>S</AdSystem><Creatives><Creative><Linear>"
                + "<Duration>00:00:02</Duration><TrackingEvents><Tracking event=\"start\">" + cdn.url("/track/" + id + "-start")
                + "</Tracking><Tracking event=\"complete\">" + cdn.url("/track/" + id + "-complete") + "</Tracking></TrackingEvents>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"320\" height=\"180\" bitrate=\"300\">"
                + cdn.url("/" + id + ".mp4") + "</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"
                + "</vmap:VASTAdData></vmap:AdSource></vmap:AdBreak>";
    }

    private static String playbackResources(final String manifestUrl, final String vmap) {
        return "{\"returnedTitleRendition\":{\"contentId\":\"c1\",\"titleId\":\"title\",\"asin\":\"title\","
                + "\"selectedEntitlement\":{}},\"cuepointPlaylist\":{\"additionalMetadata\":{\"showCountdownTimer\":false},"
                + "\"format\":\"VMAP_VAST\",\"encodedManifest\":\"" + Base64.encodeToString(vmap.getBytes(), Base64.NO_WRAP) + "\"},"
                + "\"playbackUrls\":{\"audioTracks\":[{\"audioTrackId\":\"" + DashTestServer.AUDIO_TRACK_IDS[0]
                + "\",\"languageCode\":\"en-US\",\"displayName\":\"English\",\"audioSubtype\":\"dialog\",\"trackGroupId\":\"0\",\"index\":\"0\"}],"
                + "\"defaultUrlSetId\":\"1\",\"urlSets\":{\"1\":{\"urlSetId\":\"1\",\"failover\":{},\"urls\":{\"manifest\":{"
                + "\"url\":\"" + manifestUrl + "\",\"cdn\":\"local\",\"streamingTechnology\":\"DASH\",\"duration\":10}}}}}}";
    }

    private final class EventRecorder implements AdEnabledVideoEventListener, VideoPresentationEventListener {
        @Override public void onPrepared(final VideoPresentation presentation, final PlaybackDataSource source) { mEvents.add("prepared"); }
        @Override public void onStarted(final VideoPresentation presentation, final PlaybackDataSource source) { mEvents.add("started"); }
        @Override public void onError(final VideoPresentation presentation, final MediaErrorCode error) { mEvents.add("error " + error); }
        @Override public void onCompletion(final VideoPresentation presentation) { mEvents.add("completed"); }
        @Override public void onTerminated() { }
        @Override public void onBeginAdBreak(final AdBreak adBreak) { mEvents.add("begin break " + adBreak.getId()); }
        @Override public void onEndAdBreak(final AdBreak adBreak) { mEvents.add("end break " + adBreak.getId()); }
        @Override public void onAdBreakError(final AdBreak adBreak, final AdError error) { mEvents.add("break error " + error); }
        @Override public void onBeginAdClip(final AdClip adClip) { mEvents.add("begin clip " + adClip.getAdId()); }
        @Override public void onEndAdClip(final AdClip adClip) { mEvents.add("end clip " + adClip.getAdId()); }
        @Override public void onAdClipError(final AdClip adClip, final AdError error) { mEvents.add("clip error " + error); }
    }
}
