package com.amazon.tahoe.react;

import android.app.Activity;

import com.amazon.avod.download.Downloadable.DownloadableState;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactory;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.ViewFillingVideoPlayer;
import com.amazon.avod.playback.smoothstream.SmoothStreamingVideoPlayer;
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

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static com.amazon.tahoe.react.StartTestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(StartTestSupport.Runner.class)
// A sandbox of its own: loading the SDK leaves process-wide state, and Robolectric shares one
// sandbox among test classes of equal config (PlayerSdkTest's), so the cache package is named too.
@Config(instrumentedPackages = {"com.amazon.video.sdk", "com.amazon.avod.media.contentcache"})
public class VideoSdkFeaturesTest {

    /**
     * The cache manager stores the title in its SQLite store and asks the playback-resources
     * service for its URLs; the server has none, so after its retries the title is not
     * downloadable. Clearing it from the cache removes the record.
     */
    @Test
    public void preCachesTitlesThroughTheLocalContentManager() throws Exception {
        BlockingQueue<String> resourceRequests = new LinkedBlockingQueue<>();
        try (VideoSdkTestSupport services = new VideoSdkTestSupport(request -> {
            if (request.getPath().startsWith("/cdp/catalog/GetPlaybackResources")) {
                resourceRequests.add(request.getPath());
            }
            return null;
        })) {
            // The cache admits titles only with a gigabyte free on the app's volume.
            ShadowStatFs.registerStats(app().getFilesDir(), 1 << 20, 1 << 19, 1 << 19);
            LocalContentManager contentManager = services.loadSdk().getLocalContentManagerFeature();
            List<ContentConfig> titles = Collections.singletonList(new ContentConfigData("token", "amzn1.dv.gti.cached", 0L));
            VideoSpecification spec = PlayerImpl.Companion.createVideoSpec(titles.get(0), null);
            VideoCacheManager cacheManager = MediaSystem.getInstance().getVideoCacheManager();

            contentManager.cache(titles, new CacheConfigData(CachePriority.HIGH, TimeSpan.fromMinutes(60)));
            assertNotNull(cacheManager.queryFor(spec));
            String resources = resourceRequests.poll(10, TimeUnit.SECONDS);
            assertTrue(resources, resources.contains("titleId=amzn1.dv.gti.cached"));
            awaitTrue(() -> cacheManager.queryFor(spec).getDownloadableState() == DownloadableState.NOT_DOWNLOADABLE);

            contentManager.clearCache(titles);
            awaitTrue(() -> cacheManager.queryFor(spec) == null);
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
        long end = System.currentTimeMillis() + 10000;
        while (!condition.get() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(condition.get());
    }
}
