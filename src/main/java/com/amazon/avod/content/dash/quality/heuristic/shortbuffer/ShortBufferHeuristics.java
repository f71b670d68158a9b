/*
 * Chooses and starts fragment downloads for every registered stream, adapting quality to a
 * bandwidth estimate and a head room share. Callers use initialize, then setStreamIndex and
 * resume, then report buffer changes, downloads and playback state; each report queues a decision
 * pass on the engine's single thread, which also runs one every half second. All mutable fields
 * are guarded by mLock, which is held only briefly, so callbacks run without it. Handles are
 * tracked per stream, so a pass can tell how many downloads are in flight. After release the
 * executor is gone, so later requests and ticks do nothing.
 */
package com.amazon.avod.content.dash.quality.heuristic.shortbuffer;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Java short buffer heuristics: a download engine that keeps every stream's buffer filled through its
 * {@link HeuristicsCallbacks}, one decision pass at a time on its own thread (after resume, on every buffer change and
 * download report, and on a short tick while running).
 * <p>
 * Each pass starts, for every stream, the next missing fragments (up to the concurrent request limit, within the
 * future index limit and while the buffer is below its maximum), each at the highest quality whose bitrate fits the
 * usable share of the measured bandwidth. The share left unused (head room) starts at the download config's minimum
 * and moves by its step: up after a failed download or a rebuffer, down after a download that came faster than real
 * time, between the configured minimum and maximum. A download may take as long as the buffer lasts (at least one
 * fragment's duration). The bandwidth is the average of the latest samples (the averaging window of the download
 * config); before the first sample it is the session's measured average, the saved state of the previous session, or
 * the configured minimum to load.
 */
public class ShortBufferHeuristics implements Heuristics {
    private static final float VERSION = 1.0F;
    /**
     * Delay between the end of one scheduled pass and the start of the next; events queue extra
     * passes in between.
     */
    private static final long TICK_MILLIS = 500;
    /**
     * Durations from the callbacks and reports are in units of 100 ns, so one millisecond is
     * 10,000 of them and one second is 10,000,000.
     */
    private static final long HUNDRED_NANOS_PER_MILLI = 10_000L;
    private static final long HUNDRED_NANOS_PER_SECOND = 10_000_000L;
    /**
     * Sixteen bytes, two longs: the layout getState writes and initialize reads back.
     */
    private static final int STATE_SIZE_BYTES = 2 * Long.SIZE / Byte.SIZE;

    private final DownloadConfig mDownloadConfig;
    private final HeuristicsPlaybackConfig mPlaybackConfig;
    private final QoeConfigInterface mQoeConfig;
    private final String mSettingsId;

    private final Object mLock = new Object();
    /**
     * Stream index to the handles of its downloads in flight; the insertion order is the order
     * each pass fills the streams in.
     */
    private final Map<Integer, Set<Long>> mDownloadsInFlight = new LinkedHashMap<>();
    /**
     * Handles whose final report arrived before fillStream recorded them, so they are not counted
     * as in flight afterwards.
     */
    private final Set<Long> mReportedHandles = new HashSet<>();
    /**
     * Sliding windows of the latest samples, trimmed by addSample to the observation windows of
     * the download config.
     */
    private final Deque<Long> mBandwidthSamplesBps = new ArrayDeque<>();
    private final Deque<Long> mDownloadTimeSamplesMillis = new ArrayDeque<>();

    private HeuristicsCallbacks mCallbacks;
    private ScheduledExecutorService mExecutor;
    private boolean mIsInitialized;
    private boolean mIsResumed;
    private boolean mIsDownloadPaused;
    /**
     * Average bandwidth from the previous session's state; zero when none was given.
     */
    private long mSavedBandwidthBps;
    /**
     * Share of the bandwidth left unused when choosing quality, always kept between the config's
     * minimum and maximum by changeHeadRoom.
     */
    private double mHeadRoomShare;
    /**
     * The previous state, which tells whether a change to Buffering is a rebuffer during playback.
     */
    private HeuristicsPlaybackState mPlaybackState = HeuristicsPlaybackState.NotPlaying;

