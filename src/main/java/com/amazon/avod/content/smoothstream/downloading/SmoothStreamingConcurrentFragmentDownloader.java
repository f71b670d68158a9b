/*
 * Keeps a bounded set of fragment downloads in flight for one stream, each tracked by chunk index,
 * and reacts to their results. initialize wires in the context, stream state, bitrate selector and
 * listener. start then creates a one-thread executor and a bandwidth aggregator, and fills free
 * slots by walking the chain of next URIs from the stream state. A success removes its entry and
 * refills the slots, while a failure cancels every tracked request with a higher chunk index.
 * Listener and stream-state success callbacks are posted to the executor, so after stop shuts it
 * down they are dropped with a log line; start and stop must alternate.
 */
package com.amazon.avod.content.smoothstream.downloading;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.DownloadEventsListener;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelector;
import com.amazon.avod.content.smoothstream.quality.StreamingState;
import com.amazon.avod.content.smoothstream.streamstate.StreamDownloaderState;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.framework.util.IntRollingStatisticsAggregator;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

public class SmoothStreamingConcurrentFragmentDownloader implements ConcurrentFragmentDownloader {

    private final ContentUrlSelector mContentUrlSelector;
    /**
     * Measures time since the last periodic log line; it is also the lock that guards
     * mCompletedDownloadsInLogInterval.
     */
    private final Stopwatch mLogTimer = Stopwatch.createUnstarted(Tickers.androidTicker());

    private StreamingBitrateSelector mBitrateSelector;
    private IntRollingStatisticsAggregator mBandwidthSampleAggregator;
    private DownloadEventsListener mEventsListener;
    private int mCompletedDownloadsInLogInterval = 0;

    private DownloadTrackerFactory mHandlerFactory;
    private ContentSessionContext mContext;
    private StreamDownloaderState mStreamState;
    private StreamIndex mStreamIndex;

    /**
     * In-flight trackers keyed by chunk index, so one chunk never has two tracked downloads. The
     * map's size is the concurrency count, and the map is the lock for all request bookkeeping.
     */
    private final Map<Integer, DownloadServiceDownloadTracker> mUriRequestMap = Maps.newHashMap();
    /**
     * Flipped only by start and stop through compareAndSet, so a repeated start or a repeated stop
     * fails its precondition instead of changing state.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);
    private final int mBandwidthAverageWindowSize;
    private final int mNumConcurrentDownloads;
    private final TimeSpan mLogInterval;

    /**
     * Created in start and shut down in stop; it stays null until the first start, so callbacks
     * that post to it need start to have run.
     */
    private ScheduledExecutorService mScheduledExecutor;

    /**
     * Both counters only ever increase and are not reset by stop, so hasUpdatesForContentView and
     * hasDownloadErrors stay true once set.
     */
    private long mFragmentsDownloadCompleted = 0;
    private long mFragmentsDownloadError = 0;

    /**
     * Takes the tuning values directly; the public constructor reads the same values from the
     * playback configuration.
     */
    SmoothStreamingConcurrentFragmentDownloader(
            final DownloadTrackerFactory requestHandlerRequestFactory, final ContentUrlSelector contentUrlSelector,
            final int bandwidthAverageWindowSize, final int numConcurrentDownloads,
            final TimeSpan logInterval) {
        mHandlerFactory = requestHandlerRequestFactory;
        mContentUrlSelector = contentUrlSelector;
        mBandwidthAverageWindowSize = bandwidthAverageWindowSize;
        mNumConcurrentDownloads = numConcurrentDownloads;
        mLogInterval = logInterval;
    }

    public SmoothStreamingConcurrentFragmentDownloader(final DownloadTrackerFactory requestHandlerRequestFactory,
                                                       final ContentUrlSelector contentUrlSelector,
                                                       final SmoothStreamingPlaybackConfig configuration) {
        this(requestHandlerRequestFactory, contentUrlSelector,
                configuration.getBandwidthAverageCount(),
                configuration.getConcurrentDownloadTaskNumberOfRequests(),
                configuration.getLogFragmentInfoAfterTime());
    }

