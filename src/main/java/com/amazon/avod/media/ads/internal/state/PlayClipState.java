/*
 * Plays the current ad clip as one state of the ad playback state machine. On enter it checks that
 * the clip is prepared, sends start and initial mute beacons, and schedules timeline events. It
 * then attaches volume, buffer, state and content listeners to the clip's player, starts the
 * player, reports clip quality to QoS, applies zoom and volume scaling, and can start a
 * once-a-second position poller. On exit it sends a skip beacon for skip triggers and tears down
 * listening and the executor, guarded by mHasEnterExecuted. The listeners look up the current clip
 * from the shared context at callback time rather than holding one.
 */
package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.ads.api.AdSkipInfo;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.DataRate;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.config.PlaybackZoomConfig;
import com.amazon.avod.media.framework.volume.VolumeChangeListener;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.VideoAttributes;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.playback.PlaybackContentEventListener;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.PlaybackStateEventListener;
import com.amazon.avod.playback.PlaybackZoomLevel;
import com.amazon.avod.playback.event.playback.TimeDataChangeEvent;
import com.amazon.avod.qos.metadata.QOSEventName;
import com.amazon.avod.qos.metrics.MetricsBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * Represents when a clip of an ad or prerolls is playing.
 */
public class PlayClipState extends AdEnabledPlaybackState {
    /**
     * Detects crossings of the mute boundary by comparing against the manager's minimum volume.
     * For example, with a minimum of 0, going from 0 to 5 sends unmute, 5 to 0 sends mute, and 5
     * to 8 or 0 to 0 sends nothing.
     */
    final VolumeChangeListener mVolumeChangeListener = new VolumeChangeListener() {
        @Override
        public void onVolumeChange(final int oldVolume, final int newVolume) {
            // No clip is current in the context, so there is no clip to attribute a beacon to.
            final AdClip activeAdClip = getContext().getCurrentAdClip();
            if (activeAdClip == null) {
                return;
            }
            if (oldVolume == mVolumeManager.getMinimumVolume() && newVolume != mVolumeManager.getMinimumVolume()) {
                // unmute
                activeAdClip.sendUnmuteEvent(getContext().getOfferType());
            }
            if (oldVolume != mVolumeManager.getMinimumVolume() && newVolume == mVolumeManager.getMinimumVolume()) {
                // mute
                activeAdClip.sendMuteEvent(getContext().getOfferType());
            }
        }
    };

    /**
     * The poller's first run has no delay; later runs are spaced by DEFAULT_INTERVAL, in the
     * seconds unit passed when scheduling.
     */
    private static final long INITIAL_DELAY = 0;
    private static final long DEFAULT_INTERVAL = 1;
    private final TimelineMonitor mTimelineMonitor;
    private final VolumeManager mVolumeManager;
    private final AdBreakBufferEventListener mBufferEventListener;
    private final AdsConfig mAdsConfig;
    private final PlaybackZoomLevel mPlaybackZoomLevel;
    private final PlaybackEventTransport mPlaybackEventTransport;
    private ScheduledExecutorService mExecutor; // not a final field because it is shutdown/restarted at exit/enter times
    /**
     * Set only at the very end of enter, after the prepared check passes, and not cleared anywhere
     * here; exit relies on it to skip teardown when enter has not yet run through.
     */
    boolean mHasEnterExecuted;

    /**
     * Constructor
     *
     * @param context           the state machine context
     * @param adsConfig         the AdsConfig
     * @param timelineMonitor   the timeline monitor
     * @param volumeManager     the volumeManager
     * @param eventTransport    the PlaybackEventTransport
     */
    public PlayClipState(@Nonnull final AdPlaybackStateMachineContext context,
            @Nonnull final AdsConfig adsConfig,
            @Nonnull final TimelineMonitor timelineMonitor,
            @Nonnull final VolumeManager volumeManager,
            @Nonnull final PlaybackEventTransport eventTransport) {
        // Builds the default collaborators. The buffer listener takes AdsConfig.getInstance()
        // rather than the adsConfig argument, the zoom level comes from the PlaybackZoomConfig
        // singleton, and the executor is a new single-thread scheduler.
        this(context, adsConfig, timelineMonitor, volumeManager, new AdBreakBufferEventListener(context, AdsConfig.getInstance(), context.getStateMachine()),
                PlaybackZoomConfig.getInstance().getPlaybackZoomLevel(), eventTransport, Executors.newSingleThreadScheduledExecutor());
    }

    /**
     * Takes every collaborator explicitly; the executor passed here may later be replaced by enter
     * once an exit has shut it down.
     */
    PlayClipState(@Nonnull final AdPlaybackStateMachineContext context,
            @Nonnull final AdsConfig adsConfig,
            @Nonnull final TimelineMonitor timelineMonitor,
            @Nonnull final VolumeManager volumeManager,
            @Nonnull final AdBreakBufferEventListener bufferEventListener,
            @Nonnull final PlaybackZoomLevel playbackZoomLevel,
            @Nonnull final PlaybackEventTransport eventTransport,
            @Nonnull final ScheduledExecutorService executor) {
        super(AdEnabledPlayerStateType.PLAYING_AD, context);
        mTimelineMonitor = timelineMonitor;
        mVolumeManager = volumeManager;
        mBufferEventListener = bufferEventListener;
        mAdsConfig = adsConfig;
        mPlaybackZoomLevel = playbackZoomLevel;
        mPlaybackEventTransport = eventTransport;
        mExecutor = executor;
    }