    public ShortBufferHeuristics(@Nonnull final DownloadConfig downloadConfig,
            @Nullable final HeuristicsPlaybackConfig playbackConfig,
            @Nonnull final QoeConfigInterface qoeConfig,
            @Nonnull final String settingsId) {
        mDownloadConfig = Preconditions.checkNotNull(downloadConfig, "downloadConfig");
        mPlaybackConfig = playbackConfig;
        mQoeConfig = Preconditions.checkNotNull(qoeConfig, "qoeConfig");
        mSettingsId = Preconditions.checkNotNull(settingsId, "settingsId");
        mHeadRoomShare = downloadConfig.getMinHeadRoomShare();
    }

    @Override
    public void initialize(@Nonnull final HeuristicsCallbacks callbacks, final ContentSessionContext contentSessionContext)
            throws ContentException {
        synchronized (mLock) {
            // A second initialize throws IllegalStateException until release clears the flag.
            Preconditions.checkState(!mIsInitialized, "The engine instance has been already initialized. "
                    + "Need to release the previous instance.");
            mCallbacks = Preconditions.checkNotNull(callbacks, "callbacks");
            final ByteBuffer state = contentSessionContext != null ? contentSessionContext.getHeuristicsState() : null;
            // A state shorter than 16 bytes is ignored, leaving the saved bandwidth at zero.
            if (state != null && state.remaining() >= STATE_SIZE_BYTES) {
                // Reads from a duplicate so the caller's buffer position does not move; only the
                // first long, the average, is used.
                mSavedBandwidthBps = state.duplicate().getLong();
            }
            // One thread, so decision passes never overlap and all callbacks come from it.
            mExecutor = ScheduledExecutorBuilder.newBuilderFor(this, "ShortBufferHeuristics")
                    .withFixedThreadPoolSize(1)
                    .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                    .build();
            // The first tick runs 500 ms after initialize.
            mExecutor.scheduleWithFixedDelay(this::runDecisionPass, TICK_MILLIS, TICK_MILLIS, TimeUnit.MILLISECONDS);
            mIsInitialized = true;
        }
    }

    @Override
    public boolean isInitialized() {
        synchronized (mLock) {
            return mIsInitialized;
        }
    }

    @Override
    public void setStreamIndex(final int streamIndex, final int streamBehavior) {
        synchronized (mLock) {
            // Registering a stream again keeps its set of in-flight handles; the stream behavior
            // is not used.
            if (!mDownloadsInFlight.containsKey(streamIndex)) {
                mDownloadsInFlight.put(streamIndex, new HashSet<Long>());
            }
        }
    }

    /**
     * Stream handles address streams in the native manifest; this engine reads the streams through its callbacks.
     */
    @Override
    public void setStreamHandle(final int streamIndex, final long handle) {
    }

    @Override
    public void resume() {
        synchronized (mLock) {
            mIsResumed = true;
        }
        // Requested after the flag is set, so runDecisionPass does not skip it.
        requestDecisionPass();
    }

    @Override
    public void pause() {
        synchronized (mLock) {
            mIsResumed = false;
        }
    }

    @Override
    public void downloadResumed() {
        synchronized (mLock) {
            mIsDownloadPaused = false;
        }
        requestDecisionPass();
    }

    @Override
    public void downloadPaused() {
        synchronized (mLock) {
            mIsDownloadPaused = true;
        }
    }

    @Override
    public void release() {
        synchronized (mLock) {
            if (!mIsInitialized) {
                return;
            }
            mIsInitialized = false;
            mIsResumed = false;
            // Cancels queued passes; with mExecutor null, requestDecisionPass becomes a no-op.
            mExecutor.shutdownNow();
            mExecutor = null;
            // Stream keys stay registered, so a later initialize fills the same streams.
            for (final Set<Long> handles : mDownloadsInFlight.values()) {
                handles.clear();
            }
            mReportedHandles.clear();
        }
    }

    @Override
    public void bufferStateChanged() {
        requestDecisionPass();
    }