    @Override
    public void initialize(final ContentSessionContext context, final StreamIndex streamIndex,
                           final StreamDownloaderState streamState,
                           final StreamingBitrateSelector bitrateSelector,
                           final DownloadEventsListener eventsListener, final Heuristics heuristics) {
        mContext = context;
        mStreamIndex = streamIndex;
        mStreamState = streamState;
        // Registering makes the stream state call onStreamStateChanged, which refills the slots
        // when nothing is in flight.
        mStreamState.registerObserver(this);
        mBitrateSelector = bitrateSelector;
        mEventsListener = eventsListener;
    }

    @Override
    public void start() {
        // compareAndSet fails when already running, and Preconditions then throws
        // IllegalStateException without touching any state.
        Preconditions.checkState(mIsRunning.compareAndSet(false, true), "Can't call start() twice in a row!");
        // Restarting the timer makes the first log interval count from this start.
        mLogTimer.reset().start();
        mScheduledExecutor = ScheduledExecutorBuilder.newBuilderFor(this, "RetryScheduler")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();
        // A fresh aggregator on each start drops the previous run's samples; getBandwidthBps needs
        // start to have run, since this is where the aggregator is created.
        mBandwidthSampleAggregator = new IntRollingStatisticsAggregator(mBandwidthAverageWindowSize);
        // Starts the first batch of downloads from the stream state's next request.
        updateActiveRequests();
    }

    @Override
    public void stop() {
        Preconditions.checkState(mIsRunning.compareAndSet(true, false), "Can't call stop() twice in a row!");
        // Cancelling before shutdownNow means no tracker stays registered once the executor
        // rejects new work.
        cancelRequestsAfter(null);
        mScheduledExecutor.shutdownNow();
    }

    @Override
    public void dispose() {
        // The factory is nulled after the first dispose, so a second call only logs a warning.
        if (mHandlerFactory != null) {
            mHandlerFactory.dispose();
            mHandlerFactory = null;
        } else {
            DLog.warnf("dispose() is called more than once!");
        }
    }

    @Override
    public int getBandwidthBps() {
        // The average of recent samples fed by updateBandwidth from both successes and failures.
        return mBandwidthSampleAggregator.getAverage();
    }

    @Override
    public boolean hasUpdatesForContentView() {
        return mFragmentsDownloadCompleted > 0;
    }

    @Override
    public boolean hasDownloadErrors() {
        return mFragmentsDownloadError > 0;
    }

    @Override
    public void onStreamStateChanged() {
        synchronized (mUriRequestMap) {
            // Refills only when nothing is in flight; otherwise the next completion refills
            // through notifyDownloadSuccess.
            if (mUriRequestMap.isEmpty()) {
                updateActiveRequests();
            }
        }
    }

    @Override
    public void onStreamPositionChanged() {
        // A seek reports an empty buffer and puts the selector in SEEKING before everything is
        // cancelled and requests restart from the new position.
        updateBufferSize(0L, true);
        mBitrateSelector.updateStreamState(StreamingState.SEEKING);
        cancelRequestsAfter(/* resuming */ null);
        updateActiveRequests();
    }

    private void updateActiveRequests() {
        // Returns early both when stopped and when every slot is taken.
        if (!mIsRunning.get() || !hasAdditionalCapacity()) {
            return;
        }

        SmoothStreamingURI nextFragment = mStreamState.getNextRequest();

        // With no next request, the listener is told the buffer is full, and the loop below does
        // not run.
        if (nextFragment == null) {
            mEventsListener.onBufferFilled();
        }

        synchronized (mUriRequestMap) {
            // The walk follows linked URIs until the chain ends, capacity runs out or the stream
            // state refuses a URI. Example: with capacity 3 and chunks 5 and 6 in flight, a walk
            // from 5 skips 5 and 6, starts 7, and then stops because the map is full.
            while (nextFragment != null && hasAdditionalCapacity() && mStreamState.shouldDownloadUri(nextFragment)) {
                if (!mStreamState.isUriDownloaded(nextFragment) && !isCurrentlyDownloading(nextFragment)) {
                    // Each tracker gets this object as its controller and callback target, plus
                    // the single-thread executor.
                    DownloadServiceDownloadTracker task = mHandlerFactory.newDownloadTracker(mContext, this, mScheduledExecutor);
                    // The entry is recorded before the download starts, so the removal in
                    // notifyDownloadSuccess always finds a key to drop.
                    mUriRequestMap.put(nextFragment.getChunkIndex(), task);
                    task.download(nextFragment);
                }
                nextFragment = nextFragment.getNextURI();
            }
        }
    }

