/*
 * Wraps a playback session in a video player, passing commands such as start, pause, seek, audio
 * change and zoom to the session's playback engine or content session, and answering position,
 * duration, language and live-window queries from them. The session and engine can be null, or can
 * throw IllegalStateException while being rebuilt, so most getters refresh a cached field when a
 * read succeeds and return that cached value otherwise. A restart builds a new VideoSpecification
 * from the current position and the stashed video region and hands it to the session. An atomic
 * restarting flag, also set by onRestartBegin and onRestartEnd, decides when getters stop reading
 * live values. prepareAsync must run first, because the UTC, audio-change and restart paths read
 * the stored specification. After terminatePlayback, every command that checks the terminated flag
 * becomes a logged no-op.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.smoothstream.manifest.StreamType;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.error.MediaInternalErrorCode;
import com.amazon.avod.media.framework.platform.DeviceConfiguration;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory;
import com.amazon.avod.media.framework.platform.power.PowerManagementLockFactory.PowerManagementLock;
import com.amazon.avod.media.playback.ContentType;
import com.amazon.avod.media.playback.VideoPlayerBase;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.internal.PlaybackListenerProxy;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.support.RendererCapabilities;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoRegionBuilder;
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.playback.HighFrameRatePlayerPerformanceEvaluator;
import com.amazon.avod.playback.IllegalPlayerStateException;
import com.amazon.avod.playback.LiveEventInfo;
import com.amazon.avod.playback.OriginFailoverTestingManager;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.config.DeviceRebootErrorConfig;
import com.amazon.avod.playback.config.EventAdapterConfig;
import com.amazon.avod.playback.config.LiveKeyRotationConfig;
import com.amazon.avod.playback.config.PlaybackDebugOverride;
import com.amazon.avod.playback.config.PlayerRestartConfig;
import com.amazon.avod.playback.event.LiveTimeWindowRestrictedEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.amazon.avod.pmet.ContentTypePivot;
import com.amazon.avod.pmet.PlaybackPmetMetricReporter;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.util.BetaConfig;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.io.File;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * Implementation of the Smooth Streaming video player.
 */
public class AmazonVideoPlayer extends VideoPlayerBase implements PlaybackExperienceController, EventAdapter.Owner {
    /**
     * Counter name used only on the simple counter path of reportRestartPMET, when pivot reporting
     * is disabled.
     */
    private static final String PLAYER_RESTART_COUNTER_NAME = "PlayerRestart";
    /**
     * Tag handed to the power lock factory when onPrepared creates the Wi-Fi lock.
     */
    private static final String WIFI_LOCK_NAME = "VideoPlayerWifiLock";

    /**
     * Stays null until onPrepared finds content that is not fully downloaded, so
     * acquireWifiLockIfNecessary and releaseWifiLockIfNecessary do nothing for playback that is
     * fully downloaded or not yet prepared.
     */
    private final AtomicReference<PowerManagementLock> mWifiLock = new AtomicReference<PowerManagementLock>(null);

    /**
     * Package-visible adapter built in the constructor with this player as its owner; setZoomLevel
     * routes engine failures through it as fatal error events.
     */
    final EventAdapter mClientEventAdapter;
    private final AVODContentUrlPolicyManager mUrlPolicyManager;
    private final DiagnosticsController mDiagnosticController;
    /**
     * Source of the content session and playback engine for nearly every call; both can be null or
     * mid-rebuild, which is why most methods null-check them and catch IllegalStateException.
     */
    private final PlaybackSession mPlaybackSession;
    private final PlaybackEventTransport mPlaybackEventTransport;
    private final PowerManagementLockFactory mPowerLockFactory;
    private final SmoothStreamingVideoPresentationEventReporter mEventReporter;
    /**
     * Used by getLastSeekablePosition to compute the seek upper bound from the active content
     * session.
     */
    private final TimelineUtils mTimelineUtils;
    /**
     * Shared live window length; restrictLiveWindowMillis narrows it before announcing the change
     * on the event transport.
     */
    private final LiveWindowDuration mLiveWindowDuration;
    /**
     * Selects between media-time and UTC restart positions and between pivot and counter restart
     * reporting.
     */
    private final PlayerRestartConfig mPlayerRestartConfig;
    private final DeviceConfiguration mDeviceConfiguration;

    private final PlaybackMediaEventReporters mMediaEventReporters;

    private final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;

    /**
     * Created per player and terminated in terminatePlayback; manual failover and zig-zag speed
     * requests are delegated to it along with the session.
     */
    private final OriginFailoverTestingManager mOriginFailoverTestingManager = new OriginFailoverTestingManager();

    /**
     * Starts from the zoom config and changes only after the engine accepts a new level in
     * setZoomLevel; INVISIBLE on either side disables the zoom attempt.
     */
    private PlaybackZoomLevel mZoomLevel;

    /**
     * True from seekTo until onSeekEnd or onPrepared, so position reads return the seek target
     * rather than the engine's stale position during the seek.
     */
    private volatile boolean mIsSeeking = false;

    // We cache some values as fields to fallback onto when ContentSession is in a weird (e.g. re-prep) state
    private volatile boolean mIsTerminated = false;

    /**
     * Zero until a manifest is read, so before that, UTC conversion returns the media time
     * unchanged, for example media time 5000 gives 5000.
     */
    private volatile long mCachedAvailabilityStartTimeMillis = 0;
    /**
     * Last live window start read from the content session; returned unchanged when the session is
     * null or throws.
     */
    private volatile long mCachedLiveTimeWindowStartTimeMillis = 0;
    /**
     * Last live window end read from the content session; getLiveTimeWindowEndMillis still raises
     * it to at least the window start.
     */
    private volatile long mCachedLiveTimeWindowEndTimeMillis = 0;
    /**
     * Last encode time computed for a media time; kept so encode-time queries answer during a
     * session rebuild.
     */
    private volatile long mCachedEncodeTimeMillis = 0;
    // Holds on the to contentSessionUUIDs of Content Session that are already being restarted
    private Set<String> mRestartingContentSessionUUIDs = Sets.newConcurrentHashSet();

    /**
     * Absent until an engine has been seen once; isStreamingSubtitlesSupported throws
     * IllegalStateException while it is absent.
     */
    private Optional<Boolean> mCachedIsStreamingSubtitlesSupported = Optional.absent();
    /**
     * Set by restart and onRestartBegin and cleared only by onRestartEnd(true); while set,
     * position, duration, language and buffer getters serve cached values.
     */
    private final AtomicBoolean mIsRestarting = new AtomicBoolean(false);
    /**
     * Seeded with the start time by prepareAsync for non-live content and with the clamped target
     * by seekTo, so it holds the intended position whenever the engine cannot be read.
     */
    private final AtomicReference<TimeSpan> mCachedPosition = new AtomicReference<TimeSpan>(TimeSpan.ZERO);
    /**
     * MAX_VALUE until a duration is read, which keeps getBufferPercentage near zero rather than
     * dividing by an unknown length.
     */
    private final AtomicReference<TimeSpan> mCachedContentDuration = new AtomicReference<TimeSpan>(TimeSpan.MAX_VALUE);
    /**
     * MAX_VALUE until first read from an active session; getBufferPosition and getBufferPercentage
     * fall back to it.
     */
    private final AtomicReference<TimeSpan> mCachedLastAvailableTime = new AtomicReference<TimeSpan>(TimeSpan.MAX_VALUE);
    /**
     * Zero until first read, so before a session is active, seekTo clamps every target to 0.
     */
    private final AtomicReference<TimeSpan> mCachedLastSeekablePosition = new AtomicReference<TimeSpan>(TimeSpan.ZERO);
    /**
     * Refreshed by getLanguage, which onPrepared calls so that the value is available before any
     * restart.
     */
    private final AtomicReference<Optional<String>> mCachedLanguage = new AtomicReference<Optional<String>>(Optional.<String>absent());

