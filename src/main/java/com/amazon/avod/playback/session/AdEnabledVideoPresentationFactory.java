/*
 * Builds the ad-capable VideoPresentation for one video specification by choosing between two
 * assembly paths and wiring a player, an ad state machine and a playback session together.
 * newVideoPresentation first rejects unsupported MIME types. It then consults the lazily loaded
 * lifecycle config and the video options to pick either the DAG path or the deprecated PLSM path.
 * On both paths the session factory creates a PlaybackSession, the player factory builds a media
 * player from that session, and a fresh AdEnabledVideoPlayer is initialized with that player and a
 * new AdPlaybackStateMachine; the PLSM path can return early with a plain presentation before any
 * ad objects exist. Every collaborator is fixed at construction except the lifecycle config, the
 * only field that can be filled in on first use.
 */
package com.amazon.avod.playback.session;

import android.content.Context;

import com.amazon.avod.media.ads.AdvertisingIdCollector;
import com.amazon.avod.media.ads.internal.AdEnabledVideoPlayer;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachine;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.AdTransitioner;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.ads.internal.adplaybackstatemachine.AdEnabledPlaybackSharedContext;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.diagnostics.DiagnosticsController;
import com.amazon.avod.media.diagnostics.DiagnosticsOverlayToggler;
import com.amazon.avod.media.framework.volume.VolumeManager;
import com.amazon.avod.media.playback.SinglePlayerVideoPresentation;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayer;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.VideoPresentation;
import com.amazon.avod.media.playback.VideoPresentationFactoryBase;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.reporting.VideoPresentationEventReporter;
import com.amazon.avod.playback.config.PlayerLifecycleConfig;
import com.amazon.avod.playback.smoothstream.SmoothStreamingVideoPlayer;
import com.amazon.avod.qahooks.VerificationLogger;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Creates a new VideoPresentation. Uses the DAG-based player unless DAG-based
 * playback is disabled and the options do not request the Amazon Android video
 * player, in which case it falls back to the deprecated PLSM-based player.
 */
@Singleton
public class AdEnabledVideoPresentationFactory extends VideoPresentationFactoryBase {
    private final PlaybackSessionFactory mPlaybackSessionFactory;
    private final AmazonVideoPlayerFactory mAmazonVideoPlayerFactory;
    /**
     * get() is called once per presentation build on either path, and the returned player is
     * initialized with that build's media player and state machine before the presentation is
     * returned.
     */
    @Deprecated
    private final Provider<AdEnabledVideoPlayer> mAdEnabledVideoPlayerProvider;
    /**
     * Used only on the PLSM path, where get() supplies the ad plan factory handed to the PLSM
     * state machine.
     */
    private final Provider<AdPlanFactory> mAdPlanFactoryProvider;
    /**
     * get() is called once per build on both paths to pass a VolumeManager into the state machine
     * factory.
     */
    private final Provider<VolumeManager> mVolumeManagerProvider;
    private final AdvertisingIdCollector mAdvertisingIdCollector;
    /**
     * Runs asynchronous work: the DAG path gives it to AdTransitioner, and the PLSM path gives it
     * to the state machine factory.
     */
    private final ExecutorService mExecutor;
    private final AdUriProxy mAdUriProxy;
    private final Context mContext;
    /**
     * Gives the PLSM path its set of blacklisted offer types and is passed into the shared context
     * on the DAG path; the injected constructor fills it from AdsConfig.getInstance().
     */
    private final AdsConfig mAdsConfig;
    private final DiagnosticsOverlayToggler mDiagnosticsToggler;
    /**
     * Holds state machine creation, with one method for each path, so the package-private
     * constructor can substitute it.
     */
    private final AdEnabledPlaybackStateMachineFactory mAdEnabledPlaybackStateMachineFactory;
    /**
     * Consulted only on the PLSM path, to build the underlying single-player presentation.
     */
    private final SinglePlayerVideoPresentationFactory mSinglePlayerVideoPresentationFactory;
    /**
     * Not final. It stays null until getPlayerLifecycleConfig first runs, unless the
     * package-private constructor was given a non-null value.
     */
    private PlayerLifecycleConfig mPlayerLifecycleConfig; 

