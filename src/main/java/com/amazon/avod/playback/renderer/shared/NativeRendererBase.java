/*
 * Drives a native video renderer through NativeRendererJniBase: it takes ownership of the native
 * engine, creates the renderer, routes each submitted audio or video sample to its own stream
 * handler, and decides when more samples are wanted. Buffering decisions combine two measures:
 * bytes queued in the native renderer against the handler's buffer size, and the decode-time gap
 * between the last sample submitted and the last timestamp passed to the renderer.
 * NativePlaybackStatus, bound in initialize to the statistics buffer that the JNI layer returns,
 * supplies the queue sizes, timestamps, bitrates and frame rate. Video-region changes go through a
 * VideoRegionInterpolator, whose listener pushes each region to the JNI layer. Subclasses call
 * initialize, then configureStreamHandlers, before submitting samples, and dispose tears the
 * renderer down on the executor.
 */
package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.framework.error.InvalidRendererTimestampException;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.media.playback.support.RendererPerformanceEventListener;
import com.amazon.avod.media.playback.support.VideoRenderer;
import com.amazon.avod.media.playback.util.AudioConfig;
import com.amazon.avod.media.playback.util.AudioTrackAdapter;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoTrackAdapter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.StreamHandlerBase;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;
import static java.util.concurrent.TimeUnit.NANOSECONDS;

/**
 * Base class for creating video renderers using our native renderer engine.
 * This base class performs most of the generic tasks that a derived class would need in order
 * to use this class, and leaves some subtle renderer specific differences to the derived class.
 */
public abstract class NativeRendererBase implements VideoRenderer {
    private static final String EMPTY_DEBUG_INFO = "";

    /**
     * Limit the amount of data to be queued.
     */
    private static final double BUFFERING_FULLNESS_RATIO = 0.75;

    /**
     * Reads counters for the native renderer; it holds meaningful values only after initialize has
     * bound it to the JNI statistics buffer.
     */
    protected final NativePlaybackStatus mPlaybackStatus;

    /**
     * Set by initialize and cleared by dispose; zoom, region and timestamp methods check it so
     * they do nothing before the native renderer exists.
     */
    private boolean mIsInitialized;
    /**
     * Records whether acquireOwnership succeeded, so dispose releases ownership only when it holds
     * it.
     */
    private boolean mIsNativeOwnershipAcquired;
    private final PlaybackConfig mPlaybackConfiguration;

    /**
     * Runs the teardown work in dispose, which blocks its caller until that work finishes or times
     * out.
     */
    private final ExecutorService mExecutor;

    /**
     * Buffered decode time, in nanoseconds, that each stream must reach before playback starts;
     * needsMoreSamplesToStartPlaying uses it.
     */
    private final long mBufferedTimeRequiredToStartPlaybackInNanoseconds;
    /**
     * Buffered decode time, in nanoseconds, that each stream must keep during playback;
     * needsMoreSamplesToContinuePlaying and isOutOfSamples use it.
     */
    private final long mBufferedTimeRequiredToContinuePlaybackInNanoseconds;

    protected final ZoomCalculator mZoomCalculator;
    private final VideoRegionInterpolator mRegionInterpolator;

    private final MediaDefaultConfiguration mMediaDefaultConfiguration;

    /**
     * flag to check if we are already flushed. The flag will be cleared when we receive the first sample after a flush.
     */
    private AtomicBoolean mIsFlushed;
    /**
     * The constructor gives both handlers a default type, and configureStreamHandlers may replace
     * them, so they are not final.
     */
    private StreamHandlerBase mAudioHandler;
    private StreamHandlerBase mVideoHandler;

    protected final NativeRendererJniBase mRendererJni;

    /**
     * Region last requested by zoom or setVideoRegion; it can differ from the region currently
     * shown while the interpolator is still animating toward it.
     */
    protected VideoRegion mVideoRegion;

    private final boolean mIsRendererBufferStatsEnabled;
    private RendererPerformanceEventListener mPerformanceListener;

