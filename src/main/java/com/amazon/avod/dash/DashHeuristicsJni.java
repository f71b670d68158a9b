/*
 * Connects the DASH quality-heuristics interface to a native engine reached through JNI.
 * initialize loads and version-checks the native library once, picks an algorithm and stream
 * behavior from the session and config, records download strategies in the shared DeviceResources,
 * and then creates the engine, keeping its opaque handle. The engine-facing methods take
 * mSyncObject and forward to native code with that handle only while mEngineInitialized is true;
 * otherwise they do nothing or return a neutral value such as 0 or null. The private callback
 * methods answer queries by delegating to the registered HeuristicsCallbacks under a separate
 * lock. release must be called before initialize can succeed a second time.
 */
package com.amazon.avod.dash;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadConfig;
import com.amazon.avod.content.dash.quality.heuristic.DownloadStatus;
import com.amazon.avod.content.dash.quality.heuristic.FragmentType;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicAlgorithm;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsCallbacks;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.HeuristicsPlaybackState;
import com.amazon.avod.content.dash.quality.heuristic.StreamBehavior;
import com.amazon.avod.content.smoothstream.manifest.Manifest;
import com.amazon.avod.content.urlvending.QoeConfigInterface;
import com.amazon.avod.dash.config.miyagi.HeuristicsConfig;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.smoothstream.dash.Mp4FragmentJni;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DashHeuristicsJni
        implements Heuristics {

    /**
     * Opaque native engine handle passed as the first argument to every per-engine native call. It
     * is 0 until initialize, and release does not clear it; only mEngineInitialized decides
     * whether it may be used.
     */
    private long mHeuristicsHandle = 0x0L;
    /**
     * Set only after the native library has loaded and its version matched. release never resets
     * it, so later initialize calls skip the library check.
     */
    private boolean mLibraryInitialized = false;
    /**
     * Gate for all engine calls. It becomes true only after createHeuristics returns, and it
     * becomes false again only after the native release returns.
     */
    private boolean mEngineInitialized = false;
    /**
     * Stays DEFAULT until selectHeuristicAlgorithm runs. It is read under mSyncObject by
     * getStreamBehavior.
     */
    private StreamBehavior mVideoStreamBehavior = StreamBehavior.DEFAULT;
    /**
     * Assigned by selectHeuristicAlgorithm during initialize. Its ordinal is the integer the
     * native engine receives to choose an algorithm, so reordering the enum changes what native
     * code sees.
     */
    private HeuristicAlgorithm mHeuristicAlgorithm;

    /**
     * Guards engine state and every call that uses mHeuristicsHandle.
     */
    private final Object mSyncObject = new Object();
    /**
     * Separate from mSyncObject, so a callback into mCallbacks does not wait on a thread that
     * holds the engine lock.
     */
    private final Object mCallbackSyncObject = new Object();

    /**
     * Version of the native heuristics library this build expects.
     */
    private static String EXPECTED_LIBRARY_VERSION = "1.8";
    private final HeuristicsConfig mConfig;
    private final PlaybackNativeLibrariesLoader mLibraryLoader;
    private final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;
    private final DeviceResources mDeviceResources;
    /**
     * Assigned in initialize under mSyncObject. The callback methods null-check it without that
     * lock, so before the first initialize they fall back or throw.
     */
    private HeuristicsCallbacks mCallbacks;

    private static int INVALID_QUALITY_INDEX = -1;
    private static int INVALID_CONSUMPTION_HEAD = -1;

    /**
     * Package-private constructor that takes the live-streaming config and device resources
     * explicitly. Each argument must be non-null, or checkNotNull throws a NullPointerException
     * naming it.
     */
    DashHeuristicsJni(@Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader,
                      @Nonnull final HeuristicsConfig config,
                      @Nonnull final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                      @Nonnull final DeviceResources deviceResources) {
        mLibraryLoader = Preconditions.checkNotNull(nativeLibrariesLoader, "nativeLibrariesLoader");
        mConfig = Preconditions.checkNotNull(config, "config");
        mLiveStreamingPlaybackConfig = Preconditions
                .checkNotNull(liveStreamingPlaybackConfig, "liveStreamingPlaybackConfig");
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
    }

    /**
     * Public entry point that fills the two extra dependencies with their process-wide singleton
     * instances.
     */
    public DashHeuristicsJni(@Nonnull final PlaybackNativeLibrariesLoader nativeLibrariesLoader,
                             @Nonnull final HeuristicsConfig config) {
        this(nativeLibrariesLoader,
                config,
                LiveStreamingPlaybackConfig.getInstance(),
                DeviceResources.getInstance());
    }

    @Override
    public void initialize(@Nonnull final HeuristicsCallbacks callbacks,
                           final ContentSessionContext session) throws ContentException {
        synchronized (mSyncObject) {
            // A second initialize without release fails here with an IllegalStateException, before
            // any state changes.
            Preconditions.checkState(!mEngineInitialized, "The engine instance has been already "
                    + "initialized. Need to release the previous instance.");

            // The library is loaded and version-checked only the first time. If initializeLibrary
            // throws, the flag stays false and the next initialize retries the check.
            if (!mLibraryInitialized) {
                initializeLibrary();
            }

            final Manifest manifest = session.getManifest();

            final ByteBuffer state = session.getHeuristicsState();
            // A session with no saved state passes capacity 0, so the engine gets an empty length
            // alongside the buffer.
            final int stateCapacity = state != null ? state.capacity() : 0;

            // Callbacks are registered before the engine is created, so they are already in place
            // when createHeuristics runs. If creation throws, they stay assigned while
            // mEngineInitialized stays false.
            mCallbacks = callbacks;

            final ByteBuffer nativeByteBuffer = Mp4FragmentJni.getDirectByteBuffer(state);

            // Must run before updateHeuristicInfo and createHeuristicsEngine, because both read
            // the mHeuristicAlgorithm that this call sets.
            selectHeuristicAlgorithm(session);

            updateHeuristicInfo(session);

            mHeuristicsHandle = createHeuristicsEngine(mHeuristicAlgorithm.ordinal(), mConfig,
                    manifest.getManifestHandle(),
                    manifest.getNumStreams(),
                    nativeByteBuffer, stateCapacity);

            // Set only after creation succeeds. A ContentException from createHeuristics leaves
            // the engine uninitialized, and every forwarding method then ignores calls.
            mEngineInitialized = true;
        }
    }

    /**
     * Non-private, non-final wrapper around the native createHeuristics, so code in this package
     * can override engine creation. It returns the new engine handle.
     */
    long createHeuristicsEngine(final int heuristicAlgorithmOrdinal,
                                @Nonnull final HeuristicsConfig config,
                                final long manifestHandle,
                                final int numberOfStreams,
                                @Nonnull final ByteBuffer state,
                                final int stateCapacity) throws ContentException {
        return createHeuristics(heuristicAlgorithmOrdinal, config,
                manifestHandle, numberOfStreams, state, stateCapacity);
    }

    /**
     * Selects the heuristic algorithm and video stream behavior from the playback
     * config and whether the content is a live stream.
     */
    private void selectHeuristicAlgorithm(@Nonnull final ContentSessionContext session) {
        final VideoSpecification videoSpecification = session.getSpecification();
        final boolean isLive = videoSpecification.isLiveStream();

        final HeuristicsPlaybackConfig heuristicsPlaybackConfig = mConfig.getHeuristicsPlaybackConfig();
        // With no playback config, a null identifier goes to lookupHeuristicAlgorithm. The
        // algorithm is then chosen from isLive alone.
        final String algoIdentifier = (heuristicsPlaybackConfig != null) ?
                heuristicsPlaybackConfig.getHeuristicAlgorithm(isLive) : null;

        final HeuristicAlgorithm chosenAlgorithm = HeuristicAlgorithm.Companion
                .lookupHeuristicAlgorithm(algoIdentifier, isLive);

        // Only three outcomes are possible. BOLA_V1 is kept. SHORT_BUFFER is kept only when
        // traffic stats are supported; otherwise it falls through to default. Every other value
        // becomes MAGNITUDE. For example, a SHORT_BUFFER lookup on a device without traffic-stats
        // support ends as MAGNITUDE.
        switch (chosenAlgorithm) {
            case BOLA_V1:
                mHeuristicAlgorithm = chosenAlgorithm;
                mVideoStreamBehavior = StreamBehavior.DEFAULT;
                break;
            case SHORT_BUFFER:
                if (session.getBandwidthStats().checkTrafficStatsSupport()) {
                    mHeuristicAlgorithm = chosenAlgorithm;
                    mVideoStreamBehavior = StreamBehavior.DEFAULT;
                    break;
                }
            default:
                // Example: a live stream with dual request enabled gets MAGNITUDE and
                // DUAL_REQUEST. A non-live stream, or a live one with the flag off, gets DEFAULT.
                mHeuristicAlgorithm = HeuristicAlgorithm.MAGNITUDE;
                // Live streams use dual requests when enabled in the live streaming config
                mVideoStreamBehavior = isLive && mLiveStreamingPlaybackConfig
                        .getEnableLiveStreamingDualRequest().booleanValue() ?
                        StreamBehavior.DUAL_REQUEST : StreamBehavior.DEFAULT;
                break;
        }
        DLog.logf("HeuristicAlgorithm - selecting %s for %s/%s", mHeuristicAlgorithm,
                videoSpecification.getContentType(), session.getSessionType());
    }

    /**
     * Updates the HeuristicInfo used by the downloader
     */
    private void updateHeuristicInfo(final ContentSessionContext session) {
        // Session types other than streaming leave the shared DeviceResources unchanged.
        if (ContentSessionType.isStreamingSession(session.getSessionType())) {
            // Only live content sets the content type here. A non-live session does not reset a
            // value left by an earlier live one.
            if (session.getSpecification().isLiveStream()) {
                mDeviceResources.setContentType(ContentType.LiveStreaming);
            }
            mDeviceResources.setHeuristicAlgorithm(mHeuristicAlgorithm);

            // Each algorithm takes its timeout and progress-review strategies from its own config
            // block. MAGNITUDE, and any other value not listed, reads from the general download
            // config.
            switch (mHeuristicAlgorithm) {
                case BOLA_V1:
                    mDeviceResources
                            .setTimeoutStrategy(mConfig.getBolaConfig().getTimeoutCalculationStrategy());
                    mDeviceResources
                            .setReviewProgressStrategy(mConfig.getBolaConfig().getReviewDownloadProgressStrategy());
                    break;
                case SHORT_BUFFER:
                case LEGACY_SBH:
                    mDeviceResources
                            .setTimeoutStrategy(mConfig.getShortBufferHeuristicsConfig().getTimeoutCalculationStrategy());
                    mDeviceResources
                            .setReviewProgressStrategy(mConfig.getShortBufferHeuristicsConfig().getReviewDownloadProgressStrategy());
                    break;
                default:
                    mDeviceResources
                            .setTimeoutStrategy(mConfig.getDownloadConfig().getTimeoutCalculationStrategy());
                    mDeviceResources
                            .setReviewProgressStrategy(mConfig.getDownloadConfig().getReviewDownloadProgressStrategy());
                    break;
            }
        }
    }

    @Override
    public boolean isInitialized() {
        synchronized (mSyncObject) {
            return mEngineInitialized;
        }
    }

    /**
     * Sets the library to initialized or not.
     *
     * @param initialized to set
     */
    void setLibraryInitialized(boolean initialized) {
        // Package-private way to change the library flag directly. Setting it to true makes
        // initialize skip loading and the version check.
        mLibraryInitialized = initialized;
    }

    @Nonnull
    @Override
    public HeuristicAlgorithm getAlgorithm() {
        // Read without mSyncObject.
        return mHeuristicAlgorithm;
    }

    /**
     * Unsynchronized read of the engine flag, unlike isInitialized.
     */
    boolean isEngineInitialized() {
        return mEngineInitialized;
    }

    @Override
    public float getVersionInfo() {
        synchronized (mSyncObject) {
            // Returns 0.0 both when there is no engine and when the native call throws, so callers
            // cannot tell these cases from each other.
            if (mEngineInitialized) {
                try {
                    return getVersionInfo(mHeuristicsHandle);
                } catch (final ContentException e) {
                    DLog.warnf("getVersionInfo threw ContentException, returning 0");
                    return 0.0F;
                }
            }

            return 0.0F;
        }
    }

    @Override
    public void release() throws ContentException {
        synchronized (mSyncObject) {
            // Does nothing when there is no engine. If the native release throws, the flag stays
            // true.
            if (mEngineInitialized) {
                release(mHeuristicsHandle);
                mEngineInitialized = false;
            }
        }
    }

    @Override
    public ByteBuffer getState() throws ContentException {
        synchronized (mSyncObject) {
            // Returns null when there is no engine. Otherwise it returns whatever buffer the
            // native side produces, which can later be saved and passed back in through the
            // session's heuristics state.
            if (!mEngineInitialized) {
                return null;
            }

            return getHeuristicsState(mHeuristicsHandle);
        }
    }

    @Override
    public void setStreamIndex(final int streamType, final int streamIndex) throws ContentException {
        synchronized (mSyncObject) {
            // This method and the five forwarding methods after it silently drop the call when no
            // engine exists, rather than throwing.
            if (mEngineInitialized) {
                setDashStreamIndex(mHeuristicsHandle, streamType, streamIndex);
            }
        }
    }

    @Override
    public void setStreamHandle(final int streamType, final long streamHandle) throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                setDashStreamHandle(mHeuristicsHandle, streamType, streamHandle);
            }
        }
    }

    @Override
    public void pause() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                pauseDashHeuristics(mHeuristicsHandle);
            }
        }
    }

    @Override
    public void resume() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                resumeDashHeuristics(mHeuristicsHandle);
            }
        }
    }

    @Override
    public void downloadPaused() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                downloadPaused(mHeuristicsHandle);
            }
        }
    }

    @Override
    public void downloadResumed() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                downloadResumed(mHeuristicsHandle);
            }
        }
    }

    @Override
    public void bufferStateChanged() throws ContentException {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                bufferStateChanged(mHeuristicsHandle);
            }
        }
    }

    @Override
    public void reportDownloadProgress(final int streamIndex, final int fragmentIndex,
                                       final long downloadStartTimeMillis,
                                       final long firstByteTimeMillis,
                                       final long bytesTransferred,
                                       final DownloadStatus status,
                                       final long firstByteTimeFromStartMillis)
            throws ContentException {
        synchronized (mSyncObject) {
            // The status is turned into its integer status code only inside this branch, so it is
            // never read when there is no engine.
            if (mEngineInitialized) {
                reportDownloadProgress(mHeuristicsHandle,
                        streamIndex,
                        downloadStartTimeMillis,
                        firstByteTimeMillis,
                        bytesTransferred,
                        status.getStatusCode(),
                        firstByteTimeFromStartMillis);
            }
        }
    }

    @Override
    public long getLatencyAverageMillis() {
        synchronized (mSyncObject) {
            // This and the other statistic getters below return 0 when there is no engine or the
            // native call throws. A 0 result can therefore also mean that no data is available.
            if (mEngineInitialized) {
                try {
                    return getLatencyAverage(mHeuristicsHandle);
                } catch (final ContentException e) {
                    DLog.warnf("getLatencyAverage threw ContentException, returning 0");
                    return 0L;
                }
            }

            return 0L;
        }
    }

    @Override
    public long getBandwidthAverageBytesPerSecond() {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                try {
                    return getBandwidthAverage(mHeuristicsHandle);
                } catch (final ContentException e) {
                    DLog.warnf("getBandwidthAverage threw ContentException, returning 0");
                    return 0L;
                }
            }

            return 0L;
        }
    }

    @Override
    public long getLatencyStandardDeviationMillis() {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                try {
                    return getLatencyStandardDeviation(mHeuristicsHandle);
                } catch (final ContentException e) {
                    DLog.warnf("getLatencyStandardDeviation threw ContentException, returning 0");
                    return 0L;
                }
            }

            return 0L;
        }
    }

    @Override
    public long getBandwidthPredictionErrorAvgBytesPerSecond() {
        // Not provided by the native heuristics
        return 0;
    }

    @Override
    public long getBandwidthStandardDeviationBytesPerSecond() {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                try {
                    return getBandwidthStandardDeviation(mHeuristicsHandle);
                } catch (final ContentException e) {
                    DLog.warnf("getBandwidthStandardDeviation threw ContentException, returning 0");
                    return 0L;
                }
            }

            return 0L;
        }
    }

    @Override
    @Nonnull
    public String getSettingsId() {
        // The getters here read only the final mConfig, so they work before initialize and do not
        // take the lock.
        return mConfig.getHeuristicsSettingsId();
    }

    @Nullable
    @Override
    public HeuristicsPlaybackConfig getHeuristicsPlaybackConfig() {
        return mConfig.getHeuristicsPlaybackConfig();
    }

    @Nonnull
    @Override
    public DownloadConfig getDownloadConfig() {
        return mConfig.getDownloadConfig();
    }

    @Nonnull
    @Override
    public QoeConfigInterface getQoeConfig() {
        return mConfig.getQoeConfig();
    }

    @Override
    public void onPlaybackStateChange(final HeuristicsPlaybackState playbackState) {
        synchronized (mSyncObject) {
            if (mEngineInitialized) {
                // A ContentException from the native side is logged and swallowed, so
                // playback-state notifications never fail for the caller. The state goes to native
                // code as its integer value.
                try {
                    onPlaybackStateChange(mHeuristicsHandle, playbackState.getValue());
                } catch (final ContentException e) {
                    DLog.warnf("getBandwidthStandardDeviation threw ContentException, returning 0");
                }
            }
        }
    }

    @Nonnull
    @Override
    public StreamBehavior getStreamBehavior() {
        // Returns DEFAULT until initialize has selected a behavior.
        synchronized (mSyncObject) {
            return mVideoStreamBehavior;
        }
    }

    /**
     * The callbacks from here through consumptionHeadCallBack log and return a fallback when no
     * callbacks are registered: 0 or false for sizes, durations and cancel, -5 for startDownload,
     * and -1 for quality index and consumption head.
     */
    private long bufferedDurationCallback(final int streamType) {
        if (mCallbacks == null) {
            DLog.errorf("Buffered duration callback is invoked before initialization");
            return 0L;
        }

        synchronized (mCallbackSyncObject) {
            return mCallbacks.bufferedDuration(streamType);
        }
    }

    @SuppressWarnings("unused")
    private long maxAvailableBufferDurationCallback(final int streamType) {
        if (mCallbacks == null) {
            DLog.errorf("max Downloadable Fragment Duration callback is invoked before initialization");
            return 0L;
        }

        synchronized (mCallbackSyncObject) {
            return mCallbacks.maxAvailableBufferDuration(streamType);
        }
    }

    @SuppressWarnings("unused")
    private long availableBufferSizeCallback(final int streamType) {
        if (mCallbacks == null) {
            DLog.errorf("Available buffer size callback is invoked before initialization");
            return 0L;
        }

        synchronized (mCallbackSyncObject) {
            return mCallbacks.availableBufferSize(streamType);
        }
    }

    private int missingFragmentCallback(final int streamType, final int quality) {
        if (mCallbacks == null) {
            DLog.errorf("Missing fragment callback is invoked before initialization");
            return 0;
        }

        synchronized (mCallbackSyncObject) {
            return mCallbacks.missingFragment(streamType, quality);
        }
    }

    @SuppressWarnings("unused")
    private boolean cancelDownloadCallback(final int quality, final int streamType,
                                           final long duration) {
        if (mCallbacks == null) {
            DLog.errorf("Cancel download callback is invoked before initialization");
            return false;
        }

        synchronized (mCallbackSyncObject) {
            return mCallbacks.cancelDownload(quality, streamType, duration);
        }
    }

    private long startDownloadCallback(final int quality, final int fragmentIndex,
                                       final int streamType, final long startTime,
                                       final long duration, final int fragmentType) {
        if (mCallbacks == null) {
            DLog.errorf("Start download callback is invoked before initialization");
            return -5L;
        }

        synchronized (mCallbackSyncObject) {
            // The native fragment type arrives as an int and is converted with
            // FragmentType.valueOf before it reaches the callbacks.
            return mCallbacks.startDownload(quality, fragmentIndex, streamType, startTime, duration,
                    FragmentType.valueOf(fragmentType));
        }
    }

    private int highestQualityObtainedCallback(final int quality, final int streamType) {
        if (mCallbacks == null) {
            DLog.errorf("highestQualityObtainedCallback is invoked before initialization");
            return INVALID_QUALITY_INDEX;
        }

        synchronized (mCallbackSyncObject) {
            return mCallbacks.highestQualityObtained(quality, streamType);
        }
    }

    private int consumptionHeadCallBack(final int streamType) {
        if (mCallbacks == null) {
            DLog.errorf("consumptionHeadCallBack is invoked before initialization");
            return INVALID_CONSUMPTION_HEAD;
        }

        synchronized (mCallbackSyncObject) {
            return mCallbacks.consumptionHead(streamType);
        }
    }

    /**
     * From here on, the callbacks do not fall back; they throw an IllegalStateException through
     * checkState when no callbacks are registered.
     */
    private int streamBehaviorCallBack(final int streamType) {
        Preconditions.checkState(mCallbacks != null, "streamBehaviorCallBack is invoked before "
                + "initialization!");

        synchronized (mCallbackSyncObject) {
            return mCallbacks.streamBehavior(streamType);
        }
    }

    private int averageBandwidthBpsCallback() {
        Preconditions.checkState(mCallbacks != null, "averageBandwidthBpsCallback is invoked before"
                + " initialization!");

        synchronized (mCallbackSyncObject) {
            return mCallbacks.averageBandwidthBps();
        }
    }

    private int streamTypeCallback(final int streamIndex) {
        Preconditions.checkState(mCallbacks != null, "averageBandwidthBpsCallback is invoked before"
                + " initialization!");

        synchronized (mCallbackSyncObject) {
            return mCallbacks.streamType(streamIndex);
        }
    }

    private long fragmentStartTimeCallback(final int fragmentIndex, final int streamIndex) {
        Preconditions.checkState(mCallbacks != null, "fragmentStartTimeCallback is invoked before"
                + " initialization!");

        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentStartTime(fragmentIndex, streamIndex);
        }
    }

    private long fragmentDurationTimeCallback(final int fragmentIndex, final int streamIndex) {
        Preconditions.checkState(mCallbacks != null, "fragmentDurationTimeCallback is invoked before"
                + " initialization!");

        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentDurationTime(fragmentIndex, streamIndex);
        }
    }

    private int fragmentQualityCountCallback(final int streamIndex) {
        Preconditions.checkState(mCallbacks != null, "fragmentQualityCountCallback is invoked "
                + "before initialization!");

        synchronized (mCallbackSyncObject) {
            // Passes a fixed 0 as the second argument to fragmentQualityCount.
            return mCallbacks.fragmentQualityCount(streamIndex, 0);
        }
    }

    private int fragmentBitrateCallback(final int quality, final int fragmentIndex,
                                        final int streamIndex) {
        Preconditions.checkState(mCallbacks != null, "fragmentBitrateCallback is invoked before"
                + " initialization!");

        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentBitrate(quality, fragmentIndex, streamIndex);
        }
    }

    private long fragmentSizeCallback(final int quality, final int fragmentIndex,
                                      final int streamIndex) {
        Preconditions.checkState(mCallbacks != null, "fragmentSizeCallback is invoked before "
                + "initialization!");

        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentSize(quality, fragmentIndex, streamIndex);
        }
    }

    private int fragmentCountCallback(final int streamIndex) {
        Preconditions.checkState(mCallbacks != null, "fragmentCountCallback is invoked before "
                + "initialization!");

        synchronized (mCallbackSyncObject) {
            return mCallbacks.fragmentCount(streamIndex);
        }
    }

    /**
     * Throws a ContentException if the native libraries failed to load. It throws an
     * IllegalStateException if the loaded library reports a version other than
     * EXPECTED_LIBRARY_VERSION. It marks the library initialized only when both checks pass.
     */
    private void initializeLibrary() throws ContentException {
        if (!mLibraryLoader.waitForInitialization()) {
            throw new ContentException(ContentException.ContentError.ERROR_LOADING_NATIVE_LIBRARIES,
                    "Failed to load the playback native libraries!");
        }

        // Needs no engine handle, so it can run before any engine exists.
        final String nativeLibraryVersion = getNativeLibraryVersion();
        DLog.logf("%s library: version %s, compile time %s", "AIVHeuristics",
                nativeLibraryVersion, getNativeCodeCompileTime());

        // Exact string equality, so "1.8" and "1.8.0" would not match.
        Preconditions.checkState(nativeLibraryVersion.equals(EXPECTED_LIBRARY_VERSION),
                "FATAL DEPLOYMENT ERROR: This AIV app is built to run with version %s of the lib%s.so"
                        + " library, but version %s was found on this device", EXPECTED_LIBRARY_VERSION,
                "AIVHeuristics", nativeLibraryVersion);

        mLibraryInitialized = true;
    }

    //Helpers to call Native functionality and retrieve or push data
    private native void bufferStateChanged(final long heuristicsHandle) throws ContentException;

    private native void pauseDashHeuristics(final long heuristicsHandle) throws ContentException;

    private native void resumeDashHeuristics(final long heuristicsHandle) throws ContentException;

    private native void downloadPaused(final long heuristicsHandle) throws ContentException;

    private native void downloadResumed(final long heuristicsHandle) throws ContentException;

    private native long getLatencyAverage(final long heuristicsHandle) throws ContentException;

    private native long getBandwidthAverage(final long heuristicsHandle) throws ContentException;

    private native long getLatencyStandardDeviation(final long heuristicsHandle) throws ContentException;

    private native long getBandwidthStandardDeviation(final long heuristicsHandle) throws ContentException;

    /**
     * Returns nothing; the engine takes in the measurements from one download attempt.
     */
    private native void reportDownloadProgress(final long heuristicsHandle,
                                               final int streamType,
                                               final long downloadStartTimeMillis,
                                               final long firstByteTimeMillis,
                                               final long bytesDownloaded,
                                               final int statusCode,
                                               final long downloadEndTimeMillis) throws ContentException;

    private native ByteBuffer getHeuristicsState(final long heuristicsHandle) throws ContentException;

    /**
     * The state buffer may be null, and its length is passed separately. The return value is the
     * handle stored in mHeuristicsHandle.
     */
    private native long createHeuristics(final int algorithm,
                                         @Nonnull final HeuristicsConfig config,
                                         final long manifestHandle,
                                         final int numberOfStreams,
                                         @Nullable final ByteBuffer heuristicsState,
                                         final int heuristicsStateLength) throws ContentException;

    /**
     * After this call, the handle must not be used again; the Java side ensures this by clearing
     * mEngineInitialized.
     */
    private native void release(final long heuristicsHandle) throws ContentException;

    private native void onPlaybackStateChange(final long heuristicsHandle,
                                              final int playbackState) throws ContentException;

    private native float getVersionInfo(final long heuristicsHandle) throws ContentException;

    private native String getNativeLibraryVersion();

    private native String getNativeCodeCompileTime();

    private native void setDashStreamIndex(final long heuristicsHandle, final int streamType,
                                           final int streamIndex) throws ContentException;

    private native void setDashStreamHandle(final long heuristicsHandle, final int streamType,
                                            final long streamHandle) throws ContentException;
}
