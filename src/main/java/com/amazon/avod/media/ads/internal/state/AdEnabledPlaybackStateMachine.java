/*
 * Plays primary content with ad breaks as a hierarchical state machine whose states all share one
 * playback context. The public constructor builds that context from the primary presentation and
 * the playback session, then hands everything to a package-private constructor that stores the
 * collaborators and creates a separate executor for live ad tracking. initialize() must run before
 * playback: it sets up reporters, builds every state, wires transitions between child and parent
 * states, starts in the uninitialized state and fires the first prepare trigger. User controls and
 * player callbacks become triggers that all pass through doTrigger, which applies them one at a
 * time under a lock. shutdown() tears down the presentation, reporters and executor, then fires
 * SHUTDOWN.
 */
package com.amazon.avod.media.ads.internal.state;

import android.content.Context;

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
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.LiveAdTrackingManager;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.PlaybackDataSource;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationEventListener;
import com.amazon.avod.media.playback.VideoRenderingSettings;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.state.PlayerStateType;
import com.amazon.avod.media.playback.state.StandardPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.ErrorTrigger;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.media.playback.state.trigger.SeekTrigger;
import com.amazon.avod.media.playback.state.trigger.StandardPlayerTriggerType;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.session.PlaybackSession;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.CastUtils;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;

/**
 * State machine that plays primary content together with its ads.
 */
@Deprecated
public class AdEnabledPlaybackStateMachine extends AdPlaybackStateMachine {

    /**
     * Guards state changes in {@link #doTrigger(Trigger)}.
     */
    private final Object mStateChangeMutex = new Object();

    /**
     * Becomes true on the first onPrepared callback from any presentation, the primary one
     * included, and is never reset; it is volatile because isAdPlayerPrepared may read it on a
     * thread other than the one that sets it.
     */
    private volatile boolean mIsAdPlayerPrepared = false;

    /**
     * Shared by every state built in initialize(), so it carries the plan, listeners, rendering
     * settings and the primary playback status from one state to the next.
     */
    private final AdPlaybackStateMachineContext mContext;
    private final TimelineMonitor mTimelineMonitor;
    
    /**
     * Runs ad plan retrieval; the public constructor also gives it to the AdTransitioner inside
     * the shared context.
     */
    private final ExecutorService mExecutor;
    private final AdPlanFactory mPlanFactory;
    private final AdBreakSelector mBreakSelector;

    private final VolumeManager mVolumeManager;
    private final AdvertisingIdCollector mAdvertisingIdCollector;
    private final AdsConfig mConfig;
    private final DiagnosticsOverlayToggler mDiagnosticsToggler;
    private final VideoPresentation mPrimaryVideoPresentation;
    private final String mOfferType;
    private final AdEnabledVideoPlayer mAdEnabledVideoPlayer;

    private final PlaybackEventTransport mPlaybackEventTransport;
    @Nonnull private final AdEventTransport mAdEventTransport;

    /**
     * Kept apart from mExecutor and used only by the LiveAdTrackingManager; it is created in the
     * constructor so that it already exists when initialize() builds that manager.
     */
    private final ExecutorService mAdExecutorService;

    private final PlaybackMediaEventReporters mPlaybackMediaEventReporters;

    private final PmetAcquisitionEventListener mPmetAcquisitionEventListener;