    /**
     * @param playbackSessionFactory The playback session factory
     * @param amazonVideoPlayerFactory The factory for {@link AmazonVideoPlayer}
     * @param adEnabledVideoPlayerProvider Provider for AdEnabledVideoPlayer
     * @param adPlanFactoryProvider PLSM-based ad plan factory
     * @param volumeManagerProvider Provider for VolumeManager
     * @param advertisingIdCollector AdvertisingIdCollector
     * @param executor For performing async operations
     * @param adUriProxy Proxy for ad URIs
     * @param context Android context
     */
    @Inject
    public AdEnabledVideoPresentationFactory(@Nonnull final PlaybackSessionFactory playbackSessionFactory,
            @Nonnull final AmazonVideoPlayerFactory amazonVideoPlayerFactory,
            @Nonnull @Deprecated final Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider,
            @Nonnull final Provider<AdPlanFactory> adPlanFactoryProvider,
            @Nonnull final Provider<VolumeManager> volumeManagerProvider,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final ExecutorService executor,
            @Nonnull final AdUriProxy adUriProxy,
            @Nonnull final Context context) {
        // Delegates with default collaborators: the shared AdsConfig instance, new helper objects,
        // and a null lifecycle config, so the config singleton is fetched only when first needed.
        this(playbackSessionFactory,
                amazonVideoPlayerFactory,
                adEnabledVideoPlayerProvider,
                adPlanFactoryProvider,
                volumeManagerProvider,
                advertisingIdCollector,
                executor,
                adUriProxy,
                context,
                AdsConfig.getInstance(),
                new DiagnosticsOverlayToggler(),
                new AdEnabledPlaybackStateMachineFactory(),
                new SinglePlayerVideoPresentationFactory(),
                null);
    }

    /**
     * Accepts every collaborator, including the ones the injected constructor fills in with
     * defaults. Each one except the lifecycle config is null-checked here, so a missing dependency
     * throws NullPointerException at construction rather than during playback.
     */
    AdEnabledVideoPresentationFactory(@Nonnull final PlaybackSessionFactory playbackSessionFactory,
            @Nonnull final AmazonVideoPlayerFactory amazonVideoPlayerFactory,
            @Nonnull @Deprecated final Provider<AdEnabledVideoPlayer> adEnabledVideoPlayerProvider,
            @Nonnull final Provider<AdPlanFactory> adPlanFactoryProvider,
            @Nonnull final Provider<VolumeManager> volumeManagerProvider,
            @Nonnull final AdvertisingIdCollector advertisingIdCollector,
            @Nonnull final ExecutorService executor,
            @Nonnull final AdUriProxy adUriProxy,
            @Nonnull final Context context,
            @Nonnull final AdsConfig adsConfig,
            @Nonnull final DiagnosticsOverlayToggler diagnosticsToggler,
            @Nonnull final AdEnabledPlaybackStateMachineFactory adEnabledPlaybackStateMachineFactory,
            @Nonnull final SinglePlayerVideoPresentationFactory singlePlayerVideoPresentationFactory,
            @Nullable final PlayerLifecycleConfig playerLifecycleConfig) {
        // Registers the one MIME type this factory accepts. newVideoPresentation checks each
        // specification against it through supportsMimeType and returns null for any other type.
        super(Lists.newArrayList(new String[]{"video/aiv-asin"}));
        mPlaybackSessionFactory = Preconditions.checkNotNull(playbackSessionFactory, "playbackSessionFactory");
        mAmazonVideoPlayerFactory = Preconditions.checkNotNull(amazonVideoPlayerFactory, "amazonVideoPlayerFactory");
        mAdEnabledVideoPlayerProvider = Preconditions.checkNotNull(adEnabledVideoPlayerProvider, "adEnabledVideoPlayerProvider");
        mAdPlanFactoryProvider = Preconditions.checkNotNull(adPlanFactoryProvider, "adPlanFactoryProvider");
        mVolumeManagerProvider = Preconditions.checkNotNull(volumeManagerProvider, "volumeManagerProvider");
        mAdvertisingIdCollector = Preconditions.checkNotNull(advertisingIdCollector, "advertisingIdCollectorProvider");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mAdUriProxy = Preconditions.checkNotNull(adUriProxy, "adUriProxy");
        mContext = Preconditions.checkNotNull(context, "context");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        mDiagnosticsToggler = Preconditions.checkNotNull(diagnosticsToggler, "diagnosticsOverlayToggler");
        mAdEnabledPlaybackStateMachineFactory = Preconditions.checkNotNull(adEnabledPlaybackStateMachineFactory, "adEnabledPlaybackStateMachineFactory");
        mSinglePlayerVideoPresentationFactory = Preconditions.checkNotNull(singlePlayerVideoPresentationFactory, "singlePlayerVideoPresentationFactory");
        // Stored without a null check; null defers loading to getPlayerLifecycleConfig.
        mPlayerLifecycleConfig = playerLifecycleConfig;
    }

