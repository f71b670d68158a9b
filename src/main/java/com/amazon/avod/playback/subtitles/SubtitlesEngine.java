package com.amazon.avod.playback.subtitles;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.StreamSelections;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.event.playback.SubtitleEngineShutdownEvent;
import com.amazon.avod.playback.player.VideoPlaybackTimeline;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleReadResult;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.threading.Tickers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Sets;

import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Pulls subtitle samples from the session protocol as playback advances and hands them to
 * registered listeners. Only one sample is outstanding until onCallbackComplete, and a stream
 * stuck waiting for IO is restarted.
 */
public class SubtitlesEngine {
    /**
     * The number of consecutive WAITING_FOR_IO results needed before a restart is considered.
     */
    static final long DROPPED_AND_WAIT_THRESHOLD = 10L;
    // The following variable was introduced to track consecutive WAIT_FOR_IO to determine if the subtitle stream is stalled/stuck
    int mWaitIOCount;

    //  Minimum time between subtitle stream restarts
    //  Time is in milliseconds
    private static final int mMinRestartIntervalMillis = 2000;

    /**
     * One millisecond, which is 1,000,000 ns.
     */
    private static final long NANOSECONDS_PER_MILLISECOND = TimeUnit.MILLISECONDS.toNanos(1L);
    /**
     * Marks "nothing rendered yet". With any lead time of 0 or more, the window start is -1 or
     * lower, so the next read happens at any non-negative play time.
     */
    private static final long INVALID_TIMESTAMP_VALUE = -1L;
    private final SampleHolder mSampleHolder = new SampleHolder();

    private PlaybackEventTransport mPlaybackEventTransport;
    private VideoPlaybackTimeline mVideoPlaybackTimeline;
    PlaybackSessionProtocol mSessionProtocol;
    StreamSelections mStreams;
    /**
     * Samples discarded while a callback is pending are read here, so they never pass through
     * mSampleHolder.
     */
    private final SampleHolder mDroppedSampleHolder = new SampleHolder();
    // Listeners called when a subtitle is ready to be rendered
    final Set<SubtitlesListener> mSubtitlesListenerSet = Sets.newHashSet();
    // Ensures thread-safe access to register/unregister operations for listeners
    private final Object mMutex = new Object();

    /**
     * False from the moment a sample is handed to listeners until onCallbackComplete. While it is
     * false, trySubmitSample reads and drops samples instead of sending them.
     */
    volatile boolean mCallbackComplete;
    /**
     * Set by flush(true) and shutdown. It is consumed by the next trySubmitSample, which starts
     * the stream instead of reading.
     */
    volatile boolean mShouldStartSubtitleStreamAfterFlushOrRestart;

    volatile boolean mIsRunning;
    /** Time stamp of last rendered fragment, including duration, in nanoseconds */
    volatile long mLastRenderedFragmentEndTimestampNanos;
    volatile boolean mIsSubtitlesEngineInitialized;

    // QoS data collectors
    private SubtitlesAggregator mSubtitlesAggregator;

    //Stopwatch to track the wait time in milliseconds
    private final Stopwatch mRestartStopWatch;
    long mSubtitleLeadTimeNanos;

    public SubtitlesEngine() {
        this.mCallbackComplete = true;
        this.mShouldStartSubtitleStreamAfterFlushOrRestart = false;
        this.mIsRunning = false;
        this.mLastRenderedFragmentEndTimestampNanos = INVALID_TIMESTAMP_VALUE;
        this.mIsSubtitlesEngineInitialized = false;
        this.mWaitIOCount = 0;
        this.mRestartStopWatch = Stopwatch.createStarted(Tickers.androidTicker());
        this.mSubtitlesAggregator = new SubtitlesAggregator();
    }

    /**
     * Resets the last rendered position and, if requested, restarts the subtitle stream on the next submit.
     */
    public void flush(final boolean startStreamAfterFlush) {
        mLastRenderedFragmentEndTimestampNanos = INVALID_TIMESTAMP_VALUE;
        mWaitIOCount = 0;

        // flush(false) leaves in place a start request made earlier by flush(true) or shutdown.
        if (startStreamAfterFlush) {
            this.mShouldStartSubtitleStreamAfterFlushOrRestart = true;
        }
    }

