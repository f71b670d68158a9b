/*
 * Runs ad-enabled playback as a state machine whose states all share one
 * AdPlaybackStateMachineContext, and turns user commands and player callbacks into triggers.
 * initialize builds every state, registers which trigger moves each state to which next state, and
 * starts in the uninitialized state, so it is the call that gives the triggers states to act on.
 * Each public command and callback fires one trigger through doTrigger, which runs the transition
 * under a single lock and logs whether it was taken or ignored. onError and onPrepared look up
 * which scheduled ad clip owns the reporting player, so that ad failures stay at clip level.
 * shutdown releases the URI proxy, the reporters and the ad executor.
 */
package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import static com.amazon.avod.media.ads.internal.state.TransitionState.TransitionType.TRANSITION_IN;
import static com.amazon.avod.media.ads.internal.state.TransitionState.TransitionType.TRANSITION_OUT_FROM_CLIP;
import static com.amazon.avod.media.ads.internal.state.TransitionState.TransitionType.TRANSITION_OUT_FROM_PRIMARY;
import static com.amazon.avod.util.CastUtils.castTo;
import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.fsm.SimpleTrigger;
import com.amazon.avod.fsm.State;
import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdError;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdManagerBasedAdClip;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.ads.internal.state.ActiveState;
import com.amazon.avod.media.ads.internal.state.AdBreakErrorState;
import com.amazon.avod.media.ads.internal.state.AdBreakState;
import com.amazon.avod.media.ads.internal.state.AdClipState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerTriggerType;
import com.amazon.avod.media.ads.internal.state.AdPauseState;
import com.amazon.avod.media.ads.internal.state.AdPlanUpdateListener;
import com.amazon.avod.media.ads.internal.state.ClipErrorState;
import com.amazon.avod.media.ads.internal.state.ClipErrorTrigger;
import com.amazon.avod.media.ads.internal.state.PausedState;
import com.amazon.avod.media.ads.internal.state.PlayClipState;
import com.amazon.avod.media.ads.internal.state.PostPrimaryContentState;
import com.amazon.avod.media.ads.internal.state.PreparingClipState;
import com.amazon.avod.media.ads.internal.state.SeekState;
import com.amazon.avod.media.ads.internal.state.ShutdownState;
import com.amazon.avod.media.ads.internal.state.TransitionState;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusAdIdentifierReporter;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.ErrorTrigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.perf.Profiler.TraceLevel;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;

/**
 * A state machine for advertising enabled video playback to encapsulate the various states of ad enabled playback.
 */
public class AdEnabledPlaybackStateMachine extends AdPlaybackStateMachine {
    /**
     * Lock held by doTrigger, so that reading the previous state, firing the trigger and reading
     * the new state happen as one step relative to other doTrigger calls.
     */
    private final Object mStateChangeMutex = new Object();

    /**
     * Starts false and is set by the first onStarted call, so the lifecycle handler hears about a
     * start only once per instance.
     */
    private volatile boolean mOnStartedInvoked = false;
    /**
     * Set in onPrepared for any presentation that reports prepared, whether or not it belongs to
     * an ad clip. Nothing in this class sets it back to false.
     */
    private boolean mIsAdPlayerPrepared = false;

    private final AdvertisingIdCollector mAdvertisingIdCollector;
    private final AdPlaybackStateMachineContext mContext;
    private final TimelineMonitor mTimelineMonitor;
    private final AdBreakSelector mBreakSelector;
    private final VolumeManager mVolumeManager;
    private final AdsConfig mConfig;
    private final DiagnosticsOverlayToggler mDiagnosticsToggler;
    private final PlaybackEventTransport mPlaybackEventTransport;
    private final PlaybackMediaEventReporters mPlaybackMediaEventReporters;
    /**
     * Taken from the media event reporters rather than passed in, and handed to the
     * LiveAdTrackingManager built in initialize.
     */
    private final AloysiusAdIdentifierReporter mAloysiusAdIdentifierReporter;
    @Nonnull
    private final AdEventTransport mAdEventTransport;
    @Nonnull
    private final VideoPlayerLifecyleEventHandler mVideoPlayerLifecycleEventHandler;
    /**
     * Assigned only in the constructor. It is passed to the media event reporters when initialize
     * runs.
     */
    private AdEnabledVideoPlayer mAdEnabledVideoPlayer;
    /**
     * Owned by this instance from construction onward. It is given to LiveAdTrackingManager in
     * initialize and shut down in shutdown.
     */
    private final ExecutorService mAdExecutor;
    private final PmetAcquisitionEventListener mPmetAcquisitionEventListener;