    /**
     * Returns null when the MIME type is not supported; otherwise returns the presentation built
     * by the selected path.
     */
    @Override
    @Nullable
    public VideoPresentation newVideoPresentation(@Nonnull final VideoSpecification videoSpecification,
            @Nullable final File prebufferDirectory,
            @Nonnull final VideoOptions videoOptions) {
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        Preconditions.checkNotNull(videoOptions, "videoOptions");
        if (!supportsMimeType(videoSpecification.getMimeType())) {
            return null;
        }

        // The PLSM path is taken only when DAG playback is disabled in config and the options do
        // not set the player flag. For example, with DAG disabled but the flag set, the DAG path
        // is still used, and with DAG enabled the DAG path is used whatever the flag says.
        if (!getPlayerLifecycleConfig().isDAGBasedPlaybackEnabled() && 
            !videoOptions.isAmazonAndroidVideoPlayer()) 
        {
            return newPLSMBasedVideoPresentation(videoSpecification, prebufferDirectory, videoOptions);
        } else {
            return newDAGBasedVideoPresentation(videoSpecification, prebufferDirectory, videoOptions);
        }
    }

    /**
     * Assembles the DAG objects: a session, a media player built from it, a shared context
     * bundling both for the state machine, and a presentation holding the media player together
     * with the ad-enabled player.
     */
    @Nullable
    private VideoPresentation newDAGBasedVideoPresentation(
            @Nonnull final VideoSpecification videoSpecification,
            @Nullable final File prebufferDirectory,
            @Nonnull final VideoOptions videoOptions)
    {
        // Always true on this path, while the PLSM path always passes false to the same session
        // factory call.
        boolean adsEnabled = true;

        final PlaybackSession playbackSession = mPlaybackSessionFactory.newPlaybackSession(adsEnabled, videoOptions);
        final PlaybackSessionResources resources = playbackSession.getResources();
        final PlaybackSessionContext playbackSessionContext = playbackSession.getContext();
        // Built from the same session, so the player draws its DRM system, transport and reporters
        // from that session's resources.
        final AmazonVideoPlayer mediaModuleVideoPlayer =
                mAmazonVideoPlayerFactory.newAmazonVideoPlayer(playbackSession, videoSpecification);

        // The shared context is built before the state machine exists, because the state machine
        // factory needs it. Its links back to the state machine and the ad-enabled player are
        // supplied afterwards through initialize.
        AdPlaybackStateMachineContext adPlaybackStateMachineContext =
                new AdEnabledPlaybackSharedContext(mAdUriProxy,
                        new AdTransitioner(mContext, mExecutor),
                        mediaModuleVideoPlayer,
                        mediaModuleVideoPlayer.getDiagnosticController(),
                        videoSpecification,
                        resources.getEventReporter(),
                        playbackSessionContext,
                        mAdsConfig);

        final AdEnabledVideoPlayer adEnabledVideoPlayer = mAdEnabledVideoPlayerProvider.get();
        final AdPlaybackStateMachine adPlaybackStateMachine =
                mAdEnabledPlaybackStateMachineFactory.newDAGBasedAdEnabledStateMachine(adPlaybackStateMachineContext,
                        mVolumeManagerProvider.get(),
                        mAdvertisingIdCollector,
                        mDiagnosticsToggler,
                        playbackSession,
                        adEnabledVideoPlayer);

        // These three calls finish the wiring that could not happen at construction time. Each
        // target receives the state machine only after it is fully built, and all three complete
        // before the presentation is created.
        playbackSession.getContext().setAdEnabledPlaybackManager(adPlaybackStateMachine);
        adEnabledVideoPlayer.initialize(mediaModuleVideoPlayer, adPlaybackStateMachine);
        adPlaybackStateMachineContext.initialize(adPlaybackStateMachine, adEnabledVideoPlayer);

        // Takes the lifecycle event handler from the session's resources, whereas the PLSM path
        // asks newLifecycleEventHandler for one.
        return new MultiPlayerVideoPresentation(
                playbackSession,
                videoSpecification,
                mediaModuleVideoPlayer,
                mediaModuleVideoPlayer.getEventReporter(),
                mediaModuleVideoPlayer.getDiagnosticController(),
                playbackSession.getResources().getVideoPlayerLifecyleEventHandler(),
                new VerificationLogger(),
                prebufferDirectory,
                adEnabledVideoPlayer,
                adPlaybackStateMachine,
                videoOptions);
    }