    /**
     * Called as the downloader reports: the download handle, its time so far in units of 100 ns, the bytes received
     * and the status (then the fragment size, or -1).
     */
    @Override
    public void reportDownloadProgress(final int streamIndex, final int fragmentIndex, final long downloadHandle,
            final long downloadTimeHundredNanos, final long bytesReceived, final DownloadStatus downloadStatus,
            final long fragmentSize) {
        // Partial reports change nothing and queue no pass.
        if (downloadStatus == DownloadStatus.PartSuccess) {
            return;
        }
        synchronized (mLock) {
            final Set<Long> handles = mDownloadsInFlight.get(streamIndex);
            // A handle that is not in the set has not been recorded yet because its report came
            // before fillStream's bookkeeping, so it is remembered for fillStream to drop.
            if (handles != null && !handles.remove(downloadHandle) && mIsInitialized) {
                mReportedHandles.add(downloadHandle);
            }
            if (downloadStatus == DownloadStatus.Success && downloadTimeHundredNanos > 0 && bytesReceived > 0) {
                // Bits per second: 1,000,000 bytes over 10,000,000 hundred-nanos (1 s) gives
                // 8,000,000 bps.
                addSample(mBandwidthSamplesBps, bytesReceived * Byte.SIZE * HUNDRED_NANOS_PER_SECOND / downloadTimeHundredNanos,
                        mDownloadConfig.getBandwidthAverageObservationWindow());
                // In milliseconds: 10,000,000 hundred-nanos gives 1000 ms.
                addSample(mDownloadTimeSamplesMillis, downloadTimeHundredNanos / HUNDRED_NANOS_PER_MILLI,
                        mDownloadConfig.getLatencyAverageObservationWindow());
                // Both values are in 100 ns units; a download faster than the fragment plays
                // lowers the head room by one step.
                if (mCallbacks != null && downloadTimeHundredNanos < mCallbacks.fragmentDurationTime(streamIndex, fragmentIndex)) {
                    changeHeadRoom(-mDownloadConfig.getHeadRoomShareStep());
                }
            } else if (downloadStatus == DownloadStatus.Failed) {
                changeHeadRoom(mDownloadConfig.getHeadRoomShareStep());
            }
        }
        requestDecisionPass();
    }

    @Override
    public void onPlaybackStateChange(final HeuristicsPlaybackState playbackState) {
        synchronized (mLock) {
            // Only a change from Playing to Buffering counts as a rebuffer and raises the head
            // room.
            if (playbackState == HeuristicsPlaybackState.Buffering && mPlaybackState == HeuristicsPlaybackState.Playing) {
                changeHeadRoom(mDownloadConfig.getHeadRoomShareStep());
            }
            mPlaybackState = playbackState;
        }
        requestDecisionPass();
    }

    /**
     * @return the average and standard deviation of the bandwidth in bits per second, which the next session starts
     * from; null before initialize or after release
     */
    @Override
    public ByteBuffer getState() {
        synchronized (mLock) {
            if (!mIsInitialized) {
                return null;
            }
            final ByteBuffer state = ByteBuffer.allocate(STATE_SIZE_BYTES);
            // The first long is the current estimate, which may be a fallback value; the deviation
            // is 0 with fewer than two samples.
            state.putLong(getBandwidthEstimateBps()).putLong(standardDeviation(mBandwidthSamplesBps));
            state.flip();
            return state;
        }
    }

    @Override
    @Nonnull
    public String getSettingsId() {
        return mSettingsId;
    }

    @Override
    public float getVersionInfo() {
        return VERSION;
    }

    @Override
    public long getLatencyStandardDeviationMillis() {
        synchronized (mLock) {
            return standardDeviation(mDownloadTimeSamplesMillis);
        }
    }

    @Override
    public long getLatencyAverageMillis() {
        synchronized (mLock) {
            return average(mDownloadTimeSamplesMillis);
        }
    }

    @Override
    public long getBandwidthAverageBytesPerSecond() {
        synchronized (mLock) {
            // Integer division from bits to bytes, so 8,000,007 bps gives 1,000,000.
            return getBandwidthEstimateBps() / Byte.SIZE;
        }
    }

    /**
     * Predictions are not compared with what was measured afterwards, so there is no error to report.
     */
    @Override
    public long getBandwidthPredictionErrorAvgBytesPerSecond() {
        return 0;
    }

    @Override
    public long getBandwidthStandardDeviationBytesPerSecond() {
        synchronized (mLock) {
            return standardDeviation(mBandwidthSamplesBps) / Byte.SIZE;
        }
    }