    /**
     * Fails fast with a NullPointerException that names the first null dependency. The ad
     * executor's thread pool is created here, before initialize runs.
     */
    public AdEnabledPlaybackStateMachine(@Nonnull final AdvertisingIdCollector advertisingIdCollector,
                                         @Nonnull final AdPlaybackStateMachineContext context,
                                         @Nonnull final TimelineMonitor timelineMonitor,
                                         @Nonnull final AdBreakSelector breakSelector,
                                         @Nonnull final VolumeManager volumeManager,
                                         @Nonnull final AdsConfig adsConfig,
                                         @Nonnull final DiagnosticsOverlayToggler diagnosticsOverlayToggler,
                                         @Nonnull final PlaybackEventTransport eventTransport,
                                         @Nonnull final PlaybackMediaEventReporters playbackMediaEventReporters,
                                         @Nonnull final AdEventTransport adEventTransport,
                                         @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
                                         @Nonnull AdEnabledVideoPlayer adEnabledVideoPlayer,
                                         @Nonnull final PmetAcquisitionEventListener pmetAcquisitionEventListener) {
        super("AdEnabledPlayback");
        mAdvertisingIdCollector = checkNotNull(advertisingIdCollector, "advertisingIdCollector");
        mContext = checkNotNull(context, "context");
        mTimelineMonitor = checkNotNull(timelineMonitor, "timelineMonitor");
        mBreakSelector = checkNotNull(breakSelector, "breakSelector");
        mVolumeManager = checkNotNull(volumeManager, "volumeManager");
        mConfig = checkNotNull(adsConfig, "config");
        mDiagnosticsToggler = checkNotNull(diagnosticsOverlayToggler, "diagnosticsToggler");

        mPlaybackEventTransport = checkNotNull(eventTransport, "playbackEventTransport");
        mPlaybackMediaEventReporters = checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        // Read from the reporters object after that object has been null-checked, so the getter is
        // never called on null.
        mAloysiusAdIdentifierReporter = mPlaybackMediaEventReporters.getAloysiusAdIdentifierReporter();

        mAdEventTransport = checkNotNull(adEventTransport, "adEventTransport");
        mVideoPlayerLifecycleEventHandler = checkNotNull(videoPlayerLifecyleEventHandler, "videoPlayerLifecyleEventHandler");

        mAdEnabledVideoPlayer = checkNotNull(adEnabledVideoPlayer, "adEnabledVideoPlayer");

        mAdExecutor = createAdExecutor();
        mPmetAcquisitionEventListener = checkNotNull(pmetAcquisitionEventListener, "pmetAcquisitionEventListener");
    }

