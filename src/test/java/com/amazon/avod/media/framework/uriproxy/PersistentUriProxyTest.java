/*
 * Checks that PersistentUriProxy caches an ad file. The test resets and initializes the config,
 * network and storage singletons, then builds the proxy over a PrioritizingDownloadService, a
 * direct executor, the "adCache" name, a 10 s timeout and a 10-byte maximum. lookup answers null
 * before load. load fetches the file from the mock server and calls onSuccess. lookup then names a
 * local file holding the served bytes. cleanup removes both the entry and the file, because the
 * 23-byte body is over the maximum.
 */
package com.amazon.avod.media.framework.uriproxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import amazon.android.config.ConfigRegistry;
import android.app.Application;

import com.amazon.avod.acos.NoOpSDCardStorageUtils;
import com.amazon.avod.acos.PlatformStorageFactory;
import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.framework.platform.AndroidPlatform;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The persistent ad cache fetches an ad file from the ad server, answers its local copy, and trims
 * the cache once it grows over its maximum size.
 */
@RunWith(RobolectricTestRunner.class)
public class PersistentUriProxyTest {
    /**
     * Serves the ad file. It is started in setUp and shut down in tearDown.
     */
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(app);
        NetworkConnectionManager.getInstance().initialize(app);
        // The storage singleton is reset and re-initialized with the application's non-shared
        // storage and a no-op SD card helper before the proxy is built.
        StorageHelper.resetInstance();
        StorageHelper.getInstance().initialize(app, PlatformStorageFactory.createNonSharedStorage(app),
                new NoOpSDCardStorageUtils());
        mServer.start();
    }

    @After
    public void tearDown() throws Exception {
        mServer.shutdown();
    }

    @Test
    public void cachesAnAdFileAndTrimsItWhenOverSize() throws Exception {
        final byte[] body = "pre-roll creative bytes".getBytes("UTF-8");
        mServer.enqueue(new MockResponse().setBody(new okio.Buffer().write(body)));
        // The direct executor runs the proxy's submitted tasks on the calling thread.
        final PersistentUriProxy proxy = new PersistentUriProxy(new PrioritizingDownloadService(),
                new AndroidPlatform(RuntimeEnvironment.getApplication()), MoreExecutors.newDirectExecutorService(),
                "adCache", TimeUnit.SECONDS.toNanos(10), /* maxSizeBytes */ 10, PriorityTier.AUXILIARY_REQUIRED);
        // This same EnhancedURI is the key passed to lookup, load and contains.
        final EnhancedURI adUri = new EnhancedURI(URI.create(mServer.url("/ads/preroll.mp4").toString()), "creative1");
        final CountDownLatch done = new CountDownLatch(1);

        // Nothing is cached before load, so lookup answers null.
        assertNull(proxy.lookup(adUri));
        // Only onSuccess counts the latch down. A failure or cancel leaves it at one, and the
        // await below then fails after 10 s.
        proxy.load(adUri, TimeUnit.SECONDS.toNanos(10), 1, true, new DownloadListener() {
            @Override
            public void onSuccess(final DownloadRequest request, final DownloadStatistics statistics) {
                done.countDown();
            }

            @Override
            public void onFailure(final DownloadRequest request, final Exception exception, final DownloadStatistics statistics) {
            }

            @Override
            public void onCancel(final DownloadRequest request) {
            }

            @Override
            public void onDownloadProgress(final DownloadRequest request, final DownloadStatistics statistics, final long totalBytes) {
            }
        });

        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Exactly one request reached the server, for the ad file's path.
        assertEquals("/ads/preroll.mp4", mServer.takeRequest().getPath());
        // After a successful load, lookup answers a file URI whose contents must equal the served
        // body.
        final URI local = proxy.lookup(adUri);
        assertArrayEquals(body, Files.readAllBytes(new File(local).toPath()));

        // The cached file is larger than the 10-byte maximum, so cleanup trims it away.
        proxy.cleanup();
        // "pre-roll creative bytes" is 23 bytes in UTF-8, over the 10-byte maximum, so cleanup
        // drops both the entry and the file on disk.
        assertFalse(proxy.contains(adUri));
        assertFalse(new File(local).exists());
    }
}