    public void initialize(@Nonnull final PlaybackEventTransport playbackEventTransport,
                           @Nonnull final VideoPlaybackTimeline videoPlaybackTimeline,
                           @Nonnull final PlaybackSessionProtocol sessionProtocol,
                           @Nonnull final StreamSelections streamSelections) {
        this.initialize(playbackEventTransport, videoPlaybackTimeline, sessionProtocol, streamSelections,
                SmoothStreamingPlaybackConfig.INSTANCE.getSubtitleLeadTime().getTotalNanoSeconds());
    }

    /**
     * Initialize the subtitles engine
     */
    void initialize(@Nonnull final PlaybackEventTransport playbackEventTransport,
                                      @Nonnull final VideoPlaybackTimeline videoPlaybackTimeline,
                                      @Nonnull final PlaybackSessionProtocol sessionProtocol,
                                      @Nonnull final StreamSelections streamSelections,
                                      final long subtitleLeadTimeNanos) {
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mVideoPlaybackTimeline = Preconditions.checkNotNull(videoPlaybackTimeline, "videoPlaybackTimeline");
        mSessionProtocol = Preconditions.checkNotNull(sessionProtocol, "protocol");
        mStreams = Preconditions.checkNotNull(streamSelections, "streams");
        mLastRenderedFragmentEndTimestampNanos = INVALID_TIMESTAMP_VALUE;
        // A negative lead time is clamped to 0, so reads never begin after the last rendered end.
        mSubtitleLeadTimeNanos = subtitleLeadTimeNanos <= 0 ? 0 : subtitleLeadTimeNanos;

        // reset must come before initialize, because reset nulls the aggregator's timeline.
        mSubtitlesAggregator.reset();
        mSubtitlesAggregator.initialize(videoPlaybackTimeline);

        mCallbackComplete = true;
        mIsSubtitlesEngineInitialized = true;
    }

    public void trySubmitSample(final long currentPlayTimeNanos) throws MediaException {
        // This is a silent no-op until initialize and startDownload have both run. shutdown clears
        // the initialized flag again.
        if (!mIsSubtitlesEngineInitialized || !mIsRunning) {
            return;
        }
        Preconditions.checkState(mSessionProtocol != null, "cannot call trySubmitSample before initialization");

        // if we are configured to immediately start up the subtitle stream after next flush or restart
        // then just start it up and reset the flag immediately
        if (mShouldStartSubtitleStreamAfterFlushOrRestart) {
            // The stream starts from the timeline position, not from the argument.
            final long startPositionTimeNanos = mVideoPlaybackTimeline.getCurrentPlayTimeInNanos();
            mSessionProtocol.startStream(StreamType.SUBTITLES, startPositionTimeNanos);
            mShouldStartSubtitleStreamAfterFlushOrRestart = false;
            // Nothing is read on this call; samples arrive on later calls.
            return;
        }

        // if we haven't rendered anything yet or the remaining buffer length is less than
        // what is defined in the lead time, then there is a chance there the client hasn't processed last
        // callback so just try to read the next buffer to check that everything is okay.
        if (currentPlayTimeNanos >= mLastRenderedFragmentEndTimestampNanos - mSubtitleLeadTimeNanos) {
            if (mCallbackComplete) {
                final SampleReadResult result = readSampleToSampleHolder(mSampleHolder, true /* sendToListener */);
                processResultAndRestartIfNeeded(result);
            } else {
                // only try to drop samples upto the current play time, no need to process them
                // also not sending any result
                readSampleToSampleHolder(mDroppedSampleHolder, false /* sendToListener */);
                mSubtitlesAggregator.incrementDroppedSubtitleSampleCount();
            }
        }
    }

