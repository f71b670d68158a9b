/*
 * Bundles every shared dependency of a PLSM-based Smooth Streaming playback session into one
 * holder, which callers read through the PlaybackSessionResources getters. The public constructor
 * takes the injected collaborators and fills in process-wide defaults for the license acquirer,
 * download manager, identity and playback config. It also builds the main and ad media event
 * reporters and a PMET acquisition listener from those same collaborators. It then delegates to
 * the package-private constructor, which null-checks each argument and stores it in a final field.
 * After construction nothing is reassigned, so every getter returns the same instance for the life
 * of the object, except three getters that always throw.
 */
package com.amazon.avod.playback.smoothstream.fsm;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.media.MediaSystem;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.drm.DrmLicenseAcquirer;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.pmet.PmetAcquisitionEventListener;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.media.service.PlaybackHealthServiceController;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.ConsumptionIdProvider;
import com.amazon.avod.playback.session.PlaybackSessionFailureManager;
import com.amazon.avod.playback.session.PlaybackSessionResources;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * An implementation of {@code PlaybackSessionResources} for PLSM-based Smooth Streaming players.
 */
@Deprecated
public class PLSMBasedPlaybackSessionResources implements PlaybackSessionResources {

    /**
     * Every field is final and set once in the package-private constructor, so an instance can be
     * shared by several readers without any of them seeing a field change after construction.
     */
    private final VideoPlaybackEngineFactory mVideoPlaybackEngineFactory;
    private final ContentSessionFactory mContentSessionFactory;
    private final SmoothStreamingBitrateChangeAdapter mBitrateChangeAdapter;
    private final SmoothStreamingContentEventAdapter mContentEventAdapter;
    private final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * Shared executor handed out as is; shutting it down through any caller stops it for every
     * other holder of these resources.
     */
    private final ExecutorService mExecutor;
    private final DiagnosticDataCollector mDataCollector;
    private final AVODContentUrlPolicyManager mContentUrlPolicyManager;
    private final MediaProfiler mProfiler;
    private final VideoCacheManager mCacheManager;
    private final DownloadService mDownloadService;
    private final SmoothStreamingVideoPresentationEventReporter mEventReporter;
    private final PlaybackSupportEvaluator mPlaybackEvaluator;
    /**
     * On the public constructor path this is built from the same drmSystem that is stored in
     * mDrmSystem.
     */
    private final DrmLicenseAcquirer mLicenseAcquirer;
    /**
     * Process-wide singleton on the public path, so all sessions built that way share one download
     * manager.
     */
    private final UserDownloadManager mUserDownloadManager;
    /**
     * Taken from MediaSystem's singleton when the public constructor is used, and read once at
     * construction time.
     */
    private final AndroidIdentity mIdentity;
    /**
     * The PlaybackConfig.INSTANCE singleton on the public path, so config is shared and not per
     * session.
     */
    private final PlaybackConfig mPlaybackConfig;
    private final PlaybackHealthServiceController mPlaybackHealthServiceController;
    private final RendererSchemeController mRendererSchemeController;
    private final SubtitlesEngine mSubtitlesEngine;
    private final LifecycleProfiler mLifecycleProfiler;
    private final LiveWindowDuration mLiveWindowDuration;
    private final BaseDrmSystem mDrmSystem;
    private final TimelineMonitor mTimelineMonitor;
    /**
     * Kept alongside the two reporter sets it produced, so callers can build further reporter sets
     * with the same factory.
     */
    private final PlaybackMediaEventReporters.Factory mPlaybackMediaEventReportersFactory;
    private final ContentManagementEventBus mContentManagementEventBus;
    private final AdEventTransport mAdEventTransport;
    private final PlaybackSessionFailureManager mPlaybackSessionFailureManager;
    /**
     * Main-content reporters, built with the content management bus and playback transport but no
     * ad transport.
     */
    private final PlaybackMediaEventReporters mPlaybackMediaEventReportersMain;
    /**
     * Ad reporters, built with only the ad transport and no content management bus or playback
     * transport.
     */
    private final PlaybackMediaEventReporters mPlaybackMediaEventReportersAd;
    /**
     * Listens on the same content management bus that is stored in mContentManagementEventBus.
     */
    private final PmetAcquisitionEventListener mPmetAcquisitionEventListener;

