/*
 * Models one track's decoder as a queue of sample metadata: a FEED task reads the next sample from
 * the MediaSource into a reused input buffer and queues its metadata, and a DRAIN task removes, in
 * order, each queued sample whose presentation time the MediaClock has reached, counting it as
 * presented. configure and start must both come first, because executePipelineTask does nothing
 * until the pipeline is running and has a format; release undoes both. Every method that touches
 * the queue, input buffer, format or frame count holds mMutex, so these calls never interleave.
 * Presented samples drive the bitrate, frames-per-second and end-of-stream answers, and each feed
 * and present is also counted in the context's shared RendererDebugTracker.
 */
package com.amazon.avod.media.playback.pipeline;

import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.Surface;

import com.amazon.avod.media.drm.DrmCryptoSession;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.avsync.TimeSource;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.shared.SampleMetadata;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stand-in for the platform decoder pipeline of one track (a device). FEED takes the next sample
 * from the track's {@link MediaSource} into the decoder's queue; DRAIN presents the queued samples
 * whose time the {@link MediaClock} has reached. Nothing is decoded or shown: presenting a sample
 * counts it. It has no callback mode of its own, so it is always driven synchronously by the
 * renderer's tasks; it has no audio output to give a {@link TimeSource}.
 */
public class MediaPipeline {
    /** The largest sample taken in when the format names no maximum input size. */
    private static final int DEFAULT_MAX_INPUT_SIZE_BYTES = 5 * 1024 * 1024;

    /**
     * Only stored and returned through changePipelineStatus and getPipelineStatus; nothing in this
     * class reads it to decide whether to feed or drain.
     */
    public enum PipelineStatus {
        ACTIVE,
        INACTIVE
    }

    private final MediaSource mSource;
    private final MediaClock mMediaClock;
    private final MediaPipelineContext mPipelineContext;
    private final boolean mIsAudio;
    private final Object mMutex = new Object();
    /**
     * Samples fed but not yet presented, in feed order; drain only ever looks at the head, so a
     * sample queued behind a later-timed one waits until that one is due.
     */
    private final ArrayDeque<SampleMetadata> mDecoderQueue = new ArrayDeque<>();

    private MediaFormat mFormat;
    /**
     * Allocated by configure and reused for every read in feed; null again after release.
     */
    private ByteBuffer mInputBuffer;
    private boolean mIsRunning;
    /**
     * Volatile because it is read and written without mMutex.
     */
    private volatile PipelineStatus mStatus = PipelineStatus.ACTIVE;
    private boolean mHasRenderedEndOfStream;
    /**
     * Keeps the last positive bitrate seen in drain; volatile so the getter can read it without
     * the lock.
     */
    private volatile int mLastDecodedSampleBitrate;
    /**
     * Frames presented since the latest start; it is the numerator of getLastFpsSample.
     */
    private long mRenderedFrames;
    private long mStartElapsedMillis;
    /**
     * Volume, speed and HDR are only echoed by getCodecInfo; they change nothing about how samples
     * are fed or presented.
     */
    private float mVolume = 1.0F;
    private float mPlaybackSpeed = 1.0F;
    private boolean mIsHdr;

    public MediaPipeline(@Nonnull final MediaSource source, @Nonnull final MediaClock mediaClock,
            @Nonnull final MediaPipelineContext pipelineContext, final boolean isAudio) {
        mSource = Preconditions.checkNotNull(source, "source");
        mMediaClock = Preconditions.checkNotNull(mediaClock, "mediaClock");
        mPipelineContext = Preconditions.checkNotNull(pipelineContext, "pipelineContext");
        mIsAudio = isAudio;
    }

