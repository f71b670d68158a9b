/*
 * Turns playback, ad and content events into playback media events on the media event queue, and
 * also emits periodic updates when produce is called. The reporter must be registered with its
 * buses through initialize, and given its player through initializeVideoPlayback, before any
 * handler or produce does work. Each handler reads the state tracker's current state, fires an
 * action on the tracker, and then decides from the old state and the returned transition whether
 * to queue a Context, Start, Stop or Exit event. createMediaEvent builds every event from shared
 * state: the consumption id, the main and ad players, the live flag and running dropped-frame
 * totals. The nested PlaybackMediaEvent and its Builder hold one event's immutable snapshot.
 */
package com.amazon.avod.media.playback.reporting.aloysius;

import com.amazon.avod.content.event.ContentEventFragmentDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FragmentInformationHolder;
import com.amazon.avod.content.smoothstream.manifest.acquisition.events.NewContentDownloadedEvent;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdClipVideoPlayerSetEvent;
import com.amazon.avod.media.ads.AdClipVideoPlayerUnsetEvent;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.events.MediaEventProducer;
import com.amazon.avod.media.events.MediaEventQueue;
import com.amazon.avod.media.events.model.MediaEvent;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.support.Buffer;
import com.amazon.avod.media.playback.support.PlayerStatistics;
import com.amazon.avod.media.playback.support.RendererPerformanceData;
import com.amazon.avod.playback.PlaybackExperienceController;
import com.amazon.avod.playback.event.playback.AdPlaybackCompletedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPausedEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackPlayingEvent;
import com.amazon.avod.playback.event.playback.AdPlaybackStartedEvent;
import com.amazon.avod.playback.event.playback.BufferStartEvent;
import com.amazon.avod.playback.event.playback.PauseEvent;
import com.amazon.avod.playback.event.playback.PlaybackLoadedEvent;
import com.amazon.avod.playback.event.playback.PlaybackStartEvent;
import com.amazon.avod.playback.event.playback.ResumeEvent;
import com.amazon.avod.playback.event.playback.SeekStartEvent;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.sye.events.SyePlaybackStartEvent;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.InitializationLatch;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.Subscribe;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Produces playback {@link MediaEventQueue} events from playback, ad and content events.
 */
public class AloysiusPlaybackReporter implements AloysiusPlaybackReporterInterface, MediaEventProducer {

    /**
     * Receives every event built here. produce adds periodic updates to it and the handlers add
     * state-change events.
     */
    @Nonnull
    protected final MediaEventQueue mMediaEventQueue;
    /**
     * Holds the current consumption id and the per-id record of which action names were already
     * logged, which makes ReadyToWatch a once-per-id event.
     */
    @Nonnull
    protected final ConsumptionIdProvider mConsumptionIdProvider;
    /**
     * Set by handlePlaybackStartEvent and cleared by reportPlaybackExit. produce only sends
     * Feature updates while it is true.
     */
    protected boolean mPlaybackStarted;
    /**
     * State machine for main and ad playback. Handlers read its state before calling trigger, so
     * the old state can be compared with the new one.
     */
    protected AloysiusPlaybackStateTracker mAloysiusPlaybackStateTracker;
    /**
     * Delivers content download events. It may be null, in which case initialize and terminate
     * skip it.
     */
    private final ContentManagementEventBus mEventBus;
    /**
     * Delivers main playback events. It may be null.
     */
    private final PlaybackEventTransport mEventTransport;
    @Nullable
    private final AdEventTransport mAdEventTransport;

    // Enables the ad paused/playing state transitions
    private final boolean mIsAdsAloysiusStateTransitionEnabled;

    // Guards against use of the reporter before initializeVideoPlayback has completed.
    @Nonnull
    private InitializationLatch mInitializationLatch = new InitializationLatch(this);
    /**
     * Main player, set once in initializeVideoPlayback. createMediaEvent and
     * getPlayheadFromPlayerInMillis require it to be non-null.
     */
    @Nullable
    private VideoPlayer mVideoPlayer;
    /**
     * Added to an event only when set. Events built before setClientId is called carry no client
     * id.
     */
    private String mClientId;
    /**
     * Read only for live streams, where it supplies the livehead. initializeVideoPlayback rejects
     * a null value when isLive is true.
     */
    @Nullable
    private PlaybackExperienceController mPlaybackExperienceController;

