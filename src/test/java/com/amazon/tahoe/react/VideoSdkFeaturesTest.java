package com.amazon.tahoe.react;

import android.app.Activity;

import com.amazon.avod.content.DashContentSessionTest;
import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.ViewFillingVideoPlayer;
import com.amazon.avod.playback.smoothstream.SmoothStreamingVideoPlayer;
import com.amazon.avod.smoothstream.dash.standin.DashTestServer;
import com.amazon.syeurlvendingservice.GetSyeUrlResponse;
import com.amazon.syeurlvendingservice.type.Cdn;
import com.amazon.video.sdk.content.CacheConfigData;
import com.amazon.video.sdk.content.CachePriority;
import com.amazon.video.sdk.content.LocalContentManager;
import com.amazon.video.sdk.player.ContentConfig;
import com.amazon.video.sdk.player.ContentConfigData;
import com.amazon.video.sdk.player.PlayerImpl;
import com.amazon.video.sdk.player.VideoType;
import com.google.common.collect.ImmutableList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Supplier;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own: loading the SDK leaves process-wide state, and Robolectric shares one
// sandbox among test classes of equal config (PlayerSdkTest's), so the cache package is named too.
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.media.contentcache"})
public class VideoSdkFeaturesTest {

    /**
     * The cache manager stores the titles in its SQLite store and caches them one after the other:
     * each title's window (from its start time, for the cache duration) is fetched from the DASH
     * title's server, once, and its record is completed with the files on disk. The service has
     * no URLs for the third title, so after its retries it is not downloadable. Clearing titles
     * from the cache removes their records and files.
     */
    @Test
    @Config(instrumentedPackages = "com.amazon.avod.content.urlvending")
    public void preCachesTitlesThroughTheLocalContentManager() throws Exception {
        DashTestServer title = new DashTestServer(10);
        try (MockWebServer cdn = new MockWebServer(); VideoSdkTestSupport services = new VideoSdkTestSupport(request ->
                request.getPath().startsWith("/cdp/catalog/GetPlaybackResources") && !request.getPath().contains("titleId=amzn1.dv.gti.none")
                        ? new MockResponse().setBody(DashContentSessionTest.playbackResources(title.manifestUrl(cdn))) : null)) {
            cdn.setDispatcher(title);
            cdn.start();
            // The cache admits titles only with a gigabyte free on the app's volume.
            ShadowStatFs.registerStats(app().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
            LocalContentManager contentManager = services.loadSdk().getLocalContentManagerFeature();
            DashContentSessionTest.useJavaDashEngine();
            List<ContentConfig> titles = List.of(new ContentConfigData("token", "amzn1.dv.gti.one", 0L),
                    new ContentConfigData("token", "amzn1.dv.gti.two", 10000L), new ContentConfigData("token", "amzn1.dv.gti.none", 0L));
            VideoCacheManager cacheManager = MediaSystem.getInstance().getVideoCacheManager();
            Function<ContentConfig, CacheRecord> record = config -> cacheManager.queryFor(PlayerImpl.Companion.createVideoSpec(config, null));

            contentManager.cache(titles, new CacheConfigData(CachePriority.HIGH, TimeSpan.fromMinutes(60)));
            assertNotNull(record.apply(titles.get(2)));
            awaitTrue(() -> record.apply(titles.get(0)).getDownloadableState() == DownloadableState.COMPLETED
                    && record.apply(titles.get(1)).getDownloadableState() == DownloadableState.COMPLETED
                    && record.apply(titles.get(2)).getDownloadableState() == DownloadableState.NOT_DOWNLOADABLE);
            // 0-8 s: video fragments 0-4, audio 0-3; 10-18 s: video 5-9, audio 4-8 (2.005 s each).
            Map<String, Integer> fragments = new TreeMap<>();
            title.mediaRequests().forEach(request -> fragments.merge(request.split(" ")[0], 1, Integer::sum));
            assertEquals(Map.of("video-1500k", 10, "audio-en", 9), fragments);
            File files = record.apply(titles.get(0)).getStoragePath();
            assertEquals(CacheRecord.RecordState.FULLY_CACHED, record.apply(titles.get(0)).getCacheState());
            assertEquals(CacheRecord.RecordState.FULLY_CACHED, record.apply(titles.get(1)).getCacheState());
            assertTrue(files.list().length > 0);

            contentManager.clearCache(List.of(titles.get(0), titles.get(2)));
            awaitTrue(() -> record.apply(titles.get(0)) == null && record.apply(titles.get(2)) == null);
            assertFalse(files.exists());
            assertNotNull(record.apply(titles.get(1)));
        }
    }

    /** A title cached through the local content manager keeps the cache config's priority. */
    @Test
    public void cachesTitlesWithTheCacheConfigsPriority() throws Exception {
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> null)) {
            LocalContentManager contentManager = services.loadSdk().getLocalContentManagerFeature();
            ContentConfig content = new ContentConfigData("token", "amzn1.dv.gti.one", 0L);

            contentManager.cache(List.of(content), new CacheConfigData(CachePriority.HIGH, TimeSpan.fromMinutes(60)));
            CacheRecord record = MediaSystem.getInstance().getVideoCacheManager().queryFor(PlayerImpl.Companion.createVideoSpec(content, null));
            assertEquals(CachePriority.HIGH.ordinal(), record.getPriority());
        }
    }

    @Test
    // A sandbox of its own too (see above): its config names the live presentation's package.
    @Config(instrumentedPackages = "com.amazon.avod.playback.sye")
    public void presentationFactoryPicksThePresentationForASpecification() throws Exception {
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> null)) {
            services.loadSdk();
            Robolectric.buildActivity(Activity.class).setup();
            VideoPresentationFactory factory = MediaSystem.getInstance().getVideoPresentationFactory();
            Cdn.Builder cdn = new Cdn.Builder();
            cdn.frontendUrl = "http://127.0.0.1:1";
            cdn.token = "token";
            cdn.cdnName = "cdn";
            cdn.channelId = "channel-1";
            cdn.urlSetId = "set-1";
            GetSyeUrlResponse.Builder syeUrls = new GetSyeUrlResponse.Builder();
            syeUrls.listOfCdns = ImmutableList.of(cdn.build());
            syeUrls.duration = 3600L;
            VideoSpecification live = VideoSpecification.newBuilder(PlayerImpl.Companion.createVideoSpec(
                    new ContentConfigData("token", "live", null, VideoType.Live), null)).setSyeUrls(syeUrls.build()).setVCID("vcid-1").build();
            VideoSpecification dash = PlayerImpl.Companion.createVideoSpec(new ContentConfigData("token", "amzn1.dv.gti.title", 0L), null);
            VideoSpecification mp4 = VideoSpecification.newBuilder(dash).setTitleId("clip").setMimeType("video/mp4")
                    .setUrl("http://127.0.0.1:1/clip.mp4").build();
            // Sye takes the live stream with Sye CDNs; then the mp4 player (an Android media player
            // filling its view), and the title by its ASIN goes to the streaming (DASH) player.
            assertEquals("SyeVideoPresentation", present(factory, live).getClass().getSimpleName());
            assertEquals(ViewFillingVideoPlayer.class, present(factory, mp4).getPlayer().getClass());
            assertEquals(SmoothStreamingVideoPlayer.class, present(factory, dash).getPlayer().getClass());
        }
    }

    private static VideoPresentation present(VideoPresentationFactory factory, VideoSpecification spec) {
        return factory.newVideoPresentation(spec, null, VideoOptions.newDefaultOptions());
    }

    private static void awaitTrue(Supplier<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.get() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.get());
    }
}
