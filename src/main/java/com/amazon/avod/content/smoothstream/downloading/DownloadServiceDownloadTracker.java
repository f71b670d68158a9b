/*
 * Runs one fragment download through a DownloadService: a fragment already in the content store is
 * reported as downloaded without a network request, and any other fragment is submitted as a lazy
 * fragment request with this object as its listener. initialize must run before download, because
 * the cache check, the timeout and the retry backoff all read state captured there. Success,
 * progress and failure callbacks go to the FragmentDownloadController with this tracker's handle,
 * and each failure also schedules a resubmission on the retry executor. One mutex guards the
 * cancelled flag and the current request, so cancel stops both pending notifications and later
 * retries.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadListener;
import com.amazon.avod.media.downloadservice.DownloadRequest;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nonnull;

public class DownloadServiceDownloadTracker implements DownloadListener {

    protected ContentSessionContext mContext;
    protected FragmentDownloadController mDownloadController;
    protected SmoothStreamingLazyFragmentRequest mRequest;

    /**
     * Held by cancel, the listener callbacks, queueDownload and the cached-success runnable, so
     * that the cancelled check and the request swap happen atomically.
     */
    private final Object mStateMutex = new Object();

    protected boolean mIsCancelled = false;

    /**
     * Counts finished attempts, successful or failed, and is never reset, so it spans every retry
     * of this tracker and sets the backoff step.
     */
    private int mTryCount = 0;
    /**
     * Running sum of each attempt's total time, reported to the controller on success.
     */
    private long mAggregateTimeInNanoseconds = 0;

    // non-per fragment context items, captured for later use:
    private boolean mShouldConsumeExactAudioFragment;
    /**
     * Set by initialize and passed to every new request built in queueDownload.
     */
    private long mTimeOutInNanos;
    private TimeSpan mRetryDelayBackoff;

    // Sundry
    private final SmoothStreamingContentStore mContentStore;
    private final DownloadService mDownloadService;
    private final FragmentValidator mValidator;
    private final SmoothStreamingDownloadExceptionUtils mExceptionUtils;
    private final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private final TimeSpan mMaximumRetryDelay;
    private final ScheduledExecutorService mScheduledRetryExecutor;
    private final SurgingResourcePool<GrowableBuffer> mBufferPool;
    /**
     * Passed back with every controller notification so the controller can tell which tracker is
     * reporting.
     */
    private final long mDownloadHandle;

    DownloadServiceDownloadTracker(final DownloadService downloadService, final FragmentValidator validator,
            final SmoothStreamingContentStore contentStore,
            final SmoothStreamingDownloadExceptionUtils exceptionUtils,
            final SmoothStreamingRequestPrioritizationUtils prioritizationUtils,
            final SmoothStreamingPlaybackConfig playbackConfig,
            final ScheduledExecutorService scheduledDownloadRetryExecutor,
            final SurgingResourcePool<GrowableBuffer> bufferPool,
            final long downloadHandle) {
        mContentStore = contentStore;
        mDownloadService = downloadService;
        mValidator = validator;
        mExceptionUtils = exceptionUtils;
        mPrioritizationUtils = prioritizationUtils;
        mPlaybackConfig = playbackConfig;
        // Read once at construction and used as the upper bound of the linear retry delay.
        mMaximumRetryDelay = mPlaybackConfig.getMaximumRetryDelay();
        mScheduledRetryExecutor = scheduledDownloadRetryExecutor;
        mBufferPool = bufferPool;
        mDownloadHandle = downloadHandle;
    }

    public void initialize(final ContentSessionContext context, final FragmentDownloadController downloadController,
                               final long timeoutInNanos) {
        mContext = context;
        mDownloadController = downloadController;

        // Depends on whether the session is live, and selects the exact-match rule for audio in
        // checkCache.
        mShouldConsumeExactAudioFragment = mPlaybackConfig.shouldConsumeExactAudioFragment(
                context.getSpecification().isLiveStream());
        mRetryDelayBackoff = mPlaybackConfig.getRetryDelayBackoff(context.getSessionType());
        mTimeOutInNanos = timeoutInNanos;
    }

    public void download(final SmoothStreamingURI uri)
    {
        download(uri, false);
    }

    public void download(final SmoothStreamingURI uri, final boolean prioritized)
    {
        // UPGRADE fragments use the strict check, so only the exact requested quality counts as
        // cached and an upgrade is not satisfied by a lower quality already stored.
        final SmoothStreamingURI cachedUri = checkCache(uri, uri.getFragmentType() == FragmentType.UPGRADE);
        if (cachedUri != null) {
            try {
                // A cache hit is reported from the executor thread rather than the caller's
                // thread; the cancelled flag is checked again under the mutex because cancel may
                // run between scheduling and execution.
                mScheduledRetryExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mStateMutex) {
                            if (!mIsCancelled) {
                                mDownloadController.notifyDownloadSuccess(cachedUri, mDownloadHandle);
                            } else {
                                DLog.logf("Skipping notifyDownloadSuccess as this session was canceled already.");
                            }
                        }
                    }
                });
            } catch (RejectedExecutionException e) {
                // When the executor rejects the task, the controller gets no notification for this
                // fragment.
                DLog.logf("Executor was terminated but we are still trying to notifyDownloadSuccess. Callback will not be called.");
            }
        } else {
            // A first submission starts with a try count of zero.
            queueDownload(uri, 0, prioritized);
        }
    }

    public void cancel() {
        synchronized (mStateMutex) {
            // The flag is set before the request is cancelled, so any callback that arrives
            // afterwards is dropped and a scheduled retry returns without submitting.
            mIsCancelled = true;
            if (mRequest != null) {
                mDownloadService.cancelDownloadRequest(mRequest);
            }
        }
    }

    @Override
    public void onSuccess(final DownloadRequest request, final DownloadStatistics statistics) {
        // Only the current mRequest is accepted; a callback from an earlier request that
        // queueDownload has since replaced fails here with IllegalArgumentException.
        Preconditions.checkArgument(request.equals(mRequest), "We didn't submit this request!");

        synchronized (mStateMutex) {
            if (mIsCancelled) {
                DLog.logf("onSuccess was called but the session was canceled. Not propagating the event.");
                return;
            }

            mAggregateTimeInNanoseconds += statistics.getTotalTimeInNanos();
            ++mTryCount;

            mDownloadController.onSuccess(mRequest.getAdjustedUri(), mDownloadHandle, mRequest.getManifestUrl(),
                    mTryCount,
                    mAggregateTimeInNanoseconds,
                    statistics);
        }
    }

    @Override
    public void onFailure(final DownloadRequest request, final Exception exception,
            @Nonnull final DownloadStatistics statistics) {
        Preconditions.checkArgument(request.equals(mRequest), "We didn't submit this request!");
        Preconditions.checkNotNull(statistics, "statistics");

        synchronized (mStateMutex) {
            if (mIsCancelled) {
                DLog.logf("onFailure was called but the session was canceled. Not propagating the event.");
                return;
            }

            mAggregateTimeInNanoseconds += statistics.getTotalTimeInNanos();
            ++mTryCount;

            mDownloadController.onFailure(mRequest.getAdjustedUri(), mDownloadHandle, mRequest.getManifestUrl(),
                    translateException(exception, statistics), mTryCount, statistics);

            // linear back off retry, capped at the maximum retry delay.
            final long nextFragmentDowloadDelay =
                    Math.min(mRetryDelayBackoff.getTotalMilliseconds() * mTryCount, mMaximumRetryDelay.getTotalMilliseconds());

            // Example: with a 500 ms backoff and a 3000 ms maximum, tries 1 through 6 wait 500,
            // 1000, 1500, 2000, 2500 and 3000 ms, and every later try waits 3000 ms.
            try {
                mScheduledRetryExecutor.schedule(new Runnable() {
                    @Override
                    public void run() {
                        // The session type is read when the retry runs, not when the failure
                        // happened; cache session types resubmit without priority and every other
                        // type resubmits with priority.
                        ContentSessionType sessionType = mContext.getEffectiveSessionType();
                        final boolean shouldServiceQuickly = (sessionType != ContentSessionType.CONTENT_CACHE
                                        && sessionType != ContentSessionType.LIVE_CACHE);
                        // Retries the adjusted URI of the request that failed and carries the
                        // accumulated try count into the new request.
                        queueDownload(mRequest.getAdjustedUri(), mTryCount, shouldServiceQuickly);
                    }
                },
                nextFragmentDowloadDelay, TimeUnit.MILLISECONDS);
            } catch (final RejectedExecutionException e) {
                DLog.logf("Executor was terminated but we are still trying to enqueue download. Not enqueuing");
            }

        }
    }

    @Override
    public void onCancel(DownloadRequest request) {
        Preconditions.checkArgument(request.equals(mRequest), "We didn't submit this request!");
        // Nothing is forwarded for a cancel; the call only checks that cancel() set the flag
        // first.
        Preconditions.checkState(mIsCancelled,
                "Shouldn't get cancelled unless we requested it!");
    }

    @Override
    public void onDownloadProgress(DownloadRequest request, DownloadStatistics statistics,
                                   long totalBytes) {
        Preconditions.checkArgument(request.equals(mRequest), "We didn't submit this request!");

        synchronized (mStateMutex) {
            if (mIsCancelled) {
                DLog.logf("onDownloadProgress was called but the session was canceled. Not propagating the event.");
                return;
            }

            mDownloadController.onDownloadProgress(mRequest.getAdjustedUri(), mDownloadHandle, mTryCount, statistics,
                    totalBytes);
        }
    }

    /**
     * Returns the URI to treat as downloaded, or null on a miss. Init fragments, and audio
     * fragments when exact audio is configured, hit only if that exact URI is stored. Other
     * fragments hit on the exact URI under the strict check, or on any stored quality otherwise,
     * and then return the best stored quality, which may differ from the requested URI.
     */
    SmoothStreamingURI checkCache(final SmoothStreamingURI uri, final boolean applyStrictQualityCheck) {
        if (uri.isInitFragment()) {
            return !mContentStore.isFragmentAvailable(mContext, uri) ? null : uri;
        } else if (uri.isAudio() && mShouldConsumeExactAudioFragment) {
            return mContentStore.isFragmentAvailable(mContext, uri) ? uri : null;
        } else if (applyStrictQualityCheck ? mContentStore.isFragmentAvailable(mContext, uri)
                : mContentStore.isAnyFragmentAvailable(mContext, uri)) {
            // With a strict quality check, only the exact requested fragment counts as cached
            try {
                return mContentStore.getBestQualityAvailable(mContext, uri);
            } catch (final ContentException contentException) {
                // A failed quality lookup falls through to null, so the caller queues a fresh
                // download.
                DLog.warnf("Failed to get existing fragment quality...");
            }
        }
        return null;
    }

    private void queueDownload(final SmoothStreamingURI uri, final int totalTryCount,
            final boolean prioritizeDownload) {
        synchronized (mStateMutex) {
            if (mIsCancelled) {
                return;
            }

            // Each attempt builds a new request and replaces mRequest, so that only callbacks from
            // the latest attempt pass the listener checks.
            mRequest = new SmoothStreamingLazyFragmentRequest(mValidator, mContentStore, mPrioritizationUtils, mTimeOutInNanos,
                    mBufferPool);
            mRequest.initialize(mContext, uri, totalTryCount, mDownloadController, this);
            mDownloadService.submitDownloadRequest(mRequest, prioritizeDownload);
        }
    }

    private ContentException translateException(final Exception exception, final DownloadStatistics statistics) {
        // Only a timeout gets a debug message, built from the bytes and time processed; any other
        // exception is translated with a null message.
        final String downloadStatsDebugMsg = exception instanceof TimeoutException
                ? String.format("Fragment %s timed out (got %s bytes in %s ns). ",
                mRequest.getAdjustedUri(),
                statistics.getBytesProcessed(),
                statistics.getProcessedTimeInNanos()) :  null;
        return mExceptionUtils.translateExceptionForFragment(exception, downloadStatsDebugMsg, statistics);
    }

    public long getDownloadHandle() {
        return mDownloadHandle;
    }
}