    /**
     * Builds a plain single-player presentation and wraps it with ad handling only when the offer
     * type qualifies; otherwise the plain presentation is returned.
     */
    @Deprecated
    @Nullable
    private VideoPresentation newPLSMBasedVideoPresentation(
            @Nonnull final VideoSpecification videoSpecification,
            @Nullable final File prebufferDirectory,
            @Nonnull final VideoOptions videoOptions)
    {
        // Same checks as newVideoPresentation, so this method also returns null for an unsupported
        // MIME type.
        Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        Preconditions.checkNotNull(videoOptions, "videoOptions");
        if (!supportsMimeType(videoSpecification.getMimeType())) {
            return null;
        }

        // Always false on this path; ad handling instead comes from the wrapping state machine
        // built below.
        boolean adsEnabled = false;
        final PlaybackSession playbackSession = mPlaybackSessionFactory.newPlaybackSession(adsEnabled, videoOptions);

        final SmoothStreamingVideoPlayer videoPlayer =
                mAmazonVideoPlayerFactory.newSmoothStreamingVideoPlayer(playbackSession, videoSpecification);
        // Built before the offer type is inspected, because it is either returned as is or
        // wrapped. The user watch session id from the options must be non-null, or the factory's
        // check throws.
        final VideoPresentation singlePlayerVideoPresentation =
                mSinglePlayerVideoPresentationFactory.newSinglePlayerVideoPresentation(videoSpecification,
                        videoPlayer,
                        videoPlayer.getEventReporter(),
                        videoPlayer.getDiagnosticController(),
                        newLifecycleEventHandler(),
                        videoOptions.getUserWatchSessionId(),
                        prebufferDirectory,
                        new VerificationLogger());
        final String offerType = videoOptions.getOfferType();
        final Set<String> blackListAdTypes = mAdsConfig.getBlackListAdTypes();

        // A null offer type, or one contained in the configured blacklist, returns the plain
        // presentation before any ad-enabled player is obtained. An offer type absent from the set
        // continues to the ad wiring below.
        if ((offerType == null) || (blackListAdTypes.contains(offerType))) {
            DLog.logf("Not creating AdEnabledVideoPresentation: offerType: %s, blackList: %s", offerType, blackListAdTypes);
            return singlePlayerVideoPresentation;
        }

        final AdEnabledVideoPlayer adEnabledVideoPlayer = mAdEnabledVideoPlayerProvider.get();
        final AdPlaybackStateMachine adPlaybackStateMachine =
                mAdEnabledPlaybackStateMachineFactory.newPLSMBasedAdEnabledStateMachine(mExecutor,
                        mAdPlanFactoryProvider.get(),
                        mAdUriProxy,
                        mVolumeManagerProvider.get(),
                        mAdvertisingIdCollector,
                        mDiagnosticsToggler,
                        mContext,
                        singlePlayerVideoPresentation,
                        offerType,
                        adEnabledVideoPlayer,
                        playbackSession);

        // Wraps the plain presentation using the MultiPlayerVideoPresentation from the ads
        // package, not the same-package class used on the DAG path, and passes the session's
        // timeline monitor.
        final VideoPresentation adEnabledVideoPresentation =
                new com.amazon.avod.media.ads.internal.MultiPlayerVideoPresentation(singlePlayerVideoPresentation,
                        adEnabledVideoPlayer,
                        adPlaybackStateMachine,
                        offerType,
                        playbackSession.getResources().getTimelineMonitor());

        // Runs after both the state machine and the wrapper exist. Unlike the DAG path, no session
        // context or shared context is given the state machine here.
        adEnabledVideoPlayer.initialize(videoPlayer, adPlaybackStateMachine);

        return adEnabledVideoPresentation;
    }