    // Total number of dropped frames. Used to calculate the dropped frames in each media event.
    private int mPrimaryTotalDroppedFrames = 0;
    /**
     * Last cumulative dropped-frame count seen for ad players. It is kept across ad players so
     * each ad event reports a delta.
     */
    private int mAdTotalDroppedFrames = 0;
    /**
     * Ad player currently on screen, or null. While it is set, produce reports AdBreak updates
     * instead of Feature ones, and AdBreak events read their playhead and statistics from it.
     */
    @Nullable
    private VideoPlayer mCurrentAdVideoPlayer;
    /**
     * Selects live handling in createMediaEvent. For live streams the playhead always comes from
     * the player, and a livehead is added.
     */
    private boolean mIsLive;

    /**
     * The ads config is read once here, so a later change to the ad state-transition setting does
     * not affect an existing reporter.
     */
    public AloysiusPlaybackReporter(@Nonnull final MediaEventQueue mediaEventQueue,
        @Nullable final ContentManagementEventBus smoothStreamEventBus,
        @Nullable final PlaybackEventTransport playbackEventTransport,
        @Nullable final AdEventTransport adEventTransport,
        @Nonnull final ConsumptionIdProvider consumptionIdProvider,
        final boolean playbackStarted,
        @Nonnull final AloysiusPlaybackStateTracker aloysiusPlaybackStateTracker,
        @Nonnull final AdsConfig adsConfig) {
        this.mMediaEventQueue = Preconditions.checkNotNull(mediaEventQueue, "mediaEventQueue");
        this.mConsumptionIdProvider = Preconditions.checkNotNull(consumptionIdProvider, "consumptionIdProvider");
        this.mEventBus = smoothStreamEventBus;
        this.mEventTransport = playbackEventTransport;
        this.mAdEventTransport = adEventTransport;
        this.mPlaybackStarted = playbackStarted;
        this.mAloysiusPlaybackStateTracker = Preconditions.checkNotNull(aloysiusPlaybackStateTracker, "stateTracker");
        this.mIsAdsAloysiusStateTransitionEnabled = Preconditions.checkNotNull(adsConfig, "adsConfig").isAdsAloysiusStateTransitionEnabled();
    }

    /**
     * Creates Aloysius playback reporter with playback started being false and the default AdsConfig
     */
    public AloysiusPlaybackReporter(@Nonnull final MediaEventQueue mediaEventQueue,
        @Nullable final ContentManagementEventBus smoothStreamEventBus,
        @Nullable final PlaybackEventTransport playbackEventTransport,
        @Nullable final AdEventTransport adEventTransport,
        @Nonnull final ConsumptionIdProvider consumptionIdProvider,
        @Nonnull final AloysiusPlaybackStateTracker aloysiusPlaybackStateTracker) {
        // Delegates with playbackStarted false, so produce sends no Feature updates until a
        // PlaybackStartEvent arrives.
        this(mediaEventQueue,
            smoothStreamEventBus,
            playbackEventTransport,
            adEventTransport,
            consumptionIdProvider,
            false,
            aloysiusPlaybackStateTracker,
            AdsConfig.getInstance());
    }

    /**
     * This is the post-construction method of this class that allows for externalities
     * outside of {@link AloysiusPlaybackReporter} to set the {@link VideoPlayer} that
     * should be used by this class.
     */
    public void initializeVideoPlayback(@Nonnull final VideoPlayer videoPlayer,
                                         @Nullable final PlaybackExperienceController playbackExperienceController,
                                         final boolean isLive) {
        // Runs before the latch is started, so a live stream without a controller fails here
        // instead of later, when createMediaEvent needs the live window end.
        Preconditions.checkState(playbackExperienceController != null || !isLive, "playbackExperienceController must be nonnull for live streams");
        // The fields are assigned between start and complete, so the latch only reports
        // initialized once the player, controller and live flag are all in place.
        mInitializationLatch.start(30L, TimeUnit.SECONDS);
        this.mVideoPlayer = Preconditions.checkNotNull(videoPlayer, "videoPlayer");
        this.mPlaybackExperienceController = playbackExperienceController;
        this.mIsLive = isLive;
        mInitializationLatch.complete();
    }

    @Override
    public synchronized void initialize() {
        if (mEventBus != null) {
            mEventBus.registerEventBusHandler(this);
        }
        if (mEventTransport != null) {
            mEventTransport.registerEventBusHandler(this);
        }
        if (mAdEventTransport != null) {
            mAdEventTransport.registerEventBusHandler(this);
        }
    }

    @Override
    public synchronized void terminate() {
        if (mEventBus != null) {
            mEventBus.unregisterEventBusHandler(this);
        }
        if (mEventTransport != null) {
            mEventTransport.unregisterEventBusHandler(this);
        }
        if (mAdEventTransport != null) {
            mAdEventTransport.unregisterEventBusHandler(this);
        }
    }

