/*
 * Wraps one PlaybackSession behind media-player-style controls (prepare, start, pause, seek,
 * terminate) and queries for position, duration, buffer, languages, subtitles and the live window.
 * Most queries read the content session or playback engine and copy the answer into a cached
 * field. They fall back to that cache when the session is missing, restarting, or throws
 * IllegalStateException while being rebuilt. Restarts flow from restart(PlaybackRestartEvent),
 * changeAudio and changeAudioLanguage into one private restart that admits a single restart at a
 * time, until the session reports onRestartEnd(true). prepareAsync must run first, because the UTC
 * helpers, getBufferPosition and the audio-change methods need the stored VideoSpecification;
 * after terminatePlayback most control calls are ignored.
 */
package com.amazon.avod.playback.smoothstream;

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
import com.amazon.avod.media.VideoResolution.ResolutionBand;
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
import com.amazon.avod.playback.PlaybackException.PlaybackError;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.PlaybackRestartEvent;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.config.DeviceRebootErrorConfig;
import com.amazon.avod.playback.config.EventAdapterConfig;
import com.amazon.avod.playback.session.EventAdapter;
import com.amazon.avod.playback.config.LiveKeyRotationConfig;
import com.amazon.avod.playback.config.PlaybackDebugOverride;
import com.amazon.avod.playback.config.PlayerRestartConfig;
import com.amazon.avod.playback.event.LiveTimeWindowRestrictedEvent;
import com.amazon.avod.playback.event.PlaybackLaunchedEvent;
import com.amazon.avod.playback.event.playback.FatalPlaybackErrorEvent;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.player.states.PlaybackState;
import com.amazon.avod.playback.session.PlaybackSession;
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

import static com.google.common.base.Optional.absent;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.google.common.base.Preconditions.checkState;

/**
 * A simple wrapper class around the video playback engine.
 */
@Deprecated
public class SmoothStreamingVideoPlayer extends VideoPlayerBase implements PlaybackExperienceController, EventAdapter.Owner {
    /**
     * Counter name used only by the non-pivot branch of reportRestartPMET.
     */
    private static final String PLAYER_RESTART_COUNTER_NAME = "PlayerRestart";
    /**
     * Tag for the power-management lock that onPrepared creates.
     */
    private static final String WIFI_LOCK_NAME = "VideoPlayerWifiLock";

    /**
     * Last video region taken from the engine or built by setVideoRegion. Restarts copy it into
     * the new specification so the restarted session keeps the same region. setVideoRegion resets
     * it to null when it fails.
     */
    private VideoRegion mVideoRegion;
    /**
     * Stays null until onPrepared creates a lock for content not fully on disk. While it is null,
     * the acquire and release helpers do nothing.
     */
    private final AtomicReference<PowerManagementLock> mWifiLock = new AtomicReference<>(null);
    /**
     * Drives failover testing against the playback session and is shut down in terminatePlayback.
     */
    private final OriginFailoverTestingManager mOriginFailoverTestingManager = new OriginFailoverTestingManager();
    /**
     * Raised by seekTo and cleared by onSeekEnd or onPrepared. While it is set,
     * getCurrentPositionAsTimeSpan returns the cached seek target instead of asking the engine.
     */
    private volatile boolean mIsSeeking = false;
    /**
     * Set by onPrepared and reported in PlaybackLaunchedEvent, so the event shows whether
     * preparation finished before launch.
     */
    private volatile boolean mIsPrepared = false;
    /**
     * One-way flag set by terminatePlayback; every guarded entry point checks it and returns early
     * once it is set.
     */
    private volatile boolean mIsTerminated = false;
    /**
     * These volatile values can be used in the case that PlaybackSession is not active or when
     * restart is in progress. They should be set every time fresh values are read from ContentSession.
     */
    private volatile long mCachedAvailabilityStartTimeMillis = 0L;
    /**
     * Refreshed by getLiveTimeWindowStartMillis and kept when the session cannot answer.
     */
    private volatile long mCachedLiveTimeWindowStartTimeMillis = 0L;
    /**
     * Refreshed by getLiveTimeWindowEndMillis, which clamps it against the window start before
     * returning it.
     */
    private volatile long mCachedLiveTimeWindowEndTimeMillis = 0L;
    /**
     * Written only by convertMediaTimeToEncodeTimeUTCMillis. It stays 0 until a session first
     * answers.
     */
    private volatile long mCachedEncodeTimeMillis = 0L;

    /**
     * Content-session UUIDs that have already caused an overriding restart. The private restart
     * only adds entries, so each UUID can override an in-progress restart at most once.
     */
    private Set<String> mRestartingContentSessionUUIDs = Sets.newConcurrentHashSet();
    /**
     * Holds the engine's streaming-subtitle capability from the last time an engine existed. Empty
     * until then, which makes isStreamingSubtitlesSupported throw.
     */
    private Optional<Boolean> mCachedIsStreamingSubtitlesSupported = Optional.absent();

    /** Flags whether the player is restarting. */
    private final AtomicBoolean mIsRestarting = new AtomicBoolean(false);
    /** These values are refreshed whenever they can be read from the current session. */
    private final AtomicReference<TimeSpan> mCachedPosition = new AtomicReference<>(TimeSpan.ZERO);
    /**
     * Starts at MAX_VALUE, so getDuration reports an unbounded length until an active session
     * supplies a duration.
     */
    private final AtomicReference<TimeSpan> mCachedContentDuration = new AtomicReference<>(TimeSpan.MAX_VALUE);
    /**
     * Starts at MAX_VALUE and is refreshed by getLastAvailableTime whenever the session is not
     * restarting.
     */
    private final AtomicReference<TimeSpan> mCachedLastAvailableTime = new AtomicReference<>(TimeSpan.MAX_VALUE);
    /**
     * Starts at zero, so seekTo clamps every target to 0 until an active session supplies a real
     * seekable end.
     */
    private final AtomicReference<TimeSpan> mCachedLastSeekablePosition = new AtomicReference<>(TimeSpan.ZERO);
    /**
     * Refreshed by getLanguage; a null language from the stream becomes absent.
     */
    private final AtomicReference<Optional<String>> mCachedLanguage = new AtomicReference<>(Optional.absent());
    /** These values exist only once they have been read from an active session. */
    private Optional<Set<String>> mCachedAvailableSubtitleLanguageCodes = Optional.absent();
    /**
     * Empty until a content session first lists its audio languages, so getAvailableAudioLanguages
     * throws before that.
     */
    private Optional<Set<String>> mCachedAvailableAudioLanguages = Optional.absent();
    /**
     * Replaced on every successful read, so an empty or null language from the session clears it
     * to absent.
     */
    private Optional<String> mCachedCurrentAudioLanguage = Optional.absent();
    /** Cached from the content session whenever it can be read. */
    @Nullable
    private ContentSessionContext mCachedContentSessionContext = null;
    /**
     * Last live event info built by getLiveEventInfo. It is returned as-is when no session context
     * has ever been read.
     */
    private Optional<LiveEventInfo> mCachedLiveEventInfo = Optional.absent();

    /**
     * Null until prepareAsync. Restarts replace it only after the session restart has been issued,
     * and toString, checkUTCSupport and the restart paths read it.
     */
    private final AtomicReference<VideoSpecification> mVideoSpecification = new AtomicReference<>(null);

    /**
     * Initialized in prepareAsync with the session context and also handed to the event adapter.
     */
    private final HighFrameRatePlayerPerformanceEvaluator mHighFrameRatePlayerPerformanceEvaluator;

    /**
     * Package-visible adapter that receives this player as its owner. setZoomLevel routes playback
     * errors through it as fatal events.
     */
    final EventAdapter mClientEventAdapter;

    private final AVODContentUrlPolicyManager mUrlPolicyManager;
    private final DiagnosticsController mDiagnosticController;
    private final PlaybackSession mPlaybackSession;
    private final PlaybackEventTransport mPlaybackEventTransport;
    private final PowerManagementLockFactory mPowerLockFactory;
    private final SmoothStreamingVideoPresentationEventReporter mEventReporter;
    /**
     * Computes the last seekable position that seekTo clamps against.
     */
    private final TimelineUtils mTimelineUtils;
    /**
     * Narrowed by restrictLiveWindowMillis.
     */
    private final LiveWindowDuration mLiveWindowDuration;
    /**
     * Starts from the zoom config and changes only after an engine has accepted a new level, so
     * getZoomLevel returns the last applied level.
     */
    private PlaybackZoomLevel mZoomLevel;
    /**
     * Supplies the screen width and height used to build a video region.
     */
    private final DeviceConfiguration mDeviceConfiguration;
    private final PlaybackMediaEventReporters mMediaEventReporters;
    /**
     * Decides whether live restarts use UTC positions and whether restart metrics use pivot
     * reporting.
     */
    private final PlayerRestartConfig mPlayerRestartConfig;
    private final PlaybackPmetMetricReporter mPlaybackPmetMetricReporter;