    private void cancelRequestsAfter(final SmoothStreamingURI fragment) {
        // A null fragment cancels every active request.
        final int chunkIndex = (fragment == null) ? Integer.MIN_VALUE : fragment.getChunkIndex();
        // Trackers are collected under the lock and cancelled after it is released, so cancel
        // never runs while the map is locked.
        List<DownloadServiceDownloadTracker> removedDownloadTasks = new ArrayList<>();

        synchronized (mUriRequestMap) {
            Iterator<Map.Entry<Integer, DownloadServiceDownloadTracker>> iterator = mUriRequestMap.entrySet().iterator();
            while (iterator.hasNext()) {
                final Map.Entry<Integer, DownloadServiceDownloadTracker> next = iterator.next();

                if (next.getKey() > chunkIndex) {
                    removedDownloadTasks.add(next.getValue());
                    // Removing through the iterator is what allows removal during iteration
                    // without a ConcurrentModificationException.
                    iterator.remove();
                }
            }
        }

        for (DownloadServiceDownloadTracker task : removedDownloadTasks) {
            task.cancel();
        }
    }

    private boolean hasAdditionalCapacity() {
        synchronized (mUriRequestMap) {
            // A mNumConcurrentDownloads of zero or less means no download is ever started.
            return mUriRequestMap.size() < mNumConcurrentDownloads;
        }
    }

    private boolean isCurrentlyDownloading(final SmoothStreamingURI uri) {
        synchronized (mUriRequestMap) {
            return mUriRequestMap.containsKey(uri.getChunkIndex());
        }
    }

    /**
     * The same buffered duration goes to the bitrate selector and to the listener, with the seek
     * flag passed through.
     */
    private void updateBufferSize(long bufferSizeNanos, boolean hasSeeked) {
        mBitrateSelector.updateBufferSizeInNanos(bufferSizeNanos);
        mEventsListener.onBufferSizeChange(bufferSizeNanos, mStreamIndex, hasSeeked);
    }

    /**
     * Feeds the raw sample and the updated average to the bitrate selector, and returns that
     * average.
     */
    private int updateBandwidth(final int bandwidth) {
        mBandwidthSampleAggregator.addSample(bandwidth);

        int average = mBandwidthSampleAggregator.getAverage();
        mBitrateSelector.updateBandwidth(bandwidth, average);

        return average;
    }

    private void logFragmentsDownloaded(final SmoothStreamingURI fragmentUri) {
        // Log once the log interval has passed since the last log
        synchronized (mLogTimer) {
            ++mCompletedDownloadsInLogInterval;
            final long elapsedTimeSec = mLogTimer.elapsed(TimeUnit.SECONDS);
            // elapsed truncates to whole seconds and the test is strict. With a 30-second
            // interval, the first log comes once 31 whole seconds have passed, and the count and
            // timer then restart.
            if (elapsedTimeSec > mLogInterval.getTotalSeconds()) {
                DLog.logf("Downloaded %s (%d fragments downloaded in last %d seconds).",
                        fragmentUri, mCompletedDownloadsInLogInterval, elapsedTimeSec);
                DLog.logf("Average %s specific bandwidth bps: %d", fragmentUri.getStream().getType(), getBandwidthBps());
                mLogTimer.reset().start();
                mCompletedDownloadsInLogInterval = 0;
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    ////                                                                           ////
    ////    Implementation of FragmentDownloadController                            ////
    ////                                                                           ////
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public FragmentDownloadParameters getDownloadParameters(final SmoothStreamingURI smoothStreamingUri,
                                                            final int tryNumber, final long timeoutInNanos) {
        // The selector may return parameters for a different URI than requested. The listener is
        // notified later on the executor with the URI actually chosen.
        final FragmentDownloadParameters params = mBitrateSelector.getDownloadParameters(smoothStreamingUri, tryNumber);
        try {
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mEventsListener.onFragmentDownloadRequested(params.getSmoothStreamingURI());
                }
            });
        } catch (final RejectedExecutionException ex) {
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadRequested. "
                    + "Callback will not be called.");
        }