    protected NativeRendererBase(@Nonnull final ExecutorService executor,
                                 @Nonnull final PlaybackConfig config,
                                 @Nonnull final VideoRegionInterpolator interpolator,
                                 @Nonnull final ZoomCalculator zoomCalculator,
                                 @Nonnull final NativeRendererJniBase rendererJni,
                                 @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration) {
        mPlaybackStatus = new NativePlaybackStatus();

        mIsInitialized = false;
        mIsNativeOwnershipAcquired = false;
        // Starts as true so the very first sample after construction also seeds the status
        // timestamps in submitSample.
        mIsFlushed = new AtomicBoolean(true);

        mZoomCalculator =  checkNotNull(zoomCalculator, "zoomCalculator");
        mRendererJni = checkNotNull(rendererJni, "rendererJni");
        mPlaybackConfiguration = checkNotNull(config, "playbackConfig");
        mRegionInterpolator = checkNotNull(interpolator, "regionInterpolator");
        mExecutor = checkNotNull(executor, "executor");
        mMediaDefaultConfiguration = checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");

        // mRegionChangeListener is a field initializer, so it is already assigned when the
        // constructor body reaches this line.
        mRegionInterpolator.setListener(mRegionChangeListener);

        mBufferedTimeRequiredToStartPlaybackInNanoseconds = mPlaybackConfiguration.getRequiredNativeBufferForStartPlayback().getTotalNanoSeconds();
        mBufferedTimeRequiredToContinuePlaybackInNanoseconds = mPlaybackConfiguration.getRequiredNativeBufferForContinuePlayback().getTotalNanoSeconds();

        mIsRendererBufferStatsEnabled = mPlaybackConfiguration.isRendererBufferStatsEnabled();

        mAudioHandler = new NativeStreamHandler();
        mVideoHandler = new NativeStreamHandler();

        // Until configureOutputDisplay or a zoom call, the region comes from the screen size
        // alone.
        mVideoRegion = mZoomCalculator.getVideoRegionForScreenSize();
    }

    /**
     * Derived classes should call initialize after they perform any type specific
     * initialization
     *
     * @return a handle back to the native renderer engine.
     */
    protected int initialize(final int screenWidth, final int screenHeight,
            final String audioCodecName, final String videoCodecName,
            final boolean encrypted) throws PlaybackException {
        // Ownership is acquired only on a fresh renderer: if the renderer is already initialized
        // and owned, as when it is reused, this block is skipped; if it is initialized but not
        // owned, checkState throws IllegalStateException.
        if (!mIsInitialized || !mIsNativeOwnershipAcquired) {
            checkState(!mIsInitialized);
            mIsNativeOwnershipAcquired = NativeRendererJniBase.acquireOwnership();
        }

        final int audioCodecInt = NativeCodecTypes.valueOf(audioCodecName);
        final int videoCodecInt = NativeCodecTypes.valueOf(videoCodecName);
        final int handle = mRendererJni.createRenderer(screenWidth, screenHeight, audioCodecInt, videoCodecInt, encrypted);

        final ByteBuffer statistics = mRendererJni.getStatisticsBuffer();
        // Binds the status to this renderer's statistics, so every queue, timestamp and bitrate
        // reading from here on reflects the new native renderer.
        mPlaybackStatus.init(statistics);

        // Marks the new renderer as flushed so that the first sample submitted reseeds the
        // passed-to-renderer timestamps.
        mIsFlushed.set(true);

        mIsInitialized = true;
        return handle;
    }

    /**
     * Selects the stream handlers and calls initialize on them.
     *
     * @param videoConfig
     *      The VideoConfig provided to the player.
     * @param audioConfig
     *      The AudioConfig provided to the player.
     */
    protected void configureStreamHandlers(final VideoConfig videoConfig, final AudioConfig audioConfig) throws PlaybackException {
        // Zero-copy handlers are used only when both configuration flags allow it; otherwise the
        // default handlers from the constructor stay. The swap has to come before the initialize
        // calls below, because those calls set up whichever handlers are assigned at that point.
        if(mMediaDefaultConfiguration.isOmxIlZeroMemCopyEnabled() && mMediaDefaultConfiguration.isMemStoreBasedRendererZeroMemCopyAllowed())
        {
            mAudioHandler = new NativeStreamHandlerWithZeroMemoryCopy();
            mVideoHandler = new NativeStreamHandlerWithZeroMemoryCopy();
        }

        DLog.logf("Initializing AudioStreamHandler with AudioConfig=%s", audioConfig);
        mAudioHandler.initialize(SampleType.AUDIO_SAMPLE, new AudioTrackAdapter(), audioConfig, mRendererJni);

        DLog.logf("Initializing VideoStreamHandler with VideoConfig=%s", videoConfig);
        mVideoHandler.initialize(SampleType.VIDEO_SAMPLE, new VideoTrackAdapter(), videoConfig, mRendererJni);

        // Gives the zoom calculator the content resolution so later getVideoRegion calls can fit
        // the video to the screen.
        mZoomCalculator.setVideoResolution(videoConfig.getVideoResolution());
    }

