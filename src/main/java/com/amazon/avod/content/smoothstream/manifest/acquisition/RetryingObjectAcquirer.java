/*
 * Acquires one object with retries: it uses a local copy if one exists, otherwise it makes a
 * blocking download and fails over between content URLs after each failed attempt. acquireObject
 * picks the current URL, with hex encoding added for DASH URLs on request, and builds a job that
 * checks or reads the local copy or calls downloadObject. A BackoffPolicySupportedRetriableCall
 * runs this job, and its listener reports each failure to the ContentUrlSelector and switches to
 * the selector's next URL. Downloaded bytes are stored through the callbacks' SaveCallback and
 * then read back with readLocalObject. The current URL and the stopwatch are per-instance state,
 * so acquireObject locks on the instance.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import android.net.Uri;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.framework.retry.BackoffPolicySupportedRetriableCall;
import com.amazon.avod.media.framework.retry.ExceptionBasedRetryPolicy;
import com.amazon.avod.media.framework.retry.RetriableCall;
import com.amazon.avod.media.framework.retry.RetryListener;
import com.amazon.avod.media.framework.retry.RetryPolicy;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.BackoffPolicy;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A general-purpose controller for backgrounding simple download jobs and retrying intelligently upon failure.
 * Callbacks are provided which enable the consumer to implement the download-storage-lookup
 * functionality.
 */