    /**
     * Fetches the singleton on the first call and caches it in the field. A config passed through
     * the constructor is never replaced, and the value is read again on each newVideoPresentation
     * call.
     */
    private PlayerLifecycleConfig getPlayerLifecycleConfig() {
        if (mPlayerLifecycleConfig == null) {
            mPlayerLifecycleConfig = PlayerLifecycleConfig.getInstance();
        }
        return mPlayerLifecycleConfig;
    }

    /**
     * A thin, overridable layer over the SinglePlayerVideoPresentation constructor, letting the
     * package-private factory constructor substitute it.
     */
    @Deprecated
    protected static class SinglePlayerVideoPresentationFactory {
        @Nonnull
        @Deprecated
        protected VideoPresentation newSinglePlayerVideoPresentation(@Nonnull final VideoSpecification videoSpecification,
                @Nonnull final VideoPlayer videoPlayer,
                @Nonnull final VideoPresentationEventReporter videoPresentationEventReporter,
                @Nonnull final DiagnosticsController diagnosticsController,
                @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
                @Nonnull final String userWatchSessionId,
                @Nullable final File prebufferDirectory,
                @Nonnull final VerificationLogger verificationLogger) {
            // Null-checks every argument except prebufferDirectory, which may be null and is
            // passed through unchanged.
            return new SinglePlayerVideoPresentation(
                    Preconditions.checkNotNull(videoSpecification, "videoSpecification"),
                    Preconditions.checkNotNull(videoPlayer, "videoPlayer"),
                    Preconditions.checkNotNull(videoPresentationEventReporter, "videoPresentationEventReporter"),
                    Preconditions.checkNotNull(diagnosticsController, "diagnosticsController"),
                    Preconditions.checkNotNull(videoPlayerLifecyleEventHandler, "videoPlayerLifecyleEventHandler"),
                    Preconditions.checkNotNull(userWatchSessionId, "userWatchSessionId"),
                    prebufferDirectory,
                    Preconditions.checkNotNull(verificationLogger, "verificationLogger"));
        }
    }
}