    private Optional<Set<String>> mCachedAvailableSubtitleLanguageCodes = Optional.absent();
    private Optional<Set<String>> mCachedAvailableAudioLanguages = Optional.absent();
    private Optional<String> mCachedCurrentAudioLanguage = Optional.absent();
    /**
     * Last content session context obtained by the UTC seeks or getLiveEventInfo; they proceed
     * with it when the session is under reconstruction.
     */
    private ContentSessionContext mCachedContentSessionContext = null;
    private Optional<LiveEventInfo> mCachedLiveEventInfo = Optional.absent();
    /**
     * Null until prepareAsync; restart replaces it with the restarted specification, and toString,
     * UTC checks and audio changes read it.
     */
    private final AtomicReference<VideoSpecification> mVideoSpecification = new AtomicReference<VideoSpecification>(null);
    private final HighFrameRatePlayerPerformanceEvaluator mHighFrameRatePlayerPerformanceEvaluator;
    /**
     * Last region read from the engine or built by setVideoRegion; each restart specification
     * carries it, so the picture region survives a restart.
     */
    private VideoRegion mVideoRegion;

    /**
     * Fails fast with NullPointerException on any null collaborator except videoSpecification,
     * which is only read for its content type. Media event reporters are initialized with this
     * player in two roles and the live flag taken from that content type.
     */
    public AmazonVideoPlayer(@Nonnull final VideoSpecification videoSpecification,
            @Nonnull final AVODContentUrlPolicyManager urlPolicyManager,
            @Nonnull final BaseDrmSystem drmSystem,
            @Nonnull final PlaybackEventTransport playbackEventTransport,
            @Nonnull final PlaybackListenerProxy playbackListener,
            @Nonnull final DiagnosticsController diagController,
            @Nonnull final PlaybackSession playbackSession,
            @Nonnull final PowerManagementLockFactory powerLockFactory,
            @Nonnull final SmoothStreamingVideoPresentationEventReporter eventReporter,
            @Nonnull final TimelineUtils timelineUtils,
            @Nonnull final DeviceRebootErrorConfig deviceRebootErrorConfig,
            @Nonnull final LiveWindowDuration liveWindowDuration,
            @Nonnull final PlaybackZoomConfig playbackZoomConfig,
            @Nonnull final PlayerRestartConfig playerRestartConfig,
            @Nonnull final DeviceConfiguration deviceConfig,
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters,
            @Nonnull final HighFrameRatePlayerPerformanceEvaluator highFrameRatePlayerPerformanceEvaluator,
            @Nonnull final PlaybackPmetMetricReporter playbackPmetMetricReporter) {

        super(playbackListener);

        mHighFrameRatePlayerPerformanceEvaluator = checkNotNull(highFrameRatePlayerPerformanceEvaluator,
                "highFrameRatePlayerPerformanceEvaluator");

        // Built before the remaining null checks and handed this partly constructed player as
        // owner; it receives the evaluator that was already null-checked.
        mClientEventAdapter = new EventAdapter(
                drmSystem,
                playbackListener,
                playbackEventTransport,
                this,
                deviceRebootErrorConfig,
                mHighFrameRatePlayerPerformanceEvaluator,
                EventAdapterConfig.getInstance());

        mUrlPolicyManager = checkNotNull(urlPolicyManager, "urlPolicyManager");
        mDiagnosticController = checkNotNull(diagController, "diagController");
        mPlaybackSession = checkNotNull(playbackSession, "playbackSession");
        mPlaybackEventTransport = checkNotNull(playbackEventTransport, "playbackEventTransport");
        mPowerLockFactory = checkNotNull(powerLockFactory, "powerLockFactory");
        mEventReporter = checkNotNull(eventReporter, "eventReporter");

        mTimelineUtils = checkNotNull(timelineUtils, "timelineUtils");
        mLiveWindowDuration = checkNotNull(liveWindowDuration, "liveWindowDuration");
        mZoomLevel = checkNotNull(playbackZoomConfig, "playbackZoomConfig").getPlaybackZoomLevel();
        mPlayerRestartConfig = checkNotNull(playerRestartConfig, "playerRestartConfig");
        mDeviceConfiguration = checkNotNull(deviceConfig, "deviceConfiguration");
        mMediaEventReporters = checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        mPlaybackPmetMetricReporter = checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");

        // Reporter setup runs last so that every field these reporters may reach through this
        // player is already assigned.
        mMediaEventReporters.initialize(this, this, ContentType.isLive(videoSpecification.getContentType()));

    }

    /**
     * Stores a copy of the specification that keeps at most the first audio track id, for example
     * ["a", "b"] becomes ["a"] and an empty list stays empty. The streams file parameter is not
     * read here.
     */
    @Override
    public void prepareAsync(@Nonnull final VideoSpecification videoSpecification, final File streamsFile) {
        checkNotNull(videoSpecification, "videoSpecification");

        if (mIsTerminated) {
            DLog.warnf("Ignoring PrepareAsync call after Terminate for %s", this);
            return;
        }

        DLog.logf("PrepareAsync %s", this);

        // The high-frame-rate evaluator is initialized from the session context on every prepare,
        // before the specification is stored.
        mHighFrameRatePlayerPerformanceEvaluator.initialize(mPlaybackSession.getContext());

        final ImmutableList<String> trimmedAudioTrack = videoSpecification.getAudioTrackIds().size() == 0 ?
                ImmutableList.<String>of() :
                ImmutableList.of(videoSpecification
                        .getAudioTrackIds()
                        .get(0));

        final VideoSpecification trimmedSpecification = VideoSpecification.newBuilder(videoSpecification)
                .setAudioTrackIds(trimmedAudioTrack)
                .build();

        // The trimmed specification must be stored before onVideoSpecificationChanged, which reads
        // it back from the atomic reference.
        mVideoSpecification.set(trimmedSpecification);
        onVideoSpecificationChanged();

        // Live positions are not seeded from the start time here; live positions come from the
        // engine or the content session instead.
        if (!videoSpecification.isLiveStream()) {
            mCachedPosition.set(trimmedSpecification.getStartTime());
        }
    }