    /**
     * @param consumptionIdProvider Provides the consumptionId used for this playback session.
     */
    public PLSMBasedPlaybackSessionResources(@Nonnull final ExecutorService executor,
                                             @Nonnull final ContentSessionFactory contentSessionFactory,
                                             @Nonnull final MediaProfiler profiler,
                                             @Nonnull final VideoPlaybackEngineFactory videoPlaybackEngineFactory,
                                             @Nonnull final PlaybackEventTransport eventTransport,
                                             @Nonnull final DiagnosticDataCollector dataCollector,
                                             @Nonnull final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter,
                                             @Nonnull final SmoothStreamingContentEventAdapter contentEventAdapter,
                                             @Nonnull final AVODContentUrlPolicyManager contentUrlPolicyManager,
                                             @Nonnull final VideoCacheManager cacheManager,
                                             @Nonnull final DownloadService downloadService,
                                             @Nonnull final SmoothStreamingVideoPresentationEventReporter eventReporter,
                                             @Nonnull final PlaybackSupportEvaluator playbackEvaluator,
                                             @Nonnull final BaseDrmSystem drmSystem,
                                             @Nonnull final PlaybackHealthServiceController playbackHealthServiceController,
                                             @Nonnull final RendererSchemeController rendererSchemeController,
                                             @Nonnull final SubtitlesEngine subtitlesEngine,
                                             @Nonnull final LifecycleProfiler lifecycleProfiler,
                                             @Nonnull final LiveWindowDuration liveWindowDuration,
                                             @Nonnull final TimelineMonitor timelineMonitor,
                                             @Nonnull final PlaybackMediaEventReporters.Factory playbackMediaEventReportersFactory,
                                             @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                             @Nonnull final AdEventTransport adEventTransport,
                                             @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager,
                                             @Nonnull final ConsumptionIdProvider consumptionIdProvider) {
        // Every argument here is evaluated before the delegated constructor runs its null checks,
        // so the singletons are fetched and both reporter sets are built first; a null
        // playbackMediaEventReportersFactory therefore throws NullPointerException from the create
        // call, not from checkNotNull with its name. The two create calls share one
        // consumptionIdProvider, which is not stored itself and is reachable only through the
        // reporters. The main set gets the content bus and playback transport with true as its
        // last argument, while the ad set gets only the ad transport with false.
        this(  // This ctor uses the default resources for {licenseAcquirer, userDownloadManager, identity, playbackConfig}
                executor,
                contentSessionFactory,
                profiler,
                videoPlaybackEngineFactory,
                eventTransport,
                dataCollector,
                bitrateChangeAdapter,
                contentEventAdapter,
                contentUrlPolicyManager,
                cacheManager,
                downloadService,
                eventReporter,
                playbackEvaluator,
                drmSystem,
                new DrmLicenseAcquirer(drmSystem),
                UserDownloadManager.getInstance(),
                MediaSystem.getInstance().getIdentity(),
                PlaybackConfig.INSTANCE,
                playbackHealthServiceController,
                rendererSchemeController,
                subtitlesEngine,
                lifecycleProfiler,
                liveWindowDuration,
                timelineMonitor,
                playbackMediaEventReportersFactory,
                contentManagementEventBus,
                adEventTransport,
                playbackSessionFailureManager,
                playbackMediaEventReportersFactory.create(contentManagementEventBus, eventTransport, null /* AdEventTransport */,
                        consumptionIdProvider, true),
                playbackMediaEventReportersFactory.create(null /* ContentManagementEventBus */, null /* PlaybackEventTransport */,
                        adEventTransport, consumptionIdProvider, false),
                new PmetAcquisitionEventListener(contentManagementEventBus));
    }