/* package */class RetryingObjectAcquirer<T> {
    /**
     * URL for the current attempt: set at the start of acquireObject, replaced by the selector's
     * choice in onRetry, and read by the download job on each attempt.
     */
    private ContentUrl mCurrentContentUrl = null;
    /**
     * Turns the asynchronous download service into a call that blocks until the request finishes.
     */
    private final BlockingDownloadAdapter mDownloadAdapter;
    private final ContentManagementEventBus mContentEventBus;
    /**
     * Decides from the thrown exception whether another attempt is made; the public constructor
     * builds it from a list holding only ContentException.
     */
    private final RetryPolicy<T> mRetryPolicy;
    /**
     * Measures time since the start of the current acquireObject call; each retry event reports it
     * in nanoseconds.
     */
    private final Stopwatch mStopwatch;

    /* package */RetryingObjectAcquirer(@Nonnull final BlockingDownloadAdapter downloadAdapter,
                                      @Nonnull final ContentManagementEventBus contentEventBus,
                                      @Nonnull final RetryPolicy<T> retryPolicy,
                                      @Nonnull final Stopwatch stopwatch) {
        mDownloadAdapter = Preconditions.checkNotNull(downloadAdapter, "downloadAdapter");
        mContentEventBus = Preconditions.checkNotNull(contentEventBus, "contentEventBus");
        mRetryPolicy = Preconditions.checkNotNull(retryPolicy, "retryPolicy");
        mStopwatch = Preconditions.checkNotNull(stopwatch, "stopwatch");
    }

    /**
     * Production constructor: wraps the download service in a BlockingDownloadAdapter and uses a
     * stopwatch driven by the Android ticker.
     */
    public RetryingObjectAcquirer(@Nonnull final DownloadService downloadService, @Nonnull final ContentManagementEventBus contentEventBus) {
        this(new BlockingDownloadAdapter(downloadService),
             contentEventBus,
             new ExceptionBasedRetryPolicy(ImmutableList.of(ContentException.class)),
             Stopwatch.createUnstarted(Tickers.androidTicker()));
    }

    /**
     * Navigates the acquisition required to retrieve an object from either local storage or with a download request.
     * It uses the callbacks to carry out any actions necessary for translating, saving, resource requesting, and reading back data.
     * @param forceRefresh overrides and re-downloads the object from the CDN
     * @throws ContentException
     * @returns Object of type T for consumer
     */
    @SuppressWarnings("unchecked")
    public T acquireObject(@Nonnull final ContentUrlSelector contentUrlSelector,
                           @Nonnull final PlayableContent content,
                           @Nonnull final ContentSessionType sessionType,
                           final int numRetries,
                           @Nonnull final TimeSpan initialRetryDelay,
                           @Nullable final BackoffPolicy backoffPolicy,
                           @Nonnull final RetryingObjectAcquirerCallbacks<T> callbacks,
                           @Nonnull final DownloadRequestPriority requestPriority,
                           final boolean disableCompression,
                           final boolean useHexEncoding,
                           @Nonnull final TimeSpan downloadTimeout,
                           final boolean forceRefresh,
                           @Nullable final String uuid,
                           @Nonnull DownloadType downloadType,
                           @Nonnull ContentType contentType) throws ContentException {
        // The lock covers the whole retry loop, including blocking downloads and retry delays,
        // because mCurrentContentUrl and mStopwatch are shared by every call on this instance.
        synchronized (this) {
            Preconditions.checkNotNull(downloadType, "downloadType");
            final ContentUrl objDownloadUrl = contentUrlSelector.getCurrentContentUrl();
            // A Guava Stopwatch throws if start is called while it is running; the reset in
            // finally stops it so that the next call can start it again.
            mStopwatch.start();

            // Only for DASH URLs with useHexEncoding set; for example, a URL ending in ?a=1
            // becomes ?a=1&encoding=hex, with session id, CDN name and origin kept.
            if (useHexEncoding && ContentUrl.isDashUrl(objDownloadUrl)) {
                final Uri newUri = Uri.parse(objDownloadUrl.getUrl())
                                      .buildUpon()
                                      .appendQueryParameter("encoding", "hex")
                                      .build();
                // We clone a new URL with only the difference of having the encoded URL.
                mCurrentContentUrl = new ContentUrl(newUri.toString(),
                                                    objDownloadUrl.getSessionId(),
                                                    objDownloadUrl.getCdnName(),
                                                    objDownloadUrl.getOrigin());
            } else {
                mCurrentContentUrl = objDownloadUrl;
            }

            // Each attempt made by the retry loop runs this job again, so the local check and the
            // URL choice are made anew every time.
            final Callable<T> downloadJob = new Callable<T>() {
                @Override
                public T call() throws ContentException {
                    // Check if we've already downloaded it
                    if (callbacks.localObjectExists()) {
                        // With forceRefresh set, an existing copy is neither read nor deleted; the
                        // download below stores over it through save.
                        try {
                            if (!forceRefresh) {
                                DLog.logf("Object for %s already downloaded; recycling!",
                                          content);
                                // If reading the cached copy throws, the catch below posts a
                                // retriable error with count 1, deletes the copy and falls through
                                // to a download in the same attempt.
                                return callbacks.readLocalObject();
                            }
                        } catch (ContentException e) {
                            DLog.errorf("Reading cached object for %s failed - will attempt re-download",
                                        content);
                            mContentEventBus.postEvent(new RetriableContentEventError(content,
                                                                                      sessionType,
                                                                                      e,
                                                                                      1));
                            callbacks.deleteLocalObject();
                        }
                    }
                    // Uses mCurrentContentUrl as it is at the time of this attempt, which onRetry
                    // may have changed since the first attempt.
                    return downloadObject(content,
                                          sessionType,
                                          mCurrentContentUrl,
                                          contentUrlSelector,
                                          callbacks,
                                          requestPriority,
                                          disableCompression,
                                          downloadTimeout,
                                          contentType);
                }
            };

            // Called after each failed attempt with the exception and the number of attempts that
            // have failed so far.
            final RetryListener<T> retryListener = new RetryListener<T>() {
                @Override
                public RetriableCall.RetryCode onRetry(final T lastReturnedValue, final Exception lastException, final int failedAttempts) {
                    // Translated without statistics; the selector then gets the statistics carried
                    // by the translated exception itself.
                    final ContentException contentException = callbacks.translateException(lastException,
                                                                                           null);
                    // Downrank URL and determine retry strategy
                    final RetriableCall.RetryCode retryStrategy = contentUrlSelector.notifyDownloadFailure(contentException,
                                                                             mCurrentContentUrl,
                                                                             failedAttempts,
                                                                             0 /* lastDownloadTime */,
                                                                             true,
                                                                             uuid,
                                                                             contentException.getDownloadStatistics(),
                                                                             downloadType);

                    // Reports the failed URL, the failure count and the time since acquisition
                    // began.
                    mContentEventBus.postEvent(new RetriableContentEventError(content,
                            sessionType,
                            contentException,
                            mCurrentContentUrl,
                            null,
                            failedAttempts,
                            null,
                            mStopwatch.elapsed(TimeUnit.NANOSECONDS)));

                    // Make a new selection
                    mCurrentContentUrl = contentUrlSelector.getCurrentContentUrl();
                    // The selector has already been asked for a new URL above, so if this code
                    // allows another try, the next attempt uses the new selection.
                    return retryStrategy;
                }
            };
            // numRetries bounds the attempts, and the initial delay is converted to whole
            // milliseconds as an int.
            final RetriableCall<T> retryingJob = new BackoffPolicySupportedRetriableCall<T>(downloadJob,
                                                                                       mRetryPolicy,
                                                                                       numRetries,
                                                                                       retryListener,
                                                                                       (int)initialRetryDelay.getTotalMilliseconds(),
                                                                                       backoffPolicy);
            try {
                return retryingJob.call();
            } catch (Exception e) {
                // Any exception escaping the retry loop, including the last failure, is passed
                // through callbacks.translateException before the caller sees it.
                throw callbacks.translateException(e, null);
            } finally {
                // Reset stops and zeroes the stopwatch whether the call succeeded or failed.
                mStopwatch.reset();
            }
        }
    }

    /**
     * Makes one download attempt: builds the request, blocks until it completes, and on success
     * notifies the selector, posts a download event and reads the object back from local storage.
     */
    private T downloadObject(@Nonnull final PlayableContent content,
                             @Nonnull final ContentSessionType sessionType,
                             @Nonnull final ContentUrl contentUrl,
                             @Nonnull final ContentUrlSelector selection,
                             @Nonnull final RetryingObjectAcquirerCallbacks<T> callbacks,
                             @Nonnull final DownloadRequestPriority requestPriority,
                             final boolean disableCompression,
                             @Nonnull final TimeSpan downloadTimeout,
                             @Nonnull final ContentType contentType) throws ContentException {
        final BasicDownloadRequest request;
        // The callbacks act as the request's SaveCallback, so the download service stores the
        // bytes through save; the request is then submitted as blocking high-priority only when
        // its tier is PRIMARY.
        request = new BasicDownloadRequest(callbacks.getObjectUrl(contentUrl),
                                           callbacks.getObjectHeaders(),
                                           callbacks,
                                           mDownloadAdapter,
                                           downloadTimeout.getTotalNanoSeconds(),
                                           requestPriority,
                                           disableCompression);


        // Submit request and return resulting object
        final BlockingDownloadAdapter.BlockingDownloadResult downloadResult = mDownloadAdapter.submitRequestAndBlock(request,
                                                                                             requestPriority.getTier() == PriorityTier.PRIMARY);

        // A failed download throws a translated exception that includes the download statistics;
        // the retry loop catches it and may retry.
        if (downloadResult.isFailure()) {
            throw callbacks.translateException(downloadResult.getException(), downloadResult.getStatistics());
        }

        // Success is reported to the selector before the read-back, so a later read failure still
        // counts as a successful download for this URL.
        selection.notifyDownloadSuccess(downloadResult.getStatistics());
        mContentEventBus.postEvent(new NewContentDownloadedEvent(content, sessionType, contentUrl, downloadResult.getStatistics(), contentType));
        // The result comes from local storage and relies on save having stored the downloaded
        // bytes.
        return callbacks.readLocalObject();
    }

    /**
     * Translator and local resource layer for an object that will be fetched. Also provides
     * convenience callback for saving the content.
     */
    public interface RetryingObjectAcquirerCallbacks<T> extends SaveCallback {
        /**
         * @return whether the object is already downloaded
         */
        public boolean localObjectExists();

        /**
         * @return the object locally stored
         */
        public T readLocalObject() throws ContentException;

        /**
         * Removes the locally stored object.
         */
        public void deleteLocalObject();

        /**
         * @param contentUrl
         * @return the actual address from which to download the object
         */
        public String getObjectUrl(@Nonnull ContentUrl contentUrl);
        /**
         * Headers added to every download request built for the object.
         */
        public Map<String, String> getObjectHeaders();

        /** @return the ContentException describing the given failure */
        public ContentException translateException(Exception exception, @Nullable DownloadStatistics downloadStatistics);
    }
}