    /**
     * Convenience form that takes the timeline monitor, event transports, reporters, lifecycle
     * handler and PMET listener from the session's resources. It also creates a fresh
     * AdBreakSelector and uses the shared AdsConfig instance. Values not checked here are still
     * checked by the main constructor.
     */
    public AdEnabledPlaybackStateMachine(@Nonnull final AdvertisingIdCollector advertisingIdCollector,
                                         @Nonnull final AdPlaybackStateMachineContext context,
                                         @Nonnull final AdBreakSelector breakSelector,
                                         @Nonnull final VolumeManager volumeManager,
                                         @Nonnull final AdsConfig adsConfig,
                                         @Nonnull final DiagnosticsOverlayToggler diagnosticsOverlayToggler,
                                         @Nonnull final PlaybackSession playbackSession,
                                         @Nonnull final AdEnabledVideoPlayer adEnabledVideoPlayer) {
        this(checkNotNull(advertisingIdCollector, "advertisingIdCollector"),
                checkNotNull(context, "context"),
                checkNotNull(playbackSession.getResources().getTimelineMonitor(), "timelineMonitor"),
                new AdBreakSelector(),
                checkNotNull(volumeManager, "volumeManager"),
                AdsConfig.getInstance(),
                checkNotNull(diagnosticsOverlayToggler, "diagnosticsToggler"),
                checkNotNull(playbackSession.getResources().getPlaybackEventTransport(), "playbackEventTransport"),
                playbackSession.getResources().getMediaEventReportersAd(),
                playbackSession.getResources().getAdEventBus(),
                checkNotNull(playbackSession.getResources().getVideoPlayerLifecyleEventHandler(), "videoPlayerLifecyleEventHandler"),
                adEnabledVideoPlayer,
                playbackSession.getResources().getPmetAcquisitionEventListener());
    }

    /**
     * Deprecated, and every call throws, so presentation listeners cannot be attached through this
     * machine.
     */
    @Deprecated
    @Override
    public void setPresentationEventListener(final VideoPresentation videoPresentation, final VideoPresentationEventListener listener) {
        throw new UnsupportedOperationException("setPresentationEventListener not implemented in DA");
    }

    /**
     * Stored in the shared context, where any state built in initialize can reach it.
     */
    @Override
    public void setAdEventListener(final AdEnabledVideoEventListener listener) {
        mContext.setListener(listener);
    }