    /**
     * Takes every resource explicitly, including the two reporter sets and the PMET listener that
     * the public constructor would otherwise build, so code in this package can supply its own
     * instances in place of the process-wide defaults.
     */
    PLSMBasedPlaybackSessionResources(@Nonnull final ExecutorService executor,
                                      @Nonnull final ContentSessionFactory contentSessionFactory,
                                      @Nonnull final MediaProfiler profiler,
                                      @Nonnull final VideoPlaybackEngineFactory videoPlaybackEngineFactory,
                                      @Nonnull final PlaybackEventTransport eventTransport,
                                      @Nonnull final DiagnosticDataCollector dataCollector,
                                      @Nonnull final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter,
                                      @Nonnull final SmoothStreamingContentEventAdapter contentEventAdapter,
                                      @Nonnull final AVODContentUrlPolicyManager contentUrlPolicyManager,
                                      @Nonnull final VideoCacheManager cacheManager,
                                      @Nonnull final DownloadService downloadService,
                                      @Nonnull final SmoothStreamingVideoPresentationEventReporter eventReporter,
                                      @Nonnull final PlaybackSupportEvaluator playbackEvaluator,
                                      @Nonnull final BaseDrmSystem drmSystem,
                                      @Nonnull final DrmLicenseAcquirer licenseAcquirer,
                                      @Nonnull final UserDownloadManager userDownloadManager,
                                      @Nonnull final AndroidIdentity identity,
                                      @Nonnull final PlaybackConfig playbackConfig,
                                      @Nonnull final PlaybackHealthServiceController playbackHealthServiceController,
                                      @Nonnull final RendererSchemeController rendererSchemeController,
                                      @Nonnull final SubtitlesEngine subtitlesEngine,
                                      @Nonnull final LifecycleProfiler lifecycleProfiler,
                                      @Nonnull final LiveWindowDuration liveWindowDuration,
                                      @Nonnull final TimelineMonitor timelineMonitor,
                                      @Nonnull final PlaybackMediaEventReporters.Factory playbackMediaEventReportersFactory,
                                      @Nonnull final ContentManagementEventBus contentManagementEventBus,
                                      @Nonnull final AdEventTransport adEventTransport,
                                      @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager,
                                      @Nonnull final PlaybackMediaEventReporters playbackMediaEventReportersMain,
                                      @Nonnull final PlaybackMediaEventReporters playbackMediaEventReportersAd,
                                      @Nonnull final PmetAcquisitionEventListener pmetAcquisitionEventListener) {

        // Each argument goes through Preconditions.checkNotNull, which throws NullPointerException
        // carrying the parameter name, so no partly built instance escapes; the checks run in this
        // order, so when several arguments are null the first one in this sequence is the one
        // reported.
        mVideoPlaybackEngineFactory = Preconditions.checkNotNull(videoPlaybackEngineFactory, "videoPlaybackEngineFactory");
        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "contentSessionFactory");
        mBitrateChangeAdapter = Preconditions.checkNotNull(bitrateChangeAdapter, "bitrateChangeAdapter");
        mContentEventAdapter = Preconditions.checkNotNull(contentEventAdapter, "contentEventAdapter");
        mPlaybackEventTransport = Preconditions.checkNotNull(eventTransport, "eventTransport");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mDataCollector = Preconditions.checkNotNull(dataCollector, "dataCollector");
        mContentUrlPolicyManager = Preconditions.checkNotNull(contentUrlPolicyManager, "contentUrlPolicyManager");
        mProfiler = Preconditions.checkNotNull(profiler, "profiler");
        mCacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager");
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mPlaybackEvaluator = Preconditions.checkNotNull(playbackEvaluator, "playbackEvaluator");
        // Null-checked here even though the public path always passes a freshly built acquirer,
        // because other callers in this package supply their own.
        mLicenseAcquirer = Preconditions.checkNotNull(licenseAcquirer, "licenseAcquirer");
        // On the public path these three come from singletons and are checked only here, after
        // they were fetched.
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mPlaybackHealthServiceController = Preconditions.checkNotNull(playbackHealthServiceController, "playbackHealthServiceController");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mSubtitlesEngine = Preconditions.checkNotNull(subtitlesEngine, "subtitlesEngine");
        mLifecycleProfiler = Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
        mLiveWindowDuration = Preconditions.checkNotNull(liveWindowDuration, "liveWindowDuration");
        // Stored after mLicenseAcquirer, yet on the public path drmSystem was already handed to
        // new DrmLicenseAcquirer before this check runs.
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        // Stored even though the public path has already used it twice to build the reporters
        // checked below.
        mPlaybackMediaEventReportersFactory =
                Preconditions.checkNotNull(playbackMediaEventReportersFactory, "playbackMediaEventReportersFactory");
        mContentManagementEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mPlaybackSessionFailureManager =
                Preconditions.checkNotNull(playbackSessionFailureManager, "playbackSessionFailureManager");
        // The main and ad sets are kept in separate fields because they were built with different
        // transports.
        mPlaybackMediaEventReportersMain =
                Preconditions.checkNotNull(playbackMediaEventReportersMain, "playbackMediaEventReportersMain");
        mPlaybackMediaEventReportersAd =
                Preconditions.checkNotNull(playbackMediaEventReportersAd, "playbackMediaEventReportersAd");
        // Checked last, so a null listener is reported only if every earlier argument was
        // non-null.
        mPmetAcquisitionEventListener =
                Preconditions.checkNotNull(pmetAcquisitionEventListener, "pmetAcquisitionEventListener");
    }

    @Override
    @Nonnull
    public SmoothStreamingBitrateChangeAdapter getBitrateChangeAdapter() {
        // Returns the stored field directly, so repeated calls yield the identical adapter
        // instance.
        return mBitrateChangeAdapter;
    }

    @Override
    @Nonnull
    public SmoothStreamingContentEventAdapter getContentEventAdapter() {
        return mContentEventAdapter;
    }

    @Override
    @Nonnull
    public ContentSessionFactory getContentSessionFactory() {
        return mContentSessionFactory;
    }

    @Override
    @Nonnull
    public DiagnosticDataCollector getDataCollector() {
        return mDataCollector;
    }

    @Override
    @Nonnull
    public ExecutorService getExecutor() {
        // Same executor instance on every call; see mExecutor for the shared-ownership rule.
        return mExecutor;
    }

    @Override
    @Nonnull
    public PlaybackEventTransport getPlaybackEventTransport() {
        // The same transport the main reporters were built with on the public path.
        return mPlaybackEventTransport;
    }

    @Override
    @Nonnull
    public MediaProfiler getProfiler() {
        return mProfiler;
    }

    @Override
    @Nonnull
    public AVODContentUrlPolicyManager getContentUrlPolicyManager() {
        return mContentUrlPolicyManager;
    }

    @Override
    @Nonnull
    public VideoCacheManager getCacheManager() {
        // Returned as stored; no per-session cache manager is created here.
        return mCacheManager;
    }

    @Override
    @Nonnull
    public DownloadService getDownloadService() {
        return mDownloadService;
    }

    @Override
    @Nonnull
    public SmoothStreamingVideoPresentationEventReporter getEventReporter() {
        return mEventReporter;
    }

    @Override
    @Nonnull
    public PlaybackSupportEvaluator getPlaybackSupportEvaluator() {
        return mPlaybackEvaluator;
    }

    @Override
    @Nonnull
    public VideoPlaybackEngineFactory getVideoPlaybackEngineFactory() {
        // Returns the engine factory passed in unchanged, the same instance on every call.
        return mVideoPlaybackEngineFactory;
    }

    @Override
    @Nonnull
    public BaseDrmSystem getDrmSystem() {
        // Same DRM system that the default license acquirer was built from on the public
        // constructor path.
        return mDrmSystem;
    }

    @Override
    @Nonnull
    public DrmLicenseAcquirer getLicenseAcquirer() {
        // Either the acquirer built in the public constructor or the one passed to the
        // package-private constructor.
        return mLicenseAcquirer;
    }

    @Override
    @Nonnull
    public UserDownloadManager getDownloadManager() {
        // Returns the user download manager, which on the public path is the UserDownloadManager
        // singleton.
        return mUserDownloadManager;
    }

    @Override
    @Nonnull
    public AndroidIdentity getIdentity() {
        // The identity is captured once at construction, so later changes to MediaSystem's
        // identity are not seen here.
        return mIdentity;
    }

    @Override
    @Nonnull
    public PlaybackConfig getPlaybackConfig() {
        // Returns PlaybackConfig.INSTANCE when built through the public constructor.
        return mPlaybackConfig;
    }

    @Override
    @Nonnull
    public PlaybackHealthServiceController getPlaybackHealthServiceController() {
        return mPlaybackHealthServiceController;
    }

    @Override
    @Nonnull
    public RendererSchemeController getRendererSchemeController() {
        return mRendererSchemeController;
    }

    @Override
    @Nonnull
    public SubtitlesEngine getSubtitlesEngine() {
        return mSubtitlesEngine;
    }

    @Override
    @Nonnull
    public LifecycleProfiler getLifecycleProfiler() {
        return mLifecycleProfiler;
    }

    @Override
    @Nonnull
    public LiveWindowDuration getLiveWindowDuration() {
        // Returned as passed in; this class reads nothing from it.
        return mLiveWindowDuration;
    }

    @Override
    @Nonnull
    public AdUriProxy getAdUriProxy() {
        // Not supported by these resources: every call throws UnsupportedOperationException, so
        // callers on the PLSM path must not request an ad URI proxy.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nonnull
    public AdPlanFactory getAdPlanFactory() {
        // Every call throws UnsupportedOperationException, so no ad plan factory can be obtained
        // from this class.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nonnull
    public VideoPlayerLifecyleEventHandler getVideoPlayerLifecyleEventHandler() {
        // Also throws UnsupportedOperationException on every call; no lifecycle event handler is
        // held here.
        throw new UnsupportedOperationException();
    }

    @Override
    @Nonnull
    public TimelineMonitor getTimelineMonitor() {
        // Returns the timeline monitor that was passed in, without checking its state.
        return mTimelineMonitor;
    }

    @Override
    @Nonnull
    public PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory() {
        // Returns the factory that built the two stored reporter sets when the public constructor
        // was used.
        return mPlaybackMediaEventReportersFactory;
    }

    @Override
    @Nonnull
    public ContentManagementEventBus getContentManagementEventBus() {
        // The same bus the main reporters and the PMET listener were built with on the public
        // path.
        return mContentManagementEventBus;
    }

    @Override
    @Nonnull
    public AdEventTransport getAdEventBus() {
        // Returns the stored ad event transport, the one the ad reporters were built with on the
        // public path.
        return mAdEventTransport;
    }

    @Override
    @Nonnull
    public PlaybackSessionFailureManager getPlaybackSessionFailureManager() {
        // Returned as passed in; this class never reports failures to it itself.
        return mPlaybackSessionFailureManager;
    }

    @Override
    @Nonnull
    public PlaybackMediaEventReporters getMediaEventReportersMain() {
        // Reporters for main content; same instance on every call.
        return mPlaybackMediaEventReportersMain;
    }

    @Override
    @Nonnull
    public PlaybackMediaEventReporters getMediaEventReportersAd() {
        // Reporters for ads, distinct from the main set returned above.
        return mPlaybackMediaEventReportersAd;
    }

    @Override
    @Nonnull
    public  PmetAcquisitionEventListener getPmetAcquisitionEventListener() {
        // Returns the PMET listener built on the content management bus, or the one supplied
        // directly.
        return mPmetAcquisitionEventListener;
    }
}
