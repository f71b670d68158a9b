/*
 * Drives PrioritizingDownloadService against a local MockWebServer. Each request carries a
 * SaveCallback that keeps the body bytes and a listener that stores the outcome and counts down a
 * latch. Each test submits its requests and then waits on that latch. The tests cover a plain
 * fetch (path, Accept-Encoding header, saved bytes and byte count), four throttled downloads that
 * must still end through their one-second timeout, and a 404 that fails with its status. setUp
 * resets the config registry and initializes the network manager before any service is built.
 */
package com.amazon.avod.media.downloadservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.downloadservice.exceptions.NetworkResponseException;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrioritizingDownloadServiceTest {
    private final MockWebServer mServer = new MockWebServer();
    /**
     * Shared latch for the single-request tests: any of success, failure or cancel counts it down.
     */
    private final CountDownLatch mDone = new CountDownLatch(1);
    /**
     * Holds DownloadStatistics after a success or the Exception after a failure, so each test
     * casts it to the type its expected path leaves.
     */
    private final AtomicReference<Object> mOutcome = new AtomicReference<>();
    /**
     * The body bytes read by the SaveCallback.
     */
    private final AtomicReference<byte[]> mSaved = new AtomicReference<>();

    @Before
    public void setUp() throws IOException {
        // Resetting before initializing gives each test a fresh config registry rather than one
        // left over from an earlier test.
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
        NetworkConnectionManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        mServer.start();
    }

    @After
    public void tearDown() throws IOException {
        mServer.shutdown();
    }

    private DownloadRequest newRequest(final String path) {
        // Default timeout of 10 s, expressed in nanoseconds, with the shared latch.
        return newRequest(path, TimeUnit.SECONDS.toNanos(10), mDone);
    }

    private DownloadRequest newRequest(final String path, final long timeoutNanos, final CountDownLatch done) {
        // Reads the whole stream into mSaved, wrapping any IOException in an unchecked
        // IllegalStateException.
        final SaveCallback saveCallback = new SaveCallback() {
            @Override
            public void save(final InputStream inputStream, final int contentLength) {
                try {
                    mSaved.set(ByteStreams.toByteArray(inputStream));
                } catch (final IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // onCancel counts down but stores no outcome, so a cancelled request leaves mOutcome
        // unchanged.
        final DownloadListener listener = new DownloadListener() {
            @Override
            public void onSuccess(final DownloadRequest request, final DownloadStatistics statistics) {
                mOutcome.set(statistics);
                done.countDown();
            }

            @Override
            public void onFailure(final DownloadRequest request, final Exception exception, final DownloadStatistics statistics) {
                mOutcome.set(exception);
                done.countDown();
            }

            @Override
            public void onCancel(final DownloadRequest request) {
                done.countDown();
            }

            @Override
            public void onDownloadProgress(final DownloadRequest request, final DownloadStatistics statistics, final long totalBytes) {
            }
        };
        // Each request is PRIMARY tier and targets the path on the mock server.
        return new BasicDownloadRequest(mServer.url(path).toString(), saveCallback, listener,
                timeoutNanos, new DownloadRequestPriority(PriorityTier.PRIMARY, 1, 0L), true);
    }

    @Test
    public void fetchesAFileFromTheServerAndSavesIt() throws Exception {
        final byte[] body = "fragment-0001 of the title".getBytes("UTF-8");
        // One queued response, so the service's single request gets this body.
        mServer.enqueue(new MockResponse().setBody(new Buffer().write(body)));

        new PrioritizingDownloadService().submitDownloadRequest(newRequest("/video/fragment1"), false);

        assertTrue(mDone.await(10, TimeUnit.SECONDS));
        final RecordedRequest recorded = mServer.takeRequest();
        assertEquals("/video/fragment1", recorded.getPath());
        // The service asks for an identity encoding, so the bytes it processes are the body as
        // written, checked against body.length below.
        assertEquals("identity", recorded.getHeader("Accept-Encoding"));
        assertArrayEquals(body, mSaved.get());
        assertEquals(body.length, ((DownloadStatistics) mOutcome.get()).getBytesProcessed());
    }

    @Test
    public void slowDownloadsOnEveryPoolThreadStillTimeOut() throws Exception {
        // Four slow fragments take all four download threads and run past their one-second timeout.
        final CountDownLatch ended = new CountDownLatch(4);
        final PrioritizingDownloadService service = new PrioritizingDownloadService();
        for (int i = 0; i < 4; i++) {
            // throttleBody(1, 1, SECONDS) sends one byte per second, so each 100-byte body would
            // take about 100 s. That is far past the 1 s timeout and the 10 s wait below.
            mServer.enqueue(new MockResponse().setBody(new Buffer().write(new byte[100])).throttleBody(1, 1, TimeUnit.SECONDS));
            service.submitDownloadRequest(newRequest("/video/slow" + i, TimeUnit.SECONDS.toNanos(1), ended), false);
        }

        // The latch of four reaches zero only if every request ends, through any terminal
        // callback, within 10 s. That can only happen through the timeouts, since no body can
        // finish in time.
        assertTrue(ended.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void anHttpErrorFailsTheRequestWithItsStatus() throws Exception {
        // A 404 with no body must reach onFailure, not onSuccess.
        mServer.enqueue(new MockResponse().setResponseCode(404));

        new PrioritizingDownloadService().submitDownloadRequest(newRequest("/missing"), false);

        assertTrue(mDone.await(10, TimeUnit.SECONDS));
        // The failure's exception carries the server's status code.
        assertEquals(404, ((NetworkResponseException) mOutcome.get()).getResponseCode());
    }
}
