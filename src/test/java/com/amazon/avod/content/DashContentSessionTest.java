package com.amazon.avod.content;

import amazon.android.config.ConfigRegistry;
import amazon.android.config.ConfigType;

import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.smoothstream.dash.standin.DashTestServer;
import com.amazon.tahoe.react.StartTestSupport;
import com.amazon.tahoe.react.VideoSdkTestSupport;
import com.amazon.video.sdk.content.CacheConfigData;
import com.amazon.video.sdk.content.CachePriority;
import com.amazon.video.sdk.content.LocalContentManager;
import com.amazon.video.sdk.player.ContentConfig;
import com.amazon.video.sdk.player.ContentConfigData;
import com.amazon.video.sdk.player.PlayerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTrafficStats;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;

@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own (the SDK's start leaves process-wide state); the DASH parsers' natives are
// the test-side stand-ins.
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.content.urlvending"})
public class DashContentSessionTest {

    /**
     * Pre-caching a title makes a content session from the media system's session factory: it
     * fetches the DASH manifest from the title's server, parses it, chooses the highest video
     * quality within the session's resolutions and the title's English audio, and
     * downloads their fragments by byte range until the title is cached. With the server's
     * heuristics bitrate cap below 1500 kbit/s, the 720p quality is left out of the next title.
     */
    @Test
    public void contentSessionFetchesManifestAndFragmentsOfAChosenQuality() throws Exception {
        DashTestServer title = new DashTestServer(3);
        try (MockWebServer cdn = new MockWebServer()) {
            cdn.setDispatcher(title);
            cdn.start();
            try (VideoSdkTestSupport services = new VideoSdkTestSupport(request ->
                    request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")
                            ? new MockResponse().setBody(playbackResources(title.manifestUrl(cdn))) : null)) {
                // The cache admits titles only with a gigabyte free on the app's volume.
                ShadowStatFs.registerStats(app().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
                LocalContentManager contentManager = services.loadSdk().getLocalContentManagerFeature();
                useJavaDashEngine();

                assertEquals(Map.of("video-1500k", 3, "audio-en", 3), cache(contentManager, title, "amzn1.dv.gti.dash"));
                assertEquals(DashTestServer.MANIFEST_PATH, cdn.takeRequest().getPath());

                override("playback_maxBitrateKbps", "1000");
                assertEquals(Map.of("video-300k", 3, "audio-en", 3), cache(contentManager, title, "amzn1.dv.gti.capped"));
            }
        }
    }

    /** @return the representations whose fragments caching the title requested, with their request counts. */
    private static Map<String, Integer> cache(LocalContentManager contentManager, DashTestServer title, String titleId)
            throws InterruptedException {
        int before = title.mediaRequests().size();
        List<ContentConfig> titles = Collections.singletonList(new ContentConfigData("token", titleId, 0L));
        VideoSpecification spec = PlayerImpl.Companion.createVideoSpec(titles.get(0), null);
        VideoCacheManager cacheManager = MediaSystem.getInstance().getVideoCacheManager();
        contentManager.cache(titles, new CacheConfigData(CachePriority.HIGH, TimeSpan.fromMinutes(60)));
        long end = System.currentTimeMillis() + 20000;
        while (cacheManager.queryFor(spec).getDownloadableState() != DownloadableState.COMPLETED
                && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        List<String> requests = title.mediaRequests();
        assertEquals(requests.toString(), DownloadableState.COMPLETED, cacheManager.queryFor(spec).getDownloadableState());
        Map<String, Integer> fragments = new TreeMap<>();
        for (String request : requests.subList(before, requests.size())) {
            fragments.merge(request.split(" ")[0], 1, Integer::sum);
        }
        return fragments;
    }

    /**
     * No native memory allocator and no native heuristics engine here: sessions store fragments
     * on disk and the Java short buffer heuristics run (they need a device that counts its
     * network traffic).
     */
    public static void useJavaDashEngine() {
        ShadowTrafficStats.setTotalRxBytes(1);
        override("playback_nativeMemoryAllocationMaxInMegabytes", "0");
        override("playback_nativeMemoryAllocationMinInMegabytes", "0");
        override("playback_heuristicAlgorithm", "LEGACY_SBH");
    }

    private static void override(String key, String value) {
        ConfigRegistry.getInstance().getConfigEditor(ConfigType.DEBUG_OVERRIDES).setStringConfig(key, value);
    }

    /** @return the playback-resources service's answer for a title whose DASH manifest is at {@code manifestUrl}. */
    public static String playbackResources(String manifestUrl) {
        return "{\"returnedTitleRendition\":{\"contentId\":\"c1\",\"titleId\":\"title\",\"asin\":\"title\","
                + "\"selectedEntitlement\":{}},\"playbackUrls\":{\"audioTracks\":[{\"audioTrackId\":\"" + DashTestServer.AUDIO_TRACK_IDS[0]
                + "\",\"languageCode\":\"en-US\",\"displayName\":\"English\",\"audioSubtype\":\"dialog\",\"trackGroupId\":\"0\",\"index\":\"0\"}],"
                + "\"defaultUrlSetId\":\"1\",\"urlSets\":{\"1\":{\"urlSetId\":\"1\",\"failover\":{},\"urls\":{\"manifest\":{"
                + "\"url\":\"" + manifestUrl + "\",\"cdn\":\"local\",\"streamingTechnology\":\"DASH\"}}}}}}";
    }
}
