/*
 * Presents one stream's fragment downloader, stream reader state and size estimator as a single
 * DownloadTask. Size and time queries go to the estimator, and fragment requests go to the stream
 * state. When the stream state has no fragment yet, the calling thread blocks on a private
 * monitor; each stream-state change wakes it to retry. Start, cancel and content-context changes
 * move the task through its lifecycle and start or stop the downloader to match. Each fragment
 * request is compared with the chunk expected next, and a mismatch is reported to the stream state
 * as a seek.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.downloading.DownloadTask;
import com.amazon.avod.content.smoothstream.FragmentStreamRequestResult;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.streamstate.ContentSizeEstimator;
import com.amazon.avod.content.smoothstream.streamstate.StreamReaderState;
import com.amazon.avod.content.smoothstream.streamstate.StreamStateObserver;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adapts a {@link ConcurrentFragmentDownloader} into a {@link DownloadTask}.
 *
 * This class is mainly responsible for aggregation of like interfaces (e.g. both CFD and DownloadTask have similar methods like 'cancel').
 *
 */
public class DownloadTaskAdapter implements DownloadTask {
    /**
     * Sentinel for "no fragment returned yet". Because it is negative, isSeeking returns false for
     * it, so the first request never counts as a seek.
     */
    private static final int INVALID_CHUNK_INDEX = Integer.MIN_VALUE;
    /**
     * Default cap on each wait in requestFragment. After each timeout the loop re-checks the task
     * state, so a cancel is noticed within about this long even if no stream-state change arrives.
     */
    private static final TimeSpan MAX_WAIT_TIME = TimeSpan.fromSeconds(1.0);

    private final ContentSessionContext mContext;
    private final StreamIndex mStreamIndex;
    private final ConcurrentFragmentDownloader mStreamDownloader;
    private final StreamReaderState mStreamState;
    private final ContentSizeEstimator mSizeEstimator;

    private final TimeSpan mMaxWaitTime;

    /**
     * Used only for wait/notify between requestFragment and the observer. It is separate from the
     * adapter's own lock, which the synchronized methods use to guard mCurrentState.
     */
    private final Object mMonitor = new Object();


    /**
     * Goes NOT_STARTED, then RUNNING, which can toggle with PAUSED, then SHUTDOWN. It is read and
     * written only inside synchronized methods.
     */
    private TaskState mCurrentState = TaskState.NOT_STARTED;
    /**
     * Chunk index expected on the next non-init request, set to one past the chunk of each
     * non-init fragment returned.
     */
    private int mPredictedNextChunkIndex = INVALID_CHUNK_INDEX;

    /**
     * Wakes every thread waiting in requestFragment so it retries getFragment at once instead of
     * waiting out the timeout.
     */
    private final StreamStateObserver mObserver = new StreamStateObserver() {
        @Override
        public void onStreamStateChanged() {
            synchronized (mMonitor) {
                mMonitor.notifyAll();
            }
        }

        @Override
        public void onStreamPositionChanged() {                       
             // no-op           
        }
    };

    public DownloadTaskAdapter(final ContentSessionContext context,
                               final StreamIndex streamIndex,
                               final ContentSizeEstimator sizeEstimator,
                               final StreamReaderState streamState,
                               final ConcurrentFragmentDownloader streamDownloader,
                               final TimeSpan maxWaitTime) {
        mContext = context;
        mStreamIndex = streamIndex;
        mSizeEstimator = sizeEstimator;
        mStreamState = streamState;
        mStreamState.registerObserver(mObserver);
        mStreamDownloader = streamDownloader;

        mMaxWaitTime = maxWaitTime;
    }

    public DownloadTaskAdapter(final ContentSessionContext context,
                               final StreamIndex streamIndex,
                               final ContentSizeEstimator sizeEstimator,
                               final StreamReaderState streamState,
                               final ConcurrentFragmentDownloader streamDownloader) {
        this(context, streamIndex, sizeEstimator, streamState, streamDownloader, MAX_WAIT_TIME);
    }

    @Nonnull
    public StreamIndex getStreamIndex() {
        return mStreamIndex;
    }

    @Override
    public long getDownloadedTimeAfterPositionInNanos(final long targetRangeStartTimeInNanos) {
        return mSizeEstimator.getDownloadedTimeAfterPositionInNanos(targetRangeStartTimeInNanos);
    }

    @Override
    public boolean isFullyDownloadedFromNanos(long nanosStartTime) {
        return mSizeEstimator.isFullyDownloadedFromNanos(nanosStartTime);
    }

    @Override
    public long getRemainingNeededSizeInBytes() {
        return mSizeEstimator.getRemainingNeededSizeInBytes();
    }

    @Override
    public long getTotalNeededSizeInBytes() {
        return mSizeEstimator.getTotalNeededSizeInBytes();
    }

    @Override
    public long getFirstAvailableTimeInNanos() {
        return mSizeEstimator.getFirstAvailableTimeInNanos();
    }

    @Override
    public long getLastAvailableTimeInNanos() {
        return mSizeEstimator.getLastAvailableTimeInNanos();
    }