    /**
     * Periodic heartbeat. It quietly does nothing before initialization instead of going through
     * the latch check. Passing a null playhead makes createMediaEvent read the playhead from the
     * player.
     */
    @Override
    public synchronized void produce() {
        if (!mInitializationLatch.isInitialized()) {
            return;
        }

        // Ad context wins: while an ad player is set, an AdBreak update is sent even when main
        // playback has not started.
        if (mCurrentAdVideoPlayer != null) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Update, PlaybackMediaEvent.ContentContext.AdBreak, null));
        } else if (mPlaybackStarted && mConsumptionIdProvider.getConsumptionId() != null) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Update, PlaybackMediaEvent.ContentContext.Feature, null));
        }
    }

    /**
     * Stored for all later events. A null argument is rejected, so the client id cannot be cleared
     * again through this method.
     */
    public void setClientId(@Nonnull final String clientId) {
        this.mClientId = Preconditions.checkNotNull(clientId, "clientId");
    }

    /**
     * Adopts the session id of a newly downloaded content URL as the consumption id. When the URL
     * is null, the current id is kept.
     */
    @Subscribe
    public synchronized void handleNewContentDownloadedEvent(final NewContentDownloadedEvent event) {
        mInitializationLatch.checkInitialized();
        if (event.getContentUrl() != null) {
            this.mConsumptionIdProvider.setConsumptionId(event.getContentUrl().getSessionId());
        }
    }

    @Override
    public synchronized void handleSeekStart(final SeekStartEvent event) {
        mInitializationLatch.checkInitialized();
        final AloysiusPlaybackStateTracker.PlaybackState oldState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();
        mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainPause);
        if (oldState == AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.Feature, event.getEventTimeStamp()));
        }
    }

    @Override
    public synchronized void handleAdPlaybackStartedEvent(final AdPlaybackStartedEvent event) {
        // we do not do anything for now
    }

    /**
     * Example: from AdPlaying it queues a Feature Context and then a Feature Start. From
     * MainPaused it queues only a Start. From MainPlaying it queues nothing.
     */
    @Override
    public synchronized void handleResumeEvent(final ResumeEvent event) {
        mInitializationLatch.checkInitialized();
        DLog.devf("PlaybackEvent : ResumeEvent received");

        final AloysiusPlaybackStateTracker.PlaybackState oldState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();

        mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainResume);
        if (oldState == AloysiusPlaybackStateTracker.PlaybackState.AdPlaying) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Context, PlaybackMediaEvent.ContentContext.Feature, event.getEventTimeStamp()));
            DLog.devf("PlaybackEvent : ResumeEvent sending context switch to main from ad");
        }

        // The Start check uses the state from before MainResume, so a repeated resume while
        // already playing main content does not queue a second Start.
        if (oldState != AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Start, PlaybackMediaEvent.ContentContext.Feature, event.getEventTimeStamp()));
            DLog.devf("PlaybackEvent : ResumeEvent sending main player start event");
        }
    }

    /**
     * Setting mPlaybackStarted here is what lets produce begin sending Feature updates.
     */
    @Override
    public synchronized void handlePlaybackStartEvent(final PlaybackStartEvent event) {
        mInitializationLatch.checkInitialized();
        mPlaybackStarted = true;
        final AloysiusPlaybackStateTracker.PlaybackState oldState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();
        final AloysiusPlaybackStateTracker.TransitioningTo transitioningTo = mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainStart);

        // A Context switch back to Feature needs both conditions: the tracker must report a
        // transition to the main player, and the old state must be AdPlaying.
        if (transitioningTo == AloysiusPlaybackStateTracker.TransitioningTo.MainPlayer 
            && oldState == AloysiusPlaybackStateTracker.PlaybackState.AdPlaying) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Context,
                PlaybackMediaEvent.ContentContext.Feature,
                event.getEventTimeStamp()));
            DLog.devf("PlaybackEvent : sending switch event during switch");
        }
        if (oldState != AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
            DLog.devf("PlaybackEvent : Start sending Main PlaybackStartEvent");
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Start, PlaybackMediaEvent.ContentContext.Feature, event.getEventTimeStamp()));
        }
    }

    /**
     * Despite its name, this handles the ad playing notification. It may queue a Context switch
     * into the ad break, and it always queues an AdBreak Start. Its null playhead makes the
     * playhead come from the ad player, or 0 when no ad player is set.
     */
    @Override
    public synchronized void handlePlaybackPlayingEvent(final AdPlaybackPlayingEvent event) {
        mInitializationLatch.checkInitialized();
        final AloysiusPlaybackStateTracker.PlaybackState oldState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();
        final AloysiusPlaybackStateTracker.TransitioningTo transitioningTo = mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.AdBegin);

        // The switch is only queued when coming from MainPlaying or MainPaused and the tracker
        // reports that it is moving to the ad player.
        if (transitioningTo == AloysiusPlaybackStateTracker.TransitioningTo.AdPlayer && 
                (oldState == AloysiusPlaybackStateTracker.PlaybackState.MainPlaying
                 || oldState == AloysiusPlaybackStateTracker.PlaybackState.MainPaused)) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Context,
                    PlaybackMediaEvent.ContentContext.AdBreak,
                    null));
            DLog.devf("PlaybackEvent : sending context switch event for ad begin");
        }

        // With the ad state transitions enabled, a play notification while the ad is paused
        // moves the tracker back to the ad playing state.
        if (mIsAdsAloysiusStateTransitionEnabled && mAloysiusPlaybackStateTracker.getPlayerCurrentState() == AloysiusPlaybackStateTracker.PlaybackState.AdPaused) {
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.AdResume);
        }

        // Queued for every ad playing notification, whatever the old state, including after an
        // AdResume.
        mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Start, PlaybackMediaEvent.ContentContext.AdBreak, null));
        DLog.devf("PlaybackEvent : Play sending Ads PlaybackStartEvent");
    }

    /**
     * Because of short-circuit evaluation, when the setting is off the AdPause trigger is never
     * called, and a Stop is always queued. When it is on, a Stop needs both a transition to the ad
     * player and an old state of AdPlaying.
     */
    @Override
    public synchronized void handlePlaybackPausedEvent(final AdPlaybackPausedEvent event) {
        mInitializationLatch.checkInitialized();
        final AloysiusPlaybackStateTracker.PlaybackState oldState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();
        // With the ad state transitions enabled, the stop event is only sent when the state
        // moved from Ad playing to Ad paused; other transitions are skipped.
        if (!mIsAdsAloysiusStateTransitionEnabled
                || mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.AdPause) == AloysiusPlaybackStateTracker.TransitioningTo.AdPlayer
                    && oldState == AloysiusPlaybackStateTracker.PlaybackState.AdPlaying) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.AdBreak, null));
            DLog.devf("PlaybackEvent : Pause sending Ads PlaybackStopEvent");
        }

    }

    /**
     * No tracker action is fired here. Whether a Stop is sent depends only on the setting and on
     * the current state.
     */
    public synchronized void handlePlaybackCompletedEvent(final AdPlaybackCompletedEvent event) {
        mInitializationLatch.checkInitialized();
        // With the ad state transitions enabled, the stop event is only sent while the ad is playing;
        // a paused ad has already sent its stop event.
        if (!mIsAdsAloysiusStateTransitionEnabled || mAloysiusPlaybackStateTracker.getPlayerCurrentState() == AloysiusPlaybackStateTracker.PlaybackState.AdPlaying) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.AdBreak, null));
            DLog.devf("PlaybackEvent : Complete sending Ads PlaybackStopEvent");
        }
    }

    /**
     * Called directly instead of through a bus. Clearing mPlaybackStarted stops Feature updates
     * from produce. MainStop fires in every case, but an Exit is queued only if the tracker had
     * left Uninitialized.
     */
    public synchronized void reportPlaybackExit(@Nullable final TimeSpan playheadTime) {
        mInitializationLatch.checkInitialized();
        mPlaybackStarted = false;

        final AloysiusPlaybackStateTracker.PlaybackState oldPlaybackState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();

        mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainStop);
 
        // nothing to report if the player was never initialized
        if (oldPlaybackState != AloysiusPlaybackStateTracker.PlaybackState.Uninitialized) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Exit, PlaybackMediaEvent.ContentContext.Feature, playheadTime));
            DLog.devf("PlaybackEvent : sending exit for Main");
        }
    }

    /**
     * Unlike seek and buffering, it fires MainPause only when the state was MainPlaying. Any other
     * state is left untouched, and no event is queued.
     */
    @Override
    public synchronized void handlePauseEvent(final PauseEvent event) {
        mInitializationLatch.checkInitialized();
        final AloysiusPlaybackStateTracker.PlaybackState oldPlaybackState = mAloysiusPlaybackStateTracker.getPlayerCurrentState();
        if (oldPlaybackState == AloysiusPlaybackStateTracker.PlaybackState.MainPlaying) {
            mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainPause);
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.Feature, event.getEventTimeStamp()));
            DLog.devf("PlaybackEvent : PauseEvent sending stop for Main");
        }
    }

    /**
     * Always fires MainPause and always queues a Feature Stop, whatever the prior state. Repeated
     * buffer starts therefore each produce a Stop.
     */
    @Override
    public synchronized void handleBufferStartEvent(final BufferStartEvent event) {
        mInitializationLatch.checkInitialized();
        mAloysiusPlaybackStateTracker.trigger(AloysiusPlaybackStateTracker.ActionType.MainPause);
        mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.Stop, PlaybackMediaEvent.ContentContext.Feature, event.getEventTimeStamp()));
        DLog.devf("PlaybackEvent : BufferStartEvent sending stop for Main");
    }

    /**
     * The consumption id from the event is set first, so the ReadyToWatch check and the event
     * itself both use it.
     */
    @Override
    public synchronized void handlePlaybackLoadedEvent(final PlaybackLoadedEvent event) {
        mInitializationLatch.checkInitialized();
        mConsumptionIdProvider.setConsumptionId(event.getConsumptionId());
        // createMediaEvent records each action name for the id, so a second loaded event for the
        // same id finds ReadyToWatch already logged and queues nothing.
        if (!mConsumptionIdProvider.hasLoggedEventForId(mConsumptionIdProvider.getConsumptionId(), PlaybackMediaEvent.Action.ReadyToWatch.name())) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.ReadyToWatch, PlaybackMediaEvent.ContentContext.Feature, event.getEventTimeStamp()));
        }
    }

    /**
     * From here on, AdBreak events use this player, and produce switches to AdBreak updates.
     */
    @Subscribe
    public synchronized void handleAdClipVideoPlayerSet(final AdClipVideoPlayerSetEvent event) {
        mInitializationLatch.checkInitialized();
        mCurrentAdVideoPlayer = event.getVideoPlayer();
    }

    @Subscribe
    public synchronized void handleAdClipVideoPlayerUnset(final AdClipVideoPlayerUnsetEvent event) {
        mInitializationLatch.checkInitialized();
        // Reference equality: an unset for a player other than the current one leaves the newer ad
        // player in place.
        if (mCurrentAdVideoPlayer == event.getVideoPlayer() && mCurrentAdVideoPlayer != null) {
            mCurrentAdVideoPlayer = null;
        }
    }

    /**
     * Keeps the current consumption id and shares the ReadyToWatch record with the main handler.
     * If either one already logged ReadyToWatch for this id, the other queues nothing.
     */
    @Override
    public synchronized void handlePlaybackLoadedEvent(final AdPlaybackLoadedEvent event) {
        mInitializationLatch.checkInitialized();
        if (!mConsumptionIdProvider.hasLoggedEventForId(mConsumptionIdProvider.getConsumptionId(), PlaybackMediaEvent.Action.ReadyToWatch.name())) {
            mMediaEventQueue.add(createMediaEvent(PlaybackMediaEvent.Action.ReadyToWatch, PlaybackMediaEvent.ContentContext.AdBreak, null));
        }
    }

    /**
     * Only audio and video fragments update the consumption id from their content URL's session
     * id. Other fragment types are ignored.
     */
    @Subscribe
    public synchronized void handleFragmentDownloadedEvent(final ContentEventFragmentDownloaded event) {
        mInitializationLatch.checkInitialized();
        final FragmentInformationHolder fragmentInformation = event.getFragmentInformationHolder();
        if (fragmentInformation.isVideo() || fragmentInformation.isAudio()) {
            this.mConsumptionIdProvider.setConsumptionId(fragmentInformation.getContentUrl().getSessionId());
        }
    }

    public synchronized void handleSyePlaybackStartEvent(final SyePlaybackStartEvent event) {
    }

    /**
     * Create {@link PlaybackMediaEvent}, This method relies on the current state of the {@link #mConsumptionIdProvider},
     * {@link #mPlaybackExperienceController} and {@link #mVideoPlayer} value.
     *
     * @param action         should be one of {@link PlaybackMediaEvent.Action}
     *                       (not null)
     * @param contentContext should be one of {@link PlaybackMediaEvent.ContentContext}
     *                       (not null)
     * @param playheadOrNull playhead to send
     * @return event with the current state of the player
     */
    protected PlaybackMediaEvent createMediaEvent(@Nonnull final PlaybackMediaEvent.Action action,
                                                  @Nonnull final PlaybackMediaEvent.ContentContext contentContext,
                                                  @Nullable final TimeSpan playheadOrNull) {
        // Every event depends on the main player even in ad context, since the playhead path and
        // the statistics fallback both need it.
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(mVideoPlayer, "mVideoPlayer");

        final PlaybackMediaEvent.Builder builder = new PlaybackMediaEvent.Builder();

        DLog.devf("PlaybackMediaEvent Action: %s, Context: %s", action.name(), contentContext.name());
        // setup the playhead, livehead
        final long playheadInMillis;
        // For live streams any passed playhead is ignored. The playhead is read from the player,
        // and the livehead is the controller's live window end.
        if (mIsLive) {
            playheadInMillis = getPlayheadFromPlayerInMillis(contentContext);
            Preconditions.checkNotNull(mPlaybackExperienceController, "mPlaybackExperienceController");
            builder.livehead(mPlaybackExperienceController.getLiveTimeWindowEndMillis());
        } else {
            if (playheadOrNull != null) {
                playheadInMillis = playheadOrNull.getTotalMilliseconds();
            } else {
                playheadInMillis = getPlayheadFromPlayerInMillis(contentContext);
            }
        }

        // This is the record that hasLoggedEventForId checks. It is written for the current id
        // before the event is built, for every action.
        this.mConsumptionIdProvider.eventLoggedForId(mConsumptionIdProvider.getConsumptionId(), action.name());
        builder.action(action);
        builder.playhead(playheadInMillis);
        builder.consumptionId(this.mConsumptionIdProvider.getConsumptionId());
        builder.contentContext(contentContext);
        if (mClientId != null) {
            builder.clientId(mClientId);
        }

        // AdBreak events with no ad player set fall through to the else branch and report the main
        // player's statistics and primary dropped-frame delta.
        if (PlaybackMediaEvent.ContentContext.AdBreak.equals(contentContext) && mCurrentAdVideoPlayer != null) {
            PlayerStatistics playerStatistics;
            // A player in the wrong state for statistics throws IllegalStateException. The event
            // is still built from empty statistics instead of failing.
            try {
                playerStatistics = mCurrentAdVideoPlayer.getPlayerStatistics();
            } catch (final IllegalStateException e) {
                DLog.exceptionf(e, "Exception caught when creating Aloysius playback media event.");
                // fall back to empty statistics
                playerStatistics = PlayerStatistics.EMPTY_PLAYER_STATS;
            }
            final RendererPerformanceData rendererPerformanceData = playerStatistics.getRendererPerformanceData();
            final int totalRenderDroppedFrames = rendererPerformanceData.getTotalRenderDropNum();

            // The total may be below the previous total
            if (totalRenderDroppedFrames < mAdTotalDroppedFrames) {
                builder.droppedFrames(Math.max(0, totalRenderDroppedFrames));
            } else {
                // Normal case, a delta since the last ad event. Example: last 10, now 25, so 15 is
                // reported and 25 is stored.
                builder.droppedFrames(Math.max(0, totalRenderDroppedFrames - mAdTotalDroppedFrames));
            }
            // Stored clamped at zero, so a negative total from the renderer cannot make the next
            // delta larger.
            mAdTotalDroppedFrames = Math.max(0, totalRenderDroppedFrames);

            builder.averageFrameRate(rendererPerformanceData.getAverageFramesPerSecond());
            builder.frontBuffer(playerStatistics.getFrontBuffers());
            builder.backBuffer(playerStatistics.getBackBuffer());
            builder.rendererBuffer(rendererPerformanceData.getRendererBuffers());
        } else {
            PlayerStatistics playerStatistics;
            try {
                playerStatistics = mVideoPlayer.getPlayerStatistics();
            } catch (final IllegalStateException e) {
                DLog.exceptionf(e, "Exception caught when creating Aloysius playback media event.");
                // fall back to empty statistics
                playerStatistics = PlayerStatistics.EMPTY_PLAYER_STATS;
            }
            final RendererPerformanceData rendererPerformanceData = playerStatistics.getRendererPerformanceData();
            final int totalRenderDroppedFrames = rendererPerformanceData.getTotalRenderDropNum();

            // Get the number of total dropped frames since last event
            builder.droppedFrames(Math.max(0, totalRenderDroppedFrames - mPrimaryTotalDroppedFrames));
            mPrimaryTotalDroppedFrames = Math.max(0, totalRenderDroppedFrames);

            builder.averageFrameRate(rendererPerformanceData.getAverageFramesPerSecond());
            builder.frontBuffer(playerStatistics.getFrontBuffers());
            builder.backBuffer(playerStatistics.getBackBuffer());
            builder.rendererBuffer(rendererPerformanceData.getRendererBuffers());
        }

        return builder.build();
    }

    /**
     * Returns milliseconds for the given context. The builder rejects a negative result with
     * IllegalArgumentException.
     */
    private long getPlayheadFromPlayerInMillis(@Nonnull final PlaybackMediaEvent.ContentContext contentContext) {
        mInitializationLatch.checkInitialized();

        Preconditions.checkNotNull(mVideoPlayer, "mVideoPlayer");

        final long playheadInMillis;
        switch (contentContext) {
            case AdBreak:
                // the current ad video player can be null
                playheadInMillis = (mCurrentAdVideoPlayer != null) ? mCurrentAdVideoPlayer.getCurrentPosition() : 0L;
                break;
            default:
                // Live feature playback uses the player's UTC position, and non-live playback uses
                // the plain position.
                playheadInMillis = (mIsLive) ? mVideoPlayer.getCurrentPositionUTC() : mVideoPlayer.getCurrentPosition();
                break;
        }
        return playheadInMillis;
    }

    /**
     * Data model of a playback media event. Instances are created with
     * the {@link PlaybackMediaEvent.Builder}.
     */
    protected static class PlaybackMediaEvent implements MediaEvent {
        /**
         * Immutable snapshot of one report. All values are copied from the Builder when it is
         * constructed.
         */
        private final Action mAction;
        private final long mPlayhead;
        /**
         * With Jackson, a null livehead, which is the non-live case, is left out of the serialized
         * event.
         */
        @JsonInclude(JsonInclude.Include.NON_NULL)
        private final Long mLivehead;
        // consumption ID
        private final String mConsumptionId;
        private final ContentContext mContentContext;
        private final Buffers mBuffers;

        private final int mDroppedFrames;

        private final double mAverageFrameRate;

        // Client ID
        private final String mClientId;

        /**
         * Wraps the three buffer lists into a Buffers object. If any list was never set on the
         * builder, this throws NullPointerException.
         */
        private PlaybackMediaEvent(@Nonnull final Builder builder) {
            mAction = Preconditions.checkNotNull(builder, "builder").mAction;
            mPlayhead = builder.mPlayhead;
            mLivehead = builder.mLivehead;
            mConsumptionId = builder.mConsumptionId;
            mContentContext = builder.mContentContext;
            mBuffers = new Buffers(builder.mFrontBuffers, builder.mBackBuffers, builder.mRendererBuffers);
            mDroppedFrames = builder.mDroppedFrames;
            mAverageFrameRate = builder.mAverageFrameRate;
            mClientId = builder.mClientId;
        }

        @Nullable
        public ContentContext getContentContext() {
            return mContentContext;
        }

        @Nonnull
        public Action getAction() {
            return mAction;
        }

        public long getPlayhead() {
            return mPlayhead;
        }

        /**
         * @return return the livehead field. Will be null if not live
         */
        @Nullable
        public Long getLivehead() {
            return mLivehead;
        }

        @Nullable
        public String getConsumptionId() {
            return mConsumptionId;
        }

        @Nonnull
        public Buffers getBuffers() {
            return mBuffers;
        }

        public int getDroppedFrames() {
            return mDroppedFrames;
        }

        public double getAverageFrameRate() {
            return mAverageFrameRate;
        }

        @Nullable
        public String getClientId() {
            return mClientId;
        }

        /**
         * Every event from this class has type Playback.
         */
        @Override
        public MediaEventType getMediaEventType() {
            return MediaEventType.Playback;
        }

        /**
         * ENUMS for type field
         */
        enum Action {
            ReadyToWatch,
            Open,
            Start,
            Stop,
            Context,
            Update,
            Exit;

        }

        /**
         * ENUMS for contentContext field
         */
        enum ContentContext {
            Feature,
            AdBreak;
        }

        /**
         * Class for holding buffer information
         */
        static class Buffers {
            private final List<Buffer> mFront;
            private final List<Buffer> mBack;
            private final List<Buffer> mRenderer;

            private Buffers(@Nonnull final List<Buffer> front,
                            @Nonnull final List<Buffer> back,
                            @Nonnull final List<Buffer> renderer) {
                mFront = Preconditions.checkNotNull(front, "front");
                mBack = Preconditions.checkNotNull(back, "back");
                mRenderer = Preconditions.checkNotNull(renderer, "renderer");
            }

            @Nonnull
            public List<Buffer> getFront() {
                return mFront;
            }

            @Nullable
            public List<Buffer> getBack() {
                return mBack;
            }

            @Nonnull
            public List<Buffer> getRenderer() {
                return mRenderer;
            }
        }

        /**
         * Class responsible for building the {@link PlaybackMediaEvent}.
         * This is a builder-like object that allows you to step-by-step
         * create an instance of {@link PlaybackMediaEvent}.
         */
        protected static class Builder {
            private Action mAction;
            private long mPlayhead;
            private Long mLivehead;
            private String mConsumptionId;
            private ContentContext mContentContext;
            private List<Buffer> mFrontBuffers;
            private List<Buffer> mBackBuffers;
            private List<Buffer> mRendererBuffers;
            private int mDroppedFrames;
            private double mAverageFrameRate;
            private String mClientId;

            /**
             * @param action - the {@link Action}
             *               that is being sent.
             *               (not null)
             * @return the builder instance
             */
            public Builder action(@Nonnull final Action action) {
                this.mAction = Preconditions.checkNotNull(action, "action type");
                return this;
            }

            /**
             * @param contentContext The content context describing whether or not the event is in an AdBreak.
             *                       (not null)
             * @return the builder instance
             */
            public Builder contentContext(@Nonnull final PlaybackMediaEvent.ContentContext contentContext) {
                mContentContext = Preconditions.checkNotNull(contentContext, "contentContext");
                return this;
            }

            /**
             * @param playhead where the player is within the stream measured in
             *                 milliseconds.
             *                 (>=0)
             * @return the builder instance
             */
            public Builder playhead(@Nonnegative final long playhead) {
                // Guards against a negative playhead, for example from a player position below
                // zero.
                Preconditions.checkArgument(playhead >= 0, "playhead must be non negative");
                this.mPlayhead = playhead;
                return this;
            }

            /**
             * @param livehead In live streaming this represents the end of the live
             *                 time window measured in milliseconds. Only set for live
             *                 streams. (>=0)
             * @return the builder instance
             */
            public Builder livehead(@Nonnegative final long livehead) {
                // Setting it makes the Long non-null, so the field is serialized. It is only
                // called for live streams.
                Preconditions.checkArgument(livehead >= 0, "livehead must be non negative");
                this.mLivehead = livehead;
                return this;
            }

            /**
             * @param consumptionId The consumption ID of the playback session
             *                      (can be null)
             * @return the builder instance
             */
            public Builder consumptionId(@Nullable final String consumptionId) {
                this.mConsumptionId = consumptionId;
                return this;
            }

            /**
             * @param frontBuffers A list of {@link Buffer} for the video and audio
             *                     front buffers
             *                     (not null)
             * @return the builder instance
             */
            protected Builder frontBuffer(@Nonnull final List<Buffer> frontBuffers) {
                this.mFrontBuffers = Preconditions.checkNotNull(frontBuffers, "front buffers");
                return this;
            }

            /**
             * @param backBuffers A list of {@link Buffer} for the video and audio
             *                    back buffers
             *                    (not null)
             * @return the builder instance
             */
            protected Builder backBuffer(@Nonnull final List<Buffer> backBuffers) {
                this.mBackBuffers = Preconditions.checkNotNull(backBuffers, "back buffers");
                return this;
            }

            /**
             * @param rendererBuffers A list of {@link Buffer} for the video and audio
             *                        renderer buffers
             *                        (not null)
             * @return the builder instance
             */
            protected Builder rendererBuffer(@Nonnull final List<Buffer> rendererBuffers) {
                this.mRendererBuffers = Preconditions.checkNotNull(rendererBuffers, "renderer buffers");
                return this;
            }

            /**
             * The number of dropped frames since last event
             *
             * @param droppedFrames (>=0)
             * @return the builder instance
             */
            public Builder droppedFrames(@Nonnegative final int droppedFrames) {
                // Callers clamp with Math.max(0, ...) before passing the value, so this check
                // holds for every event built by the reporter.
                Preconditions.checkArgument(droppedFrames >= 0, "droppedFrames must be non negative");
                this.mDroppedFrames = droppedFrames;
                return this;
            }

            /**
             * The average frames per second reported by the renderer
             *
             * @param averageFrameRate (>=0)
             * @return the builder instance
             */
            public Builder averageFrameRate(@Nonnegative final double averageFrameRate) {
                Preconditions.checkArgument(averageFrameRate >= 0, "averageFrameRate must be non negative");
                this.mAverageFrameRate = averageFrameRate;
                return this;
            }

            /**
             * @param clientId The client ID of the playback device (can be null)
             * @return the builder instance
             */
            public Builder clientId(@Nullable final String clientId) {
                this.mClientId = clientId;
                return this;
            }

            /**
             * @return - a new instance of {@link PlaybackMediaEvent}
             */
            public PlaybackMediaEvent build() {
                // May throw NullPointerException from the Buffers constructor if any buffer list
                // is missing.
                return new PlaybackMediaEvent(this);
            }
        }
    }

}