    @Override
    @Nonnull
    public StreamBehavior getStreamBehavior() {
        return StreamBehavior.DEFAULT;
    }

    @Override
    @Nullable
    public HeuristicsPlaybackConfig getHeuristicsPlaybackConfig() {
        return mPlaybackConfig;
    }

    @Override
    @Nonnull
    public QoeConfigInterface getQoeConfig() {
        return mQoeConfig;
    }

    @Override
    @Nonnull
    public DownloadConfig getDownloadConfig() {
        return mDownloadConfig;
    }

    @Override
    @Nonnull
    public HeuristicAlgorithm getAlgorithm() {
        return HeuristicAlgorithm.LEGACY_SBH;
    }

    private void requestDecisionPass() {
        // Holding the lock keeps release from clearing the executor between the null check and the
        // submit; a submit rejected after shutdown is only logged.
        synchronized (mLock) {
            if (mExecutor == null) {
                return;
            }
            try {
                mExecutor.execute(this::runDecisionPass);
            } catch (final RejectedExecutionException e) {
                DLog.warnf("ShortBufferHeuristics: decision pass rejected after release");
            }
        }
    }

    /**
     * Runs on the engine thread only, so the callbacks are always called from one thread.
     */
    private void runDecisionPass() {
        final Integer[] streamIndexes;
        synchronized (mLock) {
            // Passes do nothing before initialize, while paused, or while downloads are paused.
            if (!mIsInitialized || !mIsResumed || mIsDownloadPaused) {
                return;
            }
            // Copies the keys so the streams are filled without holding the lock.
            streamIndexes = mDownloadsInFlight.keySet().toArray(new Integer[0]);
        }
        for (final int streamIndex : streamIndexes) {
            fillStream(streamIndex);
        }
    }

    private void fillStream(final int streamIndex) {
        // Limits below 1 are raised to 1, so each pass can start at least one download.
        final int maxConcurrentRequests = Math.max(1, mDownloadConfig.getMaxConcurrentRequests());
        final int maxFutureFragments = Math.max(1, mDownloadConfig.getMaxFutureIndexDownloadLimit());
        for (int fragmentsAhead = 0; fragmentsAhead < maxFutureFragments; fragmentsAhead++) {
            if (getDownloadsInFlight(streamIndex) >= maxConcurrentRequests) {
                return;
            }
            final long bufferedHundredNanos = mCallbacks.bufferedDuration(streamIndex);
            // The maximum is converted from milliseconds to 100 ns units to compare with the
            // buffered duration.
            if (bufferedHundredNanos >= mCallbacks.maxAvailableBufferDuration(streamIndex) * HUNDRED_NANOS_PER_MILLI) {
                return;
            }
            // The fragmentsAhead-th missing fragment; a negative index means none is left.
            final int fragmentIndex = mCallbacks.missingFragment(streamIndex, fragmentsAhead);
            // Fragments more than the future limit past the consumption head are not started.
            if (fragmentIndex < 0
                    || fragmentIndex - mCallbacks.consumptionHead(streamIndex) > maxFutureFragments) {
                return;
            }
            final long bandwidthBps;
            synchronized (mLock) {
                bandwidthBps = getBandwidthEstimateBps();
            }
            final int qualityIndex = selectQualityIndex(streamIndex, fragmentIndex, bandwidthBps);
            // A download may take as long as the buffer lasts: 20 s buffered and 2 s fragments
            // gives 20 s, and an empty buffer gives 2 s.
            final long timeoutHundredNanos = Math.max(bufferedHundredNanos,
                    mCallbacks.fragmentDurationTime(streamIndex, fragmentIndex));
            // The bandwidth estimate is passed in bytes per second.
            final long handle = mCallbacks.startDownload(streamIndex, fragmentIndex, qualityIndex, timeoutHundredNanos,
                    bandwidthBps / Byte.SIZE, FragmentType.DEFAULT);
            if (handle >= 0) {
                synchronized (mLock) {
                    final Set<Long> handles = mDownloadsInFlight.get(streamIndex);
                    // If the final report already arrived, the handle is not added, so it never
                    // counts as in flight.
                    if (handles != null && !mReportedHandles.remove(handle)) {
                        handles.add(handle);
                    }
                }
            } else if (handle != HeuristicsCallbacks.DOWNLOAD_HANDLE_VALUE_FRAGMENT_DOWNLOADED
                    && handle != HeuristicsCallbacks.DOWNLOAD_HANDLE_VALUE_FRAGMENT_DOWNLOADING) {
                // The downloader declined the fragment or has stopped: try again on the next pass.
                return;
            }
        }
    }