    @Override
    public @Nullable FragmentStreamRequestResult requestFragment(final SmoothStreamingURI uri, @Nullable String cookie) throws ContentException {
        // Throws IllegalArgumentException when the uri's stream type differs from this adapter's
        // stream type.
        Preconditions.checkArgument(canServiceRequest(uri), "Can't service this request!");

        // Example: after chunk 5 is returned the prediction is 6. A request for chunk 6 is not a
        // seek. A request for chunk 9 is, and the stream state is told to seek to chunk 9's
        // presentation time.
        if (isSeeking(mPredictedNextChunkIndex, uri.getChunkIndex())) {
            DLog.logf("Seek detected!  Next fragment is %s", uri);
            mStreamState.onSeek(uri.getPresentationTimeInNanos());
        }

        // A request made before start() or after cancel() returns null without trying the stream
        // state, since only RUNNING and PAUSED count as active.
        while (isActive()) {
            final FragmentStreamRequestResult fragment = mStreamState.getFragment(uri, cookie);
            if (fragment != null) {
                // Init fragments carry no chunk position, so the prediction is left as it is.
                if (!uri.isInitFragment()) {
                    // We've been asked for the next fragment so update our view of where we think we are.
                    mPredictedNextChunkIndex = uri.getChunkIndex() + 1;
                }

                return fragment;
            }

            // We don't have a fragment for the request uri so wait until we can get one
            synchronized (mMonitor) {
                try {
                    // Returns on the observer's notifyAll or after mMaxWaitTime, whichever comes
                    // first. The loop then re-checks isActive and asks again.
                    mMonitor.wait(mMaxWaitTime.getTotalMilliseconds());
                } catch (final InterruptedException e) {
                    // An interrupt ends the request with null instead of throwing.
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * True only when both indices are non-negative and differ and the stream is video or audio.
     * Subtitle and other stream types never trigger onSeek.
     */
    boolean isSeeking(final int lastChunkIndex, final int currentChunkIndex) {
        return lastChunkIndex >= 0
                && lastChunkIndex != currentChunkIndex
                && currentChunkIndex >= 0
                && (mStreamIndex.isVideo() || mStreamIndex.isAudio());
    }

    @Override
    public void notifyFragmentCorrupt(final SmoothStreamingURI uri) {
        // Same stream-type precondition as requestFragment.
        Preconditions.checkArgument(canServiceRequest(uri), "Can't service this request!");

        mStreamState.markAsErrored(uri);
    }

    @Override
    public synchronized void start() {
        // Only a task that is already running is skipped. A paused or shut-down task is set to
        // RUNNING and its downloader is started again.
        if (mCurrentState == TaskState.RUNNING) {
            return;
        }

        this.mCurrentState = TaskState.RUNNING;
        mStreamDownloader.start();
    }

    @Override
    public synchronized void cancel() {
        // A paused downloader was already stopped in onContentContextChanged, so only a running
        // one is stopped here.
        if (this.mCurrentState == TaskState.RUNNING) {
            mStreamDownloader.stop();
        }
        this.mCurrentState = TaskState.SHUTDOWN;
    }

    @Override
    public StreamType getStreamType() {
        return mStreamIndex.getType();
    }

    @Override
    public synchronized void onContentContextChanged() {
        // Ignores context changes before start and after cancel, so they cannot start the
        // downloader.
        if (!isActive()) {
            return;
        }

        // Example: when playback becomes restricted to buffered content, shouldDownload is false
        // and a RUNNING task becomes PAUSED with its downloader stopped. When the restriction
        // lifts, a PAUSED task returns to RUNNING. Every other combination leaves the state alone.
        boolean shouldDownload = !mContext.getState().isPlaybackRestrictedToBufferedContent();
        if (this.mCurrentState == TaskState.RUNNING && !shouldDownload) {
            this.mCurrentState = TaskState.PAUSED;
            mStreamDownloader.stop();
        } else if (this.mCurrentState == TaskState.PAUSED && shouldDownload) {
            this.mCurrentState = TaskState.RUNNING;
            mStreamDownloader.start();
        }
    }

    /**
     * Synchronized because requestFragment runs its loop without the adapter's lock and must see
     * the latest state.
     */
    private synchronized boolean isActive() {
        return this.mCurrentState == TaskState.RUNNING || this.mCurrentState == TaskState.PAUSED;
    }

    @Override
    public boolean canServiceRequest(final SmoothStreamingURI uri) {
        // Matches on stream type only, so any uri of the same type passes, whatever its quality
        // level.
        return uri.getStream().getType() == mStreamIndex.getType();
    }

    @Override
    public int getAverageVideoBandwidthBps() {
        // Zero for every non-video stream.
        return mStreamIndex.isVideo() ? mStreamDownloader.getBandwidthBps() : 0;
    }

    @Override
    public void restrictToQuality(@Nonnull QualityLevel qualityLevel, @Nonnull long maxVideoBandwidthBps) {
        // Non-video streams ignore the restriction.
        if (mStreamIndex.isVideo()) {
            mStreamState.restrictToQuality(qualityLevel, maxVideoBandwidthBps);
        }
    }

    @Override
    public void releaseFragment(final FragmentStreamRequestResult fragment) {
        mStreamState.releaseFragment(fragment);
    }

    @Override
    public void dispose() {
        mStreamDownloader.dispose();
    }

    @Override
    public boolean hasUpdatesForContentView() {
        return mStreamDownloader.hasUpdatesForContentView();
    }

    @Override
    public boolean hasDownloadErrors() {
        return mStreamDownloader.hasDownloadErrors();
    }

    @Override
    public void notifyLivePointUpdated(final long livePointNanos) {
        mStreamState.notifyLivePointUpdated(livePointNanos);
    }

    private enum TaskState {
        NOT_STARTED,
        PAUSED,
        RUNNING,
        SHUTDOWN,
    }

    
}