    void processResultAndRestartIfNeeded(@Nonnull SampleReadResult result) {
        // Checks if a subtitle IO thread is stalled.
        // Restarts the subtitles session stream once WAITING_FOR_IO has been returned
        // consecutively at least 10 times and the restart interval has elapsed.
        // A restart resets the WAIT_FOR_IO counter and the stopwatch.
        // All other results reset the counter and stopwatch.

        if (result != SampleReadResult.WAITING_FOR_IO) {
            mWaitIOCount = 0;
            mRestartStopWatch.reset().start();
            return;
        }

        ++mWaitIOCount;

        // Both conditions must hold. The count keeps rising past 10 until more than 2000 ms have
        // passed since the last non-waiting result or restart.
        final boolean isThresholdExceeded = mWaitIOCount >= DROPPED_AND_WAIT_THRESHOLD &&
                mRestartStopWatch.elapsed(TimeUnit.MILLISECONDS) > mMinRestartIntervalMillis;

        if (isThresholdExceeded) {
            restartSubtitlesSessionStream();
        }
    }

    /**
     * Read the subtitle frame from the video source and invoke the callback
     *
     * @param sampleHolder
     *  Sample holder where data will be copied to.
     * @param sendToListeners
     *  Whether to notify the listeners about the read data.
     *
     * @return {@link SampleReadResult} as returned by the video source.
     */
    @Nonnull
    SampleReadResult readSampleToSampleHolder(@Nonnull SampleHolder sampleHolder,
                                              boolean sendToListeners)
            throws MediaException {
        Preconditions.checkNotNull(sampleHolder, "sampleHolder");
        // Results other than SAMPLE_READY return with the holder unreleased and the rendered end
        // timestamp unchanged.
        SampleReadResult result = this.mSessionProtocol.getNextSample(SampleType.SUBTITLE_SAMPLE, sampleHolder);

        if (result != SampleReadResult.SAMPLE_READY) {
            return result;
        }

        // Start and duration are each truncated to whole milliseconds before summing. For example,
        // 1,500,700 ns becomes 1 ms and 2,999,999 ns becomes 2 ms, so the stored end is 3 ms =
        // 3,000,000 ns.
        final long presentationTimeInMillis =  sampleHolder.getPresentationTime() / NANOSECONDS_PER_MILLISECOND;
        final long endTimeMillis = presentationTimeInMillis + sampleHolder.getDuration() / NANOSECONDS_PER_MILLISECOND;
        mLastRenderedFragmentEndTimestampNanos = endTimeMillis * NANOSECONDS_PER_MILLISECOND;

        if (sendToListeners) {
            final StreamIndex subtitleStream = mStreams.getSubtitleStream();
            // Throws if no subtitle stream is selected.
            Preconditions.checkNotNull(subtitleStream, "must have a subtitle stream to render subtitles");
            this.sendSubtitleFragment(
                    mSampleHolder.getData(),
                    presentationTimeInMillis /* start time in ms */,
                    endTimeMillis /* end time in ms */,
                    TimeUnit.NANOSECONDS.toMillis(sampleHolder.getAvSyncOffsetInNanoseconds()),
                    subtitleStream.getLanguage()
            );
        }

        // The fragment is released only after its last sample. The sample itself is released on
        // every ready read, after the listeners have run.
        if (sampleHolder.getIsLastinFragment()) {
            this.mSessionProtocol.releaseFragment(SampleType.SUBTITLE_SAMPLE, sampleHolder);
        }
        sampleHolder.releaseSample();

        return result;
    }

    public void startDownload() {
        // We want this to be idempotent, so if the download has already started, just preemptively return
        if (mIsRunning) {
            return;
        }

        // initialize must have run first, because the aggregator reads the timeline before the
        // state check below.
        mSubtitlesAggregator.recordStartTimeInNanos();

        Preconditions.checkState(mSessionProtocol != null, "cannot call startDownload before initialization");
        final long startPositionNanos = this.mVideoPlaybackTimeline.getCurrentPlayTimeInNanos();
        mSessionProtocol.startStream(StreamType.SUBTITLES, startPositionNanos);

        mIsRunning = true;
        // Any pending start request is cleared, since the stream was just started here.
        mShouldStartSubtitleStreamAfterFlushOrRestart = false;
    }

    public void stopDownload() {
        // If the subtitle stream is not running then return immediately.
        if (!mIsRunning) {
            return;
        }

        mSubtitlesAggregator.recordEndTimeInNanos();

        Preconditions.checkState(mSessionProtocol != null, "cannot call stopDownload before initialization");
        mSessionProtocol.stopStream(StreamType.SUBTITLES);
        mIsRunning = false;
    }

