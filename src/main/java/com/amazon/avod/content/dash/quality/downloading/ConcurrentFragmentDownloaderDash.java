/*
 * Connects a fragment-selection heuristics engine to per-fragment download trackers for a single
 * stream index. The engine calls the HeuristicsCallbacks methods to read buffer, memory and
 * manifest figures and to start or cancel downloads. startDownload picks a quality, builds a URI,
 * checks the stream state and stores a new tracker in one of two maps. Tracker results come back
 * through onSuccess, onFailure and onDownloadProgress, which update counters, the URL selector and
 * the heuristics, and post listener and stream-state work to a one-thread executor so that work
 * runs in order. Callers must use initialize, start and stop in that order, with dispose last;
 * connectivity changes pause or resume the heuristics.
 */
package com.amazon.avod.content.dash.quality.downloading;

import com.amazon.avod.connectivity.ConnectionChangeListener;
import com.amazon.avod.connectivity.DetailedNetworkInfo;
import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.downloading.downloadsynchronizer.DownloadSynchronizer;
import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsStreamType;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.downloading.DownloadEventsListener;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.ConcurrentFragmentDownloader;
import com.amazon.avod.content.smoothstream.downloading.DownloadServiceDownloadTracker;
import com.amazon.avod.content.smoothstream.downloading.DownloadTrackerFactory;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.smoothstream.quality.FragmentDownloadParameters;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionComponentSet;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelectionState;
import com.amazon.avod.content.smoothstream.quality.StreamingBitrateSelector;
import com.amazon.avod.content.smoothstream.streamstate.StreamDownloaderState;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.DownloadType;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * This class implements and controls the threads that are downloading fragments and notifies the callbacks that fragment is downloaded or
 * download fails.
 */

public class ConcurrentFragmentDownloaderDash extends ConnectionChangeListener implements ConcurrentFragmentDownloader, HeuristicsCallbacks {

    /**
     * The number of nanoseconds in one second (1,000,000,000). fragmentSize divides by it to turn
     * a chunk duration into seconds.
     */
    private static long SECOND_IN_NANOSECOND = TimeUnit.SECONDS.toNanos(1);
    /**
     * SingleThreadedExecutor that will be used to call the callbacks sequentially.
     */
    private ScheduledExecutorService mScheduledExecutor;

    /**
     * Creates one tracker for each fragment request. dispose sets it to null, so a second dispose
     * only logs a warning.
     */
    private DownloadTrackerFactory mHandlerFactory;
    /**
     * Turns the quality index the heuristics asked for into the QualityLevel that is actually
     * downloaded. It gets the session context in initialize.
     */
    private final StreamingBitrateSelectionComponentSet mBitrateSelectionComponentSet;
    /**
     * Scratch state reused by every startDownload call. It is filled and read while holding its
     * own monitor, so two concurrent selections cannot mix their inputs.
     */
    private final StreamingBitrateSelectionState mStreamingBitrateSelectionState;
    private final SmoothStreamingPlaybackConfig mConfig;

    /**
     * Its value is returned unchanged from streamBehavior for any stream index.
     */
    private final StreamBehavior mStreamBehavior;
    /**
     * Can veto a download in startDownload. It is also told about each fragment stored and about
     * each seek position.
     */
    private final DownloadSynchronizer mDownloadSynchronizer;
    /**
     * Records which URIs are downloaded and how much is buffered past a position. initialize
     * registers this object as its observer.
     */
    private StreamDownloaderState mStreamState;
    /**
     * Supplies the current content URL. It is told about audio and video fragment successes and
     * failures and about heuristics cancellations.
     */
    private final ContentUrlSelector mContentUrlSelector;

    /**
     * Time since the last periodic log of downloaded fragments.
     */
    private final Stopwatch mLogTimer = Stopwatch.createUnstarted(Tickers.androidTicker());

    /**
     * Set in initialize and null before that; maxAvailableBufferDuration returns 0 while it is
     * null. It supplies the play position, the session type and the live-stream flags.
     */
    private ContentSessionContext mContext;

    /**
     * Receives request, finish, error, buffer-size and buffer-filled notifications.
     */
    private DownloadEventsListener mEventsListener;

    /**
     * Trackers for in-flight init fragments, kept apart from the media fragment map. It is guarded
     * by the mUriRequestMap monitor, not by its own.
     */
    private final Map<SmoothStreamingURI, DownloadServiceDownloadTracker> mInitFragmentRequestMap = Maps.newHashMap();
    /**
     * A map holds all uris of fragments that are being downloaded
     */
    private final Map<SmoothStreamingURI, DownloadServiceDownloadTracker> mUriRequestMap = Maps.newHashMap();

    /**
     * Keeps track the current stream index.
     */
    private StreamIndex mStreamIndex;

    /**
     * A boolean indicates if this downloader instance has started downloading or not.
     */
    private final AtomicBoolean mIsRunning = new AtomicBoolean(false);

    /**
     * Last bandwidth sample received in bits/sec.
     */
    private final AtomicInteger mLastBandwidthSampleBitsPerSecond = new AtomicInteger(0);

    /**
     * Successes since the last periodic log line. It is only read and changed while holding the
     * mLogTimer monitor.
     */
    private int mCompletedDownloadsInLogInterval = 0;
    /**
     * Counts every notifyDownloadSuccess call, both network and Existing. Nothing here resets it,
     * not even start or stop.
     */
    private long mFragmentsDownloadCompleted = 0;
    /**
     * Counts the onFailure calls that arrive while the downloader is running.
     */
    private long mFragmentsDownloadError = 0;

    /**
     * The engine that drives fragment choice. It is told about buffer changes and download
     * progress, and it is paused or resumed on connectivity changes.
     */
    private Heuristics mHeuristics;

    /**
     * The time to wait for shutting down this downloader.
     */
    private final long mShutDownTimeoutMillis;

    /**
     * The download timeout for the fixed bitrate case.
     */
    private final long mFixedBitrateDownloadTimeoutInNanos;