    /**
     * Creates a new instance of the {@link AdEnabledPlaybackStateMachine} class.
     *
     * @param executor Executor used for ad related work.
     * @param planFactory The {@link AdPlanFactory} used to create the {@link AdPlan}.
     * @param uriProxy The {@link AdUriProxy} for the ad media.
     * @param volumeManager The {@link VolumeManager} used during ad playback.
     * @param advertisingIdCollectorProvider the {@link AdvertisingIdCollector} used for live ad tracking.
     * @param diagnosticsToggler The {@link DiagnosticsOverlayToggler} to toggle Diagnostics.
     * @param appContext Context that will be used for initializing the Ad Transitioner.
     * @param primaryVideoPresentation The {@link VideoPresentation} to be used when playing
     *          the primary content.
     * @param offerType The type of offer to be played by the {@link AdPlaybackStateMachine}.
     * @param adEnabledVideoPlayer The {@link AdEnabledVideoPlayer} to play the ads.
     * @param playbackSession The {@link PlaybackSession} for the current playback.
     */
    public AdEnabledPlaybackStateMachine(
            final ExecutorService executor,
            final AdPlanFactory planFactory,
            final AdUriProxy uriProxy,
            final VolumeManager volumeManager,
            final @Nonnull AdvertisingIdCollector advertisingIdCollectorProvider,
            final DiagnosticsOverlayToggler diagnosticsToggler,
            final Context appContext,
            final @Nonnull VideoPresentation primaryVideoPresentation,
            final @Nonnull String offerType,
            final @Nonnull AdEnabledVideoPlayer adEnabledVideoPlayer,
            final @Nonnull PlaybackSession playbackSession) {
        // The presentation and session are dereferenced while the arguments are built, so passing
        // null for either raises NullPointerException here, before the other constructor runs its
        // checks.
        this(
            new AdEnabledPlaybackSharedContext(new VideoPlayerLifecyleEventHandler(), uriProxy,
                new AdTransitioner(appContext, executor), executor,
                primaryVideoPresentation.getPlayer(),
                primaryVideoPresentation.getDiagnosticsController(),
                primaryVideoPresentation.getSpecification(),
                offerType,
                playbackSession.getContext()),
            playbackSession.getResources().getTimelineMonitor(),
            executor,
            planFactory,
            new AdBreakSelector(),
            volumeManager,
            Preconditions.checkNotNull(advertisingIdCollectorProvider, "advertisingIdCollectorProvider"),
            AdsConfig.getInstance(),
            diagnosticsToggler,
            primaryVideoPresentation,
            offerType,
            adEnabledVideoPlayer,
            playbackSession.getResources().getPlaybackEventTransport(),
            playbackSession.getResources().getAdEventBus(),
            playbackSession.getResources().getMediaEventReportersAd(),
            playbackSession.getResources().getPmetAcquisitionEventListener());
    }