    public void configure(@Nonnull final MediaFormat format, @Nullable final Surface surface,
            @Nullable final DrmCryptoSession cryptoSession) {
        synchronized (mMutex) {
            mFormat = Preconditions.checkNotNull(format, "format");
            // Example: a format with KEY_MAX_INPUT_SIZE 65536 gets a 64 KiB buffer, one without
            // the key gets 5 MiB. Each configure call allocates a fresh buffer in place of the old
            // one.
            final int maxInputSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                    ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) : DEFAULT_MAX_INPUT_SIZE_BYTES;
            mInputBuffer = ByteBuffer.allocate(maxInputSize);
        }
    }

    public boolean isUnconfigured() {
        synchronized (mMutex) {
            return mFormat == null;
        }
    }

    public boolean isAudioPipeline() {
        return mIsAudio;
    }

    public boolean isAsynchronous() {
        return false;
    }

    public void start() {
        synchronized (mMutex) {
            mIsRunning = true;
            // Resetting the start time and count together makes getLastFpsSample cover only the
            // time since the latest start.
            mStartElapsedMillis = SystemClock.elapsedRealtime();
            mRenderedFrames = 0;
        }
    }

    public void stop() {
        synchronized (mMutex) {
            // The queue is kept, so a later start resumes presenting the samples already fed.
            mIsRunning = false;
        }
    }

    public void flush() {
        synchronized (mMutex) {
            // Clearing the end-of-stream flag makes hasRenderedEndOfStream false until a drain
            // sees the end again; the source's read position is not touched here.
            mDecoderQueue.clear();
            mHasRenderedEndOfStream = false;
        }
    }

    public void release() {
        synchronized (mMutex) {
            mIsRunning = false;
            mDecoderQueue.clear();
            // With the format null, isUnconfigured returns true and tasks are skipped until
            // configure runs again.
            mInputBuffer = null;
            mFormat = null;
        }
    }

    public void executePipelineTask(@Nonnull final PipelineTaskType taskType) throws PlaybackException {
        synchronized (mMutex) {
            // Tasks arriving before configure and start, after stop or after release are dropped
            // silently, not queued for later.
            if (!mIsRunning || mFormat == null) {
                return;
            }
            // Every type other than FEED drains.
            if (taskType == PipelineTaskType.FEED) {
                feed();
            } else {
                drain();
            }
        }
    }

    private void feed() throws PlaybackException {
        // With nothing left to read the queue is left unchanged.
        if (!mSource.hasNext()) {
            return;
        }
        // The read fills the shared input buffer and hands back the sample's metadata; advance
        // must follow so the next feed reads the next sample instead of the same one.
        final SampleMetadata sample = mSource.readSampleData(mInputBuffer);
        mSource.advance();
        mDecoderQueue.add(sample);
        mPipelineContext.getRendererDebugTracker().onSampleFed();
    }

    private void drain() {
        final long mediaTimeUs = mMediaClock.getCurrentMediaTimeUs();
        // Example: queued times 0, 33000 and 66000 µs with the clock at 40000 µs present the first
        // two and leave 66000 at the head.
        while (!mDecoderQueue.isEmpty() && mDecoderQueue.peek().getPresentationTimeUs() <= mediaTimeUs) {
            final SampleMetadata sample = mDecoderQueue.remove();
            // A bitrate of zero or below leaves the previous value in place.
            if (sample.getSampleBitrate() > 0) {
                mLastDecodedSampleBitrate = sample.getSampleBitrate();
            }
            mRenderedFrames++;
            mPipelineContext.getRendererDebugTracker().onSampleRendered();
        }
        // All three conditions are needed: an empty queue and no next sample alone could just mean
        // the source is waiting for data, so the flag is set only once the source has also read
        // end of stream.
        if (mDecoderQueue.isEmpty() && !mSource.hasNext() && mSource.hasReadEndOfStream()) {
            mHasRenderedEndOfStream = true;
        }
    }

    /**
     * @return the presentation time of the next sample to present, or of the next buffered one
     */
    public long getNextBufferedPresentationTimeUs() {
        synchronized (mMutex) {
            if (!mDecoderQueue.isEmpty()) {
                // With nothing queued the next source sample's time is used, and with neither, the
                // clock's current time, so callers always get a time.
                return mDecoderQueue.peek().getPresentationTimeUs();
            }
            return mSource.hasNext() ? mSource.getSampleTimeUs() : mMediaClock.getCurrentMediaTimeUs();
        }
    }

    public boolean hasRenderedEndOfStream() {
        synchronized (mMutex) {
            return mHasRenderedEndOfStream;
        }
    }

    @Nullable
    public TimeSource getTimeSource() {
        // There is no audio output here to supply a time source.
        return null;
    }

    @Nonnull
    public PipelineStatus getPipelineStatus() {
        return mStatus;
    }

    public void changePipelineStatus(@Nonnull final PipelineStatus status) {
        mStatus = Preconditions.checkNotNull(status, "status");
    }

    /**
     * Nothing fails asynchronously in this pipeline.
     */
    public void checkPipelineError() throws PlaybackException {
    }

    /**
     * Starts the track's output afresh: samples waiting to be presented are dropped.
     */
    public void recreateRenderer() throws PlaybackException {
        synchronized (mMutex) {
            // Unlike flush, this leaves the end-of-stream flag as it was.
            mDecoderQueue.clear();
        }
    }

    public void notifySurfaceRecreated(@Nonnull final Surface surface) throws PlaybackException {
        DLog.logf("MediaPipeline: surface recreated");
    }

    public void notifySurfaceDestroyed() {
        DLog.logf("MediaPipeline: surface destroyed");
    }

    public void setVolume(final float gain) {
        mVolume = gain;
    }

    public void setPlaybackSpeed(final float playbackSpeed) {
        mPlaybackSpeed = playbackSpeed;
    }

    public void setHdrStatus(final boolean isHdr) {
        mIsHdr = isHdr;
    }

    public int getLastDecodedSampleBitrate() {
        return mLastDecodedSampleBitrate;
    }

    /**
     * @return the frames presented per second since the pipeline started
     */
    public double getLastFpsSample() {
        synchronized (mMutex) {
            final long elapsedMillis = SystemClock.elapsedRealtime() - mStartElapsedMillis;
            // Example: 60 frames over 2000 ms gives 30.0; an elapsed time of zero or less returns
            // 0 instead of dividing by it.
            return elapsedMillis <= 0 ? 0 : mRenderedFrames * 1000.0 / elapsedMillis;
        }
    }

    /**
     * @return 0: every queued sample is presented
     */
    public int getTotalDroppedFrames() {
        return 0;
    }

    @Nonnull
    public String getCodecInfo() {
        synchronized (mMutex) {
            // Includes the volume, speed and HDR values that are otherwise only stored.
            return String.format("format=%s volume=%s speed=%s hdr=%s", mFormat, mVolume, mPlaybackSpeed, mIsHdr);
        }
    }
}
