package com.amazon.avod.playback;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.widget.RelativeLayout;

import amazon.android.config.ConfigEditor;
import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.playback.smoothstream.SmoothStreamingVideoPlayer;
import com.amazon.avod.smoothstream.dash.standin.DashTestServer;
import com.amazon.tahoe.react.StartTestSupport;
import com.amazon.tahoe.react.VideoSdkTestSupport;
import com.amazon.video.sdk.player.ContentConfigData;
import com.amazon.video.sdk.player.PlayerImpl;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTrafficStats;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A DASH title's playback session, from its playback resources (the SDK's service on this machine)
 * through the content session (manifest and fragments from a local server, downloads driven by the
 * code's Java heuristics) to the engine playing on the stand-in decoder pipeline, which the media
 * clock feeds and presents: first on the player-lifecycle state machine (the SDK's default), then,
 * with PlayerLifecycleConfig switched on by server config, on the task-scheduler session. Each plays
 * from the asked start time, pauses, seeks, switches the audio language (playing on from there) and stops.
 */
@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own (see PlayerSdkTest): no other test class names this package set.
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.playback.session"})
public class PlaybackSessionLifecycleTest {
    private final List<String> mEvents = new CopyOnWriteArrayList<>();

    @Test
    public void bothSessionPathsPlayPauseSeekSwitchAudioAndStop() throws Exception {
        try (MockWebServer cdn = new MockWebServer();
                VideoSdkTestSupport services = new VideoSdkTestSupport(request ->
                        request.getPath().startsWith("/cdp/catalog/GetPlaybackResources") ? resources(cdn) : null)) {
            cdn.setDispatcher(new DashTestServer(10));
            cdn.start();
            services.loadSdk();
            // Server config: the file content store (no native allocator), the Java heuristics.
            final ConfigEditor config = ConfigRegistry.getInstance().getConfigEditor(ConfigType.DEBUG_OVERRIDES);
            config.setStringConfig("playback_nativeMemoryAllocationMaxInMegabytes", "0");
            config.setStringConfig("playback_nativeMemoryAllocationMinInMegabytes", "0");
            config.setStringConfig("playback_heuristicAlgorithm", "LEGACY_SBH");
            // The device keeps traffic counters (the Java heuristics need them).
            ShadowTrafficStats.setTotalRxBytes(1);

            play(SmoothStreamingVideoPlayer.class);

            config.setStringConfig("playback_isDependencyGraphLifecycleEnabled_hardoff", "false");
            config.setStringConfig("playback_isDependencyGraphLifecycleEnabled", "true");
            play(AdEnabledVideoPlayer.class);
        }
    }

    private void play(final Class<? extends VideoPlayer> expectedPlayer) throws Exception {
        mEvents.clear();
        final VideoPresentation presentation = MediaSystem.getInstance().getVideoPresentationFactory().newVideoPresentation(
                PlayerImpl.Companion.createVideoSpec(new ContentConfigData("token", "B0TITLE", 6000L), null), null,
                VideoOptions.newDefaultOptions());
        final VideoPlayer player = presentation.getPlayer();
        assertEquals(expectedPlayer, player.getClass());
        presentation.setListener(recorder(VideoPresentationEventListener.class, mEvents));
        player.addListener(recorder(PlaybackStateEventListener.class, mEvents));
        presentation.prepareAsync();
        presentation.setRenderingSettings(new VideoRenderingSettings(new RelativeLayout(RuntimeEnvironment.getApplication()),
                new Surface(new SurfaceTexture(0))));
        await(() -> mEvents.contains("onPrepared"));

        player.start();
        // The media clock presents the fed samples as the (Robolectric) clock runs, from the asked 6 s on (the
        // first audio sample may start up to one AAC frame before it).
        final AtomicLong lowest = new AtomicLong(Long.MAX_VALUE);
        await(() -> mEvents.contains("onStart") && lowest.accumulateAndGet(player.getCurrentPosition(), Math::min) >= 0
                && player.getCurrentPosition() >= 8000);
        assertEquals(6000, lowest.get(), 100);
        player.pause();
        await(() -> mEvents.contains("onPause"));
        mEvents.removeIf("onSeekEnd"::equals);
        player.seekTo(10000);
        await(() -> mEvents.contains("onSeekEnd"));
        // Playback resumes from a fragment's sync sample: within one 2 s fragment of the target.
        assertEquals(10000, player.getCurrentPosition(), 2000);

        // Audio selection: the session restarts at the position on the manifest's German adaptation set.
        final PlaybackExperienceController controller = player.getPlaybackExperienceController();
        assertEquals(ImmutableSet.of("en-us", "de-de"), controller.getAvailableAudioLanguages());
        assertEquals(Optional.of("en-US"), controller.getCurrentAudioLanguage());
        final long switchPoint = player.getCurrentPosition();
        controller.changeAudioLanguage("de-de");
        await(() -> controller.getCurrentAudioLanguage().equals(Optional.of("de-DE")));
        // The restart ends: playback resumes near the switch point and the position moves on.
        lowest.set(Long.MAX_VALUE);
        await(() -> lowest.accumulateAndGet(player.getCurrentPosition(), Math::min) >= 0
                && player.getCurrentPosition() >= switchPoint + 2000);
        assertEquals(switchPoint, lowest.get(), 2000);

        presentation.terminate(false);
        await(() -> mEvents.contains("onTerminated"));
        assertTrue(mEvents.toString(), !mEvents.contains("onError"));
    }

    private MockResponse resources(final MockWebServer cdn) {
        return new MockResponse().setBody("{\"returnedTitleRendition\":{\"contentId\":\"c1\",\"titleId\":\"B0TITLE\","
                + "\"asin\":\"B0TITLE\",\"selectedEntitlement\":{}},\"playbackUrls\":{\"audioTracks\":["
                + track("en-US", "English") + "," + track("de-DE", "Deutsch") + "],\"defaultUrlSetId\":\"1\",\"urlSets\":{\"1\":{\"urlSetId\":\"1\","
                + "\"failover\":{},\"urls\":{\"manifest\":{\"url\":\"" + cdn.url(DashTestServer.MANIFEST_PATH)
                + "\",\"cdn\":\"local\",\"streamingTechnology\":\"DASH\"}}}}}}");
    }

    private static String track(final String language, final String name) {
        return "{\"audioTrackId\":\"" + language + "_dialog_0\",\"languageCode\":\"" + language + "\",\"displayName\":\""
                + name + "\",\"audioSubtype\":\"dialog\",\"trackGroupId\":\"" + language + "\",\"index\":\"0\"}";
    }

    /** Runs the main looper with its clock (the media clock's time) until the condition holds. */
    private void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("events: " + mEvents, condition.getAsBoolean());
    }

    /** A listener that records the names of the callbacks it gets in {@code events}. */
    @SuppressWarnings("unchecked")
    public static <T> T recorder(final Class<T> type, final List<String> events) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            switch (method.getName()) {
                case "hashCode": return System.identityHashCode(proxy);
                case "equals": return proxy == args[0];
                case "toString": return type.getSimpleName();
                default: events.add(method.getName()); return null;
            }
        });
    }
}