        return params;
    }

    @Override
    public ContentUrl getManifestUrl() {
        return mContentUrlSelector.getCurrentContentUrl();
    }

    @Override
    public void onSuccess(final SmoothStreamingURI smoothStreamingUri, final long downloadHandle,
                          final ContentUrl manifestUrl, final int tryNumber, final long aggregateTimeInNanos,
                          final DownloadStatistics downloadStatistics) {
        updateBandwidth((int) downloadStatistics.getBandwidth());
        // Buffer, URL-selector, logging and map bookkeeping are shared with notifyDownloadSuccess;
        // only the bandwidth sample and the finished callback are added here.
        notifyDownloadSuccess(smoothStreamingUri, downloadHandle);

        try {
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mEventsListener.onFragmentDownloadFinished(manifestUrl, smoothStreamingUri, downloadStatistics, tryNumber);
                }
            });
        } catch (final RejectedExecutionException ex) {
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadFinished. "
                    + "Callback will not be called.");
        }
    }

    @Override
    public void notifyDownloadSuccess(final SmoothStreamingURI smoothStreamingUri, final long downloadHandle) {
        // Buffer size is the stream duration ahead of the current play position.
        updateBufferSize(mStreamState.getDurationAfterPositionInNanos(mContext.getState().getPlayPositionInNanos()), false);
        mContentUrlSelector.notifyDownloadSuccess(/* URL */ null);

        logFragmentsDownloaded(smoothStreamingUri);
        try {
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The stream state learns of the download on the executor thread, not on the
                    // caller's.
                    mStreamState.onSuccessfulDownload(smoothStreamingUri);
                }
            });
        } catch (final RejectedExecutionException ex) {
            DLog.logf("Executor was terminated but we are still trying call onSuccessfulDownload. "
                    + "Callback will not be called.");
        }

        ++mFragmentsDownloadCompleted;

        // Removal and refill happen under one lock, so the freed slot is taken before another
        // thread can inspect the map.
        synchronized (mUriRequestMap) {
            mUriRequestMap.remove(smoothStreamingUri.getChunkIndex());
            updateActiveRequests();
        }
    }

    @Override
    public void onFailure(final SmoothStreamingURI smoothStreamingUri, final long downloadHandle,
            final ContentUrl manifestUrl, final ContentException exception, final int numberOfTries,
            @Nonnull final DownloadStatistics downloadStatistics) {
        // Throws NullPointerException for null statistics before any counter or state changes.
        Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");
        ++mFragmentsDownloadError;

        // Failures feed throughput rather than bandwidth into the same rolling average.
        updateBandwidth((int) downloadStatistics.getThroughput());
        updateBufferSize(mStreamState.getDurationAfterPositionInNanos(mContext.getState().getPlayPositionInNanos()), false);
        mContentUrlSelector.notifyDownloadFailure(exception, manifestUrl,
                /* currentNumberOfTries */ numberOfTries,
                /* currentPosition */ smoothStreamingUri.getPresentationTimeInNanos(),
                /* inPrefetch */ false,
                /* failureCallback */ null,
                downloadStatistics,
                DownloadType.FRAGMENT);
        DLog.warnf("Download for %s failed with error %s (try number %d)", smoothStreamingUri, exception, numberOfTries);
        // Unlike the success callbacks, the error callback runs directly on the calling thread,
        // not through the executor.
        mEventsListener.onDownloadError(manifestUrl, smoothStreamingUri, exception, numberOfTries, downloadStatistics.getUnformattedHeaders());
        // Later chunks are cancelled so they can be requested again, but the failed chunk's own
        // entry is left in place.
        cancelRequestsAfter(smoothStreamingUri);
    }

    /**
     * Progress reports are ignored.
     */
    @Override
    public void onDownloadProgress(SmoothStreamingURI smoothStreamingUri, long downloadHandle, int tryNumber,
            DownloadStatistics downloadStatistics, long totalBytes) {}
}