    /**
     * The set is a HashSet, so a listener registered twice is notified only once.
     */
    public void registerListener(final SubtitlesListener subtitlesListener) {
        // Register a listener that is notified when a subtitle fragment is ready to be rendered
        synchronized (mMutex) {
            mSubtitlesListenerSet.add(subtitlesListener);
        }
    }

    public void deregisterListener(final SubtitlesListener subtitlesListener) {
        // Remove a listener from the notification list.
        synchronized (mMutex) {
            mSubtitlesListenerSet.remove(subtitlesListener);
        }
    }

    /**
     * An IllegalStateException from the protocol is reported as no support.
     */
    public boolean isStreamingSubtitlesSupported() {
        Preconditions.checkState(mSessionProtocol != null, "cannot call isDashLiveSubtitlesSupported before initialization");
        try {
            return mSessionProtocol.isStreamingSubtitlesSupported();
        } catch (final IllegalStateException e) {
            // The session protocol may already be shut down; report no support in that case
            DLog.warnf("Returning false for streaming subtitles support as called after shutdown");
            return false;
        }
    }

    @Nonnull
    public Set<String> getAvailableSubtitleLanguageCodes() {
        Preconditions.checkState(mSessionProtocol != null, "cannot call getAvailableSubtitleLanguageCodes before initialization");
        // Returns at most one language, or an empty set when no subtitle stream is selected.
        final StreamIndex subtitleStream = mStreams.getSubtitleStream();
        Set<String> subtitleLanguages = Sets.newHashSet();
        if (subtitleStream != null) {
            subtitleLanguages.add(subtitleStream.getLanguage());
        }
        return subtitleLanguages;
    }

    /**
     * Each completion counts as one successfully submitted sample.
     */
    public void onCallbackComplete() {
        this.mCallbackComplete = true;

        mSubtitlesAggregator.incrementSuccessfulSubmittedSubtitleCount();
    }

    /**
     * Neither the stream nor mIsRunning is touched here. Once initialize runs again, the next
     * trySubmitSample restarts the subtitle stream before reading.
     */
    public void shutdown() {
        this.mIsSubtitlesEngineInitialized = false;
        this.mShouldStartSubtitleStreamAfterFlushOrRestart = true;

        // Post the collected QoS data to the event transport
        if (mPlaybackEventTransport != null) {
            // The event is posted only if initialize has set a transport.
            mPlaybackEventTransport.postEvent(
                    new SubtitleEngineShutdownEvent(TimeSpan.ZERO, mSubtitlesAggregator));
        }
    }

    private void sendSubtitleFragment(final ByteBuffer payload,
                                      final long startTimeInMs,
                                      final long endTimeInMs,
                                      final long avSyncOffsetInMilliseconds,
                                      final String subtitlesLanguage) {
        // The flag is cleared before the listeners run, so a completion reported synchronously
        // from inside a callback is not overwritten.
        this.mCallbackComplete = false;
        // Listeners run while the mutex is held, so register and deregister calls from other
        // threads wait for delivery to finish. A listener must not register or deregister from
        // inside onRenderSubtitles, because that modifies the set during iteration.
        synchronized (mMutex) {
            for (final SubtitlesListener passiveSubtitlesListener : mSubtitlesListenerSet) {
                passiveSubtitlesListener.onRenderSubtitles(payload, startTimeInMs, endTimeInMs, avSyncOffsetInMilliseconds, subtitlesLanguage);
            }
        }
    }

    private void restartSubtitlesSessionStream() {
        Preconditions.checkState(mSessionProtocol != null, "cannot call restartSubtitlesSessionStream before initialization");

        // The stream is stopped and then started again from the current play time.
        mSessionProtocol.stopStream(StreamType.SUBTITLES);
        final long startPositionNanos = this.mVideoPlaybackTimeline.getCurrentPlayTimeInNanos();
        mSessionProtocol.startStream(StreamType.SUBTITLES, startPositionNanos);

        mWaitIOCount = 0;
        mRestartStopWatch.reset().start();
    }
}
