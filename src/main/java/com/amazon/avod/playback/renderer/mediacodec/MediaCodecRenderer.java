/*
 * Plays one video and one audio track through media pipelines that share a MediaClock.
 * configureCodecs builds a buffering MediaSource and a MediaPipeline for each track, and
 * configureOutputDisplay obtains the video Surface, either given directly or created
 * asynchronously and awaited on a latch. configureCodecs must run first, because the creation
 * listener captures the video track when it is built. resume configures the pipelines once, starts
 * the clock and, for synchronous pipelines, submits feed and drain loops that pause waits for.
 * Surface loss marks the video pipeline inactive; recreation is reported as an exception that
 * checkRendererError throws.
 */
package com.amazon.avod.playback.renderer.mediacodec;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.drm.DrmCryptoSession;
import com.amazon.avod.media.drm.DrmSession;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.error.DrmLicensingException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.playback.util.ZoomCalculator;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.android.AndroidVideoSurface;
import com.amazon.avod.media.playback.avsync.MediaClock;
import com.amazon.avod.media.playback.avsync.TimeSource;
import com.amazon.avod.media.playback.pipeline.MediaPipeline;
import com.amazon.avod.media.playback.pipeline.MediaPipelineContext;
import com.amazon.avod.media.playback.pipeline.PipelineTaskType;
import com.amazon.avod.media.playback.source.MediaSource;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.DrmFramework;
import com.amazon.avod.media.playback.support.MediaCodecDeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererCapabilities;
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
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.renderer.VideoRegionInterpolator;
import com.amazon.avod.playback.sampling.SampleHolder;
import com.amazon.avod.playback.sampling.SampleType;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * VideoRenderer implementation backed by MediaCodec.
 */
public class MediaCodecRenderer implements VideoRenderer, VideoRegionInterpolator.VideoRegionChangeListener {

    /**
     * Filled by configureCodecs with a VIDEO_SAMPLE and an AUDIO_SAMPLE entry and emptied by
     * dispose. Several methods call get(...).mPipeline or .mBuffer without a null check, so they
     * need configureCodecs to have run and dispose not to have run yet.
     */
    private final Map<SampleType, MediaTrackData> mTracks = Maps.newEnumMap(SampleType.class);

    /**
     * Set by configureDecryption and stays null if that is never called. resume passes it to the
     * pipelines only while configuring them, and dispose releases it.
     */
    private DrmCryptoSession mDrmCryptoSession = null;
    /**
     * Either the Surface supplied in the rendering settings or the one delivered by
     * SurfaceCreationListener. resume hands it to each pipeline's configure call.
     */
    private Surface mSurface = null;
    private RelativeLayout mParentRelativeLayout;
    private LayoutChangeListener mLayoutChangeListener;
    private SurfaceCreationListener mSurfaceCreationListener;
    /**
     * Built only when both pipelines are synchronous. resume submits each of these tasks to
     * mExecutor in list order.
     */
    private ImmutableList<PipelineTask> mPipelineTasks;
    /**
     * Makes resume configure the pipelines only once across pause/resume cycles. flush also checks
     * it, so pipelines are flushed only after they have been configured.
     */
    private boolean mArePipelinesConfigured = false;

    // stores the count of the simulated frame drops that are added to the actual number of dropped frames
    private int mSimulatedDroppedFrameAccumulatedCount = 0;

    /**
     * One list of running task futures per SampleType. resume fills the lists; pause waits on all
     * of them, and the surface-destroyed handler waits on the video list only.
     */
    private final Map<SampleType, List<Future<Void>>> mPipelineTaskFuturesMap = Maps.newEnumMap(SampleType.class);
    /**
     * Serialises resume, pause and the work the surface listener runs on its own executor, so that
     * a surface change can't interleave with starting or stopping the pipelines.
     */
    private final Object mStartStopMutex = new Object();
    /**
     * Media time captured when the clock was paused. getLastRenderedTimeStampInNanos returns it
     * while not running, and it is 0 until the first pause.
     */
    private long mCachedLastMediaTimeUs = 0;
    /**
     * Volatile because each PipelineTask loop on a worker thread reads it as its stop signal, and
     * the background video consumer reads it too.
     */
    private volatile boolean mIsRunning = false;
    private volatile boolean mIsHdrEnabled = false;
    /**
     * Once true, surface callbacks take the first-creation branch instead of scheduling hot-swap
     * work.
     */
    private boolean mIsDisposed = false;
    //allow surface recreation event to make video pipeline inactive.
    private volatile boolean mIsVideoPipelineInactive = false;
    /**
     * Set in configureCodecs. It decides whether an audio session id is generated, whether a video
     * DRAIN task is built, and whether video end of stream is checked.
     */
    private boolean mIsTunneledPlayback;
    // duration of the first submitted video sample, used as the period of the background video buffer consumer
    private Long mVideoSampleDurationMillis = null;
    /**
     * Written by pipeline task threads and by the surface listener's executor, and thrown by
     * checkRendererError. It stays set until initialize, recreateAudioTrack or recreateVideoTrack
     * clears it.
     */
    private volatile PlaybackException mLastRendererException;

    private final AndroidVideoSurface mSurfaceCreator;
    private final MediaClock mMediaClock;
    private final ScheduledExecutorService mExecutor;
    private final ZoomCalculator mZoomCalculator;
    private final DrmSession mDrmFramework;
    private final MediaFormatFactory mFormatFactory;
    private final BufferingMediaSourceAdapterFactory mBufferFactory;
    private final MediaPipelineFactory mPipelineFactory;
    /**
     * Buffered-time threshold that needsMoreSamplesToStartPlaying compares, in microseconds,
     * against each track's buffered time.
     */
    private final TimeSpan mBufferedTimeRequiredToStart;
    /**
     * Threshold used by needsMoreSamplesToContinuePlaying and isOutOfSamples.
     */
    private final TimeSpan mBufferedTimeRequiredToContinue;
    private final boolean mIsRendererBufferStatsEnabled;
    private final MediaSystemSharedContext mContext;
    private final MediaPipelineContext mMediaPipelineContext;
    /**
     * Sleep in milliseconds between PipelineTask steps. The constructor rejects any value of zero
     * or below.
     */
    private final int mTickIntervalMillis;
    private final boolean mIsAsnycModeEnabled;
    /**
     * Starts as the region for the screen size. It is replaced by onVideoRegionChanged and
     * setVideoRegion.
     */
    private VideoRegion mVideoRegion;
    /**
     * Zoom level that LayoutChangeListener reapplies when the parent layout is resized.
     */
    private PlaybackZoomLevel mCurrentZoomLevel;
    private final TimeSpan mSurfaceCreationTimeout;
    private final boolean mIsDynamicVideoSurfaceResizeEnabled;
    private final TunneledPlaybackEvaluator mTunneledPlaybackEvaluator;
    private final MediaCodecDeviceCapabilityDetector mCapabilityDetector;
    private final boolean mIsFrameDropSimulationEnabled;
    private final int mNumSimulatedFrameDrops;
    private final boolean mIsVideoSurfaceHotSwapSupported;
    private final boolean mIsBackgroundAudioPlaybackSupported;

