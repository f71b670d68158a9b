package com.amazon.tahoe.react;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.amazon.avod.media.playback.reporting.aloysius.PlaybackDisplayContext;
import com.amazon.avod.smoothstream.dash.standin.DashTestServer;
import com.amazon.tahoe.react.rothko.VideoPlayerActivity;
import com.amazon.tahoe.react.rothko.deviceproxy.AivUrlUtils;
import com.amazon.video.sdk.player.PlaybackState;
import com.amazon.video.sdk.player.Player;
import com.amazon.video.sdk.stream.StreamFeature;
import com.amazonaws.mobileconnectors.apigateway.ApiClientFactory;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.function.Supplier;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The native video player screen playing a DASH title through the SDK: the title's manifest and
 * media come from a server on this machine, parsed by the test-side stand-ins of the native DASH
 * and MP4 parsers, and played on the decoder pipeline stand-in.
 */
@RunWith(StartTestSupport.Runner.class)
@Config(shadows = VideoPlaybackScreenTest.ShadowVideoSurfaceView.class,
        instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.tahoe.react.rothko"})
public class VideoPlaybackScreenTest {
    private static final String ASIN = "B0TITLE";

    /** The customer's bookmark in the title, which the screen fetches with the title's resources. */
    private static final long BOOKMARK_MILLIS = 4000;
    /** 30 fragments of 2 s: a 60 s title. */
    private static final long DURATION_MILLIS = 60000;
    private static final String GERMAN_MANIFEST = "/title-de.mpd";
    private static final String SUBTITLES = "<tt xmlns=\"http://www.w3.org/ns/ttml\"><body><div>"
            + "<p begin=\"00:00:00.000\" end=\"00:01:00.000\">Hello</p></div></body></tt>";

    private final DashTestServer title = new DashTestServer(30);
    private final MockWebServer cdn = new MockWebServer();
    private final MockWebServer tokenService = new MockWebServer();
    private final MockWebServer deviceProxy = new MockWebServer();
    private final BlockingQueue<RecordedRequest> prsRequests = new LinkedBlockingQueue<>();
    private final BlockingQueue<RecordedRequest> updateStreamRequests = new LinkedBlockingQueue<>();
    private VideoSdkTestSupport services;
    private ActivityController<VideoPlayerActivity> screen;
    private boolean stopped;

    @Before
    public void openTheScreen() throws Exception {
        cdn.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (GERMAN_MANIFEST.equals(request.getPath())) {
                    // The title's manifest with the German audio only.
                    return new MockResponse().setBody(title.manifest().replaceAll("(?s)<AdaptationSet[^>]*lang=\"en-US\".*?</AdaptationSet>\n", ""));
                }
                MockResponse media = title.answer(request);
                return media != null ? media : new MockResponse().setBody(SUBTITLES);
            }
        });
        cdn.start();
        services = new VideoSdkTestSupport(request -> {
            if (!request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")) {
                return null;
            }
            prsRequests.add(request);
            // Asked for an audio track, the service vends the manifest of that track.
            boolean german = "de-DE_dialog_0".equals(request.getRequestUrl().queryParameter("audioTrackId"));
            return new MockResponse().setBody(playbackResources(german ? cdn.url(GERMAN_MANIFEST).toString() : title.manifestUrl(cdn)));
        });
        tokenService.setDispatcher(answer(request -> "{\"body\":\"token-1\"}"));
        deviceProxy.setDispatcher(answer(request -> {
            if (request.getPath().startsWith("/cdp/usage/UpdateStream")) {
                updateStreamRequests.add(request);
                return "{\"message\":{\"statusCode\":\"SUCCESS\",\"body\":{\"canStream\":true}}}";
            }
            return request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")
                    ? "{\"whisperSyncBookmark\":{\"timecodeSec\":" + BOOKMARK_MILLIS / 1000 + "}}" : "{}";
        }));
        ApiClientFactory.setEndpointOverride(tokenService.url("/").toString().replaceAll("/$", ""));
        AivUrlUtils.INSTANCE.setBaseUrlSetting(deviceProxy.url("/").toString().replaceAll("/$", ""));

        services.loadSdk();
        // No native memory allocator on a JVM: the session stores fragments on disk.
        ConfigRegistry.getInstance().getConfigEditor(ConfigType.DEBUG_OVERRIDES)
                .setStringConfig("playback_nativeMemoryAllocationMaxInMegabytes", "0");
        ConfigRegistry.getInstance().getConfigEditor(ConfigType.DEBUG_OVERRIDES)
                .setStringConfig("playback_nativeMemoryAllocationMinInMegabytes", "0");
        // The code's own Java heuristics drive the downloads (no native heuristics library).
        ConfigRegistry.getInstance().getConfigEditor(ConfigType.DEBUG_OVERRIDES).setStringConfig("playback_heuristicAlgorithm", "LEGACY_SBH");
        ShadowTrafficStats.setTotalRxBytes(1);
        app().getPlaybackTokenManager().loginAuthWithAmazon();
        WritableNativeMap params = new WritableNativeMap();
        params.putString("asin", ASIN);
        params.putString("videoTitle", "Episode 2");
        screen = ScreenTestSupport.start("RothkoVideoPlayer", params, VideoPlayerActivity.class);
    }

    @After
    public void closeTheScreen() throws Exception {
        if (screen != null && !screen.get().isDestroyed()) {
            if (!stopped) {
                screen.pause().stop();
            }
            screen.destroy();
        }
        ApiClientFactory.setEndpointOverride(null);
        AivUrlUtils.INSTANCE.setBaseUrlSetting(null);
        services.close();
        cdn.shutdown();
        tokenService.shutdown();
        deviceProxy.shutdown();
    }

    @Test
    public void playsFromTheBookmarkPausesAndSeeksTenSecondsShowingTimelineAndTimes() throws Exception {
        Player player = awaitPlaying();
        // From the bookmark on (its audio sample may start up to one AAC frame before it).
        assertTrue(lowestPositionUntil(player, BOOKMARK_MILLIS + 500) >= BOOKMARK_MILLIS - 100);
        // The seek bar has a step per half second of the title; the times are elapsed / remaining.
        SeekBar timeline = (SeekBar) view(R.id.timeline_view);
        assertEquals(DURATION_MILLIS / 500, timeline.getMax());
        awaitTrue(() -> text(R.id.content_time).contains(" / ") && timeline.getProgress() > 0, 5000);
        String[] times = text(R.id.content_time).split(" / ");
        long total = seconds(times[0]) + seconds(times[1]);
        assertTrue(total + " s", total == 59 || total == 60);
        assertEquals(seconds(times[0]) * 2 + 0.5, timeline.getProgress(), 0.5);

        view(R.id.play_pause_button).performClick();
        awaitTrue(() -> player.getPlaybackState() == PlaybackState.Paused, 5000);
        // The state is told before the engine's threads have stopped the clock: let them settle.
        runFor(200);
        long pausedAt = position(player);
        runFor(1000);
        assertEquals(pausedAt, position(player));
        view(R.id.play_pause_button).performClick();
        awaitTrue(() -> player.getPlaybackState() == PlaybackState.Playing && position(player) > pausedAt, 5000);

        long before = position(player);
        view(R.id.forward_ten_secs_button).performClick();
        awaitTrue(() -> position(player) >= before + 9000, 10000);
        assertTrue(position(player) + " after " + before, position(player) < before + 12000);
        long later = position(player);
        view(R.id.replay_ten_secs_button).performClick();
        awaitTrue(() -> position(player) < later - 5000, 10000);
        assertTrue(position(player) + " after " + later, position(player) >= later - 11000);
    }

    /**
     * The menu lists the title's audio streams (PRS audio tracks, by language) and its subtitles
     * (PRS subtitle URLs); the choice made on closing it is played: the session restarts with the
     * German audio track's manifest and plays its audio from where it was, and the English
     * subtitles are shown.
     */
    @Test
    public void listsAudioAndSubtitleStreamsAndSwitchesThemKeepingThePosition() throws Exception {
        Player player = awaitPlaying();
        awaitTrue(() -> position(player) >= BOOKMARK_MILLIS + 1000, 10000);
        view(R.id.subtitle_button).performClick();
        assertEquals(View.VISIBLE, view(R.id.audio_subtitles_menu).getVisibility());
        RadioGroup audio = (RadioGroup) view(R.id.audio_options);
        RadioGroup subtitles = (RadioGroup) view(R.id.subtitles_options);
        assertEquals("English German", options(audio));
        assertEquals("English", checked(audio));
        assertEquals("Off English [CC]", options(subtitles));
        assertEquals("Off", checked(subtitles));

        long switchedAt = position(player);
        audio.getChildAt(1).performClick();
        subtitles.getChildAt(1).performClick();
        view(R.id.audio_subtitles_menu_close_button).performClick();
        assertEquals(View.GONE, view(R.id.audio_subtitles_menu).getVisibility());
        StreamFeature streams = player.getStreamFeature();
        awaitTrue(() -> streams.getTimedTextStreams() != null && streams.getTimedTextStreams().isShowingCaptions(), 10000);
        assertEquals("en-us", streams.getTimedTextStreams().getActiveStream().getLanguage());
        awaitTrue(() -> streams.getAudioStreams() != null && "de-DE".equals(streams.getAudioStreams().getActiveStream().getLanguage()), 20000);
        awaitTrue(() -> title.mediaRequests().stream().anyMatch(request -> request.startsWith("audio-de ")), 10000);
        // The restarted session resumes from the video's sync sample: within one 2 s fragment.
        long lowest = lowestPositionUntil(player, switchedAt + 1000);
        assertTrue(lowest + " after " + switchedAt, lowest >= switchedAt - 2000);
    }

    /** Leaving the screen reports where the customer stopped: the position in whole seconds. */
    @Test
    public void stopSendsTheUpdateStreamStopEventWithThePosition() throws Exception {
        Player player = awaitPlaying();
        awaitTrue(() -> position(player) >= 2000, 10000);
        long position = position(player);
        screen.pause().stop();
        stopped = true;
        RecordedRequest stop = updateStreamRequests.poll(10, TimeUnit.SECONDS);
        assertNotNull(stop);
        assertEquals("STOP", stop.getRequestUrl().queryParameter("event"));
        assertEquals(ASIN, stop.getRequestUrl().queryParameter("asin"));
        long seconds = Long.parseLong(stop.getRequestUrl().queryParameter("timecode"));
        assertTrue(seconds + " s at " + position + " ms", seconds >= position / 1000 && seconds <= position / 1000 + 1);
    }

    /** The display reporter finds the screen and the view the title plays in, for the window mode and player size. */
    @Test
    public void playbackTellsTheDisplayReporterItsScreenAndView() throws Exception {
        awaitPlaying();
        PlaybackDisplayContext display = PlaybackDisplayContext.getInstance();
        assertSame(screen.get(), display.getActivity().get());
        assertSame(view(R.id.playback_overview_container), display.getPlaybackView().get());
    }

    /** The PRS answer: the title's DASH manifest on this machine, two audio tracks and one subtitle. */
    private static String playbackResources(String manifestUrl) {
        return "{\"returnedTitleRendition\":{\"contentId\":\"c1\",\"titleId\":\"" + ASIN + "\",\"asin\":\"" + ASIN + "\",\"selectedEntitlement\":{}},"
                + "\"playbackUrls\":{\"defaultUrlSetId\":\"1\",\"defaultAudioTrackId\":\"en-US_dialog_0\",\"audioTracks\":["
                + "{\"audioTrackId\":\"en-US_dialog_0\",\"languageCode\":\"en-US\",\"displayName\":\"English\",\"audioSubtype\":\"dialog\",\"index\":\"0\"},"
                + "{\"audioTrackId\":\"de-DE_dialog_0\",\"languageCode\":\"de-DE\",\"displayName\":\"German\",\"audioSubtype\":\"dialog\",\"index\":\"1\"}],"
                + "\"urlSets\":{\"1\":{\"urlSetId\":\"1\",\"failover\":{},"
                + "\"urls\":{\"manifest\":{\"url\":\"" + manifestUrl + "\",\"cdn\":\"local\",\"streamingTechnology\":\"DASH\"}}}}},"
                + "\"subtitleUrls\":[{\"displayName\":\"English [CC]\",\"languageCode\":\"en-us\",\"url\":\"" + manifestUrl.replace("title.mpd", "en.dfxp")
                + "\",\"type\":\"subtitle\",\"subtype\":\"dialog\",\"format\":\"DFXP\",\"timedTextTrackId\":\"en-sub\"}]}";
    }

    /**
     * The device's surface views: Robolectric's holder has no Surface and never reports one
     * created. Here the surface is created when the view is attached, as the device's compositor
     * does once the view is shown (the player adds a new view for each renderer).
     */
    @Implements(SurfaceView.class)
    public static class ShadowVideoSurfaceView extends ShadowSurfaceView {
        private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
            private final Surface mSurface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return mSurface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return mHolder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback callback : mHolder.getCallbacks()) {
                callback.surfaceCreated(mHolder);
            }
        }
    }

    private static Dispatcher answer(Function<RecordedRequest, String> body) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(body.apply(request));
            }
        };
    }

    /** The screen's player, once it plays the title (content ready and audio focus granted). */
    private Player awaitPlaying() throws Exception {
        Field field = VideoPlayerActivity.class.getDeclaredField("player");
        field.setAccessible(true);
        awaitTrue(() -> {
            try {
                Player player = (Player) field.get(screen.get());
                return player != null && player.getPlaybackState() == PlaybackState.Playing;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 30000);
        return (Player) field.get(screen.get());
    }

    private static long position(Player player) {
        return player.getCurrentTime().getCurrentPosition();
    }

    /** The lowest position the player reports until it plays to {@code millis}. */
    private static long lowestPositionUntil(Player player, long millis) throws InterruptedException {
        AtomicLong lowest = new AtomicLong(Long.MAX_VALUE);
        awaitTrue(() -> lowest.accumulateAndGet(position(player), Math::min) >= 0 && position(player) >= millis, 10000);
        return lowest.get();
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static String options(RadioGroup group) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            texts.append(i > 0 ? " " : "").append(((RadioButton) group.getChildAt(i)).getText());
        }
        return texts.toString();
    }

    private static String checked(RadioGroup group) {
        return ((RadioButton) group.findViewById(group.getCheckedRadioButtonId())).getText().toString();
    }

    private static long seconds(String time) {
        String[] parts = time.split(":");
        return Long.parseLong(parts[0]) * 60 + Long.parseLong(parts[1]);
    }

    /**
     * Playback runs on the engine's threads and posts to the main looper, which the test runs. The
     * renderer's media clock is the device's elapsed time, Robolectric's clock: it goes on as the
     * test runs the main looper, in step with real time.
     */
    private static void awaitTrue(Supplier<Boolean> condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.get() && System.currentTimeMillis() < end) {
            runFor(20);
        }
        assertTrue(condition.get());
    }

    private static void runFor(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
