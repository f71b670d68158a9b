/*
 * Drives RetryingObjectAcquirer against one mock server that stands in for two CDNs by path. Three
 * 503 answers are queued ahead of a successful one, and the test checks that the first three
 * requests went to /a and the fourth to /b. A FailoverManager maps set a's CDN failover to set b
 * in seamless mode, and the factory-built selector picks each request's URL from it. The acquirer
 * downloads through a PrioritizingDownloadService and hands the body to ManifestCallbacks, which
 * keeps it in memory and reads it back. setUp resets and initializes ConfigRegistry and the
 * network manager before starting the server.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import static org.junit.Assert.assertEquals;

import amazon.android.config.ConfigRegistry;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.ContentUrlSelectorFactory;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.content.urlvending.FailoverInfo;
import com.amazon.avod.content.urlvending.FailoverManager;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.exceptions.NetworkResponseException;
import com.amazon.avod.media.downloadservice.internal.PrioritizingDownloadService;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A live manifest fetched from a local server through the download service: the first CDN's
 * failures are retried until the URL selector fails over, and the manifest comes from the second.
 */
@RunWith(RobolectricTestRunner.class)
public class RetryingObjectAcquirerTest {
    private final MockWebServer mServer = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        ConfigRegistry.resetInstance();
        ConfigRegistry.getInstance().initialize(RuntimeEnvironment.getApplication());
        NetworkConnectionManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        mServer.start();
    }

    @After
    public void tearDown() throws IOException {
        mServer.shutdown();
    }

    @Test
    public void manifestIsFetchedFromTheFailoverCdnAfterThreeFailures() throws Exception {
        // MockWebServer answers in queue order whatever the path, so the responses don't tell the
        // CDNs apart; the paths are checked on the recorded requests below.
        for (int i = 0; i < 3; i++) {
            mServer.enqueue(new MockResponse().setResponseCode(503));
        }
        mServer.enqueue(new MockResponse().setBody("<MPD type=\"dynamic\"/>"));

        final ContentUrl cdnA = new ContentUrl(mServer.url("/a/manifest.mpd").toString(), "a", "CdnA", "origin1");
        final ContentUrl cdnB = new ContentUrl(mServer.url("/b/manifest.mpd").toString(), "b", "CdnB", "origin1");
        // Set a starts as current, and only a has failover info: a CDN failure there fails over
        // seamlessly to b.
        final FailoverManager failoverManager = new FailoverManager("a", ImmutableMap.of("a", cdnA, "b", cdnB),
                ImmutableMap.<String, Map<FailoverType, FailoverInfo>>of("a",
                        ImmutableMap.of(FailoverType.CDN, new FailoverInfo("b", FailoverMode.SEAMLESS))),
                ImmutableSet.of("stream"));
        final AudioVideoUrls urls = new AudioVideoUrls(ImmutableList.of(cdnA, cdnB), ImmutableList.<AudioTrackMetadata>of(),
                null, ImmutableMap.<String, String>of(), failoverManager, null);
        final ContentManagementEventBus eventBus = new ContentManagementEventBus();
        final ContentUrlSelector selector = new ContentUrlSelectorFactory().newContentUrlSelector(urls, eventBus, true, null);
        final PlayableContent content = new PlayableContent("title", false, Optional.<String>absent());

        // The only result the test relies on is the returned string, which must equal the body of
        // the one successful answer.
        final String manifest = new RetryingObjectAcquirer<String>(new PrioritizingDownloadService(), eventBus).acquireObject(
                selector, content, ContentSessionType.STREAMING, 3, TimeSpan.ZERO, null, new ManifestCallbacks(),
                new DownloadRequestPriority(PriorityTier.PRIMARY, 1, 0L), true, false, TimeSpan.fromSeconds(10),
                false, null, DownloadType.MANIFEST, ContentType.LiveStreaming);

        assertEquals("<MPD type=\"dynamic\"/>", manifest);
        // Exactly four requests, three to a and one to b. One retry more or less on a, or a
        // failover before the third failure, changes this count or the paths checked below.
        assertEquals(4, mServer.getRequestCount());
        for (int i = 0; i < 3; i++) {
            assertEquals("/a/manifest.mpd", mServer.takeRequest().getPath());
        }
        assertEquals("/b/manifest.mpd", mServer.takeRequest().getPath());
    }

    /** Keeps the manifest in memory, and reports HTTP errors as CDN failures. */
    private static class ManifestCallbacks implements RetryingObjectAcquirer.RetryingObjectAcquirerCallbacks<String> {
        /**
         * Null until save runs and again after deleteLocalObject; localObjectExists reports just
         * that.
         */
        private byte[] mStored;

        @Override
        public void save(final InputStream inputStream, final int contentLength) {
            try {
                // Reads the whole stream into memory; contentLength is not used.
                mStored = ByteStreams.toByteArray(inputStream);
            } catch (final IOException e) {
                // A read failure is rethrown unchecked because this save declares no checked
                // exceptions.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean localObjectExists() {
            return mStored != null;
        }

        @Override
        public String readLocalObject() {
            // Expects save to have run first; with mStored null this throws a
            // NullPointerException.
            return new String(mStored, StandardCharsets.UTF_8);
        }

        @Override
        public void deleteLocalObject() {
            mStored = null;
        }

        @Override
        public String getObjectUrl(final ContentUrl contentUrl) {
            // Uses the selector's URL unchanged, so each request's path is the one given to that
            // ContentUrl.
            return contentUrl.getUrl();
        }

        @Override
        public Map<String, String> getObjectHeaders() {
            // No extra request headers.
            return ImmutableMap.of();
        }

        @Override
        public ContentException translateException(final Exception exception, final DownloadStatistics statistics) {
            // A ContentException is returned as it is, so an already translated failure is not
            // wrapped a second time.
            if (exception instanceof ContentException) {
                return (ContentException) exception;
            }
            // Only a NetworkResponseException carries an HTTP status, and every other exception
            // gets -1; for example, a NetworkResponseException for a 503 answer gives 503.
            final int status = exception instanceof NetworkResponseException
                    ? ((NetworkResponseException) exception).getResponseCode() : -1;
            // Every translated failure is a CDN_ERROR with source "CDN" and the status found
            // above, and the URL selector judges failover from these values.
            return new ContentException(ContentError.CDN_ERROR, exception.getMessage(), exception, null, "CDN", status, statistics);
        }
    }
}