    /**
     * Constructs a player instance.
     * <p>
     * Note that each SmoothStreamingVideoPlayer instance represents a single playback session.
     *
     * @param initialVideoSpec The initial VideoSpecification. New specifications may come
     *                         later via @{code restart()}.
     * @param urlPolicyManager The URL policy manager.
     * @param drmSystem The BaseDrmSystem.
     * @param playbackEventTransport The playback event transport.
     * @param listenerProxy The playback listener proxy.
     * @param diagnosticsController The diagnostic controller.
     * @param playbackSession The playback session.
     * @param powerLockFactory The power management lock factory.
     * @param eventReporter The smooth streaming video presentation event reporter.
     * @param timelineUtils The TimelineUtils instance.
     * @param rebootErrorConfig The DeviceRebootErrorConfig.
     * @param liveWindowDuration The LiveWindowDuration instance.
     * @param zoomConfig The PlaybackZoomConfig instance.
     * @param deviceConfiguration The DeviceConfiguration instance.
     * @param playerRestartConfig The PlayerRestartConfig instance.
     * @param playbackMediaEventReporters The PlaybackMediaEventReporters instance.
     * @param highFrameRatePlayerPerformanceEvaluator The HighFrameRatePlayerPerformanceEvaluator instance
     * @param playbackPmetMetricReporter the PlaybackPmetMetricReporter instance
     */
    public SmoothStreamingVideoPlayer(@Nonnull final VideoSpecification initialVideoSpec,
                                      @Nonnull final AVODContentUrlPolicyManager urlPolicyManager,
                                      @Nonnull final BaseDrmSystem drmSystem,
                                      @Nonnull final PlaybackEventTransport playbackEventTransport,
                                      @Nonnull final PlaybackListenerProxy listenerProxy,
                                      @Nonnull final DiagnosticsController diagnosticsController,
                                      @Nonnull final PlaybackSession playbackSession,
                                      @Nonnull final PowerManagementLockFactory powerLockFactory,
                                      @Nonnull final SmoothStreamingVideoPresentationEventReporter eventReporter,
                                      @Nonnull final TimelineUtils timelineUtils,
                                      @Nonnull final DeviceRebootErrorConfig rebootErrorConfig,
                                      @Nonnull final LiveWindowDuration liveWindowDuration,
                                      @Nonnull final PlaybackZoomConfig zoomConfig,
                                      @Nonnull final DeviceConfiguration deviceConfiguration,
                                      @Nonnull final PlayerRestartConfig playerRestartConfig,
                                      @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters,
                                      @Nonnull final HighFrameRatePlayerPerformanceEvaluator highFrameRatePlayerPerformanceEvaluator,
                                      @Nonnull final PlaybackPmetMetricReporter playbackPmetMetricReporter) {
        super(listenerProxy);
        mHighFrameRatePlayerPerformanceEvaluator =
                checkNotNull(highFrameRatePlayerPerformanceEvaluator, "highFrameRatePlayerPerformanceEvaluator");
        // The adapter gets this player as its owner plus the same listener proxy and event
        // transport, so events it handles come back into this class.
        mClientEventAdapter = new EventAdapter(
                drmSystem,
                listenerProxy,
                playbackEventTransport,
                this,
                rebootErrorConfig,
                mHighFrameRatePlayerPerformanceEvaluator,
                EventAdapterConfig.getInstance());

        mUrlPolicyManager = checkNotNull(urlPolicyManager, "urlPolicyManager");
        mDiagnosticController = checkNotNull(diagnosticsController, "diagController");
        mPlaybackSession = checkNotNull(playbackSession, "playbackSession");
        mPlaybackEventTransport = checkNotNull(playbackEventTransport, "playbackEventTransport");
        mPowerLockFactory = checkNotNull(powerLockFactory, "powerLockFactory");
        mEventReporter = checkNotNull(eventReporter, "eventReporter");
        mTimelineUtils = checkNotNull(timelineUtils, "timelineUtils");
        mLiveWindowDuration = checkNotNull(liveWindowDuration, "liveWindowDuration");
        // The zoom level is read from config once; later changes go through setZoomLevel.
        mZoomLevel = checkNotNull(zoomConfig, "playbackZoomConfig").getPlaybackZoomLevel();
        mDeviceConfiguration = checkNotNull(deviceConfiguration, "deviceConfiguration");
        mMediaEventReporters = checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        mPlayerRestartConfig = checkNotNull(playerRestartConfig, "playerRestartConfig");
        mPlaybackPmetMetricReporter = checkNotNull(playbackPmetMetricReporter, "playbackPmetMetricReporter");

        // The reporters receive this player for two arguments. Their live flag comes from the
        // initial specification's content type and is not re-evaluated on restart.
        mMediaEventReporters.initialize(this, this, ContentType.isLive(initialVideoSpec.getContentType()));
    }

    /**
     * Analogous to @{code android.media.MediaPlayer#prepareAsync()}.
     * Prepares a new session for the specified VideoSpecification, keeping only its first audio track.
     */
    @Override
    public void prepareAsync(@Nonnull final VideoSpecification videoSpecification, final File userDownloadFile) {
        checkNotNull(videoSpecification, "videoSpecification");

        // A terminated player ignores preparation; the session is not prepared again.
        if (mIsTerminated) {
            DLog.warnf("Ignoring PrepareAsync call after Terminate for %s", this);
            return;
        }

        DLog.logf("PrepareAsync %s", this);

        // The evaluator is initialized before the session is prepared, from the session's current
        // context.
        mHighFrameRatePlayerPerformanceEvaluator.initialize(mPlaybackSession.getContext());

        // Only the first audio track is kept. For example, ids [a, b] become [a], and an empty
        // list stays empty.
        final ImmutableList<String> firstAudioTrackId =
                videoSpecification.getAudioTrackIds().size() == 0 ?
                        ImmutableList.of() : ImmutableList.of(videoSpecification.getAudioTrackIds().get(0));
        final VideoSpecification videoSpecificationToPrepare = VideoSpecification.newBuilder(videoSpecification)
                .setAudioTrackIds(firstAudioTrackId)
                .build();
        // The trimmed specification is stored before onVideoSpecificationChanged, which reads it
        // from this field.
        mVideoSpecification.set(videoSpecificationToPrepare);
        onVideoSpecificationChanged();
        // For VOD the start time seeds the cached position, so getCurrentPosition reports it
        // before an engine exists. Live start times may be UTC values (see changeAudioLanguage),
        // so they are not cached as media positions.
        if (!videoSpecification.isLiveStream()) {
            mCachedPosition.set(videoSpecificationToPrepare.getStartTime());
        }
        // The trimmed specification and the download file go to the session; the last two
        // arguments are passed as null.
        mPlaybackSession.prepare(videoSpecificationToPrepare, userDownloadFile, null, null);
    }

    /**
     * Set the rendering settings, and triggers initial playback.
     *
     * @param settings The initial playback platform policies.
     */
    @Override
    public void setRenderingSettings(@Nonnull final VideoRenderingSettings settings) {
        checkNotNull(settings, "settings");

        // A terminated player neither starts the session nor posts a launch event.
        if (mIsTerminated) {
            DLog.warnf("Ignoring SetRenderingSettings call after Terminate for %s", this);
            return;
        }

        DLog.logf("SetRenderingSettings %s", this);

        // This call has its own termination guard and tells the URL policy manager that playback
        // launched.
        notifyUserLaunchedPlayback();
        // The lock is acquired only if onPrepared has already created it; otherwise this is a
        // no-op until start() is called.
        acquireWifiLockIfNecessary();

        // Requires prepareAsync to have stored a specification, since its start time goes into the
        // launch event.
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        mPlaybackSession.start(settings);
        // The launch event records the requested start time, whether onPrepared had already run,
        // and the settings' surface handling mode.
        mPlaybackEventTransport.postEvent(
                new PlaybackLaunchedEvent(
                        videoSpecification.getStartTime(),
                        mIsPrepared,
                        settings.getSurfaceHandlingMode()));
    }