    /**
     * Built once from the hot-swap and background-audio flags, with true as its first argument.
     */
    private final RendererCapabilities mRendererCapabilities;

    /**
     * Builds the default collaborators. The renderer's executor has 7 threads when asynchronous
     * mode is configured and 4 otherwise, and its idle threads expire after 100 ms. All flags and
     * buffer thresholds are read from MediaDefaultConfiguration and PlaybackConfig at
     * construction.
     */
    @Inject
    public MediaCodecRenderer(@Nonnull final MediaSystemSharedContext context,
                              @Nonnull final DrmFramework framework,
                              @Nonnull final MediaCodecDeviceCapabilityDetector capabilityDetector) {
        this(
                new AndroidVideoSurface(context.getAppContext()),
                new MediaClock(),
                ScheduledExecutorBuilder.newBuilderFor(MediaCodecRenderer.class)
                        .withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE)
                        .withFixedThreadPoolSize(
                                MediaDefaultConfiguration.getInstance().isAsynchronousModeEnabled() ? 7 : 4)
                        .withThreadPriority(10)
                        .allowCoreThreadExpiry(100L, TimeUnit.MILLISECONDS)
                        .build(),
                new ZoomCalculator(context.getDeviceConfiguration()),
                CastUtils.castTo(framework, DrmSession.class),
                new MediaFormatFactory(capabilityDetector),
                BufferingMediaSourceAdapterFactory.getInstance(),
                MediaPipelineFactory.getInstance(),
                PlaybackConfig.INSTANCE.getRequiredNativeBufferForStartPlayback(),
                PlaybackConfig.INSTANCE.getRequiredNativeBufferForContinuePlayback(),
                PlaybackConfig.INSTANCE.isRendererBufferStatsEnabled(),
                context,
                new MediaPipelineContext(),
                MediaDefaultConfiguration.getInstance(),
                PlaybackConfig.INSTANCE.getPlayerSurfaceTerminateTimeout(),
                new TunneledPlaybackEvaluator(capabilityDetector, DeviceResources.getInstance()),
                capabilityDetector,
                MediaDefaultConfiguration.getInstance().isFrameDropSimulationEnabled(),
                MediaDefaultConfiguration.getInstance().getNumSimulatedFrameDrops(),
                MediaDefaultConfiguration.getInstance().isVideoSurfaceHotSwapSupported(),
                MediaDefaultConfiguration.getInstance().isBackgroundAudioPlaybackSupported()
        );
    }

    /**
     * Takes every collaborator explicitly and rejects null ones with NullPointerException. The
     * DrmSession is stored as mDrmFramework.
     */
    MediaCodecRenderer(@Nonnull final AndroidVideoSurface surfaceCreator,
                       @Nonnull final MediaClock mediaClock,
                       @Nonnull final ScheduledExecutorService executor,
                       @Nonnull final ZoomCalculator zoomCalculator,
                       @Nonnull final DrmSession drmSession,
                       @Nonnull final MediaFormatFactory formatFactory,
                       @Nonnull final BufferingMediaSourceAdapterFactory bufferFactory,
                       @Nonnull final MediaPipelineFactory pipelineFactory,
                       @Nonnull final TimeSpan timeRequiredToStart,
                       @Nonnull final TimeSpan timeRequiredToContinue,
                       final boolean isRendererBufferStatsEnabled,
                       @Nonnull final MediaSystemSharedContext context,
                       @Nonnull final MediaPipelineContext mediaPipelineContext,
                       @Nonnull final MediaDefaultConfiguration mediaDefaultConfiguration,
                       @Nonnull final TimeSpan surfaceCreationTimeout,
                       @Nonnull final TunneledPlaybackEvaluator tunneledPlaybackEvaluator,
                       @Nonnull final MediaCodecDeviceCapabilityDetector capabilityDetector,
                       final boolean isFrameDropSimulationEnabled,
                       final int numSimulatedFrameDrops,
                       final boolean isVideoSurfaceHotSwapSupported,
                       final boolean isBackgroundAudioPlaybackSupported) {
        mSurfaceCreator = Preconditions.checkNotNull(surfaceCreator, "surfaceCreator");
        mMediaClock = Preconditions.checkNotNull(mediaClock, "mediaClock");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mZoomCalculator = Preconditions.checkNotNull(zoomCalculator, "zoomCalculator");
        mDrmFramework = Preconditions.checkNotNull(drmSession, "drmFramework");
        mFormatFactory = Preconditions.checkNotNull(formatFactory, "mediaFormatFactory");
        mBufferFactory = Preconditions.checkNotNull(bufferFactory, "bufferFactory");
        mPipelineFactory = Preconditions.checkNotNull(pipelineFactory, "pipelineFactory");
        mBufferedTimeRequiredToStart = Preconditions.checkNotNull(timeRequiredToStart, "timeRequiredToStart");
        mBufferedTimeRequiredToContinue = Preconditions.checkNotNull(timeRequiredToContinue, "timeRequiredToContinue");
        mIsRendererBufferStatsEnabled = isRendererBufferStatsEnabled;
        mContext = Preconditions.checkNotNull(context, "context");
        mMediaPipelineContext = Preconditions.checkNotNull(mediaPipelineContext, "mediaPipelineContext");
        Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");
        // Throws IllegalStateException when the tick interval is zero or negative, because
        // PipelineTask sleeps for that interval between steps.
        Preconditions.checkState(mediaDefaultConfiguration.getTickIntervalMillis() > 0, "Tick interval cannot be non positive");
        mTickIntervalMillis = mediaDefaultConfiguration.getTickIntervalMillis();
        mIsAsnycModeEnabled = mediaDefaultConfiguration.isAsynchronousModeEnabled();
        mVideoRegion = mZoomCalculator.getVideoRegionForScreenSize();
        mCurrentZoomLevel = PlaybackZoomLevel.NATIVE;
        mSurfaceCreationTimeout = Preconditions.checkNotNull(surfaceCreationTimeout, "surfaceCreationTimeout");
        mIsDynamicVideoSurfaceResizeEnabled = mediaDefaultConfiguration.isDynamicVideoSurfaceResizeEnabled();
        mTunneledPlaybackEvaluator = Preconditions.checkNotNull(tunneledPlaybackEvaluator, "tunneledPlaybackEvaluator");
        mCapabilityDetector = Preconditions.checkNotNull(capabilityDetector, "capabilityDetector");
        mIsFrameDropSimulationEnabled = isFrameDropSimulationEnabled;
        mNumSimulatedFrameDrops = numSimulatedFrameDrops;
        mIsVideoSurfaceHotSwapSupported = isVideoSurfaceHotSwapSupported;
        mIsBackgroundAudioPlaybackSupported = isBackgroundAudioPlaybackSupported;
        mRendererCapabilities = new RendererCapabilities(true,
                isVideoSurfaceHotSwapSupported,
                isBackgroundAudioPlaybackSupported);
    }

    /**
     * Clears the error left by a previous playback so that checkRendererError does not rethrow it.
     * Always returns 1.
     */
    @Override
    public int initialize(final String profile, final String url, final boolean hwProtectedDataPath) {
        // Reset cached exception from the prior playback
        mLastRendererException = null;
        return 1;
    }

    /**
     * Builds the format, buffering source and pipeline for video and then for audio, and records
     * them in mTracks. It then prepares a future list for each sample type and, for synchronous
     * pipelines, the task list. Always returns 1; failures arrive as PlaybackException from the
     * factories.
     */
    @Override
    public int configureCodecs(@Nonnull final VideoConfig videoConfig,
                               @Nonnull final AudioConfig audioConfig,
                               final boolean playableInHdr) throws PlaybackException {
        // Remembered so that setHdrStatus forwards HDR intent only when the configured video is
        // HDR.
        mIsHdrEnabled = videoConfig.isHdrEnabled();
        final MediaFormat videoFormat = mFormatFactory.newVideoFormat(videoConfig);
        final MediaFormat audioFormat = mFormatFactory.newAudioFormat(audioConfig);

        mIsTunneledPlayback = mTunneledPlaybackEvaluator.evaluateTunneledPlaybackCapability(videoConfig, videoFormat);

        // Depends on the tunneling decision just made and is applied only to the audio source
        // below.
        boolean shouldSkipSendingAudioTrackHeaderAsStandaloneSample =
                mTunneledPlaybackEvaluator.shouldSkipSendingAudioTrackHeaderAsStandaloneSample(mIsTunneledPlayback,
                                                                        audioFormat);

        // Video source created with false for the header-skip flag; only the audio source can skip
        // sending its header as a standalone sample.
        final MediaSource videoStream = mBufferFactory.newMediaSource(videoFormat, false, new VideoTrackAdapter());
        // generateAudioSessionId can still return null in tunneled mode. In that case both
        // pipelines get null while mIsTunneledPlayback stays true.
        final Integer audioSessionId = mIsTunneledPlayback ? generateAudioSessionId() : null;
        // Both pipelines share the clock, pipeline context, surface creator, executor and audio
        // session id. The boolean after the surface creator is false here and true for the audio
        // pipeline.
        final MediaPipeline videoPipeline = mPipelineFactory.newMediaPipeline(
                videoStream,
                mContext,
                mMediaClock,
                mMediaPipelineContext,
                mSurfaceCreator,
                false,
                videoConfig,
                audioSessionId,
                mExecutor,
                mIsAsnycModeEnabled,
                mCapabilityDetector);

        mTracks.put(SampleType.VIDEO_SAMPLE, new MediaTrackData(videoFormat, videoStream, videoPipeline));

        final MediaSource audioStream = mBufferFactory.newMediaSource(audioFormat,
                shouldSkipSendingAudioTrackHeaderAsStandaloneSample, new AudioTrackAdapter());
        final MediaPipeline audioPipeline = mPipelineFactory.newMediaPipeline(
                audioStream,
                mContext,
                mMediaClock,
                mMediaPipelineContext,
                mSurfaceCreator,
                true,
                videoConfig,
                audioSessionId,
                mExecutor,
                mIsAsnycModeEnabled,
                mCapabilityDetector);

        mTracks.put(SampleType.AUDIO_SAMPLE, new MediaTrackData(audioFormat, audioStream, audioPipeline));
        // An empty list is created for every SampleType value, so the mPipelineTaskFuturesMap.get
        // calls in resume and onDestroyed never return null.
        for (final SampleType type : SampleType.values()) {
            mPipelineTaskFuturesMap.put(type, new ArrayList<>());
        }

        // Asynchronous pipelines get no tasks; resume and pause then skip submitting and waiting
        // on futures.
        if (arePipelinesSynchronous()) {
            mPipelineTasks = constructMediaPipelineTasks(videoPipeline, audioPipeline, mIsTunneledPlayback);
        }
        mZoomCalculator.setVideoResolution(videoConfig.getVideoResolution());

        return 1;
    }

    /**
     * Returns null when the AudioManager service is unavailable or generateAudioSessionId reports
     * AudioManager.ERROR; otherwise returns the new id.
     */
    @Nullable
    private Integer generateAudioSessionId() {
        Integer audioSessionId = null;
        final AudioManager audioManager = (AudioManager) mContext.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            final int tempId = audioManager.generateAudioSessionId();
            if (tempId != AudioManager.ERROR) {
                audioSessionId = tempId;
                DLog.logf("Configuring renderer for tunneled playback with audioSessionId %d", audioSessionId);
            } else {
                DLog.warnf("Configuring renderer for non-tunneled playback, failed to generate audio session id");
            }
        } else {
            DLog.warnf("Configuring renderer for non-tunneled playback,"
                    + "failed to get audio manager service");
        }

        return audioSessionId;
    }

    /**
     * Returns audio DRAIN, audio FEED and video FEED, plus video DRAIN only when not tunneled.
     * That makes 3 tasks in tunneled mode and 4 otherwise, and resume submits them in this order.
     */
    ImmutableList<PipelineTask> constructMediaPipelineTasks(@Nonnull MediaPipeline videoPipeline,
            @Nonnull MediaPipeline audioPipeline, final boolean isTunneledPlayback) {
        final ImmutableList.Builder<PipelineTask> pipelineTaskListBuilder = new ImmutableList.Builder<>();
        pipelineTaskListBuilder.add(new PipelineTask(audioPipeline, PipelineTaskType.DRAIN));
        pipelineTaskListBuilder.add(new PipelineTask(audioPipeline, PipelineTaskType.FEED));
        pipelineTaskListBuilder.add(new PipelineTask(videoPipeline, PipelineTaskType.FEED));
        if (isTunneledPlayback) {
            DLog.logf("TunnelMode has 3 pipelineTasks: audioFeed, audioDrain, videoFeed");
        } else {
            pipelineTaskListBuilder.add(new PipelineTask(videoPipeline, PipelineTaskType.DRAIN));
        }
        return pipelineTaskListBuilder.build();
    }

    /**
     * Only forwarded when configureCodecs saw an HDR-enabled video config and the video track
     * exists; otherwise the call has no effect.
     */
    @Override
    public void setHdrStatus(final boolean isIntentToPlayHdr) {
        final MediaTrackData track = mTracks.get(SampleType.VIDEO_SAMPLE);
        if (mIsHdrEnabled && track != null) {
            track.mPipeline.setHdrStatus(isIntentToPlayHdr);
        }
    }

    @Nonnull
    @Override
    public String getCodecInfo() {
        // Produces a JSON array with one object per track, keyed "audio" or "video" by the
        // pipeline, followed by the drmInfo object. Track order follows SampleType's declaration
        // order, because mTracks is an EnumMap.
        final JSONArray codecsInfo = new JSONArray();
        try {
            for (final MediaTrackData track : mTracks.values()) {
                final JSONObject pipelineInfo = new JSONObject();
                pipelineInfo.put(track.mPipeline.isAudioPipeline() ? "audio" : "video", track.mPipeline.getCodecInfo());
                codecsInfo.put(pipelineInfo);
            }

            final JSONObject drmInfo = getDrmInfo();
            codecsInfo.put(drmInfo);
        } catch (final JSONException e) {
            DLog.warnf("Unable to format JSON array at MediaCodecRenderer.getCodecInfo");
            // We should not throw any exception here, we should just return whatever we have.
        }

        return codecsInfo.toString();
    }

    @Override
    @Nonnull
    public String getRendererDebugInfo() {
        return mMediaPipelineContext.getRendererDebugTracker().getRendererDebugInfo();
    }

    /**
     * @param gain Volume multiplier; must not be negative.
     */
    @Override
    public void setVolume(final float gain) {
        // Zero is accepted and negative gain throws IllegalArgumentException. There is no audio
        // track before configureCodecs or after dispose.
        Preconditions.checkArgument(gain >= 0, "volume gain cannot be negative.");
        final MediaTrackData track = mTracks.get(SampleType.AUDIO_SAMPLE);

        // Do nothing if there is not audio track.
        if (track == null) {
            return;
        }

        track.mPipeline.setVolume(gain);
    }

    /**
     * @param playbackSpeed The factor by which default playback speed should be multiplied.
     */
    @Override
    public void setPlaybackSpeed(final float playbackSpeed) {
        // Zero and negative speeds throw IllegalArgumentException. The same speed goes to every
        // track's pipeline.
        Preconditions.checkArgument(playbackSpeed > 0, "Playback speed must be positive.");
        for (final MediaTrackData track : mTracks.values()) {
            track.mPipeline.setPlaybackSpeed(playbackSpeed);
        }
    }

    // Builds {"drmInfo": {<drm scheme name>: <drm security level name>}}
    @Nonnull
    private JSONObject getDrmInfo() {
        final JSONObject drmObjectInfo = new JSONObject();
        try {
            final JSONObject detailedDrmInfo = new JSONObject();
            final DrmScheme drmScheme = mDrmFramework.getCurrentDrmScheme();
            detailedDrmInfo.put(drmScheme.name(),
                    mDrmFramework.getDrmSecurityLevel().name());
            
            drmObjectInfo.put("drmInfo", detailedDrmInfo);
            
        } catch (final JSONException e) {
            DLog.warnf("Unable to format JSON at MediaCodecRenderer.getDrmInfo");
            // We should not throw any exception here, we should just return whatever we have.
        }
        // If the JSON put fails, the object is returned without the drmInfo key.
        return drmObjectInfo;
    }

    /**
     * Opens a crypto session and wraps a DrmLicensingException in PlaybackException. The session
     * reaches the pipelines only when resume first configures them, so a session opened after that
     * first resume is not passed to them here.
     */
    @Override
    public void configureDecryption(@Nonnull final byte[] byteChallenge,
            @Nullable final byte[] drmInfo,
            @Nullable final byte[] proxyServer,
            @Nullable final String drmServer,
            @Nonnull final DrmScheme drmScheme) throws PlaybackException {
        Preconditions.checkNotNull(byteChallenge, "encryptionInitData");

        try {
            mDrmCryptoSession = mDrmFramework.openDrmCryptoSession(byteChallenge, drmInfo, proxyServer, drmServer, drmScheme);
        } catch (final DrmLicensingException e) {
            throw new PlaybackException(e);
        }
    }

    @Override
    public void configureOutputDisplay(@Nonnull final VideoRenderingSettings settings) throws PlaybackException {
        Surface surface = settings.getSurface();
        // A caller-supplied Surface is used as is. No layout listener, surface creation or zoom
        // region is set up, and mSurfaceCreationListener stays null.
        if (surface != null) {
            mSurface = surface;
            return;
        }

        mParentRelativeLayout = settings.getParentView();

        // With dynamic resizing, the zoom calculator measures the parent layout, and layout size
        // changes recompute the video region.
        if (mIsDynamicVideoSurfaceResizeEnabled) {
            mZoomCalculator.setParentLayoutOverride(mParentRelativeLayout);
            // Add a layout change listener to handle parent view layout size change
            mLayoutChangeListener = new LayoutChangeListener();
            mParentRelativeLayout.addOnLayoutChangeListener(mLayoutChangeListener);
        }

        // Counted down once by the listener's first onCreated or onDestroyed, which publishes the
        // surface or null.
        CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<Surface> surfaceReference = new AtomicReference<>(null);

        mSurfaceCreationListener = new SurfaceCreationListener(latch, surfaceReference, settings);
        mSurfaceCreator.createAsync(
                mParentRelativeLayout,
                mSurfaceCreationListener, settings.isMediaOverlay());
        try {
            // The boolean result is not checked: on timeout the reference is still null and the
            // null check below raises the error.
            latch.await(mSurfaceCreationTimeout.getTotalMilliseconds(), TimeUnit.MILLISECONDS);
        } catch (final InterruptedException e) {
            throw new PlaybackException(
                    PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                    "Timed out while creating surface!");
        }

        surface = surfaceReference.get();
        mSurface = surface;

        // Null means either the wait timed out or the surface was destroyed before creation
        // completed.
        if (surface == null) {
            throw new PlaybackException(
                    PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                    String.format("Failed to create surface within %s seconds!", mSurfaceCreationTimeout));
        }

        if (!surface.isValid()) {
            throw new PlaybackException(
                    PlaybackException.PlaybackError.RENDERER_INITIALIZE_FAILED,
                    "Surface is not valid!");
        }
        // The region is computed for the zoom level in the settings and applied through
        // onVideoRegionChanged, which resizes the created surface.
        final VideoRegion videoRegionForCurrentZoomLevel = mZoomCalculator.getVideoRegion(settings.getPlaybackZoomLevel());
        // set current zoom level to the one in the settings
        mCurrentZoomLevel = settings.getPlaybackZoomLevel();
        onVideoRegionChanged(videoRegionForCurrentZoomLevel);
    }

    @Override
    public void resume() throws PlaybackException {
        // Does nothing while already running, so repeated resume calls neither reconfigure nor
        // submit duplicate tasks.
        synchronized (mStartStopMutex) {
            if (mIsRunning) {
                return;
            }

            if (!mArePipelinesConfigured) {
                for (final MediaTrackData track : mTracks.values()) {
                    track.mPipeline.configure(track.mFormat, mSurface, mDrmCryptoSession);
                }

                mArePipelinesConfigured = true;
            }

            final long baseAudioTimestampUs;
            final long baseVideoTimestampUs;

            // With an audio track, both base timestamps are the audio pipeline's next buffered
            // time, and the audio time source drives the clock.
            final MediaTrackData audioTrack = mTracks.get(SampleType.AUDIO_SAMPLE);
            if (audioTrack != null) {
                // Use the audio pipeline's time source for the MediaClock when available.
                final TimeSource timeSource = audioTrack.mPipeline.getTimeSource();
                // The time source is only swapped on a clock that is not started, so a running
                // timeline never switches source.
                if (timeSource != null && !mMediaClock.isStarted()) {
                    mMediaClock.setTimeSource(timeSource);
                }
                baseAudioTimestampUs = audioTrack.mPipeline.getNextBufferedPresentationTimeUs();
                baseVideoTimestampUs = baseAudioTimestampUs;
            } else {
                // Without an audio track the earliest next buffered time across tracks is used;
                // for example, video at 2,000,000 µs gives a base of 2,000,000. With no tracks at
                // all it stays Long.MAX_VALUE.
                long baseTimestampUs = Long.MAX_VALUE;
                for (final MediaTrackData track : mTracks.values()) {
                    baseTimestampUs = Math.min(baseTimestampUs, track.mPipeline.getNextBufferedPresentationTimeUs());
                }
                baseAudioTimestampUs = baseVideoTimestampUs = baseTimestampUs;
            }

            // Starting only an unstarted clock keeps resume from resetting a clock that is already
            // started. flush stops the clock, so it can start again here from the new buffered
            // position.
            if (!mMediaClock.isStarted()) {
                mMediaClock.start(Math.min(baseAudioTimestampUs, baseVideoTimestampUs));
            }

            for (final MediaTrackData track : mTracks.values()) {
                if (isPipelineInactive(track.mPipeline)) {
                    DLog.warnf("MediaPipeline %s ignoring start() in inactive state.", track.mFormat);
                } else {
                    track.mPipeline.start();
                }
            }

            // Set before the tasks are submitted, because each PipelineTask loop exits as soon as
            // it reads false.
            mIsRunning = true;
            if (arePipelinesSynchronous()) {
                for (List<Future<Void>> pipelineTaskFutures : mPipelineTaskFuturesMap.values()) {
                    // in case a previous spawn thread didn't fully complete
                    pipelineTaskFutures.clear();
                }
                for (PipelineTask pipelineTask : mPipelineTasks) {
                    mPipelineTaskFuturesMap.get(pipelineTask.getSampleType())
                            .add(mExecutor.submit(pipelineTask));
                }
            }
        }
    }

    @Override
    public void pause() {
        synchronized (mStartStopMutex) {
            if (!mIsRunning) {
                return;
            }

            // The clock's pause result is cached so that getLastRenderedTimeStampInNanos keeps
            // reporting that position while paused.
            mCachedLastMediaTimeUs = mMediaClock.pause();
            mIsRunning = false;

            // Waiting on every future before stopping the pipelines ensures no task is mid-step
            // when stop runs. The catch is outside both loops, so one interrupt or task failure
            // ends the waiting, and the pipelines are stopped anyway.
            if (arePipelinesSynchronous()) {
                try {
                    for (final List<Future<Void>> pipelineTaskFutures : mPipelineTaskFuturesMap.values()) {
                        for (final Future<Void> pipelineTaskFuture : pipelineTaskFutures) {
                            pipelineTaskFuture.get();   // waits until task completion
                        }
                    }
                } catch (final InterruptedException | ExecutionException e) {
                    DLog.warnf("Unexpected exception waiting for pipeline task to finish: %s", e);
                }
            }

            for (final MediaTrackData track : mTracks.values()) {
                if (isPipelineInactive(track.mPipeline)) {
                    DLog.warnf("MediaPipeline %s ignoring stop() in inactive state.", track.mFormat);
                } else {
                    track.mPipeline.stop();
                }
            }
        }
    }

    /**
     * Requires both tracks to exist.
     */
    @Override
    public boolean haveStreamsReachedEnd() {
        // in tunneled mode or with an inactive video pipeline, only the audio pipeline's end of stream is checked
        return mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.hasRenderedEndOfStream() &&
                (mIsTunneledPlayback || mIsVideoPipelineInactive ||
                        mTracks.get(SampleType.VIDEO_SAMPLE).mPipeline.hasRenderedEndOfStream());
    }

    @Override
    public void flush() throws PlaybackException {
        // Stopping the clock here lets the next resume start it again from the newly buffered
        // timestamp.
        mMediaClock.stop();

        for (final MediaTrackData track : mTracks.values()) {
            // Pipelines are flushed only once configured and while active, but every track's
            // sample buffer is always flushed.
            if (mArePipelinesConfigured) {
                if (isPipelineInactive(track.mPipeline)) {
                    DLog.warnf("MediaPipeline %s ignoring flush() in inactive state.", track.mFormat);
                } else {
                    track.mPipeline.flush();
                }
            }

            track.mBuffer.flush();
        }
    }

    @Override
    public long getLastRenderedTimeStampInNanos() {
        // Uses the live clock while running and the paused value otherwise. Microseconds become
        // nanoseconds, so 1,500,000 µs gives 1,500,000,000 ns.
        final long lastMediaTimeUs = mIsRunning ? mMediaClock.getCurrentMediaTimeUs() : mCachedLastMediaTimeUs;
        return TimeUnit.MICROSECONDS.toNanos(lastMediaTimeUs);
    }

    /**
     * Pauses first so the task loops finish, then releases active pipelines, clears the tracks,
     * releases the DRM session and removes the layout listener. After that it destroys the surface
     * and shuts down both executors.
     */
    @Override
    public void dispose(final boolean immediately) {
        if (mIsRunning) {
            pause();
        }

        for (final MediaTrackData track : mTracks.values()) {
            if (isPipelineInactive(track.mPipeline)) {
                DLog.warnf("MediaPipeline %s ignoring release() in inactive state.", track.mFormat);
            } else {
                track.mPipeline.release();
            }
        }

        mTracks.clear();

        if (mDrmCryptoSession != null) {
            mDrmCryptoSession.release();
        }

        if (mParentRelativeLayout != null && mLayoutChangeListener != null) {
            mParentRelativeLayout.removeOnLayoutChangeListener(mLayoutChangeListener);
        }

        // Set before the surface is destroyed, so any surface callback arriving afterwards takes
        // the first-creation branch instead of scheduling hot-swap work.
        mIsDisposed = true;
        mSurfaceCreator.destroy();
        mExecutor.shutdown();
        if (mSurfaceCreationListener != null) {
            mSurfaceCreationListener.shutdown();
        }
    }

    @Override
    public void submitSample(@Nonnull final SampleHolder sample) throws PlaybackException {
        // Samples of a type without a track are dropped silently, and so is every sample after
        // dispose.
        final MediaTrackData track = mTracks.get(sample.getType());
        if (track == null) {
            // Ignore unsupported samples
            return;
        }

        track.mBuffer.submitSample(sample);

        // Only the first video sample's duration is kept, and toMillis truncates it: 41,708,333 ns
        // becomes 41 ms. onDestroyed uses this value as the background consumer's period.
        if (sample.getType() == SampleType.VIDEO_SAMPLE && mVideoSampleDurationMillis == null) {
            // Grab duration of video frame to be used for video buffer consumer task
            // initialization in onDestroyed() method.
            mVideoSampleDurationMillis = TimeUnit.NANOSECONDS.toMillis(sample.getDuration());
        }
    }

    private boolean isPipelineInactive(@Nonnull MediaPipeline pipeline) {
        return pipeline.getPipelineStatus() == MediaPipeline.PipelineStatus.INACTIVE;
    }

    @Override
    public long getLastTimeStampPassedToRendererInNanos(final SampleType sampleType) {
        final MediaTrackData track = mTracks.get(sampleType);
        if (track == null) {
            return 0;
        }

        return Math.max(track.mBuffer.getLastSubmittedTimeInNanos(), 0);
    }

    /**
     * maoOk holds the audio check and movOk the video check. Null means neither track can take a
     * sample, and if only one can, that one is chosen. Otherwise the track whose last submitted
     * timestamp is lower wins, with ties going to audio: audio at 4.0 s and video at 3.9 s selects
     * video.
     */
    @Override
    public SampleType getRequiredNextSampleType() {
        final boolean maoOk = hasSpaceForMoreSamples(SampleType.AUDIO_SAMPLE);
        final boolean movOk = hasSpaceForMoreSamples(SampleType.VIDEO_SAMPLE);

        if (!maoOk && !movOk) {
            return null;
        } else if (!maoOk) {
            return SampleType.VIDEO_SAMPLE;
        } else if (!movOk) {
            return SampleType.AUDIO_SAMPLE;
        }

        final long lastTimestampForMao = getLastTimeStampPassedToRendererInNanos(SampleType.AUDIO_SAMPLE);
        final long lastTimeStampForMov = getLastTimeStampPassedToRendererInNanos(SampleType.VIDEO_SAMPLE);
        return lastTimestampForMao <= lastTimeStampForMov
                ? SampleType.AUDIO_SAMPLE
                : SampleType.VIDEO_SAMPLE;
    }

    @Override
    public boolean needsMoreSamplesToStartPlaying() {
        return hasLessThanNeeded(mBufferedTimeRequiredToStart);
    }

    @Override
    public boolean needsMoreSamplesToContinuePlaying() {
        return hasLessThanNeeded(mBufferedTimeRequiredToContinue);
    }

    /**
     * True when either track has room and holds less buffered time than required. With 2 s
     * required (2,000,000 µs), audio holding 1,500,000 µs with capacity left gives true. A track
     * that is full or has read end of stream never counts as short.
     */
    private boolean hasLessThanNeeded(@Nonnull final TimeSpan timeRequired) {
        final long timeRequiredInMicroSecs = timeRequired.getTotalMicroseconds();

        return hasSpaceForMoreAndLessThanNeededSamples(SampleType.AUDIO_SAMPLE, timeRequiredInMicroSecs)
                || hasSpaceForMoreAndLessThanNeededSamples(SampleType.VIDEO_SAMPLE, timeRequiredInMicroSecs);
    }

    private boolean hasSpaceForMoreAndLessThanNeededSamples(final SampleType sampleType, final long timeRequired) {
        // The && short-circuits on a missing track, because hasSpaceForMoreSamples returns false
        // there, so mTracks.get is not dereferenced as null.
        return hasSpaceForMoreSamples(sampleType)
                && mTracks.get(sampleType).mBuffer.getBufferedTimeUs() < timeRequired;
    }

    @Override
    public boolean hasSpaceForMoreSamples(final SampleType sampleType) {
        final MediaTrackData track = mTracks.get(sampleType);
        if (track == null) {
            return false;
        }

        final MediaSource buffer = track.mBuffer;
        // False once the source has read end of stream or has no capacity, and false when the type
        // has no track.
        return !buffer.hasReadEndOfStream() && buffer.hasCapacityForMoreSamples();
    }

    @Override
    public int getBitrate(final SampleType sampleType) {
        final MediaTrackData trackData = mTracks.get(sampleType);

        if (trackData != null && (trackData.mPipeline.isAudioPipeline() || !mIsVideoPipelineInactive)) {
            return trackData.mPipeline.getLastDecodedSampleBitrate();
        }

        return 0;
    }

    @Override
    public void setZoomLevel(@Nonnull final PlaybackZoomLevel zoomLevel, final boolean isMediaOverlay) throws PlaybackException {
        DLog.logf("Set zoom level to %s with ratio: %s", zoomLevel.getZoomLevel(), zoomLevel.getZoomRatio());
        // The surface is resized before the new level is stored, and LayoutChangeListener later
        // reapplies the stored level.
        final VideoRegion videoRegion = mZoomCalculator.getVideoRegion(zoomLevel);
        onVideoRegionChanged(videoRegion);
        mCurrentZoomLevel = zoomLevel;
    }

    /**
     * Resizes the video surface to the dimensions of the given {@link VideoRegion}.
     */
    @Override
    public void onVideoRegionChanged(@Nonnull final VideoRegion videoRegion) {
        // Also called from configureOutputDisplay and LayoutChangeListener. The region stored here
        // is what getVideoRegion returns.
        mSurfaceCreator.setDimensions(videoRegion.getWidth(), videoRegion.getHeight());
        mVideoRegion = videoRegion;
    }

    @Nonnull
    @Override
    public RendererPerformanceData getRendererPerformanceData() {
        final MediaTrackData mediaTrackData = mTracks.get(SampleType.VIDEO_SAMPLE);
        if (mediaTrackData == null) {
            return RendererPerformanceData.EMPTY_PERF_DATA;
        }
        final MediaPipeline mediaPipeline = mediaTrackData.mPipeline;
        if ((!mediaPipeline.isUnconfigured()) && (!mIsVideoPipelineInactive)) {

            try {
                // Each call adds mNumSimulatedFrameDrops to a running total that is never reset.
                // With 2 per call, the third call reports 6 extra dropped frames on top of the
                // pipeline's count.
                if (mIsFrameDropSimulationEnabled) {
                    mSimulatedDroppedFrameAccumulatedCount += mNumSimulatedFrameDrops;
                }
                final RendererPerformanceData rendererPerfData = RendererPerformanceData.EMPTY_PERF_DATA;
                double fps = mediaPipeline.getLastFpsSample();
                int numFramesDropped = mediaPipeline.getTotalDroppedFrames();
                numFramesDropped += mSimulatedDroppedFrameAccumulatedCount;
                int videoBitrate = mediaPipeline.getLastDecodedSampleBitrate();
                List<Buffer> rendererBufferStats = getRendererBufferStats();
                return new RendererPerformanceData(fps, numFramesDropped, videoBitrate, rendererBufferStats);

            } catch (final IllegalStateException e) {
                DLog.warnf("Failed to read renderer performance data: %s", e);
                return RendererPerformanceData.EMPTY_PERF_DATA;
            }
        }
        return RendererPerformanceData.EMPTY_PERF_DATA;
    }

    @Nonnull
    private List<Buffer> getRendererBufferStats() {
        if (mIsRendererBufferStatsEnabled) {
            final Buffer.Builder videoBufferBuilder = new Buffer.Builder();
            videoBufferBuilder.type(Buffer.Type.Video);
            final MediaSource videoSource = mTracks.get(SampleType.VIDEO_SAMPLE).mBuffer;
            videoBufferBuilder.timeAvailable(TimeUnit.MICROSECONDS.toMillis(Math.max(videoSource.getBufferedTimeUs(), 0)));
            videoBufferBuilder.timeCapacity(TimeUnit.MICROSECONDS.toMillis(Math.max(videoSource.getCapacityUs(), 0)));
            videoBufferBuilder.bytesAvailable(Math.max(videoSource.getBufferedBytes(), 0));
            videoBufferBuilder.bytesCapacity(Math.max(videoSource.getCapacityBytes(), 0));

            final Buffer.Builder audioBufferBuilder = new Buffer.Builder();
            audioBufferBuilder.type(Buffer.Type.Audio);
            final MediaSource audioSource = mTracks.get(SampleType.AUDIO_SAMPLE).mBuffer;
            audioBufferBuilder.timeAvailable(TimeUnit.MICROSECONDS.toMillis(Math.max(audioSource.getBufferedTimeUs(), 0)));
            audioBufferBuilder.timeCapacity(TimeUnit.MICROSECONDS.toMillis(Math.max(audioSource.getCapacityUs(), 0)));
            audioBufferBuilder.bytesAvailable(Math.max(audioSource.getBufferedBytes(), 0));
            audioBufferBuilder.bytesCapacity(Math.max(audioSource.getCapacityBytes(), 0));

            return ImmutableList.of(videoBufferBuilder.build(), audioBufferBuilder.build());
        } else {
            return ImmutableList.of();
        }
    }

    /**
     * @return true if both audio and video {@link MediaPipeline}'s work synchronous
     */
    private boolean arePipelinesSynchronous() {
        // Needs both tracks; a single asynchronous pipeline is enough to disable the task threads.
        return !mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.isAsynchronous()
                && !mTracks.get(SampleType.VIDEO_SAMPLE).mPipeline.isAsynchronous();
    }

    @Override
    public void checkRendererError(boolean isEvaluationLevelFatal) throws MediaException {
        if (!arePipelinesSynchronous()) {
            // call pipeline.checkPipelineError() to check asynchronously caught exceptions
            mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.checkPipelineError();
            mTracks.get(SampleType.VIDEO_SAMPLE).mPipeline.checkPipelineError();
        }

        if (mLastRendererException != null) {
            throw mLastRendererException;
        }
    }

    @Override
    public boolean isOutOfSamples() {
        final long timeRequiredInMicroSecs = mBufferedTimeRequiredToContinue.getTotalMicroseconds();
        // return true when any of the samples are out of buffer
        return mTracks.get(SampleType.AUDIO_SAMPLE).mBuffer.getBufferedTimeUs() < timeRequiredInMicroSecs
                || mTracks.get(SampleType.VIDEO_SAMPLE).mBuffer.getBufferedTimeUs() < timeRequiredInMicroSecs;
    }

    @Override
    public void recreateAudioTrack() throws PlaybackException {
        // The cached error is cleared before the audio renderer is recreated, so an error raised
        // during recreation is not masked.
        mLastRendererException = null;

        // recreate the audio track of the current session
        mTracks.get(SampleType.AUDIO_SAMPLE).mPipeline.recreateRenderer();
    }

    @Override
    public void recreateVideoTrack() {
        DLog.logf("MediaCodecRenderer.recreateVideoTrack() reactivating video pipeline.");

        mLastRendererException = null;
        // reactivate the video pipeline of the current session
        mTracks.get(SampleType.VIDEO_SAMPLE).mPipeline.changePipelineStatus(MediaPipeline.PipelineStatus.ACTIVE);
        mIsVideoPipelineInactive = false;
    }

    @Override
    public void setVideoRegion(@Nonnull final VideoRegion videoRegion) {
        // Unlike onVideoRegionChanged, this passes the whole region to the surface creator instead
        // of setting width and height.
        mSurfaceCreator.setVideoRegion(videoRegion);
        mVideoRegion = videoRegion;
    }

    @Nonnull
    @Override
    public VideoRegion getVideoRegion() {
        return mVideoRegion;
    }

    @Nonnull
    @Override
    public RendererCapabilities getRendererCapabilities() {
        return mRendererCapabilities;
    }

    /**
     * Listeners are ignored; performance data is only available by polling
     * getRendererPerformanceData.
     */
    @Override
    public void addListener(final RendererPerformanceEventListener listener) {
        // no-op
    }

    /**
     * Runs one kind of step, FEED or DRAIN, for one pipeline in a loop on mExecutor. Its future is
     * tracked so that pause and onDestroyed can wait for it.
     */
    final class PipelineTask implements Callable<Void> {
        private final MediaPipeline mMediaPipeline;
        private final PipelineTaskType mPipelineTaskType;

        PipelineTask(@Nonnull final MediaPipeline mediaPipeline,
                     @Nonnull final PipelineTaskType pipelineTaskType) {
            mMediaPipeline = Preconditions.checkNotNull(mediaPipeline, "mediaPipeline");
            mPipelineTaskType = Preconditions.checkNotNull(pipelineTaskType, "pipelineTaskType");
        }

        /**
         * Method to be executed by a thread to execute associated {@link MediaPipeline} operation.
         */
        @Override
        public Void call() {
            // Names the worker thread after the task so that each pipeline loop can be identified.
            Thread.currentThread().setName(getTaskName());
            // Audio loops run while the renderer is running, and video loops also stop once the
            // video pipeline is inactive. A PlaybackException is cached for checkRendererError and
            // ends the loop. An interrupt is only logged, and the loop re-checks its condition.
            while (mIsRunning && (mMediaPipeline.isAudioPipeline() || !mIsVideoPipelineInactive)) {
                try {
                    mMediaPipeline.executePipelineTask(mPipelineTaskType);
                    Thread.sleep(mTickIntervalMillis);
                } catch (final PlaybackException e) {
                    mLastRendererException = e;
                    break;
                } catch (final InterruptedException e) {
                    DLog.warnf("PipelineTask: %s interrupted: %s", getTaskName(), e);
                }
            }
            return null;
        }

        @Nonnull
        String getTaskName() {
            final String mediaPipelineType = mMediaPipeline.isAudioPipeline() ? "A" : "V";
            return String.format("MCR:%s:%s", mediaPipelineType, mPipelineTaskType.toString());
        }

        @Nonnull
        public SampleType getSampleType() {
            return mMediaPipeline.isAudioPipeline()
                    ? SampleType.AUDIO_SAMPLE : SampleType.VIDEO_SAMPLE;
        }
    }

    /**
     * Holds one track's format, buffered sample source and pipeline; resume uses the format when
     * configuring the pipeline.
     */
    private static final class MediaTrackData {
        private final MediaSource mBuffer;
        private final MediaFormat mFormat;
        private final MediaPipeline mPipeline;

        public MediaTrackData(@Nonnull final MediaFormat format,
                              @Nonnull final MediaSource buffer,
                              @Nonnull final MediaPipeline pipeline) {
            mBuffer = buffer;
            mFormat = format;
            mPipeline = pipeline;
        }
    }

    /**
     * Listener for changes to the shape of the parent layout so that we can resize the surface
     * appropriately when the layout resizes
     */
    private class LayoutChangeListener implements View.OnLayoutChangeListener {

        LayoutChangeListener() {
        }

        @Override
        public void onLayoutChange(
                final View v,
                final int left,
                final int top,
                final int right,
                final int bottom,
                final int oldLeft,
                final int oldTop,
                final int oldRight,
                final int oldBottom) {
            // Compares the view's new size against the old bounds. Width 1920 against an old right
            // minus left of 1280 triggers a recompute, while a move without a size change does
            // not.
            final int width = v.getWidth();
            final int height = v.getHeight();

            // Only go through recalculation if and only if the width or height actually changed
            if (width != (oldRight - oldLeft) || height != (oldBottom - oldTop)) {
                // Recomputed for the stored zoom level, so a resize keeps the zoom level the user
                // last chose.
                final VideoRegion videoRegionForCurrentZoomLevel =
                        mZoomCalculator.getVideoRegion(mCurrentZoomLevel);

                DLog.logf("Video surface parent layout size changed to (w=%s h=%s), Resizing video surface to (w=%s h=%s).",
                        width, height,
                        videoRegionForCurrentZoomLevel.getWidth(), videoRegionForCurrentZoomLevel.getHeight());

                onVideoRegionChanged(videoRegionForCurrentZoomLevel);
            }
        }
    }

    /**
     * The first onCreated or onDestroyed call completes the latch for configureOutputDisplay.
     * Later callbacks, while not disposed and with hot swap supported, run recreation or
     * destruction handling on a separate 2-thread executor under mStartStopMutex.
     */
    private class SurfaceCreationListener implements AndroidVideoSurface.CreationListener {

        private final CountDownLatch mLatch;
        private final AtomicReference<Surface> mSurfaceReference;
        private final VideoRenderingSettings mSettings;
        private final MediaTrackData mVideoTrack;
        private final ScheduledExecutorService mExecutor;
        /**
         * Future of the periodic background video consumer. It is set in onDestroyed and cancelled
         * on recreation or shutdown.
         */
        private ScheduledFuture mVideoBufferConsumerFuture;

        private SurfaceCreationListener(@Nonnull final CountDownLatch latch,
                @Nonnull final AtomicReference<Surface> surfaceReference,
                @Nonnull final VideoRenderingSettings settings) {
            mLatch = Preconditions.checkNotNull(latch, "latch");
            mSurfaceReference = Preconditions.checkNotNull(surfaceReference, "surfaceReference");
            mSettings = Preconditions.checkNotNull(settings, "settings");
            // Captured once at construction, so configureCodecs must already have created the
            // video track.
            mVideoTrack = mTracks.get(SampleType.VIDEO_SAMPLE);

            mExecutor = ScheduledExecutorBuilder.newBuilderFor(SurfaceCreationListener.class)
                    .withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE)
                    .withFixedThreadPoolSize(2)
                    .allowCoreThreadExpiry(1, TimeUnit.SECONDS)
                    .build();
        }

        private void shutdown() {
            // Takes the start/stop mutex so that shutdown can't race with a pending recreate or
            // destroy handler. The consumer is cancelled with interruption before the executor is
            // stopped.
            synchronized (mStartStopMutex) {
                if (mVideoBufferConsumerFuture != null) {
                    mVideoBufferConsumerFuture.cancel(true);
                }
                mExecutor.shutdownNow();
            }
        }

        /**
         * While the video pipeline is inactive and the renderer is running, advances the video
         * buffer by one sample per period. The video source keeps moving with playback even though
         * nothing is decoded.
         */
        private final Runnable mVideoBufferConsumer = new Runnable() {
            /**
             * Method to be executed by a thread to consume video buffer when the surface
             * is in background.
             */
            @Override
            public void run() {
                if (mIsVideoPipelineInactive && mIsRunning && mVideoTrack.mBuffer.hasNext()) {
                    mVideoTrack.mBuffer.advance();
                }
            }
        };

        @Override
        public void onCreated(@Nonnull final SurfaceHolder holder) {
            // A latch count of zero means the initial surface was already delivered, so this
            // callback is a recreation and is handled off the callback thread.
            if (mLatch.getCount() == 0 && !mIsDisposed && mIsVideoSurfaceHotSwapSupported) {
                // Surface was recreated after the initial creation: hand it to the video pipeline on the executor
                mExecutor.execute(() -> {
                    synchronized (mStartStopMutex) {
                        try {
                            // After handing over the new surface, the current media time is cached
                            // as a RENDERER_VIDEO_SURFACE_RECREATED exception, so the next
                            // checkRendererError reports it with that position. If
                            // notifySurfaceRecreated throws, neither the exception nor the
                            // cancellation happens.
                            mVideoTrack.mPipeline.notifySurfaceRecreated(holder.getSurface());

                            long currentMediaTimeUs = mMediaClock.getCurrentMediaTimeUs();
                            String message = String.format(
                                    "Video track recreated, seeking to the current audio track "
                                            + "position %s Us",
                                    currentMediaTimeUs);
                            mLastRendererException = new PlaybackException(
                                    PlaybackException.PlaybackError.RENDERER_VIDEO_SURFACE_RECREATED,
                                    message,
                                    currentMediaTimeUs);
                            // Cancel the task when the surface is recreated
                            if (mVideoBufferConsumerFuture != null) {
                                mVideoBufferConsumerFuture.cancel(true);
                            }
                        } catch (PlaybackException ex) {
                            DLog.warnf("Failed to notifySurfaceRecreated() %s", ex);
                        }

                    }
                });
            } else {
                // Adjust the system UI flags for the specified surface if it's supported
                final SurfaceView surfaceView = mSurfaceCreator.getSurfaceView();
                if (surfaceView != null && surfaceView.getHolder().getSurface().isValid()) {
                    final int systemUIFlags = mSettings.getSystemUIFlags();
                    // A negative flag value means no system UI flags are to be applied.
                    if (systemUIFlags >= 0) {
                        surfaceView.setSystemUiVisibility(systemUIFlags);
                    }
                }

                // The surface is stored before the latch is released, so the thread awaiting in
                // configureOutputDisplay reads it after the wait.
                mSurfaceReference.set(holder.getSurface());
                mLatch.countDown();
            }
        }

        @Override
        public void onDestroyed(@Nonnull final SurfaceHolder holder) {
            if (mLatch.getCount() == 0 && !mIsDisposed && mIsVideoSurfaceHotSwapSupported) {
                mExecutor.execute(() -> {
                    synchronized (mStartStopMutex) {
                        // The flag is set first so that video PipelineTask loops exit, and they
                        // are awaited before the pipeline is told its surface is gone.
                        mIsVideoPipelineInactive = true;

                        if (arePipelinesSynchronous()) {
                            try {
                                for (final Future<Void> pipelineTaskFuture : mPipelineTaskFuturesMap.get(SampleType.VIDEO_SAMPLE)) {
                                    // waits until task completion
                                    pipelineTaskFuture.get();
                                }
                            } catch (final InterruptedException | ExecutionException e) {
                                DLog.warnf("Unexpected exception in onDestroyed() waiting for pipeline task to finish: %s", e);
                            }
                        }

                        mVideoTrack.mPipeline.notifySurfaceDestroyed();

                        /* Start Background Video Buffer Consumer task, if supported by profile,
                         * to maintain frames continuity for video track when surface is in background.
                         */
                        if (mIsBackgroundAudioPlaybackSupported) {
                            // Starts immediately and repeats every first-video-sample duration in
                            // milliseconds, for example every 41 ms. It is only started when
                            // background audio playback is supported.
                            mVideoBufferConsumerFuture = mExecutor.scheduleAtFixedRate(
                                    mVideoBufferConsumer,
                                    0,
                                    mVideoSampleDurationMillis,
                                    TimeUnit.MILLISECONDS);
                        }
                    }
                });
            } else {
                // The surface was destroyed before creation completed, so null is published.
                // configureOutputDisplay then throws RENDERER_INITIALIZE_FAILED.
                mSurfaceReference.set(null);
                mLatch.countDown();
            }
        }
    }
}
