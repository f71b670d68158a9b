/*
 * Creates the download trackers that fetch single fragments. Every tracker gets the same download
 * service, validator, content store, buffer pool, exception translator and prioritization helper
 * from this factory, plus its own handle taken from a shared counter. Each tracker is initialized
 * with its context, controller and timeout before it is returned, so callers get one that is ready
 * to use. Once dispose() has run, creating a tracker throws.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.google.common.base.Preconditions;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * Creates the {@link DownloadServiceDownloadTracker}s that download single fragments for a fragment
 * downloader. Each tracker gets its own download handle.
 */
public class DownloadTrackerFactory {
    private final DownloadService mDownloadService;
    private final FragmentValidator mValidator;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    private final SmoothStreamingContentStore mContentStore;
    private final SurgingResourcePool<GrowableBuffer> mBufferPool;
    private final SmoothStreamingDownloadExceptionUtils mExceptionUtils = new SmoothStreamingDownloadExceptionUtils();
    private final SmoothStreamingRequestPrioritizationUtils mPrioritizationUtils;
    /**
     * Handles start at 0, and getAndIncrement hands out 0, 1, 2 and so on. Because the counter is
     * atomic, trackers created at the same time on different threads never get the same handle.
     */
    private final AtomicLong mNextDownloadHandle = new AtomicLong(0);
    /**
     * Volatile so that a dispose() on one thread is seen by a newDownloadTracker() call on
     * another.
     */
    private volatile boolean mIsDisposed = false;

    public DownloadTrackerFactory(@Nonnull final DownloadService downloadService,
            @Nonnull final Mp4FragmentParser fragmentParser,
            @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
            @Nonnull final SmoothStreamingContentStore contentStore,
            @Nonnull final SurgingResourcePool<GrowableBuffer> bufferPool) {
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        // A single validator, built from the parser and the config, is shared by every tracker
        // this factory creates.
        mValidator = new FragmentValidator(Preconditions.checkNotNull(fragmentParser, "fragmentParser"), playbackConfig);
        mContentStore = Preconditions.checkNotNull(contentStore, "contentStore");
        mBufferPool = Preconditions.checkNotNull(bufferPool, "bufferPool");
        mPrioritizationUtils = new SmoothStreamingRequestPrioritizationUtils(playbackConfig);
    }

    /**
     * A tracker whose downloads time out after the configured longest fragment timeout.
     */
    @Nonnull
    public DownloadServiceDownloadTracker newDownloadTracker(@Nonnull final ContentSessionContext context,
            @Nonnull final FragmentDownloadController controller,
            @Nonnull final ScheduledExecutorService retryExecutor) {
        // Turns the configured longest fragment timeout into nanoseconds and hands it to the
        // overload that takes an explicit timeout.
        return newDownloadTracker(context, controller, retryExecutor,
                mPlaybackConfig.getStreamingMaxFragmentTimeout().getTotalNanoSeconds());
    }

    @Nonnull
    public DownloadServiceDownloadTracker newDownloadTracker(@Nonnull final ContentSessionContext context,
            @Nonnull final FragmentDownloadController controller,
            @Nonnull final ScheduledExecutorService retryExecutor,
            final long timeoutInNanos) {
        // Throws IllegalStateException once dispose() has set the flag.
        Preconditions.checkState(!mIsDisposed, "newDownloadTracker() after dispose()");
        final DownloadServiceDownloadTracker tracker = new DownloadServiceDownloadTracker(mDownloadService, mValidator,
                mContentStore, mExceptionUtils, mPrioritizationUtils, mPlaybackConfig, retryExecutor, mBufferPool,
                mNextDownloadHandle.getAndIncrement());
        // The tracker is initialized here, before anyone else holds it, so it already has its
        // context, controller and timeout when the caller receives it.
        tracker.initialize(context, controller, timeoutInNanos);
        return tracker;
    }

    /**
     * No tracker may be created after this.
     */
    public void dispose() {
        // Only sets the flag. Trackers that were already created are not touched here.
        mIsDisposed = true;
    }
}