    /**
     * Takes the context, timeline monitor, break selector and config ready-made instead of
     * building them; those and the executor, plan factory, volume manager and toggler are stored
     * without null checks.
     */
    AdEnabledPlaybackStateMachine(final AdPlaybackStateMachineContext context,
        final TimelineMonitor timelineMonitor,
        final ExecutorService executor,
        final AdPlanFactory adPlanFactory,
        final AdBreakSelector breakSelector,
        final VolumeManager volumeManager,
        final @Nonnull AdvertisingIdCollector advertisingIdCollectorProvider,
        final AdsConfig config,
        final DiagnosticsOverlayToggler diagnosticsToggler,
        final @Nonnull VideoPresentation primaryVideoPresentation,
        final @Nonnull String offerType,
        final @Nonnull AdEnabledVideoPlayer adEnabledVideoPlayer,
        final @Nonnull PlaybackEventTransport playbackEventTransport,
        final @Nonnull AdEventTransport adEventTransport,
        final @Nonnull PlaybackMediaEventReporters playbackMediaEventReporters,
        final @Nonnull PmetAcquisitionEventListener playbackPmetAcquisitionEventListener) {

        super("AdEnabledPlayback");

        mContext = context;
        mTimelineMonitor = timelineMonitor;
        mExecutor = executor;
        mPlanFactory = adPlanFactory;
        mBreakSelector = breakSelector;
        mVolumeManager = volumeManager;
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollectorProvider, "advertisingIdCollectorProvider");
        mConfig = config;
        mDiagnosticsToggler = diagnosticsToggler;
        mPrimaryVideoPresentation = Preconditions.checkNotNull(primaryVideoPresentation, "primaryVideoPresentation");
        mOfferType = Preconditions.checkNotNull(offerType, "offerType");
        mAdEnabledVideoPlayer = Preconditions.checkNotNull(adEnabledVideoPlayer, "adEnabledVideoPlayer");
        mPlaybackEventTransport = Preconditions.checkNotNull(playbackEventTransport, "playbackEventTransport");
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        // Reads the beacon thread count from AdsConfig.getInstance(), not from the config passed
        // in.
        mAdExecutorService = createAdExecutor();
        mPlaybackMediaEventReporters = Preconditions.checkNotNull(playbackMediaEventReporters, "playbackMediaEventReporters");
        mPmetAcquisitionEventListener = Preconditions.checkNotNull(playbackPmetAcquisitionEventListener, "pmetAcquisitionEventListener");
    }

    /**
     * Each call replaces the presentation on the context's listener but adds one more concrete
     * listener, so calling it twice with the same listener registers that listener twice.
     */
    @Override
    public void setPresentationEventListener(
        final VideoPresentation videoPresentation,
        final VideoPresentationEventListener listener) {
        mContext.getPresentationEventListener().setPresentation(videoPresentation);
        mContext.getPresentationEventListener().addConcreteListener(listener);
    }

    /**
     * Replaces any earlier ad event listener on the shared context.
     */
    @Override
    public void setAdEventListener(final AdEnabledVideoEventListener listener) {
        mContext.setListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public boolean addAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener listener) {
        // Rejects null before delegating; the result is whatever the context reports for the add.
        Preconditions.checkNotNull(listener, "listener");
        return mContext.addAdPlanUpdateListener(listener);
    }

    /** {@inheritDoc} */
    @Override
    public boolean removeAdPlanUpdateListener(@Nonnull final AdPlanUpdateListener listener) {
        Preconditions.checkNotNull(listener, "listener");
        return mContext.removeAdPlanUpdateListener(listener);
    }

    /** {@inheritDoc} */
    @Nonnull
    @Override
    public AdPlan getPlan() {
        return mContext.getPlan();
    }

    @Override
    public AdPlaybackStateMachineContext getContext() {
        return mContext;
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings videoRenderingSettings) {
        // This overload sets up the transitioner with the parent view before storing the settings,
        // and it stores only one set of settings for primary and ad playback alike.
        mContext.getAdTransitioner().initialize(videoRenderingSettings.getParentView());
        mContext.setRenderingSettings(videoRenderingSettings);
        mContext.notifyUserLaunchedPlayback();
    }

    @Override
    public void setRenderingSettings(final VideoRenderingSettings videoRenderingSettings,
                                     final VideoRenderingSettings adVideoRenderingSettings)  {
        // Unlike the single-argument overload, this one stores separate ad settings and leaves the
        // transitioner uninitialized.
        mContext.setRenderingSettings(videoRenderingSettings);
        mContext.setAdEnabledRenderingSettings(adVideoRenderingSettings);
        mContext.notifyUserLaunchedPlayback();
    }

    @Override
    public void initialize() {
        // Reporters, the acquisition listener and the context are set up before any state is
        // built, because each state is handed mContext and the reporters when it is constructed.
        mPlaybackMediaEventReporters.initialize(mAdEnabledVideoPlayer, null, false);
        // Cyclic reporting starts paused and stays paused until setCyclicReportingPaused(false) is
        // called.
        mPlaybackMediaEventReporters.setCyclicReportingPaused(true);
        mPmetAcquisitionEventListener.initialize();
        mContext.initialize(this, mAdEnabledVideoPlayer);

        // Setup all the states
        final ActiveState activeState = new ActiveState(mContext);
        // Has no parent state and no transitions of its own, so once it is entered every later
        // trigger, SHUTDOWN included, is refused.
        final ShutdownState shutdown = new ShutdownState(mContext);
        final AdEnabledPlaybackState uninitialized = new AdEnabledPlaybackState(StandardPlayerStateType.UNINITIALIZED, mContext);

        // Setup main flow per state's ability to do the next trigger in the main flow.
        final AdEnabledPlaybackState waitForPrimaryPrepare = new AdEnabledPlaybackState(AdEnabledPlayerStateType.WAITING_FOR_PRIMARY_PLAYER, mContext);

        // The same waiting state goes to the plan retriever built next, so retrieval works with
        // this exact state instance.
        final WaitingForAdsState waitingForAds = new WaitingForAdsState(AdEnabledPlayerStateType.WAITING_FOR_AD_PLAN, mContext, mOfferType);
        // The plan retrieval timer uses the ad clip prepare timeout, the same timeout that
        // preparingAd uses.
        final AsyncAdPlanRetriever adPlanRetriever = new AsyncAdPlanRetriever(mContext, mPlanFactory, mExecutor, new AdEnabledPlaybackTimer(mConfig.getAdClipPrepareTimeout()), mOfferType, waitingForAds, mAdEventTransport);
        final PreparingState preparing = new PreparingState(mContext, adPlanRetriever);

        // Receives the config flag that controls ad preloading before initialization.
        final PreparedState preparedState = new PreparedState(StandardPlayerStateType.PREPARED, mContext, mConfig.getPreInitAdPreloadingEnabled());

        final PreparedSeekingState preparedSeekState = new PreparedSeekingState(mContext);

        final CheckPrerollState checkPrerollState = new CheckPrerollState(mContext, mBreakSelector);
        final PrimaryContentState playing = new PrimaryContentState(mContext);

        // Built once per initialize() call on the dedicated ad executor, and used only by the
        // monitoring state.
        final LiveAdTrackingManager liveAdTrackingManager = new LiveAdTrackingManager(
                mPlaybackEventTransport,
                mPlaybackMediaEventReporters.getAloysiusAdIdentifierReporter(),
                mTimelineMonitor,
                mContext,
                mAdExecutorService,
                mAdvertisingIdCollector);

        final MonitoringPrimaryState monitoringPrimaryState = new MonitoringPrimaryState(mContext, mTimelineMonitor, mBreakSelector, liveAdTrackingManager);

        final SeekState seeking = new SeekState(mContext, mBreakSelector);
        final ErrorState error = new ErrorState(mContext);

        final AdBreakState adBreak = new AdBreakState(mContext, mPlaybackEventTransport, mPlaybackMediaEventReporters);
        final AdBreakErrorState adBreakError = new AdBreakErrorState(mContext);

        final AdClipState adClip = new AdClipState(mContext, mDiagnosticsToggler, mAdEventTransport, mPlaybackMediaEventReporters);
        final PlayClipState playingAd = new PlayClipState(mContext, mConfig, mTimelineMonitor, mVolumeManager, mPlaybackEventTransport);
        final ClipErrorState adClipError = new ClipErrorState(mContext);
        final PreparingClipState preparingAd = new PreparingClipState(mContext, mConfig.getAdClipPrepareTimeout());

        final PostPrimaryContentState postPrimaryContent = new PostPrimaryContentState(mContext, mBreakSelector);
        final CompletedState completed = new CompletedState(mContext);

        final PausedState paused = new PausedState(mContext);
        // The four transition states differ only in direction and timing: both outgoing ones use
        // the configured out time, and both incoming ones use the in time.
        final TransitionState transitioningOutFromAdClip = new TransitionState(mContext,
                TransitionState.TransitionType.TRANSITION_OUT_FROM_CLIP, mConfig.getAdTransitionOutTime());
        final TransitionState adTransitioningIn = new TransitionState(mContext,
            TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        final TransitionState transitioningOutFromAdBreak = new TransitionState(mContext,
            TransitionState.TransitionType.TRANSITION_OUT_FROM_PRIMARY, mConfig.getAdTransitionOutTime());
        final TransitionState primaryTransitioningIn = new TransitionState(mContext,
            TransitionState.TransitionType.TRANSITION_IN, mConfig.getAdTransitionInTime());
        final AdPauseState adPlayerPaused = new AdPauseState(mContext);

        // shutdown is set up without a parent state, so the SHUTDOWN and ERROR transitions
        // registered on activeState do not apply to it.
        setupState(shutdown);

        // Setup all the main state flow
        setupState(activeState)
            .registerTransition(StandardPlayerTriggerType.SHUTDOWN, shutdown)
            .registerTransition(StandardPlayerTriggerType.ERROR, error);

        // Through the parent relation noted above, every state with activeState as an ancestor
        // also gets SHUTDOWN to shutdown and ERROR to error.
        setupState(uninitialized, activeState)
            .registerTransition(StandardPlayerTriggerType.PREPARE, preparing);

        // The primary player and the ad plan may become ready in either order. Plan first gives
        // preparing, then AD_PLAN_READY to waitForPrimaryPrepare, then PREPARED to preparedState.
        // Player first gives PREPARED to waitingForAds, then AD_PLAN_READY to preparedState.
        setupState(preparing, activeState)
            .registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, waitForPrimaryPrepare)
            .registerTransition(StandardPlayerTriggerType.PREPARED, waitingForAds);
        setupState(waitingForAds, activeState)
            .registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, preparedState);
        
        setupState(waitForPrimaryPrepare, activeState)
            .registerTransition(StandardPlayerTriggerType.PREPARED, preparedState);

        // From here a SEEK before the first PLAY goes to the prepared seek state, and PLAY goes on
        // to the preroll check instead of straight to primary content.
        setupState(preparedState, activeState)
            .registerTransition(StandardPlayerTriggerType.SEEK, preparedSeekState)
            .registerTransition(StandardPlayerTriggerType.PLAY, checkPrerollState);
        // Further SEEKs re-enter the same state, and the next PREPARED returns to preparedState,
        // where PLAY is accepted again.
        setupState(preparedSeekState, activeState)
            .registerTransition(StandardPlayerTriggerType.SEEK, preparedSeekState)
            .registerTransition(StandardPlayerTriggerType.PREPARED, preparedState);

        // The preroll check ends in one of two ways: PLAY starts primary content, or
        // BEGIN_AD_BREAK starts a break before it.
        setupState(checkPrerollState, activeState)
            .registerTransition(StandardPlayerTriggerType.PLAY, playing)
            .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreak);
        // Leaving a break with no more ads, a skip or a clip error always passes through
        // primaryTransitioningIn, and playing an ad passes through transitioningOutFromAdBreak.
        setupState(adBreak, activeState)
            .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, transitioningOutFromAdBreak)
            .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, primaryTransitioningIn)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, primaryTransitioningIn)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, primaryTransitioningIn);
        // Registers no transitions of its own, so every trigger it gets is handled by the
        // transitions of adBreak.
        setupState(adBreakError, adBreak);

        // A clip is reached only after two PLAY_AD triggers: the first, in adBreak, leads to this
        // transition state, and the second leads on to adClip.
        setupState(transitioningOutFromAdBreak, adBreak)
            .registerTransition(AdEnabledPlayerTriggerType.PLAY_AD, adClip);
        // The first NO_MORE_ADS, skip or clip error in a break leads here, and a second trigger of
        // any of the three leads to playing.
        setupState(primaryTransitioningIn, adBreak)
            .registerTransition(AdEnabledPlayerTriggerType.NO_MORE_ADS, playing)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, playing)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, playing);

        // COMPLETED re-enters adClip itself, the step that moves on to the next clip. A clip error
        // here goes to adClipError, not straight out of the break.
        setupState(adClip, adBreak)
                .registerTransition(AdEnabledPlayerTriggerType.PREPARE_AD, preparingAd)
                .registerTransition(StandardPlayerTriggerType.COMPLETED, adClip)
                .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, primaryTransitioningIn)
                .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adClipError);

        // PAUSE goes to adPlayerPaused, whose parent is activeState rather than adBreak, so
        // pausing an ad leaves the break's transitions behind.
        setupState(playingAd, adClip)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, primaryTransitioningIn)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, transitioningOutFromAdClip)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP, transitioningOutFromAdClip)
            .registerTransition(StandardPlayerTriggerType.COMPLETED, transitioningOutFromAdClip)
            .registerTransition(StandardPlayerTriggerType.PAUSE, adPlayerPaused);

        // Example: a clip ends, COMPLETED in playingAd leads here, and a second COMPLETED, or
        // SKIP_CURRENT_AD_CLIP, goes back to adClip for the next clip.
        setupState(transitioningOutFromAdClip, playingAd)
            .registerTransition(StandardPlayerTriggerType.COMPLETED, adClip)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, primaryTransitioningIn)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP, adClip)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adClipError);

        // The ad player's PREPARED is needed twice: once here to reach adTransitioningIn, and once
        // there to reach playingAd.
        setupState(preparingAd, adClip)
            .registerTransition(StandardPlayerTriggerType.PREPARED, adTransitioningIn)
            .registerTransition(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK, primaryTransitioningIn)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adClipError);
        setupState(adTransitioningIn, adClip)
            .registerTransition(StandardPlayerTriggerType.PREPARED, playingAd);
        // A second clip error while already in adClipError goes up to adBreakError, which then
        // takes its transitions from adBreak.
        setupState(adClipError, adClip)
            .registerTransition(AdEnabledPlayerTriggerType.AD_CLIP_ERROR, adBreakError);

        // Primary playback can start a break at any point, hand off to monitoring, seek, or finish
        // into the post-content state.
        setupState(playing, activeState)
            .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreak)
            .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryState)
            .registerTransition(StandardPlayerTriggerType.SEEK, seeking)
            .registerTransition(StandardPlayerTriggerType.COMPLETED, postPrimaryContent);

        // As a child of playing, seeking also takes playing's transitions, such as COMPLETED and
        // SEEK.
        setupState(seeking, playing)
            .registerTransition(AdEnabledPlayerTriggerType.MONITOR_PRIMARY_CONTENT, monitoringPrimaryState)
            .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreak);

        // AD_PLAN_READY re-enters the monitoring state itself, so a plan update arriving during
        // playback is handled without leaving it.
        setupState(monitoringPrimaryState, playing)
            .registerTransition(StandardPlayerTriggerType.PAUSE, paused)
            .registerTransition(StandardPlayerTriggerType.PLAY, playing)
            .registerTransition(AdEnabledPlayerTriggerType.AD_PLAN_READY, monitoringPrimaryState);

        // Has no transitions of its own, so it uses those of monitoringPrimaryState, including
        // PLAY to playing.
        setupState(paused, monitoringPrimaryState);
        // A paused ad clip has left its break; PLAY resumes the primary content.
        setupState(adPlayerPaused, activeState)
            .registerTransition(StandardPlayerTriggerType.PLAY, playing);
        // Once primary content completes, a break can still start, or a second COMPLETED ends
        // playback.
        setupState(postPrimaryContent, activeState)
            .registerTransition(StandardPlayerTriggerType.COMPLETED, completed)
            .registerTransition(AdEnabledPlayerTriggerType.BEGIN_AD_BREAK, adBreak);

        // Both end states register nothing, so they take only SHUTDOWN and ERROR from activeState.
        setupState(error, activeState);
        setupState(completed, activeState);

        // The machine must be started in uninitialized before the prepare trigger below, because
        // only that state maps PREPARE to preparing.
        start(uninitialized);

        // Start preparing the primary presentation once all states are set up.
        doTrigger(new PrepareTrigger(mPrimaryVideoPresentation));
    }

    /**
     * @return a new ad executor
     */
    private ExecutorService createAdExecutor() {
        // A fixed pool sized by the beacon thread count; DiscardPolicy drops tasks that the
        // executor rejects, for example after shutdown(), instead of throwing
        // RejectedExecutionException.
        return ScheduledExecutorBuilder.newBuilderFor(LiveAdTrackingManager.class)
            .withFixedThreadPoolSize(AdsConfig.getInstance().getBeaconThreadCount())
            .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
            .withRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy())
            .build();
    }

    @Override
    public boolean doTrigger(final Trigger<PlayerTriggerType> trigger) {
        // Player callbacks and user calls may come from different threads; the lock keeps the
        // state read before a trigger and the state logged after it within one transition.
        synchronized (mStateChangeMutex) {
        final State<PlayerStateType, PlayerTriggerType> priorState = getCurrentState();
        final boolean triggerSuccess = super.doTrigger(trigger);
        if (triggerSuccess) {
            DLog.logf("Trigger %s caused transition from %s to %s.", trigger, priorState, getCurrentState());
        } else {
                DLog.logf("Trigger %s was ignored based on the current state (%s).", trigger, priorState);
            }
            return triggerSuccess;
        }
    }

    @Override
    public void shutdown(final boolean forceClose) {
        // The presentation, proxy, reporters and executor are torn down before SHUTDOWN fires, and
        // they are torn down even if the trigger is then refused.
        mPrimaryVideoPresentation.terminate(forceClose);
        mContext.getUriProxy().cleanup();

        mPlaybackMediaEventReporters.terminate();
        mPmetAcquisitionEventListener.terminate();

        if (mAdExecutorService != null) {
            DLog.devf("Ad Enabled playback State machine terminated");
            // Tasks already queued may still run, but any submitted after this are dropped by the
            // discard policy.
            mAdExecutorService.shutdown();
        }

        // base shutdown runs only when the trigger is accepted. On a second call the machine is
        // already in shutdown, which has no transitions, so the trigger is refused and base
        // shutdown is skipped.
        if (doTrigger(PlayerTriggers.SHUTDOWN)) {
            super.shutdown();
        }
    }

    @Override
    public void play() {
        // PLAY is accepted only in preparedState, checkPrerollState, monitoringPrimaryState and
        // adPlayerPaused. Elsewhere it is ignored.
        doTrigger(PlayerTriggers.PLAY);
    }

    @Override
    public void pause() {
        // PAUSE is registered only on monitoringPrimaryState, which moves to paused, and on
        // playingAd, which moves to adPlayerPaused; their child states take it through the parent
        // relation.
        doTrigger(PlayerTriggers.PAUSE);
    }

    @Override
    public void skipCurrentAdBreak() {
        // Registered on adBreak and several of its descendants; every registration leads to
        // primaryTransitioningIn, or to playing when already there.
        doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_BREAK));
    }

    @Override
    public void skipCurrentAdClip() {
        // Only playingAd and transitioningOutFromAdClip register this trigger. Together they skip
        // a clip in two steps: out through the transition, then back to adClip.
        doTrigger(new SimpleTrigger<>(AdEnabledPlayerTriggerType.SKIP_CURRENT_AD_CLIP));
    }

    @Override
    public void seekTo(final TimeSpan timeSpan) {
        // SEEK is registered on preparedState, preparedSeekState and playing, so it applies before
        // the first play and during primary content.
        doTrigger(new SeekTrigger(timeSpan));
    }

    @Override
    public void launchPlayback() {
        // Always throws; with this machine, playback starts from initialize() and play().
        throw new UnsupportedOperationException("launchPlayback should not be called in the PLSM path.");
    }

    @Override
    public void onCompletion(final VideoPresentation videoPresentation) {
        // COMPLETED is fired whichever presentation finished, so the current state decides what it
        // means: the next clip, the transition out of a clip, or the end of primary content.
        doTrigger(PlayerTriggers.COMPLETED);
    }

    @Override
    public void onError(final VideoPresentation videoPresentation, final MediaErrorCode mediaErrorCode) {
        // Looks the failing presentation up by its player; a match means an ad clip failed.
        final AdManagerBasedAdClip adManagerBasedAdClip = findScheduledClip(videoPresentation);

        if (adManagerBasedAdClip != null) {
            // An ad clip failed; report it as a clip error rather than a playback error.
            final String message = String.format("Ad playback error %s occured", mediaErrorCode);
            doTrigger(new ClipErrorTrigger(adManagerBasedAdClip, AdError.PLAYBACK_ERROR, message));
        } else {
            // No clip uses this player, so the failure goes out as ERROR, which every state under
            // activeState maps to the error state.
            doTrigger(new ErrorTrigger(mediaErrorCode));
        }
    }

    @Override
    public void onPrepared(final VideoPresentation videoPresentation, final PlaybackDataSource dataSource) {

        // Identity comparison, so only the primary presentation's data source is stored as the
        // primary playback status.
        if (videoPresentation == mPrimaryVideoPresentation) {
            mContext.setPrimaryPresentationPlaybackStatus(dataSource);
        }

        // Check whether the player that was prepared corresponds to an ad clip. If so that clip
        // will be flagged as "Prepared".
        final AdManagerBasedAdClip adClip = findScheduledClip(videoPresentation);
        if (adClip != null) {
            adClip.onPrepared();
        }

        // Set for every prepared presentation, the primary one included, so a true value does not
        // prove that an ad player was prepared.
        mIsAdPlayerPrepared = true;

        // The same PREPARED trigger serves the primary and ad players. For example, in preparing
        // it leads to waitingForAds, and in preparingAd it leads to adTransitioningIn.
        doTrigger(PlayerTriggers.PREPARED);
    }

    /**
     * Forwards the stored primary playback status whichever presentation started; the dataSource
     * argument is not used.
     */
    @Override
    public void onStarted(@Nonnull final VideoPresentation videoPresentation,
        @Nonnull final PlaybackDataSource dataSource) {
        // Forward onStarted event to the presentation event listener.
        mContext.getPresentationEventListener().onStarted(
            mContext.getPrimaryPresentationPlaybackStatus());
    }

    /**
     * Scans every clip of every break in order and returns the first whose player is the same
     * object as the presentation's player. Example: with two breaks of three clips each, up to six
     * comparisons; with no match or an empty plan it returns null.
     */
    private AdManagerBasedAdClip findScheduledClip(final VideoPresentation videoPresentation) {
        for (final AdBreak adBreak : mContext.getPlan().getBreaks()) {
            for (final AdClip adClip : adBreak.getClips()) {
                // Match the clip by the player it plays on
                if (adClip.getPlayer() == videoPresentation.getPlayer()) {
                    DLog.logf("Found scheduled clip %s, isPrepared: %s", adClip, adClip.isPrepared());
                    return CastUtils.castTo(adClip, AdManagerBasedAdClip.class);
                }
            }
        }
        return null;
    }

    @Deprecated
    @Override
    public void setRenderingSettingsOnPrimaryPlayer(@Nonnull final VideoRenderingSettings videoRenderingSettings) {
        // Rejects null before the settings reach the primary presentation.
        Preconditions.checkNotNull(videoRenderingSettings, "settings");
        mPrimaryVideoPresentation.setRenderingSettings(videoRenderingSettings);
    }

    @Override
    public void setCyclicReportingPaused(final boolean shouldPauseReporting) {
        // Reverses the pause set in initialize(), or sets it again.
        mPlaybackMediaEventReporters.setCyclicReportingPaused(shouldPauseReporting);
    }

    @Deprecated
    @Nonnull
    @Override
    public PlaybackEventReporter getPrimaryPlayerEventReporter() {
        // Throws IllegalStateException while the primary presentation has no reporter yet.
        final PlaybackEventReporter playbackEventReporter = mPrimaryVideoPresentation.getReporter();
        Preconditions.checkState(playbackEventReporter != null,
                "Trying to use primary player event reporter before it's initialization.");
        return playbackEventReporter;
    }

    /**
     * Returns {@code true} once any presentation has reported being prepared.
     */
    @Override
    public boolean isAdPlayerPrepared() {
        return mIsAdPlayerPrepared;
    }

    /**
     * Termination of a presentation needs no handling; teardown happens in shutdown().
     */
    @Override public void onTerminated() {
        // Nothing to do
    }

}