    /**
     * On entering the PPS, starts clip and begins monitoring timeline events for measuring ad hit progress.
     *
     * Entering the PlayClipState will trigger a ClipErrorTrigger if the clip is not prepared.
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> trigger) {
        final AdManagerBasedAdClip clip = getContext().getCurrentAdClip();
        // Fails with NullPointerException before any side effect if the context has no current
        // clip.
        Preconditions.checkNotNull(clip);

        if (!clip.isPrepared()) {
            DLog.warnf("Skipping ad due to entering PlayClipState while clip is not yet prepared");
            // Returns before mHasEnterExecuted is set, so an exit that follows an enter which
            // never completed skips the volume, buffer and executor teardown.
            doTrigger(new ClipErrorTrigger(clip, AdError.FILE_NOT_AVAILABLE, "Entered PlayClipState with the clip not prepared"));
            // Do not do anything else.
            return;
        }

        // The start beacon is sent before timeline events are scheduled, so progress events are
        // never scheduled ahead of start.
        clip.sendStartEvent(getContext().getOfferType());
        clip.scheduleTimelineEvents(mTimelineMonitor);
        //If the volume is 0 when an ad clip starts, report a mute event.
        if (mVolumeManager.getCurrentVolume() == 0) {
            clip.sendMuteEvent(getContext().getOfferType());
        }
        // Listening begins only after the initial volume check, so the listener reports later
        // changes rather than the starting level.
        mVolumeManager.startListening(mVolumeChangeListener);

        //Intentionally allow for buffering prior to clip start.
        mBufferEventListener.onStartingClip();

        // All three listeners are added before start() so that pause, resume, buffering and
        // download events from the very start of playback are seen.
        final VideoPlayer player = clip.getPresentation().getPlayer();
        player.addListener(mStateEventListener);
        player.addListener(mBufferEventListener);
        player.addListener(mPlaybackContentEventListener);
        player.start();

        // Runs after start(); it reads the presentation's specification and reporter for the
        // current clip.
        reportAdClipQualityToQos();

        // Update the scale factor and zoom level.
        if (player.getPlaybackExperienceController() != null) {
            /* If NAF is considered scaling has to be done if:
             * (1) Scalability flag in <MediaFile> for the selected <MediaFile> is null
             *                                                       OR
             * (2) Scalability flag is not null and considered-for-scaling set to true.
             *
             * else do not scale. */
            if (clip.getSelectedMediaFile().isScalable() == null
                    || !mAdsConfig.getHonorAdScalableProperty()
                    || (mAdsConfig.getHonorAdScalableProperty() && clip.getSelectedMediaFile().isScalable())) {
                // Zoom is skipped only when the config honors the scalable property and the media
                // file reports false. For example, a flag of false with honoring on means no zoom,
                // while honoring off means zoom. The null check comes first, so a null flag
                // short-circuits before it is unboxed.
                player.getPlaybackExperienceController().setZoomLevel(mPlaybackZoomLevel);
            }
            // Volume scaling is applied whatever the scalability result, but only when the player
            // has an experience controller.
            player.getPlaybackExperienceController().scaleVolume(mAdsConfig.getAdVolumeScaleFactor());
        }

        // We schedule a task to post TimeDataChangeEvent's.
        // If the adsupdater interval = 0 then don't schedule a task and send TimeDataChangeEvent's.
        if (mAdsConfig.getTimeDataChangeEventSchedulerInterval().getTotalSeconds() > 0) {
            if (mExecutor.isShutdown()) {
                // A shut-down executor rejects new tasks, so a previous exit's shutdown is
                // replaced with a fresh scheduler here.
                mExecutor = Executors.newSingleThreadScheduledExecutor();
            }
            // The configured interval only decides whether polling happens; the period used is
            // DEFAULT_INTERVAL.
            scheduleTimeDataChangeEvent();
        }

        // We use this to keep track of whether enter() has already been executed.
        mHasEnterExecuted = true;
    }

    private void scheduleTimeDataChangeEvent() {
        // Starting at -1 makes the first tick post unless the player reports -1 as its position.
        final AtomicLong lastPosition = new AtomicLong(-1);

        final Runnable sendLatestTimeData = () -> {
            // Runs on the executor thread and reads the clip from the context on every tick.
            final long currentPosition = getContext().getCurrentAdClip().getPlayer().getCurrentPosition();
            // An event is posted only when the position has changed; positions 0, 0, 1000 post at
            // 0, skip the repeat, then post 1000.
            if (currentPosition != lastPosition.get()) {
                mPlaybackEventTransport.postEvent(new TimeDataChangeEvent(currentPosition));
                lastPosition.set(currentPosition);
            }
        };

        // With a fixed delay, each run starts one second after the previous one ends; an exception
        // escaping the runnable stops all later runs.
        mExecutor.scheduleWithFixedDelay(sendLatestTimeData, INITIAL_DELAY, DEFAULT_INTERVAL, TimeUnit.SECONDS);
    }

    @Override
    public void exit(final Trigger<PlayerTriggerType> trigger) {
        if (trigger.getType() == AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP) {
            // The skip beacon is sent whether or not enter ran through, and before teardown.
            getContext().getCurrentAdClip().sendSkipClipEvent(getContext().getOfferType());
        }

        // These operations should only be performed if enter() was called
        if (mHasEnterExecuted) {
            mVolumeManager.stopListening();
            mBufferEventListener.onEndingClip();
            // Stops future position ticks; the next enter creates a new executor if polling is
            // configured.
            mExecutor.shutdown();
        }
    }

    /*
     * Reports pause and resume events for the current ad clip.
     */
    final PlaybackStateEventListener mStateEventListener = new PlaybackStateEventListener() {

        // Stop, start and seek callbacks are ignored; only pause and resume produce beacons.
        @Override
        public void onStop (final PlaybackEventContext playbackContext) { }

        @Override
        public void onStart (final PlaybackEventContext playbackContext) { }

        @Override
        public void onSeekEnd (final PlaybackEventContext playbackContext) { }

        @Override
        public void onSeekStart (final TimeSpan startPostion, final PlaybackEventContext playbackContext) { }

        @Override
        public void onResume (final PlaybackEventContext playbackContext) {
            final AdClip mCurrentAdClip = getContext().getCurrentAdClip();
            if (mCurrentAdClip == null) {
                return;
            }
            // Resolves the clip at callback time, so the beacon goes to whichever clip the context
            // holds now.
            mCurrentAdClip.sendResumeEvent(getContext().getOfferType());
        }

        @Override
        public void onPause (final PlaybackEventContext playbackContext) {

            final AdClip mCurrentAdClip = getContext().getCurrentAdClip();
            if (mCurrentAdClip == null) {
                return;
            }

            mCurrentAdClip.sendPauseEvent(getContext().getOfferType());
        }
    };

    /**
     * Listens for the content in the secondary wave player.
     */
    private final PlaybackContentEventListener mPlaybackContentEventListener = new PlaybackContentEventListener() {
        @Override
        public void onContentDownloaded() {
            // Clears the buffered-content restriction that PreparingClipState places on the
            // primary player when the clip is not preloaded.
            DLog.devf("Ads file is downloaded, allow to download primary content");
            // Allow the primary player to download the primary content again.
            getContext().getPrimaryPlayer().getPlaybackExperienceController().setRestrictPlaybackToBufferedContent(false);
        }

        @Override
        public void onContentMetadataAvailable(@Nonnull final VideoResolution[] videoResolutions, final double duration) {
            // Nothing to do.
        }
    };

    /**
     * Collects resolution and bitrate from the presentation's video attributes, builds a
     * descriptive note, logs it and sends it as a QoS metric through the presentation's reporter.
     */
    void reportAdClipQualityToQos() {
        final AdManagerBasedAdClip adClip = getContext().getCurrentAdClip();
        final VideoPresentation videoPresentation = adClip.getPresentation();
        final VideoAttributes videoAttributes = videoPresentation.getSpecification().getAttributes();
        final VideoResolution videoResolution = videoAttributes.getResolution();
        final DataRate videoBitrate = videoAttributes.getBitrate();
        final PlaybackEventReporter reporter = videoPresentation.getReporter();
        final String mediaFileName = adClip.getSelectedMediaFile().toString();
        final String adType = getContext().getPlan().isDraper() ? "Draper" : "Non-Draper";
        final AdSkipInfo adSkipInfo = adClip.getAdSkipInfo();
        // Skippable is true only when skip info exists and its minimum ad length is at most the
        // clip duration in milliseconds. For example, a minimum of 5000 against a duration of
        // 30000 gives true, while a duration of 4000 gives false.
        final String note = String.format("Skippable: %b, AdType: %s, MediaFile: %s",
                adSkipInfo != null && adSkipInfo.getMinAdLength() <= adClip.getDuration().getTotalMilliseconds(),
                adType, mediaFileName);

        DLog.logf(note);

        // The metric uses the Information event type with subtype AdClipPlaybackInfo; the bitrate
        // is cast to int, which drops any fractional bits per second.
        reporter.reportMetric(new MetricsBuilder()
            .eventType(QOSEventName.Information.toString())
            .eventSubtype("AdClipPlaybackInfo")
            .clientWidth(videoResolution.getWidth())
            .clientHeight(videoResolution.getHeight())
            .adBitrate((int)videoBitrate.getBitsPerSecond())
            .note(note));
    }
}