    /**
     * @return the quality with the highest bitrate within the usable share of the bandwidth, else the one with the
     * lowest bitrate
     */
    private int selectQualityIndex(final int streamIndex, final int fragmentIndex, final long bandwidthBps) {
        final double usableBps;
        synchronized (mLock) {
            // With 5,000,000 bps and a head room of 0.2, 4,000,000 bps is usable.
            usableBps = bandwidthBps * (1 - mHeadRoomShare);
        }
        final int qualityCount = mCallbacks.fragmentQualityCount(streamIndex, fragmentIndex);
        int bestIndex = -1;
        int bestBitrate = -1;
        int lowestIndex = 0;
        int lowestBitrate = Integer.MAX_VALUE;
        for (int qualityIndex = 0; qualityIndex < qualityCount; qualityIndex++) {
            final int bitrate = mCallbacks.fragmentBitrate(streamIndex, fragmentIndex, qualityIndex);
            if (bitrate < lowestBitrate) {
                lowestBitrate = bitrate;
                lowestIndex = qualityIndex;
            }
            // With 4,000,000 bps usable and bitrates of 1M, 3M and 6M, index 1 (3M) wins.
            if (bitrate <= usableBps && bitrate > bestBitrate) {
                bestBitrate = bitrate;
                bestIndex = qualityIndex;
            }
        }
        // When no quality fits, the lowest bitrate is used; with no qualities at all, index 0 is
        // returned.
        return bestIndex >= 0 ? bestIndex : lowestIndex;
    }

    private int getDownloadsInFlight(final int streamIndex) {
        synchronized (mLock) {
            final Set<Long> handles = mDownloadsInFlight.get(streamIndex);
            return handles == null ? 0 : handles.size();
        }
    }

    /** Must hold mLock. */
    private long getBandwidthEstimateBps() {
        if (!mBandwidthSamplesBps.isEmpty()) {
            return average(mBandwidthSamplesBps);
        }
        // Falls back to the session's average, then the saved state, then the config's minimum to
        // load.
        final int sessionAverageBps = mCallbacks != null ? mCallbacks.averageBandwidthBps() : 0;
        if (sessionAverageBps > 0) {
            return sessionAverageBps;
        }
        return mSavedBandwidthBps > 0 ? mSavedBandwidthBps : mDownloadConfig.getMinAverageBandwidthToLoad();
    }

    /** Must hold mLock. */
    private void changeHeadRoom(final double change) {
        // Clamps the share: with a minimum of 0.1, a maximum of 0.5 and a step of 0.1, a failure
        // at 0.5 stays at 0.5.
        mHeadRoomShare = Math.min(mDownloadConfig.getMaxHeadRoomShare(),
                Math.max(mDownloadConfig.getMinHeadRoomShare(), mHeadRoomShare + change));
    }

    private static void addSample(@Nonnull final Deque<Long> samples, final long sample, final int window) {
        samples.addLast(sample);
        // A window below 1 keeps one sample; the oldest samples are dropped first.
        while (samples.size() > Math.max(1, window)) {
            samples.removeFirst();
        }
    }

    private static long average(@Nonnull final Deque<Long> samples) {
        if (samples.isEmpty()) {
            return 0;
        }
        long sum = 0;
        for (final long sample : samples) {
            sum += sample;
        }
        // Integer division, so samples 3 and 4 average to 3.
        return sum / samples.size();
    }

    private static long standardDeviation(@Nonnull final Deque<Long> samples) {
        if (samples.size() < 2) {
            return 0;
        }
        final double mean = average(samples);
        double sumOfSquares = 0;
        for (final long sample : samples) {
            sumOfSquares += (sample - mean) * (sample - mean);
        }
        // Population deviation over n: samples 2 and 4 have a mean of 3 and a sum of squares of 2,
        // giving sqrt(1) = 1.
        return (long) Math.sqrt(sumOfSquares / samples.size());
    }
}