    /**
     * A null listener is rejected here before it reaches the context. The return value is whatever
     * the context reports for the add.
     */
    @Override
    public boolean addAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener listener) {
        checkNotNull(listener, "listener");
        return mContext.addAdPlanUpdateListener(listener);
    }

    /**
     * Same null rule as the add method. The boolean result comes straight from the context.
     */
    @Override
    public boolean removeAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener listener) {
        checkNotNull(listener, "listener");
        return mContext.removeAdPlanUpdateListener(listener);
    }

    /**
     * Always throws. Inside this class the plan is read through mContext.getPlan(), as
     * findScheduledClip does.
     */
    @Deprecated
    @Override
    @Nonnull
    public AdPlan getPlan() {
        throw new UnsupportedOperationException();
    }

    @Override
    @Nonnull
    public AdPlaybackStateMachineContext getContext() {
        return mContext;
    }

    /**
     * The ad transitioner is given the parent view of the settings, and the settings themselves go
     * into the context. Both therefore live in shared state that the transition and clip states
     * can read.
     */
    @Override
    public void setRenderingSettings(final VideoRenderingSettings settings) {
        mContext.getAdTransitioner().initialize(settings.getParentView());
        mContext.setRenderingSettings(settings);
    }

    /**
     * The two-surface variant is not supported and always throws.
     */
    @Override
    public void setRenderingSettings(final VideoRenderingSettings settings, final VideoRenderingSettings secondarySettings) {
        throw new UnsupportedOperationException();
    }

    /**
     * Pool size comes from the configured beacon thread count. The DiscardPolicy makes the pool
     * drop any task it rejects, for example one submitted after shutdown, without throwing
     * RejectedExecutionException.
     */
    private ExecutorService createAdExecutor() {
        return ScheduledExecutorBuilder.newBuilderFor(LiveAdTrackingManager.class).withFixedThreadPoolSize(
                AdsConfig.getInstance().getBeaconThreadCount()).withProfilerTraceLevel(TraceLevel.DEBUG)
                .withRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy()).build();
    }

    @Override
    public void initialize() {
        // The reporters are bound to the ad-enabled player before any state exists, and the null
        // and false arguments are passed as they stand.
        mPlaybackMediaEventReporters.initialize(mAdEnabledVideoPlayer, null, false);
        mPmetAcquisitionEventListener.initialize();
        // Every state is built with the same mContext, which is how the states share the plan,
        // listeners and rendering settings.
        final ActiveState activeState = new ActiveState(mContext);
        final ShutdownState shutdownState = new ShutdownState(mContext);
        final AdEnabledPlaybackState uninitializedState = new AdEnabledPlaybackState(StandardPlayerStateType.UNINITIALIZED, mContext);
        final AdEnabledPlaybackState preparedState = new AdEnabledPlaybackState(StandardPlayerStateType.PREPARED, mContext);
        final CheckPrerollState checkPrerollState = new CheckPrerollState(mContext, mBreakSelector);
        final PrimaryContentState primaryContentState = new PrimaryContentState(mContext, mPlaybackEventTransport);
        // Receives the ad executor created in the constructor. Its tracking work therefore runs on
        // that pool and is dropped once shutdown has stopped the pool.
        final LiveAdTrackingManager liveAdTrackingManager = new LiveAdTrackingManager(
                mPlaybackEventTransport, mAloysiusAdIdentifierReporter, mTimelineMonitor, mContext, mAdExecutor,
                mAdvertisingIdCollector);
        final MonitoringPrimaryState monitoringPrimaryState =
                new MonitoringPrimaryState(mContext, mTimelineMonitor, mBreakSelector, liveAdTrackingManager);
        final SeekState seekState = new SeekState(mContext, mBreakSelector);
        final AdEnabledPlaybackState errorState = new AdEnabledPlaybackState(StandardPlayerStateType.ERROR, mContext);

        final AdBreakState adBreakState = new AdBreakState(mContext, mPlaybackEventTransport, mPlaybackMediaEventReporters);
        final AdBreakErrorState adBreakErrorState = new AdBreakErrorState(mContext);

        final AdClipState adClipState = new AdClipState(mContext, mDiagnosticsToggler, mAdEventTransport, mPlaybackMediaEventReporters);
        final PlayClipState playClipState = new PlayClipState(mContext, mConfig, mTimelineMonitor, mVolumeManager, mPlaybackEventTransport);
        final ClipErrorState clipErrorState = new ClipErrorState(mContext);

        final PreparingClipState preparingClipState = new PreparingClipState(mContext, mConfig.getAdClipPrepareTimeout());
        final PostPrimaryContentState postPrimaryContentState = new PostPrimaryContentState(mContext, mBreakSelector);
        final AdEnabledPlaybackState completedState = new AdEnabledPlaybackState(StandardPlayerStateType.COMPLETED, mContext);
        final PausedState pausedState = new PausedState(mContext);
        // Four TransitionState instances are built, and two of them are TRANSITION_IN with the
        // same timing. They must stay separate objects because each is set up with its own
        // transition table: transitionInState leads into clip playback, while
        // transitionInPrimaryState leads back to primary content.
        final TransitionState transitionOutClipState = new TransitionState(mContext,
                TRANSITION_OUT_FROM_CLIP, mConfig.getAdTransitionOutTime());
        final TransitionState transitionInState = new TransitionState(mContext,
                TRANSITION_IN, mConfig.getAdTransitionInTime());

        final TransitionState transitionOutPrimaryState = new TransitionState(mContext,
                TRANSITION_OUT_FROM_PRIMARY, mConfig.getAdTransitionOutTime());
        final TransitionState transitionInPrimaryState = new TransitionState(mContext,
        		TRANSITION_IN, mConfig.getAdTransitionInTime());
        final AdPauseState adPauseState = new AdPauseState(mContext);

        // Set up with no second argument and no transitions of its own, so once SHUTDOWN lands
        // here, no trigger registered in this method leads anywhere else.
        setupState(shutdownState);
        // activeState is the second setupState argument for most top-level states, and it is where
        // SHUTDOWN and ERROR are registered.
        setupState(activeState)
            .registerTransition(StandardPlayerTriggerType.SHUTDOWN, shutdownState)
            .registerTransition(StandardPlayerTriggerType.ERROR, errorState);
        setupState(adPauseState, activeState)
            .registerTransition(StandardPlayerTriggerType.PLAY, primaryContentState);

        setupState(uninitializedState, activeState)
            .registerTransition(StandardPlayerTriggerType.PREPARED, preparedState)
            // Jump directly to handling pre-rolls.
            .registerTransition(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS, checkPrerollState);

        setupState(preparedState, activeState)
            .registerTransition(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS, checkPrerollState);

        setupState(checkPrerollState, activeState)
            .registerTransition(StandardPlayerTriggerType.PLAY, primaryContentState)
            .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        // Typical ad path: PLAY_AD goes adBreak to transitionOutPrimary, and a second PLAY_AD goes
        // on to adClip. PREPARE_AD then goes to preparingClip, PREPARED to transitionIn, and a
        // second PREPARED to playClip. COMPLETED goes to transitionOutClip, and a further
        // COMPLETED returns to adClip for the next clip.
        setupState(adBreakState, activeState)
            .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, transitionOutPrimaryState)
            .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, transitionInPrimaryState)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInPrimaryState)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, transitionInPrimaryState);

        setupState(adBreakErrorState, adBreakState);

        setupState(transitionOutPrimaryState, adBreakState)
            .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, adClipState);

        // Each trigger that leads into this state from adBreakState has to fire a second time here
        // to reach primaryContentState. For example, NO_MORE_ADS fired twice goes from adBreak
        // through transitionInPrimary to primary content.
        setupState(transitionInPrimaryState, adBreakState)
            .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, primaryContentState)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, primaryContentState)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, primaryContentState);

        // A COMPLETED trigger here leads back to adClipState itself, so the clip state is
        // re-entered rather than left.
        setupState(adClipState, adBreakState)
            .registerTransition(AdEnabledPlayerTriggerType.PREPARE_AD, preparingClipState)
            .registerTransition(StandardPlayerTriggerType.COMPLETED, adClipState)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInPrimaryState)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        // An error or a clip skip during playback first goes through transitionOutClipState. From
        // there, AD_CLIP_ERROR goes on to clipErrorState, while a skip or completion returns to
        // adClipState.
        setupState(playClipState, adClipState)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInPrimaryState)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, transitionOutClipState)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP, transitionOutClipState)
            .registerTransition(StandardPlayerTriggerType.COMPLETED, transitionOutClipState)
            .registerTransition(StandardPlayerTriggerType.PAUSE, adPauseState);

        setupState(transitionOutClipState, playClipState)
            .registerTransition(StandardPlayerTriggerType.COMPLETED, adClipState)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInPrimaryState)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP, adClipState)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        setupState(preparingClipState, adClipState)
            .registerTransition(StandardPlayerTriggerType.PREPARED, transitionInState)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, transitionInPrimaryState)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, clipErrorState);

        setupState(transitionInState, adClipState)
            .registerTransition(StandardPlayerTriggerType.PREPARED, playClipState);

        // Error escalation: a clip error reaches clipErrorState from adClip, preparingClip or
        // transitionOutClip, and a further AD_CLIP_ERROR moves it to adBreakErrorState.
        setupState(clipErrorState, adClipState)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adBreakErrorState);

        // SEEK is registered only here, so seekTo has an effect only while this exact state is
        // current.
        setupState(primaryContentState, activeState)
            .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState)
            .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryState)
            .registerTransition(StandardPlayerTriggerType.SEEK, seekState)
            .registerTransition(StandardPlayerTriggerType.COMPLETED, postPrimaryContentState);

        setupState(seekState, primaryContentState)
            // Transition back to monitoring for main content ad break opportunities
            .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryState)
            .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        // AD_PLAN_READY leads back to monitoringPrimaryState itself, so the monitoring state is
        // re-entered when a plan update arrives.
        setupState(monitoringPrimaryState, primaryContentState)
            .registerTransition(StandardPlayerTriggerType.PAUSE, pausedState)
            .registerTransition(StandardPlayerTriggerType.PLAY, primaryContentState)
            .registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, monitoringPrimaryState);

        setupState(pausedState, monitoringPrimaryState);

        // From post-primary content, BEGIN_AD_BREAK can still start an ad break, while COMPLETED
        // ends playback in completedState.
        setupState(postPrimaryContentState, activeState)
            .registerTransition(StandardPlayerTriggerType.COMPLETED, completedState)
            .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreakState);

        setupState(errorState, activeState);
        setupState(completedState, activeState);

        // Starts in uninitialized. From there either PREPARED or PLAY_PRE_ROLLS is accepted, and
        // PLAY_PRE_ROLLS goes straight to checkPrerollState.
        start(uninitializedState);
    }

    /**
     * Returns the result of the parent class's doTrigger unchanged: true when the trigger caused a
     * transition, false when the current state ignored it.
     */
    @Override
    public boolean doTrigger(final Trigger<PlayerTriggerType> trigger) {
        synchronized (mStateChangeMutex) {
            // Captured before firing the trigger, because the current state may change during the
            // super call and the log needs both ends of the transition.
            final State<PlayerStateType, PlayerTriggerType> previousState = getCurrentState();
            final boolean triggerResult = super.doTrigger(trigger);

            if (triggerResult) {
                DLog.logf("Trigger %s caused transition from %s to %s.", trigger, previousState, getCurrentState());
            } else {
                DLog.logf("Trigger %s was ignored based on the current state (%s).", trigger, previousState);
            }

            return triggerResult;
        }
    }

    /**
     * The URI proxy is cleaned up first. The reporters, the PMET listener and the executor are
     * torn down even when the SHUTDOWN trigger is ignored.
     */
    @Override
    public void shutdown(final boolean shouldClearDownload) {
        mContext.getUriProxy().cleanup();
        final boolean shouldShutdown = this.doTrigger(PlayerTriggers.SHUTDOWN);
        mPlaybackMediaEventReporters.terminate();
        mPmetAcquisitionEventListener.terminate();
        if (mAdExecutor != null) {
            DLog.devf("Ad Enabled playback State machine terminated");
            // Once the executor is shut down, tasks submitted later are rejected and silently
            // discarded because of the DiscardPolicy set in createAdExecutor.
            mAdExecutor.shutdown();
        }

        // The parent class's shutdown runs only when the SHUTDOWN trigger was reported as taken by
        // doTrigger.
        if (shouldShutdown) {
            super.shutdown();
        }
    }

    @Override
    public void play() {
        // PLAY is registered only on checkPrerollState, monitoringPrimaryState and adPauseState. In
        // any other state it is logged as ignored.
        this.doTrigger(PlayerTriggers.PLAY);
    }

    /**
     * PAUSE is registered only on playClipState, which leads to adPauseState, and on
     * monitoringPrimaryState, which leads to pausedState.
     */
    @Override
    public void pause() {
        this.doTrigger(PlayerTriggers.PAUSE);
    }

    /**
     * Every state that registers this trigger sends it to transitionInPrimaryState: adBreak,
     * adClip, preparingClip, playClip and transitionOutClip. A second firing of the trigger there
     * reaches primary content.
     */
    @Override
    public void skipCurrentAdBreak() {
        this.doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK));
    }

    /**
     * Registered only on playClipState, which leads to transitionOutClipState, and on
     * transitionOutClipState, which leads to adClipState. Two skips are therefore needed to move
     * from a playing clip back to the clip state.
     */
    @Override
    public void skipCurrentAdClip() {
        this.doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP));
    }

    @Override
    public void seekTo(final TimeSpan seekPos) {
        this.doTrigger(new SeekTrigger(seekPos));
    }

    /**
     * Takes effect only from the uninitialized or prepared state, both of which go to
     * checkPrerollState.
     */
    @Override
    public void launchPlayback() {
        this.doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.PLAY_PRE_ROLLS));
    }

    /**
     * The trigger does not say which player finished. Its effect depends on the current state: it
     * ends a clip in playClipState, moves primary content to postPrimaryContentState, and moves
     * post-primary content to completedState.
     */
    @Override
    public void onCompletion(final VideoPresentation videoPresentation) {
        this.doTrigger(PlayerTriggers.COMPLETED);
    }

    /**
     * If the failing player belongs to a scheduled ad clip, only that clip is failed, with
     * PLAYBACK_ERROR and the media error code in the message. Otherwise a generic ErrorTrigger is
     * fired, which activeState maps to errorState.
     */
    @Override
    public void onError(final VideoPresentation videoPresentation, final MediaErrorCode mediaErrorCode) {
        final AdManagerBasedAdClip adClip = findScheduledClip(videoPresentation.getPlayer());
        if (adClip != null) {
            final String message = String.format("Ad playback error %s occured", mediaErrorCode);
            this.doTrigger(new ClipErrorTrigger(adClip, AdError.PLAYBACK_ERROR, message));
        } else {
            this.doTrigger(new ErrorTrigger(mediaErrorCode));
        }
    }

    /**
     * The owning clip, if there is one, is told first. After that the flag is set and PREPARED is
     * fired, whether or not the player belonged to an ad clip.
     */
    @Override
    public void onPrepared(final VideoPresentation videoPresentation, final PlaybackDataSource playbackDataSource) {
        final AdManagerBasedAdClip adClip = findScheduledClip(videoPresentation.getPlayer());
        if (adClip != null) {
            adClip.onPrepared();
        }
        mIsAdPlayerPrepared = true;
        // PREPARED moves uninitialized to prepared, preparingClip to transitionIn, and
        // transitionIn to playClip. In other states it is logged as ignored.
        this.doTrigger(PlayerTriggers.PREPARED);
    }

    @Override
    public void onTerminated() {
        // Implementation not necessary.
    }

    /**
     * Only the first call is passed to the lifecycle handler, and later calls return without doing
     * anything. playbackDataSource is checked for null only on that first call.
     */
    @Override
    public void onStarted(final @Nonnull VideoPresentation videoPresentation, final @Nonnull PlaybackDataSource playbackDataSource) {
        if (!mOnStartedInvoked) {
            mOnStartedInvoked = true;
            mVideoPlayerLifecycleEventHandler.onStarted(checkNotNull(playbackDataSource, "playbackDataSource"));
        }
    }

    @Override
    @Nonnull
    public PlaybackEventReporter getPrimaryPlayerEventReporter() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRenderingSettingsOnPrimaryPlayer(@Nonnull VideoRenderingSettings settings) {
        throw new UnsupportedOperationException();
    }

    /**
     * Passed straight to the media event reporters.
     */
    @Override
    public void setCyclicReportingPaused(boolean isCyclicReportingPaused) {
        mPlaybackMediaEventReporters.setCyclicReportingPaused(isCyclicReportingPaused);
    }

    /**
     * Reports the flag set in onPrepared.
     */
    @Override
    public boolean isAdPlayerPrepared() {
        return mIsAdPlayerPrepared;
    }

    /**
     * Linear scan of every clip in every break of the context's plan, comparing players by
     * reference, so cost grows with the total clip count. For example, two breaks of three clips
     * each take up to six comparisons. The first match is cast to AdManagerBasedAdClip, and null
     * is returned when no clip uses the player.
     */
    private AdManagerBasedAdClip findScheduledClip(final VideoPlayer player) {
        for (AdBreak adBreak : mContext.getPlan().getBreaks()) {
            for (AdClip adClip : adBreak.getClips()) {
                if (adClip.getPlayer() == player) {
                    return castTo(adClip, AdManagerBasedAdClip.class);
                }
            }
        }
        return null;
    }
}