    /**
     * Should be called when a user launches playback.
     */
    @Override
    public void notifyUserLaunchedPlayback() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring NotifyUserLaunchedPlayback call after Terminate for %s", this);
            return;
        }

        DLog.logf("NotifyUserLaunchedPlayback %s", this);
        // Forwards the launch notice to the URL policy manager only; no playback state changes
        // here.
        mUrlPolicyManager.notifyPlaybackLaunched();
    }

    /**
     * Analogous to @{code android.media.MediaPlayer#release()}.
     * <p>
     * This method should be called when playback is finished to ensure that resources are
     * returned to the system.
     *
     * @param synchronous If true, this call must block until the session is fully shutdown.
     *                    Otherwise, this call simply triggers the shutdown process.
     * @param clientError The client error that caused the termination, or null.
     */
    @Override
    public void terminatePlayback(final boolean synchronous, @Nullable final MediaException clientError) {
        // A repeated call returns early, so the session and reporters are torn down only once.
        if (mIsTerminated) {
            DLog.warnf("Ignoring duplicate Terminate call for %s", this);
            return;
        }

        DLog.logf("Terminate %s", this);

        // The flag is set before teardown so that calls arriving during shutdown already take
        // their ignore paths.
        mIsTerminated = true;

        // The power lock is released before the session terminates, whether or not it is currently
        // held.
        releaseWifiLockIfNecessary();
        mPlaybackSession.terminate(synchronous, clientError);
        if (mMediaEventReporters != null) {
            mMediaEventReporters.terminate();
        }
        // Failover testing stops last, after the session and reporters.
        mOriginFailoverTestingManager.terminate();
    }

    /**
     * Analogous to @{code android.media.MediaPlayer#getBufferPercentage()}.
     * <p>
     * Note: This API is deprecated!  According to the Android documentation,
     * "The method is for reference only. MediaPlayer implementations may freely change the
     * way all buffering is managed, including whether or not it's based on percentages.
     * Application writers should not depend on this value behavior."
     *
     * @return Percent of buffered media.
     */
    @Deprecated
    @Override
    public int getBufferPercentage() {
        // The percentage divides the last available time by the content duration. For example, 30
        // s available of 120 s gives 30 * 100 / 120 = 25. Math.max with 1 keeps a zero duration
        // from dividing by zero.
        final TimeSpan lastAvailablePosition = getLastAvailableTime();
        return (int) ((lastAvailablePosition.getTotalNanoSeconds() * 100) / (Math.max(getContentDuration().getTotalNanoSeconds(), 1)));
    }

    /**
     * Reads the session's last available time unless a restart is running. Both that case and an
     * IllegalStateException fall back to the cached value.
     */
    private TimeSpan getLastAvailableTime() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (!isRestarting() && contentSession != null) {
            try {
                final TimeSpan currentLastAvailable = contentSession.getLastAvailableTime();
                mCachedLastAvailableTime.set(currentLastAvailable);
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Using cached lastAvailableTime.");
            }
        }

        return mCachedLastAvailableTime.get();
    }

    /**
     * Analogous to @{code android.media.MediaPlayer#getCurrentPosition()}.
     * Returns the current playback position in the video (in milliseconds).
     *
     * @return Current position in milliseconds.
     */
    @Override
    public long getCurrentPosition() {
        // Negative positions are reported as 0, so callers always get a non-negative millisecond
        // value.
        final long ms = getCurrentPositionAsTimeSpan().getTotalMilliseconds();

        return ms < 0 ?  0 : ms;
    }

    @Override
    public long getCurrentPositionUTC() {
        // Live only: adds the manifest's availability start to the clamped media position, via
        // convertMediaTimeToUTCMillis.
        return convertMediaTimeToUTCMillis(getCurrentPosition());
    }

    @Override
    public long getCurrentEncodeTimeUTCMillis() {
        // Live only: maps the media position through the video stream's encode-time mapping.
        return convertMediaTimeToEncodeTimeUTCMillis(getCurrentPosition());
    }

    /**
     * Asks the selected video stream for the encode time at the given media time and caches it.
     * While the session is missing or being rebuilt, the last cached encode time, possibly for
     * another position, is returned.
     */
    private long convertMediaTimeToEncodeTimeUTCMillis(final long mediaTimeMillis) {
        checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedEncodeTimeMillis =
                        contentSession.getContext().getStreamSelections().getVideoStream().getEncodeTimeMillis(mediaTimeMillis);
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Using cached encodeTimeMillis.");
            }
        }

        return mCachedEncodeTimeMillis;
    }

    @Override
    public long getBufferPosition() {
        // Throws if prepareAsync has not run. For live, the last available media time is shifted
        // to UTC: with an availability start of 1,000,000 and 5,000 available, the result is
        // 1,005,000. VOD returns the media milliseconds as they are.
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        // For live, the buffer position is returned in UTC milliseconds.
        checkState(videoSpecification != null, "getBufferPosition is not supported before prepareAsync");
        if (videoSpecification.isLiveStream()) {
            return convertMediaTimeToUTCMillis(getLastAvailableTime().getTotalMilliseconds());
        }
        return getLastAvailableTime().getTotalMilliseconds();
    }

    @Nonnull
    private TimeSpan getLiveAwareCurrentPositionAsTimeSpan() {
        // When UTC-based restart is enabled for a live specification, the UTC position in
        // milliseconds is wrapped in a TimeSpan. In every other case the media-time position is
        // used, so the restart paths get the kind of start time they expect.
        if (mPlayerRestartConfig.isUTCBasedRestartEnabled() &&
                mVideoSpecification.get() != null && mVideoSpecification.get().isLiveStream()) {
            return TimeSpan.fromMilliseconds(getCurrentPositionUTC());
        }
        return getCurrentPositionAsTimeSpan();
    }

    @Override
    public long convertMediaTimeToUTCMillis(long mediaTimeMillis) {
        checkUTCSupport();

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailabilityStartTimeMillis = contentSession.getContext().getManifest().getAvailabilityStartTimeMillis();
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }
        }

        return mCachedAvailabilityStartTimeMillis + mediaTimeMillis;
    }

    /**
     * Inverse of convertMediaTimeToUTCMillis without the live check. A UTC time before the
     * availability start clamps to 0 instead of going negative.
     */
    private long convertUTCMillisToMediaTime(final long utcTimeMillis) {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedAvailabilityStartTimeMillis = contentSession.getContext().getManifest().getAvailabilityStartTimeMillis();
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Using cached availabilityStartTimeMillis.");
            }
        }

        final long mediaTimeMillis = utcTimeMillis - mCachedAvailabilityStartTimeMillis;
        return Math.max(mediaTimeMillis, 0);
    }

    @Nonnull
    private TimeSpan getCurrentPositionAsTimeSpan() {
        // While restarting, seeking or without a playback engine, use the cached position.
        if (isRestarting() || mIsSeeking || mPlaybackSession.getPlaybackEngine() == null) {
            return mCachedPosition.get();
        }

        // When not playing (paused, buffering or preparing), the position comes from the content
        // session state rather than the engine. An IllegalStateException leaves the previous
        // cached value in place.
        if (mPlaybackSession.getPlaybackEngine().getPlaybackState() != PlaybackState.Playing) {
            try {
                final ContentSession contentSession = mPlaybackSession.getContentSession();
                if (contentSession != null) {
                    mCachedPosition.set(new TimeSpan(Math.max(0, contentSession.getContext().getState().getPlayPositionInNanos())));
                }
            } catch (final IllegalStateException e) {
                // Session might not be active
                DLog.warnf("Cannot fetch play position from content session %s", e);
            }

            return mCachedPosition.get();
        }

        // Only while Playing is the engine's own clock trusted; its value also refreshes the cache
        // that later fallbacks use.
        final TimeSpan currentVideoPosition =
                new TimeSpan(Math.max(0, mPlaybackSession.getPlaybackEngine().getCurrentPositionInNanos()));
        mCachedPosition.set(currentVideoPosition);
        return currentVideoPosition;
    }

    /**
     * Analogous to @{code android.media.MediaPlayer#getDuration()}.
     * Returns the duration of the video (in milliseconds).
     * <p>
     * Note: this call can return {@link TimeSpan#MAX_VALUE} for a live stream, which should cause
     * a seek bar to flow infinitely.
     *
     * @return Duration in milliseconds.
     */
    @Override
    public long getDuration() {
        // A negative duration is reported as MAX_VALUE, so live or unknown lengths look unbounded
        // to callers.
        final long ms = getContentDuration().getTotalMilliseconds();

        return ms < 0 ? TimeSpan.MAX_VALUE.getTotalMilliseconds() : ms;
    }

    /**
     * Retrieves player stats data.
     *
     * @return A PlayerStatistics object containing playback statistics data.
     */
    @Override
    @Nonnull
    public PlayerStatistics getPlayerStatistics() {
        // Statistics need an engine and an active content session with a protocol. If any is
        // missing, or a restart is running, the shared empty statistics object is returned.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (isRestarting() || playbackEngine == null || mPlaybackSession.getContentSession() == null ||
                !mPlaybackSession.getContentSession().isActive() || mPlaybackSession.getContentSession().getProtocol() == null) {
            return PlayerStatistics.EMPTY_PLAYER_STATS;
        }

        // Collect Renderer stats
        return new PlayerStatistics(playbackEngine.getRendererPerformanceData(),
                getContentBufferStats(Buffer.Position.Front), getContentBufferStats(Buffer.Position.Back));
    }

    @Nonnull
    private List<Buffer> getContentBufferStats(@Nonnull final Buffer.Position position) {
        // Builds one entry for video and one for audio. The front entry is the distance from the
        // position to the last available point: position 10 s and last available 25 s give 15,000
        // ms. The back entry is the distance back to the first available point. Math.abs keeps
        // both non-negative.
        final PlaybackSessionProtocol protocol = mPlaybackSession.getContentSession().getProtocol();
        final long positionNanos = getCurrentPositionAsTimeSpan().getTotalNanoSeconds();
        final ImmutableList.Builder<Buffer> bufferStats = new ImmutableList.Builder<>();

        try {
            for (final StreamType type : StreamType.values()) {
                if (type == StreamType.VIDEO || type == StreamType.AUDIO) {
                    final Buffer.Builder buffer = new Buffer.Builder();
                    buffer.type(type == StreamType.VIDEO ? Buffer.Type.Video : Buffer.Type.Audio);

                    if (position == Buffer.Position.Front) {
                        final long posAvailable = protocol.getLastAvailablePositionInNanos(type);
                        // The capacity comes from the protocol's front-buffer limit; the amount
                        // available is converted from nanoseconds to milliseconds.
                        buffer.timeAvailable(TimeUnit.NANOSECONDS.toMillis(Math.abs(posAvailable - positionNanos)));
                        buffer.timeCapacity(protocol.getMaxFrontBufferSizeInMillis());
                    } else {
                        final long posAvailable = protocol.getFirstAvailablePositionInNanos(type);
                        buffer.timeAvailable(TimeUnit.NANOSECONDS.toMillis(Math.abs(positionNanos - posAvailable)));
                        buffer.timeCapacity(protocol.getMaxBackBufferSizeInMillis());
                    }

                    bufferStats.add(buffer.build());
                }
            }
        } catch (final IllegalStateException | IndexOutOfBoundsException e) {
            // If a lookup throws, the entries already added are kept, so the list can hold zero,
            // one or two buffers.
            DLog.warnf("Could not read content buffer stats: %s", e);
        }

        return bufferStats.build();
    }

    /**
     * @return The DiagnosticsController.
     */
    public DiagnosticsController getDiagnosticController() {
        return mDiagnosticController;
    }

    /**
     * Analogous to @{code android.media.MediaPlayer#seekTo(int)}.
     * Seeks the media to the given time (in milliseconds).
     *
     * @param milliseconds Position to jump to, in milliseconds.
     */
    @Override
    public void seekTo(final long milliseconds) {
        // After termination, seeks are dropped without touching the cached position.
        if (mIsTerminated) {
            DLog.warnf("Ignoring Seek call after Terminate for %s", this);
            return;
        }

        final VideoPlaybackEngine videoPlaybackEngine = mPlaybackSession.getPlaybackEngine();

        // With no engine the seek is dropped and the cached position is not changed.
        if (videoPlaybackEngine == null) {
            DLog.warnf("Ignoring Seek call because video playback engine is null.");
            return;
        }

        // Clamp the seek position between zero and the last seekable position.
        final TimeSpan smoothSeekPosition = TimeSpan.fromMilliseconds(
                clampClosed(milliseconds, 0L, getLastSeekablePosition().getTotalMilliseconds()));

        // Update cached value immediately so that any position updates while the seek is happening
        // reflect the desired outcome and not the old position.
        mCachedPosition.set(smoothSeekPosition);

        // With this flag set, position reads return the cached target until onSeekEnd or
        // onPrepared clears it.
        mIsSeeking = true;
        // Both the requested and the clamped values are logged. With a last seekable position of
        // 60,000, a request for 75,000 becomes 60,000 and a request for -500 becomes 0.
        DLog.logf("Seek %s to position: %s millis, adjusted to %s millis", this,
                milliseconds, smoothSeekPosition.getTotalMilliseconds());
        videoPlaybackEngine.seekTo(smoothSeekPosition);
    }

    /**
     * Analogous to @{code seekTo} but in UTC.
     *
     * @param utcMillis Position to jump to, in UTC milliseconds.
     */
    @Override
    public void seekToUTC(final long utcMillis) {
        // Live only. The session context is refreshed when possible, and the method throws only if
        // no context has ever been read.
        checkUTCSupport();
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }
        checkState(mCachedContentSessionContext != null, "must not call seekToUTC before player is active");

        // The UTC time becomes media time, for example 1,000,030,000 minus an availability start
        // of 1,000,000,000 gives 30,000. seekTo then clamps it to the seekable range.
        final long mediaTime = convertUTCMillisToMediaTime(utcMillis);

        seekTo(mediaTime);
    }

    /**
     * Seek to the position specified by the encode UTC time in milliseconds.
     *
     * @param utcMillis encode UTC time to seek to
     */
    @Override
    public void seekToUTCEncodeTime(final long utcMillis) {
        // Live only. Uses the cached context's video stream to turn an encode time into media
        // time.
        checkUTCSupport();
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }
        checkState(mCachedContentSessionContext != null, "must not call seekToUTCEncodeTime before player is active");

        long mediaTime =
                mCachedContentSessionContext.getStreamSelections().getVideoStream().getMediaTimeFromEncodeTimeMillis(utcMillis);

        // A result of -1 means the stream could not map the encode time, so the seek is skipped
        // instead of jumping to the start.
        if (mediaTime == -1) {
            DLog.warnf("Ignoring seekToUTCEncodeTime because an unavailable position was provided");
            return;
        }

        seekTo(mediaTime);
    }

    /**
     * Shared guard for all UTC methods. It throws IllegalStateException before prepareAsync or for
     * a non-live specification.
     */
    private void checkUTCSupport() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        checkState(videoSpecification != null, "UTC functions are not supported before prepareAsync");
        checkState(videoSpecification.isLiveStream(), "UTC functions are supported for live only");
    }

    /**
     * Analogous to @{code android.media.MediaPlayer#pause()}.
     * Pauses playback.
     */
    @Override
    public void pause() {
        // Ignored after termination. The power lock is released before the engine is paused, even
        // if no engine exists yet.
        if (mIsTerminated) {
            DLog.warnf("Ignoring Pause call after Terminate for %s", this);
            return;
        }

        DLog.logf("Pause %s", this);
        releaseWifiLockIfNecessary();

        VideoPlaybackEngine videoPlaybackEngine = mPlaybackSession.getPlaybackEngine();
        if (videoPlaybackEngine != null) {
            videoPlaybackEngine.pause();
        }
    }

    /**
     * Analogous to @{code android.media.MediaPlayer#start()}.
     * Resumes playback.
     */
    @Override
    public void start() {
        // Ignored after termination. The lock is acquired first; without an engine nothing
        // resumes, but the lock stays held.
        if (mIsTerminated) {
            DLog.warnf("Ignoring Start call after Terminate for %s", this);
            return;
        }

        DLog.logf("Start %s", this);
        acquireWifiLockIfNecessary();

        final VideoPlaybackEngine videoPlaybackEngine = mPlaybackSession.getPlaybackEngine();
        if (videoPlaybackEngine != null) {
            videoPlaybackEngine.resume();
        }
    }

    /**
     * Scales the volume between 0.0 and 1.0.
     *
     * @param volume Scaled volume between 0.0 and 1.0
     */
    @Override
    public void scaleVolume(final float volume) {
        // Without an engine the volume change is dropped, not stored for later.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            playbackEngine.setVolume(volume);
        }
    }

    @Override
    public boolean isStreamingSubtitlesSupported() {
        // The answer is cached whenever an engine exists. It throws only if no engine has ever
        // been available.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            mCachedIsStreamingSubtitlesSupported = Optional.of(playbackEngine.getSubtitlesEngine().isStreamingSubtitlesSupported());
        }

        checkState(mCachedIsStreamingSubtitlesSupported.isPresent(), "must not call isStreamingSubtitlesSupported before player is active");
        return mCachedIsStreamingSubtitlesSupported.get();
    }

    /**
     * Retrieves all subtitle language codes for the currently playing asset.
     * Falls back to the last retrieved codes when the playback engine is unavailable.
     */
    @Override
    public Set<String> getAvailableSubtitleLanguageCodes() {
        // Same caching pattern as isStreamingSubtitlesSupported: it throws only if no engine has
        // ever answered.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            mCachedAvailableSubtitleLanguageCodes = Optional.of(playbackEngine.getSubtitlesEngine().getAvailableSubtitleLanguageCodes());
        }

        checkState(mCachedAvailableSubtitleLanguageCodes.isPresent(), "must not call getAvailableSubtitleLanguageCodes before player is active");
        return mCachedAvailableSubtitleLanguageCodes.get();
    }

    /**
     * Starts downloading the subtitles for this session.
     *
     * @param languageCode Not used by this player.
     */
    @Override
    public void startSubtitleDownload(final String languageCode) {
        // The language code is ignored; the subtitle engine decides what to download. Without an
        // engine the request is dropped.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().startDownload();
        }
    }

    /**
     * Stops downloading the subtitles.
     */
    @Override
    public void stopSubtitleDownload() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().stopDownload();
        }
    }

    @Override
    public void registerSubtitleListener(@Nonnull final SubtitlesListener subtitlesListener) {
        // The listener is registered only on the current engine's subtitle engine. Without an
        // engine it is dropped, and it is not carried over to an engine created later.
        checkNotNull(subtitlesListener, "subtitlesListener");

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().registerListener(subtitlesListener);
        }
    }

    @Override
    public void deregisterSubtitleListener(@Nonnull final SubtitlesListener subtitlesListener) {
        // Deregistration goes to the current engine's subtitle engine only; without an engine
        // nothing happens.
        checkNotNull(subtitlesListener, "subtitlesListener");

        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().deregisterListener(subtitlesListener);
        }
    }

    @Override
    public void onSubtitlesCallbackComplete() {
        // Forwards callback completion to the subtitle engine if an engine exists.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            playbackEngine.getSubtitlesEngine().onCallbackComplete();
        }
    }

    /**
     * Lists the audio languages available for the current video spec.
     * @return A set of available audio language codes.
     */
    @Nonnull
    @Override
    public Set<String> getAvailableAudioLanguages() {
        // Refreshes from the session when possible. It throws only if no session has ever
        // answered.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                mCachedAvailableAudioLanguages = Optional.of(contentSession.getAvailableAudioLanguages());
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Trying to use cached availableAudioLanguages.");
            }
        }

        checkState(mCachedAvailableAudioLanguages.isPresent(),
                   "Cannot call getAvailableAudioLanguages before session is created");
        return mCachedAvailableAudioLanguages.get();
    }

    /**
     * Changes the audio track by restarting the video player with a new video specification.
     * @param audioLanguage a language code specifying the new audio track.
     */
    @Override
    public void changeAudioLanguage(@Nonnull final String audioLanguage) {
        // Requires prepareAsync. The new specification resumes from the current position, as UTC
        // for live and as media time for VOD.
        checkNotNull(audioLanguage, "audioLanguage");

        final VideoSpecification videoSpecification = mVideoSpecification.get();

        checkState(videoSpecification != null,
                   "Cannot call changeAudioLanguage before invoking prepareAsync");

        // The region is stashed before the builder reads mVideoRegion, so the restarted session
        // keeps the current region.
        getAndStashCurrentVideoRegion();

        final VideoSpecification newVideoSpecification = VideoSpecification
                .newBuilder(videoSpecification)
                .setAudioLanguage(audioLanguage)
                .setStartTime(videoSpecification.isLiveStream() ?
                        TimeSpan.fromMilliseconds(getCurrentPositionUTC()) : getCurrentPositionAsTimeSpan())
                .setVideoRegion(mVideoRegion)
                .build();

        // This goes straight to the private restart, so there is no key-rotation delay and the
        // single-restart gate still applies.
        this.restart(newVideoSpecification, PlaybackRestartEvent.newAudioTrackChangeEvent(audioLanguage));
    }

    /**
     * @return The first audio track ID of the current video specification, if any.
     */
    @Nonnull
    @Override
    public Optional<String> getAudioTrackId() {
        // Requires prepareAsync, because the stored specification is read directly; the result is
        // the first track or absent.
        List<String> audioTrackIds = mVideoSpecification.get().getAudioTrackIds();
        return audioTrackIds.size() == 0 ? Optional.<String>absent() : Optional.of(audioTrackIds.get(0));
    }

    /**
     * Retrieves the language of the current audio stream.
     *
     * @return Optional language code; may be empty if there is no current audio stream language.
     */
    @Nonnull
    @Override
    public Optional<String> getLanguage() {
        // Skipped while restarting, so the language of the stream being replaced is not cached. A
        // null stream language becomes absent.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (!isRestarting() && contentSession != null) {
            try {
                final String language =
                        contentSession.getContext().getStreamSelections().getAudioStream().getLanguage();
                mCachedLanguage.set(Optional.fromNullable(language));
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Using cached language.");
            }
        }
        return mCachedLanguage.get();
    }

    /**
     * Allows clients to change the media quality.
     *
     * @param quality The desired media quality.
     */
    @Override
    public void changeMediaQuality(final MediaQuality quality) {
        // While the session is missing or being rebuilt, the quality change is dropped rather than
        // queued.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                contentSession.setMediaQuality(quality);
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Skip changeMediaQuality.");
            }
        }
    }
    /**
     * Allows client to change maximum streaming resolution band (1080p, 720p, 480p, etc).
     *
     * @param maxResolutionBand The desired max streaming resolution band.
     */
    @Override
    public void changeMaxResolution(final ResolutionBand maxResolutionBand) {
        // Same drop-on-rebuild rule as changeMediaQuality; the band is not remembered for the next
        // session.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                contentSession.setMaxResolution(maxResolutionBand);
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Skip changeMaxResolution.");
            }
        }
    }

    /**
     * Instruct the player to only play content that has been buffered.
     * <p/>
     * This will prevent the player from playing after receiving a {@link StandardErrorCode#STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT}
     * or {@link StandardErrorCode#DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT} event.
     * <p/>
     * The client must call this method, passing a false value, to resume playback after a player
     * receives these events.
     */
    @Override
    public void setRestrictPlaybackToBufferedContent(final boolean restrict) {
        // Forwards the restriction flag; it is dropped, not remembered, while no usable session
        // exists.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                contentSession.setPlaybackRestrictedToBufferedContent(restrict);
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Skip setRestrictPlaybackToBufferedContent.");
            }
        }
    }

    /**
     * Instruct the player its streaming over the WAN or not.
     */
    @Override
    public void setWANStreamingStatus(final boolean isWanStreaming) {
        // Forwards the WAN flag to the session, or drops it while the session is missing or under
        // construction.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                contentSession.setWANStreamingStatus(isWanStreaming);
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Skip setWANStreamingStatus.");
            }
        }
    }

    /**
     * Sets the current zoom level (if supported for the device).
     * @param newZoomLevel The new playback zoom level.
     */
    @Override
    public void setZoomLevel(final PlaybackZoomLevel newZoomLevel) {
        // A PlaybackException from the engine becomes a fatal error event rather than being thrown
        // to the caller.
        DLog.logf("Set zoom level %s %s", newZoomLevel, this);

        try {
            // Animation is turned off when moving to or from INVISIBLE, so hiding or showing the
            // video is immediate.
            boolean animated = true;
            if ((newZoomLevel == PlaybackZoomLevel.INVISIBLE) || (this.mZoomLevel == PlaybackZoomLevel.INVISIBLE)) {
                animated = false;
            }

            VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            if (playbackEngine != null) {
                playbackEngine.setZoomLevel(newZoomLevel, animated);
                // The stored level changes only after the engine accepts it. Without an engine the
                // request is lost and getZoomLevel keeps the old level.
                this.mZoomLevel = newZoomLevel;
            }
        } catch (final PlaybackException e) {
            // The error is stamped with the current time and the session's consumption id, which
            // can be null.
            mClientEventAdapter.handleErrorEvent(
                new FatalPlaybackErrorEvent(TimeSpan.now(), e, getConsumptionId())
            );
        }
    }

    /**
     * Used by onPrepared to report preparation together with the session's data source.
     */
    void notifyPreparedHelper() {
        notifyPrepared(mPlaybackSession.getDataSource());
    }

    /**
     * Public bridge to the inherited started notification, with the session's data source
     * attached.
     */
    public void notifyStartedHelper() {
        notifyStarted(mPlaybackSession.getDataSource());
    }

    /**
     * Public bridge to the inherited error notification; onContentBufferingError uses it for its
     * non-fatal outcomes.
     */
    public void notifyErrorHelper(@Nonnull final MediaErrorCode code) {
        notifyError(code);
    }

    /**
     * Public bridge to the inherited completion notification.
     */
    public void notifyCompletedHelper() {
        notifyCompleted();
    }

    /**
     * Streaming presentation event reporter.
     * @return the event reporter.
     */
    @Nonnull
    public SmoothStreamingVideoPresentationEventReporter getEventReporter() {
        return mEventReporter;
    }

    /**
     * Only an active, non-restarting session updates the cache. An IllegalStateException returns
     * the cached duration unchanged.
     */
    private TimeSpan getContentDuration() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (!isRestarting() && contentSession != null && contentSession.isActive()) {
            final TimeSpan duration;
            try {
                duration = contentSession.getContext().getDuration();
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Using cached contentDuration.");
                return mCachedContentDuration.get();
            }
            mCachedContentDuration.set(duration);
        }

        return mCachedContentDuration.get();
    }

    /**
     * Package-visible view of the restart flag, which stays set until onRestartEnd(true).
     */
    boolean isRestarting() {
        return mIsRestarting.get();
    }

    /**
     * Package-visible. TimelineUtils computes the value from an active session, and the cache
     * covers restarts and rebuilds. seekTo uses it as its upper clamp.
     */
    TimeSpan getLastSeekablePosition() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (!isRestarting() && contentSession != null && contentSession.isActive()) {
            final TimeSpan lastSeekablePosition;
            try {
                lastSeekablePosition = mTimelineUtils.getLastSeekablePosition(contentSession);
            } catch (IllegalStateException e) {
                DLog.logf("The content session is under (re)construction. Using cached lastSeekablePosition.");
                return mCachedLastSeekablePosition.get();
            }
            mCachedLastSeekablePosition.set(lastSeekablePosition);
        }
        return mCachedLastSeekablePosition.get();
    }

    /**
     * Restarts playback with a new VideoSpecification.
     *
     * @param playbackRestartEvent Contains the updated playback information.
     */
    @Override
    public void restart(@Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        checkNotNull(playbackRestartEvent, "playbackRestartEvent");

        final TimeSpan newStartRestartTime;
        // Picks the start time for the restarted session according to the event type.
        switch(playbackRestartEvent.getType()) {
            case PlaybackRestartEvent.TYPE_LIVE_KEY_ROTATION:
                // Live key rotation restarts at the time given by the event.
                newStartRestartTime = TimeSpan.fromMilliseconds(playbackRestartEvent.getRestartTimeMillis());
                break;
            // For origin failover with a positive event time, UTC-based restart uses the current
            // UTC position and ignores the event time; otherwise the event time is used. A time of
            // zero or less falls back to the current position.
            case PlaybackRestartEvent.TYPE_LIVE_ORIGIN_FAILOVER:
                if (playbackRestartEvent.getRestartTimeMillis() > 0) {
                    newStartRestartTime = mPlayerRestartConfig.isUTCBasedRestartEnabled()
                            ? TimeSpan.fromMilliseconds(getCurrentPositionUTC())
                            : TimeSpan.fromMilliseconds(playbackRestartEvent.getRestartTimeMillis());
                } else {
                    newStartRestartTime = getLiveAwareCurrentPositionAsTimeSpan();
                }
                break;
            default:
                // Every other type resumes from the current position, in UTC for live with
                // UTC-based restart, otherwise in media time.
                newStartRestartTime = getLiveAwareCurrentPositionAsTimeSpan();
        }

        // The region and start time are captured now; a delayed key-rotation restart uses these
        // values, not ones read when the timer fires.
        getAndStashCurrentVideoRegion();
        final VideoSpecification videoSpecification = VideoSpecification
                .newBuilder(mVideoSpecification.get())
                .setStartTime(newStartRestartTime)
                .setVideoRegion(mVideoRegion)
                .build();

        // Delay the key rotation restart until the restart time, capped by the configured maximum delay.
        if (playbackRestartEvent.getType() == PlaybackRestartEvent.TYPE_LIVE_KEY_ROTATION) {
            // The delay is the distance to the rotation point, floored at 0 and capped by config.
            // For example, restart at 125,000 with position 120,000 gives 5,000 ms; a position
            // already past the restart time gives 0.
            final long currentPositionMillis = getCurrentPosition();
            long restartDelayMillis = Math.max(
                    0,
                    playbackRestartEvent.getRestartTimeMillis() - currentPositionMillis);
            restartDelayMillis = Math.min(restartDelayMillis, LiveKeyRotationConfig.getInstance().getMaxLiveKeyRotationRestartDelayMillis());

            // Each delayed restart gets its own Timer. The task cancels the timer after running,
            // which ends that timer's background thread.
            final Timer timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            restart(videoSpecification, playbackRestartEvent);
                            timer.cancel();
                        }
                    },
                    restartDelayMillis);
        } else {
            // Non-rotation events restart at once on the calling thread.
            restart(videoSpecification, playbackRestartEvent);
        }
    }

    /**
     * Keeps the previous mVideoRegion when no engine exists, so the region survives consecutive
     * restarts without an engine.
     */
    private void getAndStashCurrentVideoRegion() {
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            mVideoRegion = playbackEngine.getVideoRegion();
        }
    }

    private void restart(
            @Nonnull final VideoSpecification videoSpecificationToPlay,
            @Nonnull final PlaybackRestartEvent playbackRestartEvent) {
        // Evict the cached segments of the old video specification for restart types 1 and 2.
        final VideoSpecification oldVideoSpecification = mVideoSpecification.get();
        if ((playbackRestartEvent.getType() == PlaybackRestartEvent.TYPE_LIVE_ORIGIN_FAILOVER
                || playbackRestartEvent.getType() == PlaybackRestartEvent.TYPE_LIVE_HEALTH_SERVICE_RESTART)
                && (oldVideoSpecification != null)) {
            // Eviction happens before the single-restart gate, so the old specification's cached
            // segments are removed even when this restart is then skipped.
            mPlaybackSession.getCacheManager().evict(oldVideoSpecification, "CacheEvictionLiveOriginFailover", null);
        }

        // getAndSet claims the restart atomically; of several racing callers, only the first sees
        // false.
        final boolean isAlreadyRestarting = mIsRestarting.getAndSet(true);
        // Restart unless one is already in progress; an overriding event restarts again once per content session.
        if (!isAlreadyRestarting || (playbackRestartEvent.shouldOverridePreviousRestart() &&
                !mRestartingContentSessionUUIDs.contains(playbackRestartEvent.getContentSessionUUID()))) {
            // The flag stays set after this call; only onRestartEnd(true) clears it.
            mPlaybackSession.restart(videoSpecificationToPlay, playbackRestartEvent);

            // Update values after issuing the restart.
            mVideoSpecification.set(videoSpecificationToPlay);
            // The new specification is stored only after the session restart is issued, so code
            // running during that call still sees the old one.
            onVideoSpecificationChanged();

            // Events without a UUID are never recorded, so such overriding events can keep
            // replacing an in-progress restart.
            if (playbackRestartEvent.getContentSessionUUID() != null) {
                mRestartingContentSessionUUIDs.add(playbackRestartEvent.getContentSessionUUID());
            }

            // Metrics are reported only for restarts actually issued, not for skipped ones.
            reportRestartPMET(playbackRestartEvent);
            reportRestartQos(playbackRestartEvent);
        }
    }

    /**
     * With pivot reporting enabled, the restart is reported with its live or VOD pivot, current
     * CDN, origin and title id, but only once a specification exists. Otherwise a plain counter is
     * emitted.
     */
    private void reportRestartPMET(@Nonnull PlaybackRestartEvent playbackRestartEvent) {
        if (mPlayerRestartConfig.isPlayerRestartPmetReportingPivotsEnabled()) {
            VideoSpecification videoSpecification = mVideoSpecification.get();
            if (videoSpecification != null) {
                mPlaybackPmetMetricReporter.reportPlayerRestartEvent(
                        playbackRestartEvent.toReportableString(),
                        videoSpecification.isLiveStream() ? ContentTypePivot.LIVE : ContentTypePivot.VOD,
                        getCurrentCdn(),
                        getCurrentOrigin(),
                        videoSpecification.getTitleId()
                );
            }
        } else {
            try {
                // The counter uses the fixed name with the dimensions "Counter" and the event's
                // type string; both are logged before sending.
                final String pmetCounterName = PLAYER_RESTART_COUNTER_NAME;
                final ImmutableList<String> pmetCounterDimensions = ImmutableList.of(
                        "Counter",
                        playbackRestartEvent.getTypeString());
                DLog.warnf("PMET reporting: counterName %s, Type [%s, %s]",
                        pmetCounterName,
                        pmetCounterDimensions.get(0),
                        pmetCounterDimensions.get(1));

                // Any exception from building or sending the counter is logged and swallowed, so a
                // restart never fails because of metrics.
                mEventReporter.getPMETEventReporter().reportCounterMetric(
                        new SimpleCounterMetric(
                                pmetCounterName,
                                pmetCounterDimensions));
            } catch (final Exception e) {
                // PMET failure shouldn't break playback.
                DLog.exceptionf(e, "failed to report restart to PMET");
            }
        }
    }

    private void reportRestartQos(@Nonnull PlaybackRestartEvent playbackRestartEvent) {
        try {
            final PlaybackEventReporter playbackEventReporter =
                    mEventReporter.getPlaybackReporter();
            // The message packs the time before restart, the restart time and the event note, for
            // example "timeBeforeRestartMillis: 500 restartTimeMillis: 120000, note: ...".
            final String message = String.format("timeBeforeRestartMillis: %s restartTimeMillis: %s, note: %s",
                    playbackRestartEvent.getTimeBeforeRestartMillis(),
                    playbackRestartEvent.getRestartTimeMillis(),
                    playbackRestartEvent.getMessage());
            // Reported under the PlaybackSession event name, with the type string as subtype, no
            // duration and the event's language code.
            playbackEventReporter.reportMetric(
                    QOSEventName.PlaybackSession.toString(),
                    playbackRestartEvent.getTypeString(),
                    null,       // duration
                    message,    // message
                    playbackRestartEvent.getLanguageCode());
        } catch (final Exception e) {
            // QoS failure shouldn't break playback.
            DLog.exceptionf(e, "failed to report restart to QoS");
        }
    }

    /**
     * Changes the audio track and/or the audio format by restarting the session with a new
     * video specification.
     */
    @Override
    public void changeAudio(@Nullable final String audioTrackId,
                            @Nullable final AudioFormat audioFormat,
                            @Nullable final String audioLanguage,
                            final boolean restartNeeded) {
        // At least one of track id or format is required, and prepareAsync must have run.
        checkArgument(audioTrackId != null || audioFormat != null,
                "audioTrackId or audioFormat must be non-null.");

        final VideoSpecification videoSpecification = mVideoSpecification.get();
        checkState(videoSpecification != null,
                "Cannot call changeAudio before invoking prepareAsync");

        // The resume point is UTC for live and media time for VOD, matching changeAudioLanguage.
        final TimeSpan currentPositionTimeSpan = videoSpecification.isLiveStream()
                ? TimeSpan.fromMilliseconds(getCurrentPositionUTC())
                : getCurrentPositionAsTimeSpan();

        // Preserve the current video region.
        getAndStashCurrentVideoRegion();
        final VideoSpecification.Builder newVideoSpecificationBuilder =
                VideoSpecification.newBuilder(videoSpecification)
                        .setStartTime(currentPositionTimeSpan)
                        .setVideoRegion(mVideoRegion);

        boolean audioChanged = false;
        if (audioTrackId != null) {
            // When restartNeeded is true, the track id goes into the specification's
            // audio-language field. Otherwise it becomes the only audio track and the primary
            // track.
            if (restartNeeded) {
                newVideoSpecificationBuilder.setAudioLanguage(audioTrackId);
            } else {
                newVideoSpecificationBuilder
                        .setAudioTrackIds(ImmutableList.of(audioTrackId))
                        .setPrimaryAudioTrackId(audioTrackId);
            }

            audioChanged = true;
        }

        boolean restartTypeChanged = false;
        // A format counts as a change only if it differs from the current specification's format,
        // so passing the same format alone leads to the no-change branch.
        if (audioFormat != null && !audioFormat.equals(videoSpecification.getAudioFormat())) {
            newVideoSpecificationBuilder.setAudioFormat(audioFormat);
            restartTypeChanged = true;
        }

        // Restart reasons: 0 for a track change, 11 for a track and format change, 8 for a format change.
        int restartReason;
        // The old audio/video URLs are captured only for a format-only change and travel with the
        // restart event.
        AudioVideoUrls oldAudioVideoUrls = null;
        if (audioChanged) {
            restartReason = PlaybackRestartEvent.TYPE_AUDIO_TRACK_CHANGE;
            if (restartTypeChanged) {
                restartReason = PlaybackRestartEvent.TYPE_AUDIO_TRACK_AND_AUDIO_FORMAT_CHANGE;
            }
        } else if (restartTypeChanged) {
            restartReason = PlaybackRestartEvent.TYPE_AUDIO_FORMAT_CHANGE;
            final ContentSession session = mPlaybackSession.getContentSession();
            if (session != null) {
                oldAudioVideoUrls = session.getAudioVideoUrls();
            }
        } else {
            // If neither changes, there is no point in restarting.
            Preconditions2.failWeakly(
                    "Audio restart event sent when neither audio track nor audio format changed."
            );
            // With nothing changed, the method returns after the weak failure and no restart
            // happens.
            return;
        }

        // The private restart is used directly, so there is no delay and the single-restart gate
        // applies.
        restart(
                newVideoSpecificationBuilder.build(),
                PlaybackRestartEvent.newAudioChangeEvent(
                        restartReason,
                        audioLanguage,
                        oldAudioVideoUrls));
    }

    @Override
    public void manuallyTriggerFailover(@Nonnull final FailoverType failoverType) {
        // Forwards to the testing manager with this player's session.
        mOriginFailoverTestingManager.manuallyTriggerFailover(failoverType, mPlaybackSession);
    }

    /**
     * @return The current audio language; empty if it is unknown.
     */
    @Nonnull
    @Override
    public Optional<String> getCurrentAudioLanguage() {
        // A null or empty language from the session becomes absent. A session that throws leaves
        // the previous value in place.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                final String currentAudioLanguage = contentSession.getCurrentAudioLanguage();
                mCachedCurrentAudioLanguage = Strings.isNullOrEmpty(currentAudioLanguage)
                        ? Optional.<String>absent() : Optional.of(currentAudioLanguage);
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Using cached currentAudioLanguage.");
            }
        }
        return mCachedCurrentAudioLanguage;
    }

    @Override
    public long getLiveTimeWindowStartMillis() {
        // ContentException, IllegalStateException and IndexOutOfBoundsException all fall back to
        // the cached start, which is 0 until the first successful read.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                mCachedLiveTimeWindowStartTimeMillis = contentSession.getTimeWindowStartMillis();
            } catch (final ContentException | IllegalStateException | IndexOutOfBoundsException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Using cached liveTimeWindowStartTimeMillis.");
            }
        }
        return mCachedLiveTimeWindowStartTimeMillis;
    }

    @Override
    public long getLiveTimeWindowEndMillis() {
        // Clamped against the window start, which is itself refreshed by this call. For example,
        // start 5,000 and cached end 4,000 return 5,000.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                mCachedLiveTimeWindowEndTimeMillis = contentSession.getTimeWindowEndMillis();
            } catch (final ContentException | IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Using cached liveTimeWindowEndTimeMillis.");
            }
        }
        // The window end never precedes the window start.
        return Math.max(getLiveTimeWindowStartMillis(), mCachedLiveTimeWindowEndTimeMillis);
    }

    @Override
    public void restrictLiveWindowMillis(final long windowDurationMillis) {
        // The window restriction is applied first, then announced with an event carrying the
        // requested duration.
        mLiveWindowDuration.restrictWindowDurationMillis(windowDurationMillis);
        mPlaybackEventTransport.postEvent(new LiveTimeWindowRestrictedEvent(windowDurationMillis));
    }

    /**
     * Set the status of HDR: enabled/disabled
     *
     * @param enable True, to enable HDR. False, to disable HDR.
     */
    @Override
    public void setHdrStatus(final boolean enable) {
        // Without an engine the HDR setting is dropped, not stored.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();

        if (playbackEngine != null) {
            playbackEngine.setHdrStatus(enable);
        }
    }

    /**
     * @return The list of audio-track metadata.
     */
    @Nonnull
    @Override
    public ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException {
        // A missing or restarting session raises IllegalPlayerStateException. A
        // NullPointerException from the lookup becomes the same checked exception with its
        // message.
        try {
            final ContentSession contentSession = mPlaybackSession.getContentSession();
            if (contentSession == null || isRestarting()) {
                throw new IllegalPlayerStateException("The content session is under (re)construction.");
            }
            return contentSession.getAudioTrackMetadataList();
        } catch (final NullPointerException e) {
            throw new IllegalPlayerStateException(e.getMessage());
        }
    }

    /**
     * Gets the time-shift policy.
     *
     * @return the policy or {@code null} if not available.
     */
    @Nullable
    @Override
    public TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException {
        // Throws instead of returning cached data while no session exists or a restart runs;
        // otherwise returns the session's policy, which may be null.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession == null || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getTimeShiftPolicy();
    }

    /**
     * @return A set of available audio stream formats.
     */
    @Nonnull
    @Override
    public ImmutableSet<AudioFormat> getAudioFormatSet() throws IllegalPlayerStateException {
        // Same guard as getTimeShiftPolicy; the set comes straight from the session.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession == null || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getAudioFormatSet();
    }

    /**
     * @return The current audio-stream format.
     */
    @Nonnull
    @Override
    public AudioFormat getCurrentAudioFormat() throws IllegalPlayerStateException {
        // Same guard; the format comes straight from the session without caching.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession == null || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getCurrentAudioFormat();
    }

    @Nonnull
    @Override
    public PlaybackMediaEventReporters getAloysiusReporter() {
        // Returns the reporters initialized in the constructor.
        return mMediaEventReporters;
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    public VideoConfig getVideoConfig() throws IllegalPlayerStateException {
        // Unlike the audio getters, this also requires an active session before reading the
        // protocol's video config.
        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession == null || !contentSession.isActive() || isRestarting()) {
            throw new IllegalPlayerStateException("The content session is under (re)construction.");
        }
        return contentSession.getProtocol().getVideoConfig();
    }

    /** {@inheritDoc} */
    @Override
    public void setVideoPlayerInBackground(final boolean inBackground) {
        // Background mode pauses cyclic reporting, and foreground resumes it.
        mMediaEventReporters.setCyclicReportingPaused(inBackground);
    }

    @Override
    public void setVideoRegion(@Nonnull final VideoRegionRules videoRegionRules)
            throws IllegalPlayerStateException {
        // The region is built from the rules, the video's display aspect ratio and the screen
        // size. getVideoConfig throws IllegalPlayerStateException while the session is not ready.
        // A missing engine or an IllegalStateException clears mVideoRegion and throws, so later
        // restarts do not reuse a region that was never applied.
        checkNotNull(videoRegionRules, "videoRegionRules");

        try {
            final float videoDisplayAspectRatio = (float) getVideoConfig().getDisplayAspectRatio();
            final int screenWidth = mDeviceConfiguration.getScreenWidth();
            final int screenHeight = mDeviceConfiguration.getScreenHeight();

            final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
            mVideoRegion = VideoRegionBuilder.fromVideoRegionRules(videoRegionRules)
                    .build(videoDisplayAspectRatio, screenWidth, screenHeight);
            if (playbackEngine != null) {
                DLog.warnf("Setting VideoRegion to %s", mVideoRegion);
                playbackEngine.setVideoRegion(mVideoRegion);
            } else {
                mVideoRegion = null;
                DLog.errorf("Unable to retrieve video playback engine, cannot set video region.");
                throw new IllegalPlayerStateException("Unable to retrieve video playback engine, cannot set video region.");
            }
        } catch (final IllegalStateException e) {
            mVideoRegion = null;
            DLog.exceptionf(e, "Error setting the video region");
            throw new IllegalPlayerStateException(e.getMessage());
        }
    }

    @Override
    @Nonnull
    public VideoRegion getVideoRegion() throws IllegalPlayerStateException {
        // Reads the engine's current region directly, without caching, and throws if no engine
        // exists.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            return playbackEngine.getVideoRegion();
        } else {
            throw new IllegalPlayerStateException("Unable to get video region, playback engine is not available");
        }
    }

    @Override
    public void setFailoverZigZagSpeed(int zigZagSpeed) {
        // Forwards the speed to the testing manager with this player's session.
        mOriginFailoverTestingManager.setFailoverZigZagSpeed(zigZagSpeed, mPlaybackSession);
    }

    @Nonnull
    @Override
    public VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException {
        // Unlike most getters, this throws instead of returning null when no engine exists.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine == null) {
            throw new IllegalPlayerStateException("Unable to get video playback engine.");
        }
        return playbackEngine;
    }

    /**
     * @return the current CDN that video is playing from; {@code null} if it's
     * unavailable or not determined yet.
     */
    @Nullable
    @Override
    public String getCurrentCdn() {
        // Null when there is no session or URL selector; otherwise the CDN name of the selector's
        // current URL.
        if (mPlaybackSession.getContentSession() == null || mPlaybackSession.getContentSession().getContentUrlSelector() == null) {
            return null;
        }
        return mPlaybackSession.getContentSession().getContentUrlSelector().getCurrentContentUrl().getCdnName();
    }

    /**
     * @return the current Origin that video is playing from; {@code null} if it's
     * unavailable or not determined yet.
     */
    @Nullable
    @Override
    public String getCurrentOrigin() {
        // Same guards as getCurrentCdn, returning the current URL's origin.
        if (mPlaybackSession.getContentSession() == null || mPlaybackSession.getContentSession().getContentUrlSelector() == null) {
            return null;
        }
        return mPlaybackSession.getContentSession().getContentUrlSelector().getCurrentContentUrl().getOrigin();
    }

    /**
     * Requires prepareAsync; VOD returns absent before any session is touched.
     */
    @Override
    public Optional<LiveEventInfo> getLiveEventInfo() {
        // Early return for VOD case.
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        if (!ContentType.isLive(videoSpecification.getContentType())) {
            return absent();
        }

        final ContentSession contentSession = mPlaybackSession.getContentSession();

        if (contentSession != null) {
            try {
                mCachedContentSessionContext = contentSession.getContext();
            } catch (final IllegalStateException e) {
                // The content session might be under construction at this moment.
                DLog.logf("The content session is under (re)construction. Trying to use cached contentSessionContext.");
            }
        }

        // If the contentSessionContext is not set yet, just return the cached value.
        if (mCachedContentSessionContext == null) {
            return mCachedLiveEventInfo;
        }

        // Extract info out of contentUrl.
        final ContentUrl contentUrl = mCachedContentSessionContext.getContentUrlSelector().getCurrentContentUrl();

        // The manifest's start and end are shifted to UTC with the availability start, which is
        // valid here because only live reaches this point.
        final long availabilityStartMillis = convertMediaTimeToUTCMillis(
            mCachedContentSessionContext.getManifest().getManifestStartTime().getTotalMilliseconds());
        final long availabilityEndMillis = convertMediaTimeToUTCMillis(
            mCachedContentSessionContext.getManifest().getManifestEndTime().getTotalMilliseconds());

        final long urlDurationMillis = contentUrl.getDurationMillis();

        final long programReferenceTimeMs;
        // A positive URL start time becomes the program reference; otherwise the manifest's UTC
        // start is used.
        if (contentUrl.getStartUtcMillis() > 0) {
            programReferenceTimeMs = contentUrl.getStartUtcMillis();
        } else {
            programReferenceTimeMs = availabilityStartMillis;
        }

        // Use the span up to the manifest end if it is longer than the duration from contentUrl.
        final long windowDuration = availabilityEndMillis - programReferenceTimeMs;
        final long durationMs;
        if (urlDurationMillis < windowDuration) {
            durationMs = windowDuration;
        } else {
            durationMs = urlDurationMillis;
        }

        final long liveLookBackMs = videoSpecification.getLiveLookBackMillis();

        // The result is cached so later calls without a session context can return it. It includes
        // the debug override and whether the manifest is dynamic.
        mCachedLiveEventInfo = Optional.of(LiveEventInfo.newLiveEventInfo(
                durationMs,
                programReferenceTimeMs,
                liveLookBackMs,
                PlaybackDebugOverride.getInstance(),
                mCachedContentSessionContext.getManifest().isDynamic()));

        return mCachedLiveEventInfo;
    }

    @Nonnull
    @Override
    public PlaybackZoomLevel getZoomLevel() {
        // The last level the engine accepted, or the configured initial level.
        return mZoomLevel;
    }

    @Override
    public String toString() {
        // Safe to call before prepareAsync; the specification's text or a placeholder is used. The
        // guarded methods use it in their log lines.
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        return String.format("[SmoothStreamingVideoPlayer for %s]",
                videoSpecification == null ? "(Unspecified content)" : videoSpecification);
    }

    /**
     * @return the underlying {@link ContentSession}; {@code null} if it's null.
     */
    @Nullable
    @Override
    public ContentSession getContentSession() {
        // Can be null before preparation or while the session is rebuilt.
        return mPlaybackSession.getContentSession();
    }

    /**
     * Returns the renderer capabilities of the current playback engine.
     *
     * @return renderer capabilities, or {@link RendererCapabilities#NONE} without a playback engine
     */
    @Override
    @Nonnull
    public RendererCapabilities getRendererCapabilities() {
        // Without an engine, returns the NONE capabilities rather than null.
        final VideoPlaybackEngine playbackEngine = mPlaybackSession.getPlaybackEngine();
        if (playbackEngine != null) {
            return playbackEngine.getRendererCapabilities();
        }

        return RendererCapabilities.NONE;
    }

    /**
     * Ignored after termination. It marks the player prepared and ends any seek, so position reads
     * go back to live sources.
     */
    public void onPrepared() {
        if (mIsTerminated) {
            DLog.warnf("Ignoring OnPrepared call after Terminate for %s", this);
            return;
        }

        mIsPrepared = true;
        mIsSeeking = false;

        final ContentSession contentSession = mPlaybackSession.getContentSession();
        // A lock is created only when content from position 0 is not fully on disk. It is created
        // here but acquired later by setRenderingSettings or start.
        if (!contentSession.isFullyDownloadedFromNanos(0)) {
            mWifiLock.set(mPowerLockFactory.newWifiLock(WIFI_LOCK_NAME));
        }

        // Calling this will initialize the cached language.
        getLanguage();
        // The session's event adapter (shared with AmazonVideoPlayer) tells the player only; its
        // listeners hear of it here.
        notifyPreparedHelper();
    }

    private void acquireWifiLockIfNecessary() {
        PowerManagementLock wifiLock = mWifiLock.get();
        if (wifiLock != null) {
            wifiLock.acquire();
        }
    }

    private void releaseWifiLockIfNecessary() {
        PowerManagementLock wifiLock = mWifiLock.get();
        if (wifiLock != null) {
            wifiLock.release();
        }
    }

    /**
     * Ends the seek window, so position reads return to the engine or the session.
     */
    public void onSeekEnd() {
        mIsSeeking = false;
    }

    /**
     * Marks a restart started elsewhere, so the getters switch to cached values.
     */
    public void onRestartBegin() {
        mIsRestarting.set(true);
    }

    /**
     * A failed restart leaves the flag set, so getters keep serving cached values and the private
     * restart admits only overriding events.
     */
    public void onRestartEnd(final boolean succeeded) {
        if (succeeded) {
            mIsRestarting.set(false);
        }
    }

    /**
     * Four outcomes. A download marked DOWNLOADED gets a fatal FILE_MISSING error, because
     * buffering there means files are absent. A lost data connection reports connection
     * unavailable. Any other download reports download-restricted, and plain streaming reports
     * streaming-restricted.
     */
    public void onContentBufferingError(@Nonnull final MediaException initialException, @Nonnull final MediaInternalErrorCode errorCode) {
        // Buffering on fully downloaded content means that content is missing on disk.
        checkNotNull(initialException, "initialException");
        checkNotNull(errorCode, "errorCode");

        final UserDownload playbackDownload = mPlaybackSession.getDownload();
        if (playbackDownload != null && playbackDownload.getState() == UserDownloadState.DOWNLOADED) {
            final ContentException exception = new ContentException(
                    ContentException.ContentError.FILE_MISSING,
                    "Download info indicated fully downloaded content, but not all content is present on disk (encountered buffering before end of content).");
            mPlaybackEventTransport.postEvent(
                    new FatalPlaybackErrorEvent(
                            getCurrentPositionAsTimeSpan(),
                            exception,
                            initialException.getMessage(),
                            getConsumptionId()));
        } else if (errorCode == PlaybackError.CONTENT_BUFFERING_NO_DATA_CONNECTION) {
            notifyErrorHelper(StandardErrorCode.DATA_CONNECTION_UNAVAILABLE);
        } else if (playbackDownload != null) {
            notifyErrorHelper(StandardErrorCode.DOWNLOAD_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
        } else {
            notifyErrorHelper(StandardErrorCode.STREAMING_PLAYBACK_RESTRICTED_TO_BUFFERED_CONTENT);
        }
    }

    /**
     * Each stored specification updates the beta status from its title id; a null specification is
     * skipped.
     */
    private void onVideoSpecificationChanged() {
        final VideoSpecification videoSpecification = mVideoSpecification.get();
        if (videoSpecification != null) {
            BetaConfig.getInstance().updateBetaStatusBasedOnCurrentlyPlayingVCID(videoSpecification.getTitleId());
        }
    }

    /**
     * Null when no content session exists, and passed through to error events in that form.
     */
    @Nullable
    private String getConsumptionId() {
        final ContentSession contentSession = mPlaybackSession.getContentSession();
        return contentSession == null ? null : contentSession.getConsumptionId();
    }

    /**
     * The floor is applied before the ceiling, so if the ceiling is below the floor the result is
     * the ceiling. For example, value -5 with bounds 0 and -10 becomes -10. With bounds 0 and
     * 60,000, a value of 75,000 becomes 60,000.
     */
    private long clampClosed(long value, final long floor, final long ceiling) {
        if (value < floor) {
            value = floor;
        }
        if (value > ceiling) {
            value = ceiling;
        }
        return value;
    }

    /**
     * The player is its own experience controller.
     */
    @Override
    public PlaybackExperienceController getPlaybackExperienceController() {
        return this;
    }
}