    /**
     * Treats applying rendering settings as a user launch and acquires the Wi-Fi lock, which does
     * nothing if onPrepared has not yet created one.
     */
    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings settings) {
        checkNotNull(settings, "settings");

        if (mIsTerminated) {
            DLog.warnf("Ignoring SetRenderingSettings call after Terminate for %s", this);
            return;
        }

        DLog.logf("SetRenderingSettings %s", this);

        notifyUserLaunchedPlayback();
        acquireWifiLockIfNecessary();
    }

    @Override
    public void notifyUserLaunchedPlayback() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring NotifyUserLaunchedPlayback call after Terminate for %s", this);
            return;
        }

        DLog.logf("NotifyUserLaunchedPlayback %s", this);
        mUrlPolicyManager.notifyPlaybackLaunched();
    }

    /**
     * Sets the terminated flag first so that later commands short-circuit, then releases the Wi-Fi
     * lock, terminates the session (optionally releasing DRM and carrying the error) and stops
     * failover testing. A second call is logged and ignored.
     */
    @Override
    public void terminatePlayback(final boolean releaseDrmSession, final @Nullable MediaException mediaError) {
        if (mIsTerminated) {
            DLog.warnf("Ignoring duplicate Terminate call for %s", this);
            return;
        }

        DLog.logf("Terminate %s", this);

        mIsTerminated = true;

        releaseWifiLockIfNecessary();

        mPlaybackSession.terminate(releaseDrmSession, mediaError);

        mOriginFailoverTestingManager.terminate();
    }

    /**
     * Integer percentage of last available time over duration, for example 30 s available of 120 s
     * gives 25. A duration of zero or less is replaced by 1 ns to avoid division by zero.
     */
    @Deprecated
    @Override
    public int getBufferPercentage() {
        final TimeSpan lastAvailableTime = getLastAvailableTime();
        final long bufferPercentage = lastAvailableTime.getTotalNanoSeconds() * 100 / Math.max(getContentDuration().getTotalNanoSeconds(), 1L);
        return (int) bufferPercentage;
    }

    /**
     * Reads the last available time from the session unless a restart is in progress, and falls
     * back to the cached value when the session is null or throws IllegalStateException.
     */
    private TimeSpan getLastAvailableTime() {
        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (!isRestarting() && contentSession != null) {
            try {
                final TimeSpan lastAvailableTime = contentSession.getLastAvailableTime();
                mCachedLastAvailableTime.set(lastAvailableTime);
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Using cached lastAvailableTime.");
            }
        }
        return mCachedLastAvailableTime.get();
    }

    /**
     * Milliseconds of the current position, with any negative value reported as 0.
     */
    @Override
    public long getCurrentPosition() {
        final long playPositionMilliseconds = getCurrentPositionAsTimeSpan().getTotalMilliseconds();
        return playPositionMilliseconds < 0 ? 0 : playPositionMilliseconds;
    }

    @Override
    public long getCurrentPositionUTC() {
        final long mediaTime = getCurrentPosition();
        return convertMediaTimeToUTCMillis(mediaTime);
    }

    /**
     * Converts the current media position to encode time; like the other UTC helpers, it throws
     * IllegalStateException for non-live content or before prepareAsync.
     */
    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        final long mediaTime = getCurrentPosition();
        return convertMediaTimeToEncodeTimeUTCMillis(mediaTime);
    }

    /**
     * For live streams, returns the last available time as UTC milliseconds via the manifest
     * availability start. For on-demand content, returns it as media milliseconds.
     */
    @Override
    public long getBufferPosition() {

        final VideoSpecification videoSpecification = mVideoSpecification.get();
        Preconditions.checkState(videoSpecification != null, "getBufferPosition is not supported before prepareAsync");

        if (videoSpecification.isLiveStream()) {
            final long mediaTime = getLastAvailableTime().getTotalMilliseconds();
            return convertMediaTimeToUTCMillis(mediaTime);
        }

        return getLastAvailableTime().getTotalMilliseconds();
    }

    /**
     * Adds the manifest availability start to the media time, for example start 1,000,000 and
     * media 5000 give 1,005,000, refreshing the cached start whenever the session can be read.
     */
    @Override
    public long convertMediaTimeToUTCMillis(final long mediaTimeMillis) {
        checkUTCSupport();

        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                mCachedAvailabilityStartTimeMillis = contentSession.getContext().getManifest()
                        .getAvailabilityStartTimeMillis();
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }
        }

        return mCachedAvailabilityStartTimeMillis + mediaTimeMillis;
    }

    /**
     * Asks the selected video stream to map the media time, returning the last successful mapping
     * when the session is null or rebuilding, even if that mapping was for a different media time.
     */
    private long convertMediaTimeToEncodeTimeUTCMillis(final long mediaTimeMillis) {
        checkUTCSupport();

        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                final ContentSessionContext contentSessionContext = contentSession.getContext();
                mCachedEncodeTimeMillis = contentSessionContext.getStreamSelections().getVideoStream()
                        .getEncodeTimeMillis(mediaTimeMillis);
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Using cached encodeTimeMillis.");
            }
        }

        return mCachedEncodeTimeMillis;
    }

    /**
     * Inverse of convertMediaTimeToUTCMillis, for example UTC 1,005,000 with start 1,000,000 gives
     * 5000. It does not run checkUTCSupport itself; its callers do.
     */
    private long convertUTCMillisToMediaTime(final long utcMillis) {
        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                mCachedAvailabilityStartTimeMillis = contentSession.getContext().getManifest()
                        .getAvailabilityStartTimeMillis();
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }
        }

        // Never return a media time before the start of the timeline.
        return Math.max(utcMillis - mCachedAvailabilityStartTimeMillis, 0);
    }

    /**
     * Returns the cached position while restarting, seeking or engine-less. When the engine exists
     * but is not Playing, it reads the content session's play position. Otherwise it reads the
     * engine. Positions read from a live source are clamped to at least zero and cached.
     */
    @Nonnull
    private TimeSpan getCurrentPositionAsTimeSpan() {
        if (isRestarting() || mIsSeeking || mPlaybackSession.getPlaybackEngine() == null) {
            return mCachedPosition.get();
        }

        /*
         * When the playback engine is not in Playing state, use the content session's play position
         * instead of the engine's current position.
         */
        if (mPlaybackSession.getPlaybackEngine().getPlaybackState() != PlaybackState.Playing) {
            try {
                final ContentSession contentSession = mPlaybackSession.getContentSession();
                if (contentSession != null) {
                    final TimeSpan positionWhenNotPlaying = new TimeSpan(
                            Math.max(0, contentSession.getContext().getState().getPlayPositionInNanos()));
                    // Cache the latest known position when not playing to return it back in time of a restart.
                    mCachedPosition.set(positionWhenNotPlaying);
                }
            } catch (IllegalStateException e) {
                DLog.warnf("Cannot fetch play position from content session %s", e);
            }
            // Returned even when the session read failed, so a paused player still reports the
            // last known position.
            return mCachedPosition.get();
        }

        final TimeSpan position = new TimeSpan(
                Math.max(0, mPlaybackSession.getPlaybackEngine().getCurrentPositionInNanos()));
        mCachedPosition.set(position);
        return position;
    }

    /**
     * Duration in milliseconds, reporting a negative duration as MAX_VALUE so callers never see a
     * negative length.
     */
    @Override
    public long getDuration() {
        final long contentDuration = getContentDuration().getTotalMilliseconds();

        return contentDuration < 0 ? TimeSpan.MAX_VALUE.getTotalMilliseconds() : contentDuration;
    }


    /**
     * Returns EMPTY_PLAYER_STATS unless an engine exists, no restart is running and the content
     * session is present, active and has a protocol. Otherwise it combines renderer data with
     * front and back buffer lists.
     */
    @Nonnull
    @Override
    public PlayerStatistics getPlayerStatistics() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (isRestarting() || playbackEngine == null || mPlaybackSession.getContentSession() == null
                || !mPlaybackSession.getContentSession().isActive()
                || mPlaybackSession.getContentSession().getProtocol() == null) {
            return PlayerStatistics.EMPTY_PLAYER_STATS;
        }

        return new PlayerStatistics(
                playbackEngine.getRendererPerformanceData(),
                getContentBufferStats(Buffer.Position.Front),
                getContentBufferStats(Buffer.Position.Back));
    }

    /**
     * Builds one Buffer entry for video and one for audio. Front size is the distance from the
     * current position to the last available position, for example 40 s and 30 s give 10000 ms.
     * Back size is the distance from the first available position to the current one.
     */
    @Nonnull
    private List<Buffer> getContentBufferStats(@Nonnull final Buffer.Position position) {
        final PlaybackSessionProtocol protocol = mPlaybackSession.getContentSession().getProtocol();
        final TimeSpan currentPosition = getCurrentPositionAsTimeSpan();

        final ImmutableList.Builder<Buffer> bufferListBuilder = new ImmutableList.Builder<Buffer>();

        try {
            for (final StreamType streamType : StreamType.values()) {
                if (streamType != StreamType.VIDEO && streamType != StreamType.AUDIO) {
                    // We are only interested in audio and video buffer stats.
                    continue;
                }

                final Buffer.Builder bufferBuilder = new Buffer.Builder();

                final Buffer.Type bufferType = (streamType == StreamType.VIDEO ? Buffer.Type.Video : Buffer.Type.Audio);
                bufferBuilder.type(bufferType);

                if (position == Buffer.Position.Front) {
                    final long lastAvailableNanos = protocol.getLastAvailablePositionInNanos(streamType);
                    // Math.abs keeps the size non-negative even when the position is past the last
                    // available point.
                    final long availableMillis = TimeUnit.NANOSECONDS.toMillis(Math.abs(lastAvailableNanos - currentPosition.getTotalNanoSeconds()));
                    bufferBuilder.timeAvailable(availableMillis);
                    bufferBuilder.timeCapacity(protocol.getMaxFrontBufferSizeInMillis());
                } else {
                    final long firstAvailableNanos = protocol.getFirstAvailablePositionInNanos(streamType);
                    final long availableMillis = TimeUnit.NANOSECONDS.toMillis(Math.abs(currentPosition.getTotalNanoSeconds() - firstAvailableNanos));
                    bufferBuilder.timeAvailable(availableMillis);
                    bufferBuilder.timeCapacity(protocol.getMaxBackBufferSizeInMillis());
                }

                bufferListBuilder.add(bufferBuilder.build());
            }
        } catch (final IllegalStateException | IndexOutOfBoundsException e) {
            DLog.warnf("Could not read content buffer stats: %s", e);
        }

        return bufferListBuilder.build();
    }

    public DiagnosticsController getDiagnosticController() {
        return mDiagnosticController;
    }

    /**
     * Clamps the target to [0, last seekable position], for example 90000 with a limit of 60000
     * becomes 60000 and -100 becomes 0. It caches the target and marks seeking before handing it
     * to the engine.
     */
    @Override
    public void seekTo(final long positionMilliseconds) {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Seek call after Terminate for %s", this);
            return;
        }

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine == null) {
            DLog.warnf("Ignoring Seek call because video playback engine is null.");
            return;
        }

        final TimeSpan timeSpan = TimeSpan.fromMilliseconds(
                clampClosed(positionMilliseconds, 0, getLastSeekablePosition().getTotalMilliseconds()));

        // Cache and seeking flag are set before the engine call so that position reads made during
        // the seek return the target.
        mCachedPosition.set(timeSpan);
        mIsSeeking = true;

        DLog.logf("Seek %s to position: %s millis, adjusted to %s millis", this, positionMilliseconds, timeSpan.getTotalMilliseconds());

        playbackEngine.seekTo(timeSpan);
    }

    /**
     * Needs a content session context from this call or an earlier one; otherwise it throws
     * IllegalStateException. The UTC value is converted to non-negative media time and passed to
     * seekTo, which clamps it.
     */
    @Override
    public void seekToUTC(final long positionMillisecondsUTC) {
        checkUTCSupport();

        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        checkState(mCachedContentSessionContext != null, "must not call seekToUTC before player is active");

        final long mediaTime = convertUTCMillisToMediaTime(positionMillisecondsUTC);
        seekTo(mediaTime);
    }

    /**
     * Maps an encode timestamp to media time through the selected video stream of the current or
     * cached context, then seeks there.
     */
    @Override
    public void seekToUTCEncodeTime(final long encodeTimestampMillis) {
        checkUTCSupport();

        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        checkState(mCachedContentSessionContext != null, "must not call seekToUTCEncodeTime before player is active");

        final long mediaTime = mCachedContentSessionContext.getStreamSelections().getVideoStream()
                .getMediaTimeFromEncodeTimeMillis(encodeTimestampMillis);

        if (mediaTime == -1L) {
            // -1 marks a position that is not available on the timeline.
            DLog.warnf("Ignoring seekToUTCEncodeTime because an unavailable position was provided");
            return;
        }

        seekTo(mediaTime);
    }

    /**
     * Throws IllegalStateException before prepareAsync or for non-live content, so every UTC entry
     * point that calls it is live-only.
     */
    private void checkUTCSupport() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();

        Preconditions.checkState(videoSpecification != null, "UTC functions are not supported before prepareAsync");
        Preconditions.checkState(videoSpecification.isLiveStream(), "UTC functions are supported for live only");
    }

    /**
     * Updates beta status from the title of the stored specification; it does nothing while no
     * specification is stored.
     */
    private void onVideoSpecificationChanged() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        if (videoSpecification != null) {
            BetaConfig.getInstance().updateBetaStatusBasedOnCurrentlyPlayingVCID(videoSpecification.getTitleId());
        }
    }

    /**
     * Releases the Wi-Fi lock even when no engine exists, then pauses the engine if there is one.
     */
    @Override
    public void pause() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Pause call after Terminate for %s", this);
            return;
        }

        DLog.logf("Pause %s", this);

        releaseWifiLockIfNecessary();

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            playbackEngine.pause();
        }
    }

    /**
     * Acquires the Wi-Fi lock before resuming the engine; without an engine, only the lock is
     * taken.
     */
    @Override
    public void start() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring Start call after Terminate for %s", this);
            return;
        }

        DLog.logf("Start %s", this);

        acquireWifiLockIfNecessary();

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            playbackEngine.resume();
        }
    }

    /**
     * Restarts playback at the current position (UTC for live, media time otherwise) with a new
     * track, language or format. When isLanguageId is true, audioTrackId is treated as a language.
     * A format counts as changed only if it differs from the current one.
     */
    @Override
    public void changeAudio(
            @Nullable final String audioTrackId,
            @Nullable final AudioFormat audioFormat,
            @Nullable final String audioLanguage,
            final boolean isLanguageId) {
        checkArgument(audioTrackId != null || audioFormat != null,
                "audioTrackId or audioFormat must be non-null.");

        final VideoSpecification videoSpecification = mVideoSpecification.get();
        Preconditions.checkState(videoSpecification != null,
                "Cannot call changeAudio before invoking prepareAsync");

        final TimeSpan playbackPosition = videoSpecification.isLiveStream()
                ? TimeSpan.fromMilliseconds(getCurrentPositionUTC())
                : getCurrentPositionAsTimeSpan();

        getAndStashCurrentVideoRegion();

        final VideoSpecification.Builder videoSpecBuilder = VideoSpecification.newBuilder(videoSpecification)
                .setStartTime(playbackPosition)
                .setVideoRegion(mVideoRegion);

        final boolean audioTrackIdChanged;
        if (audioTrackId != null) {
            audioTrackIdChanged = true;

            if (isLanguageId) {
                videoSpecBuilder.setAudioLanguage(audioTrackId);
            } else {
                videoSpecBuilder.setAudioTrackIds(ImmutableList.of(audioTrackId))
                        .setPrimaryAudioTrackId(audioTrackId);
            }
        } else {
            audioTrackIdChanged = false;
        }

        final boolean audioFormatChanged;
        if (audioFormat != null && !audioFormat.equals(videoSpecification.getAudioFormat())) {
            videoSpecBuilder.setAudioFormat(audioFormat);
            audioFormatChanged = true;
        } else {
            audioFormatChanged = false;
        }

        // Restart event types: 0 track change, 8 format change, 11 track and format change
        final int playerRestartEventType;
        // URLs are looked up only for a format-only change and remain null otherwise or when no
        // content session exists.
        AudioVideoUrls audioVideoUrls = null;
        if (audioTrackIdChanged) {
            playerRestartEventType = audioFormatChanged ? PlaybackRestartEvent.TYPE_AUDIO_TRACK_AND_AUDIO_FORMAT_CHANGE : PlaybackRestartEvent.TYPE_AUDIO_TRACK_CHANGE;
        } else if (audioFormatChanged) {
            playerRestartEventType = PlaybackRestartEvent.TYPE_AUDIO_FORMAT_CHANGE;

            if (mPlaybackSession.getContentSession() != null) {
                audioVideoUrls = mPlaybackSession.getContentSession().getAudioVideoUrls();
            }
        } else {
            // Reached when only a format was given and it equals the current format; it fails
            // weakly and skips the restart.
            Preconditions2.failWeakly("Audio restart event sent when neither audio track nor audio format changed.");
            return;
        }

        final PlaybackRestartEvent restartEvent = PlaybackRestartEvent
                .newAudioChangeEvent(playerRestartEventType, audioLanguage, audioVideoUrls);

        restart(videoSpecBuilder.build(), restartEvent);
    }

    @Override
    public void manuallyTriggerFailover(@Nonnull final FailoverType failoverType) {
        mOriginFailoverTestingManager.manuallyTriggerFailover(failoverType, mPlaybackSession);
    }

    /**
     * Chooses the restart position by event type. Origin failover with a positive restart time
     * uses UTC now or that time, depending on config. Key rotation always uses the event's restart
     * time. Every other case uses the live-aware current position.
     */
    @Override
    public void restart(final @Nonnull PlaybackRestartEvent playbackRestartEvent) {
        checkNotNull(playbackRestartEvent, "playbackRestartEvent");

        final int restartEventType = playbackRestartEvent.getType();
        final TimeSpan playbackPosition;
        switch (restartEventType) {
            case PlaybackRestartEvent.TYPE_LIVE_ORIGIN_FAILOVER:
                if (playbackRestartEvent.getRestartTimeMillis() > 0) {
                    playbackPosition = mPlayerRestartConfig.isUTCBasedRestartEnabled()
                            ? TimeSpan.fromMilliseconds(getCurrentPositionUTC())
                            : TimeSpan.fromMilliseconds(playbackRestartEvent.getRestartTimeMillis());
                } else {
                    playbackPosition = getLiveAwareCurrentPositionAsTimeSpan();
                }
                break;
            case PlaybackRestartEvent.TYPE_LIVE_KEY_ROTATION:
                playbackPosition = TimeSpan.fromMilliseconds(playbackRestartEvent.getRestartTimeMillis());
                break;
            default:
                playbackPosition = getLiveAwareCurrentPositionAsTimeSpan();
        }

        getAndStashCurrentVideoRegion();

        final VideoSpecification restartVideoSpec =
                VideoSpecification.newBuilder(mVideoSpecification.get())
                        .setStartTime(playbackPosition)
                        .setVideoRegion(mVideoRegion).build();

        // Example: restart time 65000 with current position 60000 waits 5000 ms, capped by the
        // configured maximum; a restart time already passed waits 0.
        if (playbackRestartEvent.getType() == PlaybackRestartEvent.TYPE_LIVE_KEY_ROTATION) {
            // Delay the restart until the restart time is reached, capped by the configured maximum delay
            final long currentPosition = getCurrentPosition();
            final long restartMillisTime = Math.min(
                    Math.max(0L, playbackRestartEvent.getRestartTimeMillis() - currentPosition),
                    LiveKeyRotationConfig.getInstance().getMaxLiveKeyRotationRestartDelayMillis());
            // A fresh Timer per key rotation; the task cancels it after running so its thread can
            // end, and the restart then runs on that timer thread.
            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    restart(restartVideoSpec, playbackRestartEvent);
                    t.cancel();
                }
            }, restartMillisTime);
        } else {
            restart(restartVideoSpec, playbackRestartEvent);
        }
    }

    /**
     * Copies the engine's current region into mVideoRegion, leaving the previous value when no
     * engine exists.
     */
    private void getAndStashCurrentVideoRegion() {
        VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            mVideoRegion = playbackEngine.getVideoRegion();
        }
    }

    /**
     * Evicts cached content for origin-failover and health-service restarts before the restart
     * guard, so eviction happens even if the restart is then skipped.
     */
    private void restart(final @Nonnull VideoSpecification videoSpec, final @Nonnull PlaybackRestartEvent playbackRestartEvent) {
        final VideoSpecification currentVideoSpecification = mVideoSpecification.get();
        if (playbackRestartEvent.getType() == PlaybackRestartEvent.TYPE_LIVE_ORIGIN_FAILOVER || playbackRestartEvent.getType() == PlaybackRestartEvent.TYPE_LIVE_HEALTH_SERVICE_RESTART) {
            if (currentVideoSpecification != null) {
                mPlaybackSession.getCacheManager().evict(currentVideoSpecification, "CacheEvictionLiveOriginFailover", null);
            }
        }

        // When a restart is already running, this one is dropped unless it asks to override and
        // its content session UUID has not restarted yet. A null UUID with override set passes the
        // guard. The first restart always proceeds and sets the flag.
        if (mIsRestarting.getAndSet(true) && (!playbackRestartEvent.shouldOverridePreviousRestart() ||
                mRestartingContentSessionUUIDs.contains(playbackRestartEvent.getContentSessionUUID()))) {
            return;
        }

        // The session restarts before the stored specification is replaced; reportRestartPMET then
        // reads the new specification.
        mPlaybackSession.restart(videoSpec, playbackRestartEvent);

        mVideoSpecification.set(videoSpec);
        onVideoSpecificationChanged();

        if (playbackRestartEvent.getContentSessionUUID() != null) {
            mRestartingContentSessionUUIDs.add(playbackRestartEvent.getContentSessionUUID());
        }

        reportRestartPMET(playbackRestartEvent);
        reportRestartQos(playbackRestartEvent);
    }

    /**
     * With pivots enabled, it reports type, live or on-demand pivot, CDN, origin and title, and
     * does nothing if no specification is stored. Otherwise it sends a simple counter tagged with
     * the type string and logs any failure.
     */
    private void reportRestartPMET(final @Nonnull PlaybackRestartEvent playbackRestartEvent) {
        if (mPlayerRestartConfig.isPlayerRestartPmetReportingPivotsEnabled()) {
            final VideoSpecification videoSpecification = mVideoSpecification.get();
            if (videoSpecification != null) {
                mPlaybackPmetMetricReporter.reportPlayerRestartEvent(
                        playbackRestartEvent.toReportableString(),
                        videoSpecification.isLiveStream() ? ContentTypePivot.LIVE : ContentTypePivot.VOD,
                        getCurrentCdn(),
                        getCurrentOrigin(),
                        videoSpecification.getTitleId());
            }
        } else {
            try {
                DLog.warnf("PMET reporting: counterName %s, Type [%s, %s]", PLAYER_RESTART_COUNTER_NAME,
                        "Counter", playbackRestartEvent.getTypeString());
                mEventReporter.getPMETEventReporter().reportCounterMetric(new SimpleCounterMetric(
                        PLAYER_RESTART_COUNTER_NAME,
                        ImmutableList.of("Counter", playbackRestartEvent.getTypeString())));
            } catch (final Exception e) {
                DLog.exceptionf(e, "failed to report restart to PMET");
            }
        }
    }

    /**
     * Reports the restart type with timing details and language; any exception is logged and
     * swallowed so reporting cannot escape from restart.
     */
    private void reportRestartQos(final @Nonnull PlaybackRestartEvent playbackRestartEvent) {
        try {
            final PlaybackEventReporter playbackEventReporter = mEventReporter.getPlaybackReporter();
            final String details = String.format("timeBeforeRestartMillis: %s restartTimeMillis: %s, note: %s",
                    playbackRestartEvent.getTimeBeforeRestartMillis(),
                    playbackRestartEvent.getRestartTimeMillis(),
                    playbackRestartEvent.getMessage());

            playbackEventReporter.reportMetric(QOSEventName.PlaybackSession.toString(),
                    playbackRestartEvent.getTypeString(),
                    null,                       // PlaybackSession has no subType
                    details,
                    playbackRestartEvent.getLanguageCode());
        } catch (final Exception e) {
            DLog.exceptionf(e, "failed to report restart to QoS");
        }
    }

    /**
     * Uses UTC milliseconds only when UTC-based restart is enabled and the stored specification is
     * live; otherwise it uses media time.
     */
    @Nonnull
    private TimeSpan getLiveAwareCurrentPositionAsTimeSpan() {
        if (mPlayerRestartConfig.isUTCBasedRestartEnabled() && mVideoSpecification.get() != null
                && mVideoSpecification.get().isLiveStream()) {
            return TimeSpan.fromMilliseconds(getCurrentPositionUTC());
        }

        return getCurrentPositionAsTimeSpan();
    }

    /**
     * Returns the first stored audio track id, or absent for an empty list; it reads the stored
     * specification without a null check.
     */
    @Nonnull
    @Override
    public Optional<String> getAudioTrackId() {
        final List<String> audioTrackIds = mVideoSpecification.get().getAudioTrackIds();
        return audioTrackIds.size() == 0 ? Optional.<String>absent() : Optional.of(audioTrackIds.get(0));
    }

    /**
     * Gets the language of the currently selected audio stream, falling back to the cached value
     * while the content session is unavailable.
     */
    @Nonnull
    @Override
    public Optional<String> getLanguage() {
        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        // Skipped during a restart so that a half-built session does not overwrite the cache; a
        // null language is cached as absent.
        if (!isRestarting() && contentSession != null) {
            try {
                final ContentSessionContext contentSessionContext = contentSession.getContext();
                final String language = contentSessionContext.getStreamSelections().getAudioStream().getLanguage();
                // Update the cached value if it's fetched successfully.
                mCachedLanguage.set(Optional.fromNullable(language));
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Using cached language.");
            }
        }

        return mCachedLanguage.get();
    }

    /**
     * Passes the quality to the content session; when it is null or rebuilding, the request is
     * dropped, not queued.
     */
    @Override
    public void changeMediaQuality(final MediaQuality newQuality) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setMediaQuality(newQuality);
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Skip changeMediaQuality.");
            }
        }
    }

    @Override
    public void changeMaxResolution(final VideoResolution.ResolutionBand newBand) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setMaxResolution(newBand);
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Skip changeMaxResolution.");
            }
        }
    }

    @Override
    public void setRestrictPlaybackToBufferedContent(final boolean restrict) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setPlaybackRestrictedToBufferedContent(restrict);
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Skip setRestrictPlaybackToBufferedContent.");
            }
        }
    }

    /**
     * Passes the flag to the content session as given; like the other setters here, it is dropped
     * when the session is null or rebuilding.
     */
    @Override
    public void setWANStreamingStatus(final boolean isWiFiStreaming) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                contentSession.setWANStreamingStatus(isWiFiStreaming);
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Skip setWANStreamingStatus.");
            }
        }
    }

    /**
     * tryZoom is false when the requested or current level is INVISIBLE. The new level is
     * remembered only if an engine exists and accepts it, and a PlaybackException becomes a fatal
     * error event carrying the current consumption id.
     */
    @Override
    public void setZoomLevel(final PlaybackZoomLevel playbackZoomLevel) {
        DLog.logf("Set zoom level %s %s", playbackZoomLevel, this);

        try {
            final boolean tryZoom = (playbackZoomLevel != PlaybackZoomLevel.INVISIBLE && mZoomLevel != PlaybackZoomLevel.INVISIBLE);
            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            if (playbackEngine != null) {
                playbackEngine.setZoomLevel(playbackZoomLevel, tryZoom);
                mZoomLevel = playbackZoomLevel;
            }
        } catch (final PlaybackException e) {
            mClientEventAdapter.handleErrorEvent(new FatalPlaybackErrorEvent(TimeSpan.now(), e, getConsumptionId()));
        }
    }

    /**
     * Fires the base started notification with the session's data source; public so that
     * collaborators can trigger base-class notifications.
     */
    public void notifyStartedHelper() {
        notifyStarted(mPlaybackSession.getDataSource());
    }

    public void notifyErrorHelper(final MediaErrorCode errorCode) {
        notifyError(errorCode);
    }

    public void notifyCompletedHelper() {
        notifyCompleted();
    }

    @Nonnull
    public SmoothStreamingVideoPresentationEventReporter getEventReporter() {
        return mEventReporter;
    }

    /**
     * Reads the duration only from an active session outside a restart; otherwise the cached
     * value, initially MAX_VALUE, is returned.
     */
    private TimeSpan getContentDuration() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (!isRestarting() && contentSession != null && contentSession.isActive()) {
            try {
                final ContentSessionContext contentSessionContext = contentSession.getContext();
                final TimeSpan duration = contentSessionContext.getDuration();
                mCachedContentDuration.set(duration);
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Using cached contentDuration.");
            }
        }
        return mCachedContentDuration.get();
    }

    boolean isRestarting() {
        return mIsRestarting.get();
    }

    /**
     * Same caching pattern as getContentDuration, computed through the timeline helper; it sets
     * the upper bound used by seekTo.
     */
    TimeSpan getLastSeekablePosition() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (!isRestarting() && contentSession != null && contentSession.isActive()) {
            try {
                final TimeSpan lastSeekablePosition = mTimelineUtils.getLastSeekablePosition(contentSession);
                mCachedLastSeekablePosition.set(lastSeekablePosition);
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Using cached lastSeekablePosition.");
            }
        }
        return mCachedLastSeekablePosition.get();
    }

    @Override
    public void scaleVolume(final float multiplier) {
        VideoPlaybackEngine engine = mPlaybackSession.getPlaybackEngine();
        if (engine != null) {
            engine.setVolume(multiplier);
        }
    }

    /**
     * Caches the engine's answer whenever an engine exists, so the last answer is still returned
     * while the engine is gone. It throws IllegalStateException if no engine has ever been seen.
     */
    @Override
    public boolean isStreamingSubtitlesSupported() {
        VideoPlaybackEngine engine = mPlaybackSession.getPlaybackEngine();
        if (engine != null) {
            mCachedIsStreamingSubtitlesSupported = Optional.of(engine.getSubtitlesEngine().isStreamingSubtitlesSupported());
        }
        checkState(mCachedIsStreamingSubtitlesSupported.isPresent(),
                "must not call isStreamingSubtitlesSupported before player is active");

        return mCachedIsStreamingSubtitlesSupported.get();
    }

    /**
     * Cached the same way as subtitle support; throws IllegalStateException until an engine has
     * supplied the set once.
     */
    @Override
    public Set<String> getAvailableSubtitleLanguageCodes() {
        VideoPlaybackEngine engine = mPlaybackSession.getPlaybackEngine();
        if (engine != null) {
            mCachedAvailableSubtitleLanguageCodes = Optional.of(engine.getSubtitlesEngine().getAvailableSubtitleLanguageCodes());
        }
        checkState(mCachedAvailableSubtitleLanguageCodes.isPresent(),
                "must not call getAvailableSubtitleLanguageCodes before player is active");

        return mCachedAvailableSubtitleLanguageCodes.get();
    }

    @Override
    public void startSubtitleDownload(String language) {
        VideoPlaybackEngine engine = mPlaybackSession.getPlaybackEngine();
        if (engine != null) {
            engine.getSubtitlesEngine().startDownload();
        }
    }

    @Override
    public void stopSubtitleDownload() {
        VideoPlaybackEngine engine = mPlaybackSession.getPlaybackEngine();
        if (engine != null) {
            engine.getSubtitlesEngine().stopDownload();
        }
    }

    @Override
    public void registerSubtitleListener(@Nonnull final SubtitlesListener subtitlesListener) {
        checkNotNull(subtitlesListener, "subtitlesListener");
        VideoPlaybackEngine engine = mPlaybackSession.getPlaybackEngine();
        if (engine != null) {
            engine.getSubtitlesEngine().registerListener(subtitlesListener);
        }
    }

    @Override
    public void deregisterSubtitleListener(@Nonnull final SubtitlesListener subtitlesListener) {
        checkNotNull(subtitlesListener, "subtitlesListener");
        VideoPlaybackEngine engine = mPlaybackSession.getPlaybackEngine();
        if (engine != null) {
            engine.getSubtitlesEngine().deregisterListener(subtitlesListener);
        }
    }

    @Override
    public void onSubtitlesCallbackComplete() {
        VideoPlaybackEngine engine = mPlaybackSession.getPlaybackEngine();
        if (engine != null) {
            engine.getSubtitlesEngine().onCallbackComplete();
        }
    }

    /**
     * Caches the session's languages on success; throws IllegalStateException until one successful
     * read has happened.
     */
    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguages() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailableAudioLanguages = Optional.of(contentSession.getAvailableAudioLanguages());
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Trying to use cached availableAudioLanguages.");
            }
        }

        checkState(mCachedAvailableAudioLanguages.isPresent(), "Cannot call getAvailableAudioLanguages before session is created");

        return mCachedAvailableAudioLanguages.get();
    }

    /**
     * Same restart path as changeAudio for a language-only change, always using an
     * audio-track-change event and keeping the current format.
     */
    @Override
    public void changeAudioLanguage(@Nonnull final String audioLanguage) {
        checkNotNull(audioLanguage, "audioLanguage");

        final  VideoSpecification videoSpecification = mVideoSpecification.get();
        Preconditions.checkState(videoSpecification != null,
                "Cannot call changeAudioLanguage before invoking prepareAsync");

        final TimeSpan playbackPosition = videoSpecification.isLiveStream()
                ? TimeSpan.fromMilliseconds(getCurrentPositionUTC())
                : getCurrentPositionAsTimeSpan();

        getAndStashCurrentVideoRegion();

        final VideoSpecification restartSpec = VideoSpecification.newBuilder(videoSpecification)
                .setAudioLanguage(audioLanguage)
                .setStartTime(playbackPosition)
                .setVideoRegion(mVideoRegion).build();
        final PlaybackRestartEvent restartEvent = PlaybackRestartEvent.newAudioTrackChangeEvent(audioLanguage);
        restart(restartSpec, restartEvent);
    }

    /**
     * A null or empty language from the session is cached as absent; the cached Optional is
     * returned without any precondition.
     */
    @Nonnull
    @Override
    public Optional<String> getCurrentAudioLanguage() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                final String lang = contentSession.getCurrentAudioLanguage();
                mCachedCurrentAudioLanguage = Strings.isNullOrEmpty(lang) ? Optional.<String>absent() : Optional.of(lang);
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Using cached currentAudioLanguage.");
            }
        }

        return mCachedCurrentAudioLanguage;
    }

    /**
     * Any ContentException, IllegalStateException or IndexOutOfBoundsException from the session
     * leaves the cached start in place; the start is 0 before the first successful read.
     */
    @Override
    public long getLiveTimeWindowStartMillis() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedLiveTimeWindowStartTimeMillis = contentSession.getTimeWindowStartMillis();
            } catch (ContentException | IllegalStateException | IndexOutOfBoundsException e) {
                DLog.logf("The content session is under (re)construction. Using cached liveTimeWindowStartTimeMillis.");
            }
        }
        return mCachedLiveTimeWindowStartTimeMillis;
    }

    @Override
    public long getLiveTimeWindowEndMillis() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedLiveTimeWindowEndTimeMillis = contentSession.getTimeWindowEndMillis();
            } catch (ContentException | IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached liveTimeWindowEndTimeMillis.");
            }
        }
        // The window end is never reported before the window start
        return Math.max(getLiveTimeWindowStartMillis(), mCachedLiveTimeWindowEndTimeMillis);
    }

    /**
     * Narrows the shared window duration first, then posts an event with the same millisecond
     * limit.
     */
    @Override
    public void restrictLiveWindowMillis(final long maxLiveWindowDurationMillis) {
        mLiveWindowDuration.restrictWindowDurationMillis(maxLiveWindowDurationMillis);
        mPlaybackEventTransport.postEvent(new LiveTimeWindowRestrictedEvent(maxLiveWindowDurationMillis));
    }

    @Override
    public void setHdrStatus(final boolean hdrStatus) {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.setHdrStatus(hdrStatus);
        }
    }

    /**
     * Throws IllegalPlayerStateException while restarting or without a session, and also turns a
     * NullPointerException from the session into that exception, keeping its message.
     */
    @Nonnull
    @Override
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException {

        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        try {
            if (contentSession != null && !isRestarting()) {
                return contentSession.getAudioTrackMetadataList();
            } else {
                throw new IllegalPlayerStateException("The content session is under (re)construction.");
            }
        } catch (NullPointerException npe) {
            throw new IllegalPlayerStateException(npe.getMessage());
        }

    }

    /**
     * Unlike most getters here, this and the following audio getters have no cached fallback; they
     * throw IllegalPlayerStateException while restarting or when no session exists.
     */
    @Nullable
    @Override
    public TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException {
        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null && !isRestarting()) {
            return contentSession.getTimeShiftPolicy();
        } else {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
    }

    @Nonnull
    @Override
    public ImmutableSet<AudioFormat> getAudioFormatSet() throws IllegalPlayerStateException {

        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null && !isRestarting()) {
            return contentSession.getAudioFormatSet();
        } else {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
    }

    @Nonnull
    @Override
    public AudioFormat getCurrentAudioFormat() throws IllegalPlayerStateException {
        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null && !isRestarting()) {
            return contentSession.getCurrentAudioFormat();
        } else {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
    }

    @Nonnull
    @Override
    public PlaybackMediaEventReporters getAloysiusReporter() {
        return mMediaEventReporters;
    }

    /**
     * Requires the content session to be active as well as present, and no restart in progress.
     */
    @Nonnull
    @Override
    public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null && contentSession.isActive() && !isRestarting()) {
            return contentSession.getProtocol().getVideoConfig();
        } else {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
    }

    /**
     * Only cyclic reporting is paused or resumed; playback itself is not touched.
     */
    @Override
    public void setVideoPlayerInBackground(final boolean playerInBackground) {
        // Pause internal cyclic reporting when player is in background.
        mMediaEventReporters.setCyclicReportingPaused(playerInBackground);
    }

    /**
     * Builds a region from the rules, the display aspect ratio and the screen size, then applies
     * it to the engine. Failure clears mVideoRegion and throws IllegalPlayerStateException; if
     * getVideoConfig itself throws, mVideoRegion is left unchanged.
     */
    @Override
    public void setVideoRegion(@Nonnull final VideoRegionRules videoRegionRules) throws IllegalPlayerStateException {
        checkNotNull(videoRegionRules, "videoRegionRules");
        try {
            float displayAspectRatio = (float) getVideoConfig().getDisplayAspectRatio();
            int screenWidth = mDeviceConfiguration.getScreenWidth();
            int screenHeight = mDeviceConfiguration.getScreenHeight();

            final VideoPlaybackEngine videoPlaybackEngine = mPlaybackSession.getPlaybackEngine();
            final VideoRegionBuilder videoRegionBuilder = VideoRegionBuilder.fromVideoRegionRules(videoRegionRules);
            // The region is built before the engine check, so a missing engine still forces the
            // stored region to null.
            mVideoRegion = videoRegionBuilder.build(displayAspectRatio, screenWidth, screenHeight);
            if (videoPlaybackEngine == null) {
                mVideoRegion = null;
                DLog.errorf("Unable to retrieve video playback engine, cannot set video region.");
                throw new IllegalPlayerStateException("Unable to retrieve video playback engine, cannot set video region.");
            } else {
                DLog.warnf("Setting VideoRegion to %s", mVideoRegion);
                videoPlaybackEngine.setVideoRegion(mVideoRegion);
            }
        } catch (IllegalStateException ise) {
            mVideoRegion = null;
            DLog.exceptionf(ise, "Error setting the video region");
            throw new IllegalPlayerStateException(ise.getMessage());
        }
    }

    @Nonnull
    @Override
    public VideoRegion getVideoRegion() throws IllegalPlayerStateException {
        final VideoPlaybackEngine videoPlaybackEngine = mPlaybackSession.getPlaybackEngine();
        if (videoPlaybackEngine == null) {
            throw new IllegalPlayerStateException("Unable to get video region, playback engine is not available");
        }
        return videoPlaybackEngine.getVideoRegion();
    }

    @Override
    public void setFailoverZigZagSpeed(final int failoverZigZagSpeed) {
        mOriginFailoverTestingManager.setFailoverZigZagSpeed(failoverZigZagSpeed, mPlaybackSession);
    }

    @Nonnull
    @Override
    public VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException {
        VideoPlaybackEngine videoPlaybackEngine = mPlaybackSession.getPlaybackEngine();
        if (videoPlaybackEngine == null) {
            throw new IllegalPlayerStateException("Unable to get video playback engine.");
        }
        return videoPlaybackEngine;
    }

    /**
     * Null when there is no content session or no URL selector; otherwise the CDN name of the
     * current URL.
     */
    @Nullable
    @Override
    public String getCurrentCdn() {
        if (mPlaybackSession.getContentSession() != null && mPlaybackSession.getContentSession().getContentUrlSelector() != null) {
            return mPlaybackSession.getContentSession().getContentUrlSelector().getCurrentContentUrl().getCdnName();
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public String getCurrentOrigin() {
        if (mPlaybackSession.getContentSession() != null && mPlaybackSession.getContentSession().getContentUrlSelector() != null) {
            return mPlaybackSession.getContentSession().getContentUrlSelector().getCurrentContentUrl().getOrigin();
        } else {
            return null;
        }
    }

    /**
     * Returns absent for non-live content. Otherwise it builds event info from the current URL's
     * duration and start. A start of 0 or less falls back to the manifest start converted to UTC,
     * for example manifest start 10000 ms with availability start A gives A + 10000.
     */
    @Override
    public Optional<LiveEventInfo> getLiveEventInfo() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        if (!ContentType.isLive(videoSpecification.getContentType())) {
            // Return empty when the content is not live.
            return Optional.absent();
        }

        @Nullable
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (IllegalStateException ise) {
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        final ContentSessionContext contentSessionContext = mCachedContentSessionContext;
        // Without any context ever cached, the previous result is returned, which is absent if
        // none was built.
        if (contentSessionContext == null) {
            // Return the cached value when no content session context is available.
            return mCachedLiveEventInfo;
        }

        final ContentUrl contentUrl = contentSessionContext.getContentUrlSelector().getCurrentContentUrl();
        long eventStartTimeUtcMillis = contentUrl.getStartUtcMillis() > 0
                ? contentUrl.getStartUtcMillis()
                : convertMediaTimeToUTCMillis(mCachedContentSessionContext.getManifest().getManifestStartTime().getTotalMilliseconds());

        mCachedLiveEventInfo = Optional.of(LiveEventInfo.newLiveEventInfo(
                contentUrl.getDurationMillis(),
                eventStartTimeUtcMillis,
                videoSpecification.getLiveLookBackMillis(),
                PlaybackDebugOverride.getInstance(),
                mCachedContentSessionContext.getManifest().isDynamic()));

        return mCachedLiveEventInfo;
    }

    @Nonnull
    @Override
    public PlaybackZoomLevel getZoomLevel() {
        return mZoomLevel;
    }

    /**
     * RendererCapabilities.NONE stands in when no engine exists, so callers always get a non-null
     * value.
     */
    @Nonnull
    @Override
    public RendererCapabilities getRendererCapabilities() {
        VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            return playbackEngine.getRendererCapabilities();
        }
        return RendererCapabilities.NONE;
    }

    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return this;
    }

    /**
     * Used in every lifecycle log line, so it must work before prepareAsync, when no specification
     * is stored.
     */
    @Override
    public String toString() {

        final VideoSpecification videoSpecification = mVideoSpecification.get();

        final String content = videoSpecification != null ?
                videoSpecification.toString() :
                "(Unspecified content)";

        return String.format("[SmoothStreamingVideoPlayer for %s]", content);
    }

    /**
     * Clears the seeking flag and, when content is not fully downloaded from position 0, creates a
     * new Wi-Fi lock without acquiring it; start or setRenderingSettings acquire it later. It
     * expects a content session to exist at this point.
     */
    public void onPrepared() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring OnPrepared call after Terminate for %s", this);
            return;
        }

        mIsSeeking = false;

        if (!mPlaybackSession.getContentSession().isFullyDownloadedFromNanos(0)) {
            mWifiLock.set(mPowerLockFactory.newWifiLock(WIFI_LOCK_NAME));
        }

        // Fetch the language so that it gets cached
        getLanguage();
    }

    /**
     * Both lock helpers act on whichever lock onPrepared stored last and do nothing when none
     * exists.
     */
    private void acquireWifiLockIfNecessary() {
        final PowerManagementLock wifiLock = mWifiLock.get();
        if (wifiLock != null) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLockIfNecessary() {
        final PowerManagementLock wifiLock = mWifiLock.get();
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    /**
     * Ends the seek window, so position reads return to the engine or content session.
     */
    public void onSeekEnd() {
        mIsSeeking = false;
    }

    public void onRestartBegin() {
        mIsRestarting.set(true);
    }

    /**
     * A failed restart leaves the restarting flag set, so cached values keep being served until a
     * later restart ends successfully.
     */
    public void onRestartEnd(final boolean succeeded) {
        if (succeeded) {
            mIsRestarting.set(false);
        }
    }

    /**
     * A buffering error on a download marked DOWNLOADED means files are missing, so it posts a
     * fatal FILE_MISSING error. Otherwise it reports no data connection, restricted download
     * playback or restricted streaming playback, checked in that order.
     */
    public void onContentBufferingError(
            @Nonnull final MediaException initialException,
            @Nonnull final MediaInternalErrorCode mediaError) {
        checkNotNull(initialException, "initialException");
        checkNotNull(mediaError, "errorCode");

        @Nullable
        final UserDownload download = mPlaybackSession.getDownload();

        if (download != null && download.getState() == UserDownloadState.DOWNLOADED) {
            /*
             * If the download's status is DOWNLOADED but content buffering has started, that means the backing files
             * were partially deleted.
             */
            final ContentException contentError = new ContentException(
                    ContentException.ContentError.FILE_MISSING,
                    "Download info indicated fully downloaded content, but not all content is present on disk "
                            + "(encountered buffering before end of content).");
            mPlaybackEventTransport.postEvent(new FatalPlaybackErrorEvent(
                    getCurrentPositionAsTimeSpan(),
                    contentError,
                    initialException.getMessage(),
                    getConsumptionId()));
        } else {
            if (mediaError == PlaybackException.PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION) {
                notifyErrorHelper(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE);
            } else if (download != null) {
                notifyErrorHelper(StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
            } else {
                notifyErrorHelper(StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
            }
        }
    }

    /**
     * Null when no content session exists, which fatal error events accept.
     */
    @Nullable
    private String getConsumptionId() {
        @Nullable final ContentSession contentSession = mPlaybackSession.getContentSession();
        return contentSession != null ?
                contentSession.getConsumptionId() :
                null;
    }

    /**
     * Clamps x into [min, max], for example clamp(-5, 0, 3000) is 0 and clamp(5000, 0, 3000) is
     * 3000. If max is below min, the result is max, because the upper bound is applied last.
     */
    private long clampClosed(final long x, final long min, final long max) {
        long result = x;

        if (result < min) {
            result = min;
        }

        if (result > max) {
            result = max;
        }
        return result;
    }

}