    @Override
    public void configureDecryption(final byte[] playReadyHeader,
            @Nullable final byte[] widevineLicense,
            @Nullable final byte[] widevinePrivData,
            @Nullable final String sessionId,
            @Nonnull final DrmScheme drmScheme)
            throws PlaybackException {
        checkNotNull(playReadyHeader, "encryptionData");
        checkNotNull(drmScheme, "drmScheme");

        try {
            // Decodes the header as UTF-16LE text only for the debug log; if the charset is
            // unsupported, the exception is logged and the header is still sent.
            DLog.devf("Setting PlayReady header: %s", new String(playReadyHeader, "UTF-16LE"));
        } catch (final UnsupportedEncodingException e) {
            DLog.exceptionf(e);
        }

        mRendererJni.setDrmHeader(playReadyHeader);
        // Blocks until the native side has applied the header, so samples submitted after this
        // call find decryption configured.
        mRendererJni.waitForSetDrmHeader();
    }

    @Override
    public void configureOutputDisplay(final VideoRenderingSettings config) throws PlaybackException {
        // Resets the interpolator to the new region with no animation and applies it to the native
        // renderer directly, without the mIsInitialized check that the listener uses.
        mVideoRegion = mZoomCalculator.getVideoRegion(config.getPlaybackZoomLevel());
        mRegionInterpolator.setInitialRegion(mVideoRegion);

        mRendererJni.setVideoRegion(mVideoRegion.getFromLeft(), mVideoRegion.getFromTop(),
                mVideoRegion.getWidth(), mVideoRegion.getHeight());
    }

    @Override
    public void recreateAudioTrack() throws PlaybackException {
        // Intentionally empty
    }

    @Override
    @Nullable
    public SampleType getRequiredNextSampleType() {
        // If no space available, return null
        final boolean audioAvailable = hasSpaceForMoreSamples(SampleType.AUDIO_SAMPLE);
        // A stream has space only if its handler is not done and its queued bytes are under the
        // fullness ratio.
        final boolean videoAvailable = hasSpaceForMoreSamples(SampleType.VIDEO_SAMPLE);
        if (!audioAvailable && !videoAvailable) {
            return null;
        } else if (!audioAvailable) {
            // Return whichever one has space because the other one doesn't
            return SampleType.VIDEO_SAMPLE;
        } else if (!videoAvailable) {
            // Return whichever one has space because the other one doesn't
            return SampleType.AUDIO_SAMPLE;
        }

        // Both are available, determine which has a lower last buffered time
        // Prefer video if they are equal
        if (mAudioHandler.getLastSubmittedDecodeTimeInNanos()
                < mVideoHandler.getLastSubmittedDecodeTimeInNanos()) {
            return SampleType.AUDIO_SAMPLE;
        }

        return SampleType.VIDEO_SAMPLE;
    }

    @Override
    public void flush() throws PlaybackException {
        DLog.logf("Flushing renderer");

        // Flush the stream handlers first
        mAudioHandler.flush();
        // The handlers are flushed before the native renderer, and the flag is set last, so the
        // next submitted sample reseeds the timestamps from a cleared pipeline.
        mVideoHandler.flush();

        mRendererJni.flushRenderer();
        mIsFlushed.set(true);
    }

    @Override
    public long getLastRenderedTimeStampInNanos() throws InvalidRendererTimestampException {
        // Returns 0 before initialize, or after dispose, because the status is only bound to
        // native statistics once a renderer exists.
        return mIsInitialized
                ? mPlaybackStatus.getLastRenderedTimeStampInNanos()
                : 0;
    }

    @Override
    public long getLastTimeStampPassedToRendererInNanos(final SampleType type) {
        // Gets the last submitted decode time by stream handler.
        return getHandler(type).getLastSubmittedDecodeTimeInNanos();
    }

    @Override
    public void pause() throws PlaybackException {
        mRendererJni.pauseRenderer();

        DLog.logf("Video renderer paused: queued audio samples = %s, video = %s",
                mPlaybackStatus.getNumberOfSamplesInQueue(SampleType.AUDIO_SAMPLE),
                mPlaybackStatus.getNumberOfSamplesInQueue(SampleType.VIDEO_SAMPLE));
    }