    /**
     * The fixed 100 MB figure that availableBufferSize returns when the device reports no native
     * heap maximum.
     */
    private static final long DEFAULT_AVAILABLE_BUFFER_SIZE = DataUnit.MEGABYTES.toBytes(100.0F);
    private final DeviceResources mDeviceResources;
    /**
     * The number of bytes that availableBufferSize holds back from the free native heap.
     */
    private final long mReservedMemoryInBytes;
    /**
     * Registered in initialize and unregistered in dispose. It delivers onConnectionChange.
     */
    private final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Remembers whether pause was last called, so pause and resume are only sent on a change of
     * state.
     */
    private boolean mHeuristicsPaused;

    /**
     * Retains downloads for the lifetime of this object by delegating to the DownloadServiceDownloadTracker
     *
     * @param handlerFactory Factory for creating new DownloadServiceDownloadTrackers.
     * @param contentUrlSelector The URL Selector.
     * @param config The configuration for this {@link ConcurrentFragmentDownloaderDash}
     * @param bitrateSelectionComponentSet A set of quality components.
     * @param bitrateSelectionState The initial state for this downloader instance.
     * @param eventBus An {@link ContentManagementEventBus event bus} that notifies listeners of actions.
     * @param streamBehavior Stream behavior configuration.
     * @param downloadSynchronizer Synchronizer for the download.
     */
    ConcurrentFragmentDownloaderDash(final DownloadTrackerFactory handlerFactory,
                                     final ContentUrlSelector contentUrlSelector,
                                     final SmoothStreamingPlaybackConfig config,
                                     final StreamingBitrateSelectionComponentSet bitrateSelectionComponentSet,
                                     final StreamingBitrateSelectionState bitrateSelectionState,
                                     final ContentManagementEventBus eventBus,
                                     final StreamBehavior streamBehavior,
                                     final DownloadSynchronizer downloadSynchronizer,
                                     final DeviceResources deviceResources,
                                     @Nonnull final NetworkConnectionManager networkConnectionManager) {
        mHandlerFactory = handlerFactory;

        mContentUrlSelector = contentUrlSelector;
        mBitrateSelectionComponentSet = bitrateSelectionComponentSet;
        mStreamingBitrateSelectionState = bitrateSelectionState;
        mConfig = config;
        mStreamBehavior = streamBehavior;
        mDownloadSynchronizer = downloadSynchronizer;

        // Both timeouts are read once, at construction. The fixed-bitrate timeout is the minimum
        // used for cache, download and progressive sessions; the shutdown wait limits how long
        // stop blocks.
        mFixedBitrateDownloadTimeoutInNanos = config.getDashFixedBitrateDownloadTimeout().getTotalNanoSeconds();
        mShutDownTimeoutMillis = config.getStopDashDownloaderTimeout().getTotalMilliseconds();
        mDeviceResources = deviceResources;
        // Turns the configured megabyte reserve into bytes once, so availableBufferSize does not
        // convert it on each call.
        mReservedMemoryInBytes = DataUnit.MEGABYTES.toBytes(mConfig.getMemstoreReservedMemoryInMegaBytes());
        // Fails at once with a NullPointerException naming the argument if no manager is given.
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    /**
     * The public entry point. It supplies a new empty selection state and the process-wide
     * DeviceResources and NetworkConnectionManager instances.
     */
    public ConcurrentFragmentDownloaderDash(final DownloadTrackerFactory handlerFactory,
                                            final ContentUrlSelector contentUrlSelector,
                                            final SmoothStreamingPlaybackConfig config,
                                            final StreamingBitrateSelectionComponentSet bitrateSelectionComponentSet,
                                            final ContentManagementEventBus eventBus,
                                            final StreamBehavior streamBehavior,
                                            final DownloadSynchronizer downloadSynchronizer
    ) {
        this(handlerFactory,
                contentUrlSelector,
                config,
                bitrateSelectionComponentSet,
                new StreamingBitrateSelectionState(),
                eventBus,
                streamBehavior,
                downloadSynchronizer,
                DeviceResources.getInstance(),
                NetworkConnectionManager.getInstance());
    }

    @Override
    public void initialize(final ContentSessionContext context,
                           final StreamIndex streamIndex,
                           final StreamDownloaderState streamState,
                           final StreamingBitrateSelector bitrateSelector,
                           final DownloadEventsListener eventsListener,
                           final Heuristics heuristics) {
        // Must run before start. It stores the per-session collaborators that later callbacks read
        // without null checks.
        mContext = context;
        mStreamIndex = streamIndex;
        mStreamState = streamState;
        // After this call, stream-state changes reach onStreamStateChanged and
        // onStreamPositionChanged.
        mStreamState.registerObserver(this);
        mEventsListener = eventsListener;
        mHeuristics = heuristics;
        mBitrateSelectionComponentSet.initialize(context);
        // Clears the pause flag without calling resume. The flag therefore starts out matching a
        // running heuristics engine.
        mHeuristicsPaused = false;
        // From here on, onConnectionChange may be called on any thread that the manager uses.
        mNetworkConnectionManager.registerListener(this);
    }

    /**
     * Starts the downloader with a new single-threaded scheduler.
     */
    @Override
    public void start() {
        // Starts a new logging interval, so the count in the first log line covers only this run.
        mLogTimer.reset().start();
        // A single thread makes the callbacks run one after another.
        this.mScheduledExecutor = ScheduledExecutorBuilder
                .newBuilderFor(this, "RetryScheduler")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();
        // Changes the flag from false to true. The result is only checked at the end of the
        // method, so a second start still builds a new executor and notifies the heuristics before
        // it throws IllegalStateException.
        final boolean wasStopped = mIsRunning.compareAndSet(false, true);
        // Clears the old sample, so getBandwidthBps returns 0 until the next startDownload records
        // one.
        mLastBandwidthSampleBitsPerSecond.set(0);
        try {
            // Lets the heuristics look at the buffer again at once. A ContentException is logged
            // and not thrown.
            mHeuristics.bufferStateChanged();
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Failed to notify the engine about the state change");
        }
        Preconditions.checkState(wasStopped, "Can't call start() twice in a row!");
    }

    @Override
    public void stop() {
        // Flag the is running status first so that new requests don't enter when we're stopping
        Preconditions.checkState(mIsRunning.compareAndSet(true, false), "Can't call stop() twice in a row!");

        // A null URI sets the cutoff to Integer.MIN_VALUE, so every media fragment tracker is
        // cancelled and reported to the heuristics as Cancelled.
        cancelRequestsAfter(null);

        // The init trackers are copied and cleared while holding the lock, then cancelled outside
        // it, so tracker.cancel never runs while the monitor is held.
        final List<DownloadServiceDownloadTracker> initFragmentTrackers = Lists.newArrayListWithCapacity(mInitFragmentRequestMap.size());
        synchronized (mUriRequestMap) {
            initFragmentTrackers.addAll(mInitFragmentRequestMap.values());
            mInitFragmentRequestMap.clear();
        }
        for (final DownloadServiceDownloadTracker tracker : initFragmentTrackers) {
            tracker.cancel();
        }

        // Interrupts the running task and drops queued callbacks. After this, each execute call
        // throws RejectedExecutionException, which every caller here catches and logs.
        mScheduledExecutor.shutdownNow();
        try {
            // Waits at most mShutDownTimeoutMillis. If the wait runs out, stop only logs a warning
            // and returns.
            final boolean shutdown = mScheduledExecutor.awaitTermination(mShutDownTimeoutMillis, TimeUnit.MILLISECONDS);
            if (!shutdown) {
                DLog.warnf("Couldn't shutdown stream %s in %s milliseconds", mStreamIndex, mShutDownTimeoutMillis);
            }
        } catch (final InterruptedException e) {
            // Well, we tried :)
            Thread.currentThread().interrupt();
            DLog.warnf("Downloader shutting down is interrupted! %s", e);
        }
    }

    @Override
    public void dispose() {
        // Stops connectivity callbacks before the tracker factory is released.
        mNetworkConnectionManager.unregisterListener(this);
        if (mHandlerFactory != null) {
            mHandlerFactory.dispose();
            mHandlerFactory = null;
        } else {
            DLog.warnf("dispose() is called more than once!");
        }
    }

    @Override
    public int getBandwidthBps() {
        // Bits per second, taken from the byte rate passed to the last startDownload call.
        return mLastBandwidthSampleBitsPerSecond.get();
    }

    /**
     * This method will be called by the engine to check whether downloader has any updates for the contentview.
     */
    @Override
    public boolean hasUpdatesForContentView() {
        // Becomes true after the first fragment success of any kind since construction, and stays
        // true.
        return mFragmentsDownloadCompleted > 0;

    }

    @Override
    public boolean hasDownloadErrors() {
        // Becomes true after the first failure reported while running, and stays true.
        return mFragmentsDownloadError > 0;
    }

    @Override
    public void onStreamStateChanged() {
        // Throws IllegalStateException if the caller holds the request-map monitor. The same guard
        // comes before each call into the heuristics, so the heuristics are never called with that
        // lock held.
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap), "Don't call while holding locks - will cause deadlock!");
        try {
            mHeuristics.bufferStateChanged();
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Failed to notify the engine about the state change");
        }
    }

    @Override
    public void onStreamPositionChanged() {
        // On a seek, the buffer is reported as empty and drained first. Then all in-flight media
        // downloads are cancelled and reported, and last the synchronizer gets the new play
        // position.
        updateBufferSize(0, true);
        cancelRequestsAfter(null);
        mDownloadSynchronizer.onSeeked(mContext.getState().getPlayPositionInNanos());
    }

    /**
     * Cancel active download requests after a given URI.
     *
     * @param uri May be null, indicating all download requests should be canceled.
     */
    private void cancelRequestsAfter(final SmoothStreamingURI uri) {
        // Works out the chunk-index cutoff. A null or init URI gives Integer.MIN_VALUE, which
        // cancels every entry. For example, a URI with chunk 10 cancels chunks 11 and 12 but keeps
        // 9 and 10. Only media fragments are scanned here.
        final int uriChunkIndex = uri == null || uri.isInitFragment() ? Integer.MIN_VALUE : uri.getChunkIndex();

        // The size is read without the lock, so it is only a capacity hint.
        final List<Entry<SmoothStreamingURI, DownloadServiceDownloadTracker>> entriesToCancel = Lists.newArrayListWithCapacity(mUriRequestMap.size());

        synchronized (mUriRequestMap) {
            final Iterator<Entry<SmoothStreamingURI, DownloadServiceDownloadTracker>> iter = mUriRequestMap.entrySet().iterator();
            while (iter.hasNext()) {
                final Entry<SmoothStreamingURI, DownloadServiceDownloadTracker> entry = iter.next();
                // Uses strictly greater, so the fragment at the cutoff index itself keeps
                // downloading.
                if (entry.getKey().getChunkIndex() > uriChunkIndex) {
                    entriesToCancel.add(entry);
                    // Removes through the iterator; calling remove on the map during the loop
                    // would throw ConcurrentModificationException.
                    iter.remove();
                }
            }
        }

        // Cancels and notifies outside the lock, because notifyDownloadFailure throws if the
        // calling thread holds the request-map monitor.
        for (final Entry<SmoothStreamingURI, DownloadServiceDownloadTracker> entry : entriesToCancel) {
            entry.getValue().cancel();
            /*
             * This object was seeking if this pair is in the currently downloading map before passing along the cancel operation for the provided URI. If
             * it wasn't available, we don't even get to this point. So we have to notify that the download is not going to happen.
             */
            notifyDownloadFailure(entry.getKey().getChunkIndex(), entry.getValue().getDownloadHandle(), DownloadStatus.Cancelled);
        }
    }

    /**
     * Looks up the URI in the map that matches its kind. Java monitors are reentrant, so
     * startDownload can call this while already holding the lock.
     */
    private boolean isCurrentlyDownloading(final SmoothStreamingURI uri) {
        synchronized (mUriRequestMap) {
            return (uri.isInitFragment()) ? mInitFragmentRequestMap.containsKey(uri) : mUriRequestMap.containsKey(uri);
        }
    }

    // Update the buffer size, and call the callback
    private void updateBufferSize(final long bufferSizeInNanos, final boolean
            isBufferDrained) {
        // The heuristics are notified before the listener. The size in nanoseconds and the drained
        // flag go only to the listener.
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap), "Don't call while holding locks - will cause deadlock!");
        try {
            mHeuristics.bufferStateChanged();
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Failed to notify the engine about the state change");
        }
        mEventsListener.onBufferSizeChange(bufferSizeInNanos, mStreamIndex, isBufferDrained);
    }

    private void logFragmentsDownloaded(final SmoothStreamingURI uri) {
        // Serializes the counter and timer updates, because several download threads can report
        // successes at once.
        synchronized (mLogTimer) {
            mCompletedDownloadsInLogInterval++;
            final long timeElapsedInSeconds = mLogTimer.elapsed(TimeUnit.SECONDS);
            // elapsed truncates to whole seconds and the test is strictly greater. With a
            // 10-second setting, the first line is logged at the first success once 11 whole
            // seconds have passed, and then the count and timer start again.
            if (timeElapsedInSeconds > mConfig.getLogFragmentInfoAfterTime().getTotalSeconds()) {
                DLog.logf("Downloaded %s (%d fragments downloaded in last %d seconds)", uri, mCompletedDownloadsInLogInterval, timeElapsedInSeconds);
                mLogTimer.reset().start();
                mCompletedDownloadsInLogInterval = 0;
            }
        }
    }

    /**
     * Packs the URI and the given timeout into the parameters, then queues the request
     * notification on the executor. If the executor has shut down, the notification is skipped but
     * the parameters are still returned.
     */
    @Override
    public FragmentDownloadParameters getDownloadParameters(final SmoothStreamingURI uri,
                                                            final int tryNumber,
                                                            final long timeoutLimitInNanos) {
        /*
         * Prepare download parameters then notify a result.
         */
        final FragmentDownloadParameters result = new FragmentDownloadParameters(uri, timeoutLimitInNanos);

        final SmoothStreamingURI finalUri = uri;
        try {
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mEventsListener.onFragmentDownloadRequested(finalUri);
                }
            });
        } catch (final RejectedExecutionException e) {
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadRequested. Callback will not be called.");
        }

        return result;
    }

    @Override
    public ContentUrl getManifestUrl() {
        // Always comes from the selector's current choice, so it follows any URL switch the
        // selector makes.
        return mContentUrlSelector.getCurrentContentUrl();
    }

    @Override
    public void onSuccess(final SmoothStreamingURI uri,
                          final long handle,
                          final ContentUrl contentUrl,
                          final int numberOfTries,
                          final long aggregateTimeInNanos,
                          final DownloadStatistics downloadStatistics) {
        // Results that arrive after stop are dropped, so no heuristics, listener or counter update
        // follows.
        if (!mIsRunning.get()) {
            // This object was stopped. No need to notify.
            DLog.logf("This downloader was already stopped. Not notifying a DownloadSuccess.");
            return;
        }
        // The success path queues its stream-state runnable first. On the single executor thread,
        // that runnable therefore runs before the finished callback queued below.
        notifyDownloadSuccess(uri, handle, downloadStatistics, DownloadStatus.Success);
        try {
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mEventsListener.onFragmentDownloadFinished(contentUrl, uri, downloadStatistics, numberOfTries);
                }
            });
        } catch (final RejectedExecutionException e) {
            DLog.logf("Executor was terminated but we are still trying call onFragmentDownloadFinished. Callback will not be called.");
        }
    }

    @Override
    public void onDownloadProgress(final SmoothStreamingURI uri,
                                   final long downloadHandle,
                                   final int numTries,
                                   final DownloadStatistics downloadStatistics,
                                   final long contentLengthInBytes) {
        // Throws if the request-map monitor is held, because the heuristics are called below.
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap),
                "Don't call while holding locks - will cause deadlock!");
        try {
            // The log line divides as floats, so a content length of 0 gives Infinity or NaN in
            // the log instead of throwing.
            final String logPrefix = uri.isAudio() ? "Audio" : "Video";
            DLog.devf("%s: fragment# %d BytesProcessed %d Size %d ratioCompleted %f",
                    logPrefix,
                    uri.getChunkIndex(),
                    downloadStatistics.getBytesProcessed(),
                    contentLengthInBytes,
                    (float) downloadStatistics.getBytesProcessed() / (float) contentLengthInBytes);
            // Reports PartSuccess with bytes so far and the full length. Latency is divided by 100
            // to give hundreds of nanoseconds; for example, 250,000,000 ns becomes 2,500,000. The
            // byte count is cast to int.
            mHeuristics.reportDownloadProgress(mStreamIndex.getIndex(),
                    uri.getChunkIndex(),
                    downloadHandle,
                    downloadStatistics.getLatencyInNanos() / 100,
                    (int) downloadStatistics.getBytesProcessed(),
                    DownloadStatus.PartSuccess,
                    contentLengthInBytes);
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Reporting download progress to the heuristics engine failed");
        }
    }

    /**
     * Notify download success for a fragment which is downloaded before.
     */
    @Override
    public void notifyDownloadSuccess(final SmoothStreamingURI uri, final long downloadHandle) {
        // Handles a fragment found already stored. It is ignored after stop. Otherwise it is
        // reported as Existing with empty statistics, and the matching init fragment is requested
        // with no timeout when the stream needs init fragments.
        if (!mIsRunning.get()) {
            DLog.logf("This downloader was already stopped. Not notifying a DownloadSuccess.");
            return;
        }
        notifyDownloadSuccess(uri, downloadHandle, DownloadStatistics.newBuilder().build(), DownloadStatus.Existing);

        if (mStreamIndex.requiresInitFragments()) {
            startDownload(uri.getInitFragmentUri(), Long.MAX_VALUE);
        }
    }

    /**
     * Shared by network successes (Success) and fragments already present (Existing). The buffer
     * report, URL-selector update, log and counter happen on the calling thread. The stream-state
     * update, map removal, synchronizer notice and final heuristics report are queued together, in
     * that order.
     */
    void notifyDownloadSuccess(final SmoothStreamingURI uri,
                               final long downloadHandle,
                               final DownloadStatistics downloadStatistics,
                               final DownloadStatus status) {
        // This callback is used after successful download from network or download found in download cache
        updateBufferSize(mStreamState.getDurationAfterPositionInNanos(mContext.getState().getPlayPositionInNanos()), false);
        // Only audio and video successes go to the URL selector; other fragment kinds are left
        // out.
        if (uri.isAudio() || uri.isVideo()) {
            mContentUrlSelector.notifyDownloadSuccess(downloadStatistics);
        }

        logFragmentsDownloaded(uri);

        mFragmentsDownloadCompleted++;

        try {
            mScheduledExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    mStreamState.onSuccessfulDownload(uri);
                    synchronized (mUriRequestMap) {
                        // An init URI is removed from the init map. Removing it from
                        // mUriRequestMap as well does nothing, because an absent key is ignored.
                        if (uri.isInitFragment()) {
                            mInitFragmentRequestMap.remove(uri);
                        }
                        mUriRequestMap.remove(uri);
                    }

                    // Runs after the stream state has the fragment and the map entry is gone.
                    mDownloadSynchronizer.onFragmentDownloaded(uri);

                    Preconditions.checkState(!Thread.holdsLock(mUriRequestMap),
                            "Don't call while holding locks - will cause deadlock!");
                    try {
                        // Passes INVALID_FRAGMENT_SIZE in place of a content length. For Existing
                        // fragments, the empty statistics give the latency and byte figures.
                        mHeuristics.reportDownloadProgress(mStreamIndex.getIndex(),
                                uri.getChunkIndex(),
                                downloadHandle,
                                downloadStatistics.getLatencyInNanos() / 100,
                                (int) downloadStatistics.getBytesProcessed(),
                                status,
                                Heuristics.INVALID_FRAGMENT_SIZE);
                    } catch (final ContentException e) {
                        DLog.exceptionf(e, "Reporting download progress to the heuristics engine failed");
                    }
                }
            });
        } catch (final RejectedExecutionException e) {
            DLog.logf("Executor was terminated but we are still trying call onSuccessfulDownload. Callback will not be called.");
        }

    }

    @Override
    public void onFailure(final SmoothStreamingURI uri,
                          final long downloadHandle,
                          final ContentUrl contentUrl,
                          final ContentException exception,
                          final int numberOfTries,
                          @Nonnull final DownloadStatistics downloadStatistics) {
        // Failures after stop are dropped, so the error counter and all notifications are skipped.
        if (!mIsRunning.get()) {
            // This object was stopped. No need to notify.
            DLog.logf("This downloader was already stopped. Not notifying a DownloadFailure.");
            return;
        }

        Preconditions.checkNotNull(downloadStatistics, "downloadStatistics");

        mFragmentsDownloadError++;

        // Reports the current buffer before the URL selector, listener and heuristics hear about
        // the failure.
        updateBufferSize(mStreamState.getDurationAfterPositionInNanos(mContext.getState().getPlayPositionInNanos()), false);
        if (uri.isAudio() || uri.isVideo()) {
            // Only audio and video failures reach the URL selector, marked as FRAGMENT downloads
            // with no alternative URL.
            mContentUrlSelector.notifyDownloadFailure(exception,
                    contentUrl,
                    numberOfTries,
                    uri.getPresentationTimeInNanos(),
                    false,
                    null,
                    downloadStatistics,
                    DownloadType.FRAGMENT);
        }

        // For a live stream, a CDN_ERROR with status 404 makes the dynamic front margin handle a
        // missing fragment, and the new margin is logged.
        if (mContext.getSpecification().isLiveStream() && exception.getErrorCode() == ContentException.ContentError.CDN_ERROR
                && exception.getStatusCode() == 404) {
            mContext.getState().getLiveDynamicFrontMargin().onFragmentNotFound();
            DLog.warnf("Increase live front margin: %s ns", mContext.getState().getLiveDynamicFrontMargin().getCurrentFrontMarginNanos());
        }

        DLog.warnf("Download for %s failed with error %s (try number %d)", uri, exception, numberOfTries);
        // The listener gets the raw response headers from the statistics.
        mEventsListener.onDownloadError(contentUrl, uri, exception, numberOfTries, downloadStatistics.getUnformattedHeaders());
        // remove the entry from map in case of failure
        final DownloadServiceDownloadTracker tracker;
        // Removes the entry from the map that matches the URI kind. The result is null if stop, a
        // seek or cancelDownload already removed it, and then nothing is cancelled.
        synchronized (mUriRequestMap) {
            if (uri.isInitFragment()) {
                tracker = mInitFragmentRequestMap.remove(uri);
            } else {
                tracker = mUriRequestMap.remove(uri);
            }
        }
        if (tracker != null) {
            tracker.cancel();
        }
        // The heuristics get Failed even when no tracker was found.
        notifyDownloadFailure(uri.getChunkIndex(), downloadHandle, DownloadStatus.Failed);
    }

    /**
     * Reports a terminal status with zero latency, zero bytes and no content length. It throws if
     * the caller holds the request-map monitor.
     */
    private void notifyDownloadFailure(final int fragmentNumber, final long downloadHandle, final DownloadStatus status) {
        Preconditions.checkState(!Thread.holdsLock(mUriRequestMap),
                "Don't call while holding locks - will cause deadlock!");
        try {
            mHeuristics.reportDownloadProgress(mStreamIndex.getIndex(),
                    fragmentNumber,
                    downloadHandle,
                    0,
                    0,
                    status,
                    Heuristics.INVALID_FRAGMENT_SIZE);
        } catch (final ContentException e) {
            DLog.exceptionf(e, "Reporting download progress to the heuristics engine failed");
        }
    }

    @Override
    public boolean cancelDownload(final int streamIndex,
                                  final int fragmentNum,
                                  final long downloadHandle) {
        // Finds the tracker by download handle alone; streamIndex and fragmentNum play no part in
        // the lookup. Only the media map is searched, so init fragment handles are never matched
        // here.
        DownloadServiceDownloadTracker trackerToBeCancelled = null;
        SmoothStreamingURI uriToBeCancelled = null;
        synchronized (mUriRequestMap) {
            // remove the download from the mUriRequestMap
            final Iterator<Entry<SmoothStreamingURI, DownloadServiceDownloadTracker>> iterator = mUriRequestMap.entrySet().iterator();

            while (iterator.hasNext()) {
                final Entry<SmoothStreamingURI, DownloadServiceDownloadTracker> uriDownloadHandlePair = iterator.next();
                // This is to make sure, we cancel exactly the right uri and clean up the map as well
                if (downloadHandle == uriDownloadHandlePair.getValue().getDownloadHandle()) {
                    uriToBeCancelled = uriDownloadHandlePair.getKey();
                    trackerToBeCancelled = uriDownloadHandlePair.getValue();
                    break;
                }
            }

            // Removed while still holding the lock, so a later onFailure or onSuccess for the same
            // URI finds no entry.
            if (uriToBeCancelled != null) {
                mUriRequestMap.remove(uriToBeCancelled);
            }
        }

        final DownloadServiceDownloadTracker finalTrackerToBeCancelled = trackerToBeCancelled;
        final SmoothStreamingURI finalUriToBeCancelled = uriToBeCancelled;
        // Returns false only when the executor rejects the task. An unknown handle still returns
        // true.
        boolean accepted = true;
        if (finalTrackerToBeCancelled != null) {
            try {
                mScheduledExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        finalTrackerToBeCancelled.cancel();
                        // Rebuilds the absolute fragment URL from the current content URL for the
                        // exception. A malformed result leaves the URL null and logs a warning.
                        final ContentUrl originalContentUrl = mContentUrlSelector.getCurrentContentUrl();
                        URL resuestUrl = null;
                        if (finalUriToBeCancelled != null) {
                            final String urlLikeString = finalUriToBeCancelled.getAbsoluteUrl(originalContentUrl.getUrl());
                            try {
                                resuestUrl = new URL(urlLikeString);
                            } catch (final MalformedURLException malformedException) {
                                DLog.warnf("Failed to construct fragment URL from %s", urlLikeString);
                            }
                        }

                        // bufferedDuration returns hundreds of nanoseconds, so it is multiplied by
                        // 100 before the conversion to milliseconds. For example, 35,000,000
                        // becomes 3,500,000,000 ns, which is 3500 ms.
                        final ContentException exception = new ContentException(ContentException.ContentError.HEURISTICS_CANCELLATION, String
                                .format("Heuristics cancelled fragment download, buffered duration: %d millis, SSU: %s",
                                        TimeUnit.NANOSECONDS.toMillis(bufferedDuration(streamIndex) * 100),
                                        finalUriToBeCancelled), null, resuestUrl);
                        // Reported with zero tries, null statistics and the fragment's
                        // presentation time.
                        mContentUrlSelector.notifyDownloadFailure(exception,
                                originalContentUrl,
                                0,
                                finalUriToBeCancelled != null ? finalUriToBeCancelled.getPresentationTimeInNanos() : 0L,
                                false,
                                null,
                                null,
                                DownloadType.FRAGMENT);
                        // The listener gets the same exception, with zero tries and no headers.
                        mEventsListener.onDownloadError(originalContentUrl, finalUriToBeCancelled, exception, 0, null);
                    }
                });
            } catch (RejectedExecutionException e) {
                accepted = false;
                DLog.warnf("Cannot cancel download request for uri %s because mScheduledExecutor rejected", uriToBeCancelled);
            }
        }
        return accepted;
    }

    @Override
    public long startDownload(final int streamIndex,
                              final int fragmentNum,
                              final int qualitySetSelected,
                              final long durationInHundredNanoSeconds,
                              final long currentDownloadBandwidthBytesPerSecond,
                              final FragmentType fragmentType) {
        long downloadHandle;

        SmoothStreamingURI ssuURI;

        QualityLevel qualityLevel;

        DLog.devf("Attempting to startDownload streamIndex %d fragmentIndex %d qualityIndex %d "
                        + "timeoutInHundredsOfNanos %d observedBandwidthBytesPerSecond %d FragmentType %s",
                streamIndex,
                fragmentNum,
                qualitySetSelected,
                durationInHundredNanoSeconds,
                currentDownloadBandwidthBytesPerSecond,
                fragmentType);

        // Returns the stopped handle before any state is changed.
        if (!mIsRunning.get()) {
            DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_CALLBACK_STOPPED");
            return HeuristicsCallbacks.DOWNLOAD_HANDLE_VALUE_CALLBACK_STOPPED;
        }

        // The selection state is set and read while its monitor is held, so the quality choice
        // uses this call's stream, fragment and type. The component set may return a different
        // level from the one at the heuristics' index.
        synchronized (mStreamingBitrateSelectionState) {
            mStreamingBitrateSelectionState.set(mStreamIndex, fragmentNum, fragmentType);

            qualityLevel = mBitrateSelectionComponentSet.selectQuality(mStreamingBitrateSelectionState,
                    mStreamIndex.getQualityLevel(fragmentNum, qualitySetSelected));
        }

        ssuURI = new SmoothStreamingURI(mStreamIndex, qualityLevel, fragmentNum, false, fragmentType);

        // update bandwidth, even for rejected downloads
        mLastBandwidthSampleBitsPerSecond.set((int) DataUnit.BYTES.toBits(currentDownloadBandwidthBytesPerSecond));

        // The synchronizer's veto is reported as INTERNAL_ERROR.
        if (!mDownloadSynchronizer.shouldDownload(ssuURI)) {
            DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_INTERNAL_ERROR");
            return HeuristicsCallbacks.DOWNLOAD_HANDLE_VALUE_INTERNAL_ERROR;
        }

        // The init fragment is requested first, with no timeout. Its return value is ignored, so
        // an init fragment that is already downloaded or downloading does not block the media
        // request.
        if (mStreamIndex.requiresInitFragments()) {
            startDownload(ssuURI.getInitFragmentUri(), Long.MAX_VALUE);
        }
        // The duration in hundreds of nanoseconds becomes a timeout in nanoseconds. For example,
        // 20,000,000 gives 2,000,000,000 ns, or 2 s.
        downloadHandle = startDownload(ssuURI, 100 * durationInHundredNanoSeconds);

        return downloadHandle;
    }


    private long startDownload(final SmoothStreamingURI uri, final long timeoutInNanos) {
        DLog.devf("Attempting to start download of uri %s", uri);
        // When the stream state declines the URI, the result is INTERNAL_ERROR and nothing is
        // locked.
        if (mStreamState.shouldDownloadUri(uri)) {
            synchronized (mUriRequestMap) {
                // Checked again under the lock, because stop may have cleared the flag since the
                // check in the public startDownload.
                if (!mIsRunning.get()) {
                    DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_CALLBACK_STOPPED");
                    return HeuristicsCallbacks.DOWNLOAD_HANDLE_VALUE_CALLBACK_STOPPED;
                }

                // UPGRADE fragments skip this check, so a fragment already downloaded can be
                // requested again.
                if (mStreamState.isUriDownloaded(uri) && uri.getFragmentType() != FragmentType.UPGRADE) {
                    DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_FRAGMENT_DOWNLOADED");
                    return HeuristicsCallbacks.DOWNLOAD_HANDLE_VALUE_FRAGMENT_DOWNLOADED;
                }

                // Creating the tracker, recording it and starting the download all happen under
                // the same lock. A concurrent call for the same URI therefore returns
                // FRAGMENT_DOWNLOADING instead of creating a second tracker.
                if (isCurrentlyDownloading(uri)) {
                    DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_FRAGMENT_DOWNLOADING");
                    return HeuristicsCallbacks.DOWNLOAD_HANDLE_VALUE_FRAGMENT_DOWNLOADING;
                }

                final long timeoutLimitInNanos;
                if (mContext.getSessionType() == ContentSessionType.CONTENT_CACHE ||
                        mContext.getSessionType() == ContentSessionType.DOWNLOAD ||
                        mContext.getSessionType() == ContentSessionType.PROGRESSIVE_PLAYBACK) {
                    // Cache, download and progressive sessions never get a timeout below the
                    // fixed-bitrate one. For example, a fixed 30 s and a requested 2 s give 30 s,
                    // while the Long.MAX_VALUE used for init fragments stays as it is.
                    timeoutLimitInNanos = Math.max(mFixedBitrateDownloadTimeoutInNanos, timeoutInNanos);
                } else {
                    timeoutLimitInNanos = timeoutInNanos;
                }

                // The tracker reports back to this object and runs its callbacks on the shared
                // single-thread executor.
                final DownloadServiceDownloadTracker downloadTracker = mHandlerFactory.newDownloadTracker(
                        mContext,
                        this,
                        mScheduledExecutor,
                        timeoutLimitInNanos);
                if (uri.isInitFragment()) {
                    mInitFragmentRequestMap.put(uri, downloadTracker);
                } else {
                    mUriRequestMap.put(uri, downloadTracker);
                }

                DLog.devf("Requesting uri %s", uri);

                final SmoothStreamingURI finalUri = uri;

                // Uses the effective session type, unlike the timeout check above. CONTENT_CACHE
                // and LIVE_CACHE sessions bypass the download service.
                final ContentSessionType sessionType = mContext.getEffectiveSessionType();
                final boolean shouldUseDownloadService =
                        !(sessionType == ContentSessionType.CONTENT_CACHE || sessionType == ContentSessionType.LIVE_CACHE);

                downloadTracker.download(finalUri, shouldUseDownloadService);

                return downloadTracker.getDownloadHandle();
            }
        }

        DLog.devf("stopping startDownload due to DOWNLOAD_HANDLE_VALUE_INTERNAL_ERROR");
        return HeuristicsCallbacks.DOWNLOAD_HANDLE_VALUE_INTERNAL_ERROR;
    }

    @Override
    public long bufferedDuration(final int streamIndex) {
        // Answers in hundreds of nanoseconds for this downloader's stream state, whatever index is
        // passed in.
        final long currentPlayPositionInNanos = mContext.getState().getPlayPositionInNanos();
        final long nanos = mStreamState.getDurationAfterPositionInNanos(currentPlayPositionInNanos);

        return nanos / 100;
    }

    @Override
    public long maxAvailableBufferDuration(final int streamIndex) {
        // Returns milliseconds, unlike the other duration callbacks. A negative index throws
        // IllegalArgumentException.
        Preconditions.checkArgument(streamIndex >= 0, "streamIndex");
        if (mContext != null) {
            // Live sessions use the session's live future buffer; other sessions use the
            // configured size, which depends on the heuristics. For example, 30 seconds returns
            // 30000.
            if (mContext.getSpecification().isLiveStream()) {
                final TimeSpan bufferDuration =
                        TimeSpan.fromSeconds(mContext.getState().getLiveStreamingFutureBufferSeconds());
                DLog.devf("maxAvailableBufferDuration as %d", bufferDuration.getTotalMilliseconds());
                return bufferDuration.getTotalMilliseconds();
            } else {
                final TimeSpan bufferDuration = TimeSpan.fromSeconds(mConfig
                        .getStreamingFutureBufferSizeSeconds(mHeuristics));
                DLog.devf("maxAvailableBufferDuration as %d", bufferDuration.getTotalMilliseconds());
                return bufferDuration.getTotalMilliseconds();
            }
        }
        return 0;
    }

    @Override
    public long availableBufferSize(final int streamIndex) {
        // Returns free native heap minus the reserve, floored at 0. For example, 300 MB free with
        // a 50 MB reserve gives 250 MB. A reported maximum of 0 or less gives the fixed 100 MB
        // instead.
        if (mDeviceResources.getNativeHeapMaxSizeInBytes() > 0) {
            return Math.max(
                    mDeviceResources.getNativeHeapAvailableSizeInBytes() - mReservedMemoryInBytes, 0);
        } else {
            return DEFAULT_AVAILABLE_BUFFER_SIZE;
        }
    }

    @Override
    public int missingFragment(final int streamIndex, final int fragsBehind) {
        // Returns the chunk index of the fragsBehind-th fragment after the next request that is
        // not yet downloaded, or -1. Downloaded fragments are skipped and not counted.
        Preconditions.checkArgument(streamIndex >= 0, "streamIndex");
        Preconditions.checkArgument(fragsBehind >= 0, "missingIndex");


        // For live streams, -1 is returned once the latest stored chunk is the last downloadable
        // one.
        SmoothStreamingURI latestExistingUri = mStreamState.getLatestExistingUri();
        if (latestExistingUri != null
                && mContext.getSpecification().isLiveStream()
                && mStreamIndex.isLastDownloadableChunk(latestExistingUri.getChunkIndex())) {
            /*
             * Only for live: if the downloader has reached the very end of available fragments, the heuristics listener will not be called for this
             * downloader. Until the manifest is refreshed the situation will not change. In this case, a -1 index shall be returned.
             */
            return -1;
        }

        // With no next request, video-on-demand sessions tell the listener that the buffer is
        // filled. Live sessions only return -1.
        SmoothStreamingURI nextRequestUri = mStreamState.getNextRequest();
        if (nextRequestUri == null) {
            // if it's not live
            if (!mContext.getSpecification().isLiveStream()) {
                /*
                 * The buffer of this stream has now been filled. All chunks for the current position are already downloaded or downloading.
                 */
                mEventsListener.onBufferFilled();
            }

            return -1;
        }

        // Trace with fragsBehind 2 and next request 5, where 6 is downloaded and 7 and 8 are not:
        // 6 leaves the count at 2, 7 makes it 1 and 8 makes it 0, so 8 is returned. A value of 0
        // returns the next request's index directly.
        int uriCount = fragsBehind;
        while (uriCount > 0) {
            // The walk ends with -1 at the last downloadable chunk, at a missing next URI, or at a
            // URI the stream state declines.
            if (mStreamIndex.isLastDownloadableChunk(nextRequestUri.getChunkIndex())) {
                return -1;
            }

            // If we have already downloaded this uri,
            // then it doesn't count as a fragment behind
            nextRequestUri = nextRequestUri.getNextURI();
            if (nextRequestUri == null) {
                return -1;
            }

            if (!mStreamState.shouldDownloadUri(nextRequestUri)) {
                return -1;
            }

            if (!mStreamState.isUriDownloaded(nextRequestUri)) {
                uriCount--;
            }
        }

        // A live subtitle fragment outside the window is reported as -1 instead of its index.
        if (mContext.getSpecification().isLiveStream()
                && mStreamIndex.getType() == StreamType.SUBTITLES
                && mStreamIndex.isOutOfWindow(nextRequestUri.getChunkIndex())) {
            return -1;
        }

        return nextRequestUri.getChunkIndex();
    }

    @Override
    public int highestQualityObtained(final int streamIndex, final int fragmentIndex) {
        // The URI is built only from the stream and fragment index, for the stream-state lookup.
        final SmoothStreamingURI uri = new SmoothStreamingURI(mStreamIndex, fragmentIndex);

        // The bitrate of the highest quality recorded for that fragment in this downloader's
        // stream state. The streamIndex argument plays no part.
        return mStreamState.getHighestObtainedQualityBitrate(uri);
    }

    @Override
    public int consumptionHead(final int streamIndex) {
        // Passes the given index through to the session state, unlike most callbacks here.
        return mContext.getState().getConsumptionHead(streamIndex);
    }

    @Override
    public int streamBehavior(final int streamIndex) {
        return mStreamBehavior.getValue();
    }

    @Override
    public long fragmentStartTime(final int streamIndex, final int fragNum) {
        // Nanoseconds divided by 100 give the start time in hundreds of nanoseconds.
        return mStreamIndex.getChunkTimeInNanos(fragNum) / 100;
    }

    @Override
    public long fragmentDurationTime(final int streamIndex, final int fragmentNum) {
        // Nanoseconds divided by 100 give the duration in hundreds of nanoseconds.
        return mStreamIndex.getChunkDurationInNanos(fragmentNum) / 100;
    }

    @Override
    public int fragmentQualityCount(final int streamIndex, final int fragmentNum) {
        // The number of quality levels the manifest lists for that fragment.
        return mStreamIndex.getSortedQualityLevels(fragmentNum).length;
    }

    @Override
    public int fragmentBitrate(final int streamIndex, final int fragmentNum, final int qualityIndex) {
        // The bitrate in bits per second of the level at that index in the manifest's quality list
        // for the fragment.
        return mStreamIndex.getQualityLevel(fragmentNum, qualityIndex).getBitrate();
    }

    @Override
    public long fragmentSize(final int streamIndex, final int fragmentNum, final int qualityIndex) {
        // An estimated size: bytes per second times duration in nanoseconds, divided by one
        // second. Multiplying before dividing keeps short durations from truncating to 0. For
        // example, 500,000 B/s times 2,000,000,000 ns gives 1,000,000 bytes.
        return DataUnit.BITS.toBytes(mStreamIndex.getQualityLevel(fragmentNum, qualityIndex).getBitrate())
                * mStreamIndex.getChunkDurationInNanos(fragmentNum) / SECOND_IN_NANOSECOND;
    }

    @Override
    public int fragmentCount(final int streamIndex) {
        // The chunk count of this downloader's stream.
        return mStreamIndex.getNumChunks();
    }

    @Override
    public int averageBandwidthBps() {
        // Comes from the session-wide bandwidth statistics, not from this stream's last sample.
        return mContext.getBandwidthStats().getAvgBandwidthBps();
    }

    @Override
    public int streamType(final int streamIndex) {
        // Maps the manifest stream type to the numeric code the heuristics engine uses.
        return HeuristicsStreamType.fromStreamType(mStreamIndex.getType()).getValue();
    }

    @Override
    /**
     * Called whenever network conditions change. May pause or resume downloading.
     * @param previousInfo detailed network info before the change. May be invalid, see ConnectionChangeListsner#onConnectionChange
     * @param currentInfo detailed network info after the change
     */
    public void onConnectionChange(DetailedNetworkInfo previousInfo, DetailedNetworkInfo currentInfo) {
        // Full network access resumes the heuristics and anything less pauses them. Because of the
        // flag, repeated changes in the same direction cause no calls. A ContentException from
        // pause or resume is logged as an error.
        try {
            DLog.logf("dataconn. onConnectionChange %s to %s", previousInfo, currentInfo);
            if (currentInfo.hasFullNetworkAccess()) {
                if (mHeuristicsPaused) {
                    DLog.logf("dataconn. resume heuristics");
                    mHeuristicsPaused = false;
                    mHeuristics.resume();
                }
            } else {
                if (!mHeuristicsPaused) {
                    DLog.logf("dataconn. pause heuristics");
                    mHeuristicsPaused = true;
                    mHeuristics.pause();
                }
            }
        } catch (final ContentException e) {
            DLog.errorf("heuristics operations resulted in content exception %s", e.getMessage());
        }
    }

}