    @Override
    public void resume() throws PlaybackException {
        DLog.logf("Resuming renderer");
        mRendererJni.resumeRenderer();
    }

    @Override
    public void setZoomLevel(final PlaybackZoomLevel playbackZoomLevel, final boolean animate) throws PlaybackException {
        if (mIsInitialized) {
            DLog.logf("Set zoom level to %s with ratio: %s", playbackZoomLevel.getZoomLevel(), playbackZoomLevel.getZoomRatio());
            // Only the target is set here; the native renderer receives the region through
            // mRegionChangeListener as the interpolator moves toward it.
            mVideoRegion = mZoomCalculator.getVideoRegion(playbackZoomLevel);
            DLog.logf("Updated video region to: %s", mVideoRegion.toString());

            mRegionInterpolator.setTarget(mVideoRegion, animate);
        } else {
            DLog.warnf("Called before the native video renderer was initialized");
        }
    }

    @Override
    public void dispose(final boolean allowReuse) {
        // When reuse is enabled and allowed, the native renderer, the handlers and the ownership
        // are all kept so a later initialize can use them again.
        if (mPlaybackConfiguration.isRendererReuseEnabled() && allowReuse) {
            return;
        }

        final CountDownLatch latch = new CountDownLatch(1);

        mExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Pausing may throw, but the finally block still flushes the handlers and
                // terminates the renderer, then counts down so the waiting caller is released.
                try {
                    DLog.logf("Pausing native renderer");
                    if (mIsInitialized) {
                        mRendererJni.pauseRenderer();
                    }
                } catch (final PlaybackException exception) {
                    DLog.exceptionf(exception, "Pausing the native renderer");
                } finally {
                    if (mIsInitialized) {
                        mAudioHandler.flush();
                        mVideoHandler.flush();

                        mIsInitialized = false;
                    }

                    DLog.logf("Terminating native renderer");
                    // Terminate is called even when the renderer was never initialized.
                    mRendererJni.terminateRenderer();

                    latch.countDown();
                }
            }

        });

        try {
            // Waits at most the configured termination timeout; on a timeout or an interrupt, the
            // method logs and goes on without waiting further.
            final boolean isFullyTerminated = latch.await(mPlaybackConfiguration.getRendererTerminationTimeout().getTotalMilliseconds(), TimeUnit.MILLISECONDS);

            if (!isFullyTerminated) {
                DLog.errorf("Renderer termination timed out.");
            }
        } catch (final InterruptedException e) {
            DLog.errorf("Renderer termination interrupted.");
        }

        // Ownership is released on the caller's thread after the wait, even if termination has
        // timed out and is still running on the executor.
        if (mIsNativeOwnershipAcquired) {
            mIsNativeOwnershipAcquired = false;
            NativeRendererJniBase.releaseOwnership();
        }
    }

    @Override
    public boolean haveStreamsReachedEnd() {
        return mPlaybackStatus.haveStreamsReachedEnd();
    }

    @Override
    public boolean needsMoreSamplesToStartPlaying() {
        return this.needsMoreSamples(mBufferedTimeRequiredToStartPlaybackInNanoseconds);
    }

    @Override
    public boolean needsMoreSamplesToContinuePlaying() {
        return this.needsMoreSamples(mBufferedTimeRequiredToContinuePlaybackInNanoseconds);
    }

    @Override
    public boolean hasSpaceForMoreSamples(final SampleType type) {
        // Any type other than VIDEO_SAMPLE maps to the audio handler in getHandler.
        final StreamHandlerBase streamHandler = getHandler(type);

        if (streamHandler.isDone()) {
            return false;
        }

        final long queueSize = mPlaybackStatus.getNumberOfBytesInQueue(type);
        final double bufferSize = streamHandler.getBufferSize();
        // Long-by-double division; with a zero buffer size, the ratio becomes NaN or infinity, and
        // the comparison below then reports no space.
        final double bufferRatio = queueSize / bufferSize;

        return bufferRatio < BUFFERING_FULLNESS_RATIO;
    }

    @Override
    public void submitSample(final SampleHolder sample) throws PlaybackException {
        getHandler(sample.getType()).submitSample(sample);

        // Only the first sample after a flush wins the compare-and-set, so the seeding below runs
        // once per flush even with concurrent callers.
        boolean isFlushed = mIsFlushed.compareAndSet(true, false);

        // Setting audio and video timestamp of the native renderer stats to the first Sample decode timestamp for
        // calculation of whether needsMoreSamplesToContinuePlaying.
        if (isFlushed) {
            // Both streams are seeded with this one sample's decode time, so buffered time starts
            // from zero instead of from stale pre-flush values; for example, a first sample at 60
            // s makes audio's buffered time 0 until later audio samples advance its submitted
            // time.
            mPlaybackStatus.setLastTimeStampPassedToRenderInNanos(SampleType.AUDIO_SAMPLE, sample.getDecodeTime());
            mPlaybackStatus.setLastTimeStampPassedToRenderInNanos(SampleType.VIDEO_SAMPLE, sample.getDecodeTime());
        }
    }

    @Override
    @Nonnull
    public String getCodecInfo() {
        // Reports the runtime class, so each subclass gives its own name without overriding.
        return this.getClass().toString();
    }

    @Override
    public int getBitrate(final SampleType type) {
        return mPlaybackStatus.getBitrate(type);
    }

    @Override
    public void setVolume(final float volume) {
    }

    @Nonnull
    @Override
    public RendererPerformanceData getRendererPerformanceData() {
        // Delivery frame rate comes from the video stream only.
        return new RendererPerformanceData(mPlaybackStatus.getDeliveryFPS(SampleType.VIDEO_SAMPLE), getRendererBufferStats());
    }

    /**
     * If buffers stats enabled returns a list of stats about renderer buffer :
     * Total ms buffered, size, capacity for audio / video
     * Otherwise returns an empty list
     */
    @Nonnull
    protected List<Buffer> getRendererBufferStats() {
        if(mIsRendererBufferStatsEnabled) {
            final Buffer.Builder videoBuilder = new Buffer.Builder();
            videoBuilder.type(Buffer.Type.Video);
            // Negative buffered times or sizes are clamped to zero; the list holds video first,
            // then audio.
            videoBuilder.timeAvailable(NANOSECONDS.toMillis(Math.max(getBufferedTimeInNanos(SampleType.VIDEO_SAMPLE), 0)));
            videoBuilder.bytesAvailable(Math.max(mPlaybackStatus.getNumberOfBytesInQueue(SampleType.VIDEO_SAMPLE), 0));
            videoBuilder.bytesCapacity(Math.max(getHandler(SampleType.VIDEO_SAMPLE).getBufferSize(), 0));

            final Buffer.Builder audioBuilder = new Buffer.Builder();
            audioBuilder.type(Buffer.Type.Audio);
            audioBuilder.timeAvailable(NANOSECONDS.toMillis(Math.max(getBufferedTimeInNanos(SampleType.AUDIO_SAMPLE), 0)));
            audioBuilder.bytesAvailable(Math.max(mPlaybackStatus.getNumberOfBytesInQueue(SampleType.AUDIO_SAMPLE), 0));
            audioBuilder.bytesCapacity(Math.max(getHandler(SampleType.AUDIO_SAMPLE).getBufferSize(), 0));

            return ImmutableList.of(videoBuilder.build(), audioBuilder.build());
        }
        return ImmutableList.of();
    }

    @Override
    public void addListener(@Nullable final RendererPerformanceEventListener eventListener) {
        this.mPerformanceListener = eventListener;
    }

    @Nullable
    protected RendererPerformanceEventListener getPerformanceListener() {
        return mPerformanceListener;
    }

    private boolean needsMoreSamples(final long requiredDurationToContinuePlaybackInNanoseconds) {
        final boolean audioStreamNeedsMoreSamples = this.needsMoreSamplesOfType(requiredDurationToContinuePlaybackInNanoseconds, SampleType.AUDIO_SAMPLE);
        final boolean videoStreamNeedsMoreSamples = this.needsMoreSamplesOfType(requiredDurationToContinuePlaybackInNanoseconds, SampleType.VIDEO_SAMPLE);
        // Playback needs more samples if either stream does, so one lagging stream is enough to
        // keep requesting.
        return audioStreamNeedsMoreSamples || videoStreamNeedsMoreSamples;
    }

    private boolean needsMoreSamplesOfType(final long requiredDurationToContinuePlaybackInNanoseconds,
            final SampleType sampleType) {
        final boolean sufficientBufferedTime = this.hasEnoughBufferedTime(sampleType, requiredDurationToContinuePlaybackInNanoseconds);
        final boolean hasSpace = this.hasSpaceForMoreSamples(sampleType);

        // A stream short of buffered time still reports no need when its byte queue has no space,
        // which stops requests from overfilling the native queue.
        return !sufficientBufferedTime && hasSpace;
    }

    private StreamHandlerBase getHandler(final SampleType type) {
        StreamHandlerBase handler;

        // Null and every non-video type resolve to the audio handler.
        if (type == SampleType.VIDEO_SAMPLE) {
            handler = mVideoHandler;
        } else {
            handler = mAudioHandler;
        }

        return handler;
    }

    private boolean hasEnoughBufferedTime(final SampleType type, final long requiredDurationOfSamplesInNanoseconds) {
        final StreamHandlerBase handler = getHandler(type);
        final long lastSubmittedDecodeTimeInNanos = handler.getLastSubmittedDecodeTimeInNanos();
        final long lastTimeStampPassedToRendererInNanos = mPlaybackStatus.getLastTimeStampPassedToRendererInNanos(type);
        // For example, a handler that has submitted up to 12 s while the renderer was last passed
        // 9 s gives 3 s buffered; a 2 s requirement is then met.
        final long bufferedTime = lastSubmittedDecodeTimeInNanos - lastTimeStampPassedToRendererInNanos;
        return bufferedTime >= requiredDurationOfSamplesInNanoseconds;
    }

    private long getBufferedTimeInNanos(@Nonnull final SampleType sampleType) {
        final StreamHandlerBase streamHandler = getHandler(sampleType);
        final long lastSubmittedSampleTimeInNanos = streamHandler.getLastSubmittedDecodeTimeInNanos();
        final long currentSampleTimeInNanos = mPlaybackStatus.getLastTimeStampPassedToRendererInNanos(sampleType);
        // Can be negative if the renderer timestamp is ahead of the last submission;
        // getRendererBufferStats clamps that to zero.
        return lastSubmittedSampleTimeInNanos - currentSampleTimeInNanos;
    }

    @Override
    public boolean isOutOfSamples() {
       // Unlike needsMoreSamples, this check ignores queue space: either stream falling below the
       // continue threshold counts as out of samples.
       return( (!hasEnoughBufferedTime(SampleType.AUDIO_SAMPLE, mBufferedTimeRequiredToContinuePlaybackInNanoseconds)) ||
               (!hasEnoughBufferedTime(SampleType.VIDEO_SAMPLE, mBufferedTimeRequiredToContinuePlaybackInNanoseconds)));
    }

    /**
     * Changes the video region being displayed without animation.
     *
     * @param videoRegion region to display, not null.
     */
    @Override
    public void setVideoRegion(@Nonnull final VideoRegion videoRegion) {

        // The region is stored only after initialize; before that, the call is logged and ignored,
        // and getVideoRegion keeps returning the earlier region.
        if (mIsInitialized) {
            mVideoRegion = videoRegion;

            //Set the target of the interpolator every time.
            mRegionInterpolator.setTarget(mVideoRegion, false);
        } else {
            DLog.warnf("Called before the native video renderer was initialized");
        }
    }

    @Override
    @Nonnull
    public VideoRegion getVideoRegion() {
        return mVideoRegion;
    }

    @Override
    @Nonnull
    public String getRendererDebugInfo() {
        // Every call returns the same constant; subclasses can override to expose renderer state.
        return EMPTY_DEBUG_INFO;
    }

    /**
     * Called by the interpolator for each intermediate and final region; it is set in the
     * constructor, so it receives every change made through setTarget or setInitialRegion.
     */
    private final VideoRegionInterpolator.VideoRegionChangeListener mRegionChangeListener = new VideoRegionInterpolator.VideoRegionChangeListener(){

        @Override
        public void onVideoRegionChanged(@Nonnull final VideoRegion videoRegion) {
            // Region updates are dropped before initialize and after dispose, so no JNI call
            // reaches a renderer that does not exist; a JNI failure is logged instead of thrown
            // because this runs as a callback.
            if (mIsInitialized) {
                try {
                    mRendererJni.setVideoRegion(videoRegion.getFromLeft(), videoRegion.getFromTop(),
                            videoRegion.getWidth(), videoRegion.getHeight());
                } catch(final PlaybackException ex) {
                    DLog.exceptionf(ex, "Failed to resize video surface from region changed callback: %s", videoRegion);
                }
            }
        }
    };

    @Override
    public void recreateVideoTrack() {
        //Intentionaly left blank
    }
}
