/*
 * Holds one fixed set of collaborators for a playback session and hands them out through the
 * PlaybackSessionResources getters. The public constructor takes the caller-supplied pieces and
 * builds the rest itself: a DrmLicenseAcquirer wrapping the given DRM system, the
 * UserDownloadManager, MediaSystem identity and PlaybackConfig singletons, a main and an ad
 * PlaybackMediaEventReporters made by the supplied factory, and a PmetAcquisitionEventListener on
 * the content management bus. It passes everything to the package-private constructor, which
 * rejects any null and stores each value in a final field. After construction nothing changes, and
 * each getter returns the stored reference, so every reader of one instance shares the same
 * objects.
 */
package com.amazon.avod.playback.session.workflow;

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
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.amazon.avod.userdownload.UserDownloadManager;
import com.google.common.base.Preconditions;

import java.util.concurrent.ExecutorService;

import javax.annotation.Nonnull;

/**
 * Every field is final and set exactly once, and no getter does more than return a field. Under
 * Java's final-field rules, a thread that receives a reference to the finished instance sees all
 * of these values without extra synchronization, because the constructor never lets this escape.
 */
public class DAGBasedPlaybackSessionResources implements PlaybackSessionResources {
    private final VideoPlaybackEngineFactory mVideoPlaybackEngineFactory;
    private final ContentSessionFactory mContentSessionFactory;
    private final SmoothStreamingBitrateChangeAdapter mBitrateChangeAdapter;
    private final SmoothStreamingContentEventAdapter mContentEventAdapter;
    private final PlaybackEventTransport mPlaybackEventTransport;
    /**
     * Stored and returned as given; this class never submits work to it or shuts it down, so its
     * lifecycle belongs to whoever created it.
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
     * On the public constructor path this wraps the same object held in mDrmSystem, which is why
     * an instance keeps the DRM system reachable for as long as the acquirer is referenced.
     */
    private final DrmLicenseAcquirer mLicenseAcquirer;
    private final UserDownloadManager mUserDownloadManager;
    private final AndroidIdentity mIdentity;
    private final PlaybackConfig mPlaybackConfig;
    private final PlaybackHealthServiceController mPlaybackHealthServiceController;
    private final RendererSchemeController mRendererSchemeController;
    private final SubtitlesEngine mSubtitlesEngine;
    private final LifecycleProfiler mLifecycleProfiler;
    /**
     * Passed through unchanged; nothing here reads or adjusts the window.
     */
    private final LiveWindowDuration mLiveWindowDuration;
    private final BaseDrmSystem mDrmSystem;
    private final AdUriProxy mAdUriProxy;
    private final AdPlanFactory mAdPlanFactory;
    private final VideoPlayerLifecyleEventHandler mVideoPlayerLifecyleEventHandler;
    private final TimelineMonitor mTimelineMonitor;
    /**
     * Kept even though the public constructor already used it to build
     * mPlaybackMediaEventReportersMain and mPlaybackMediaEventReportersAd, so session code can
     * still reach the factory itself.
     */
    private final PlaybackMediaEventReporters.Factory mPlaybackMediaEventReportersFactory;
    private final ContentManagementEventBus mContentManagementEventBus;
    private final AdEventTransport mAdEventTransport;
    private final PlaybackSessionFailureManager mPlaybackSessionFailureManager;
    /**
     * On the public path this set is built with the content management bus and playback event
     * transport, a null ad transport and a true flag.
     */
    private final PlaybackMediaEventReporters mPlaybackMediaEventReportersMain;
    /**
     * On the public path this set is built with a null bus and null playback transport, the ad
     * event transport and a false flag, the mirror image of the main set.
     */
    private final PlaybackMediaEventReporters mPlaybackMediaEventReportersAd;
    private final PmetAcquisitionEventListener mPmetAcquisitionEventListener;

    /**
     * Creating an instance via this API implicitly means that the DrmLicenseAcquirer should
     * retain an instance of the BaseDrmSystem.  Be careful when using this constructor, as
     * this means the DrmLicenseAcquirer can block the GC of a playback stack depending on the
     * intended lifetime of a constructed instance.
     */
    public DAGBasedPlaybackSessionResources(
            @Nonnull final ExecutorService executor,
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
            @Nonnull final AdUriProxy adUriProxy,
            @Nonnull final AdPlanFactory adPlanFactory,
            @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
            @Nonnull final TimelineMonitor timelineMonitor,
            @Nonnull final PlaybackMediaEventReporters.Factory playbackMediaEventReportersFactory,
            @Nonnull final ContentManagementEventBus contentManagementEventBus,
            @Nonnull final AdEventTransport adEventTransport,
            @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager,
            @Nonnull final ConsumptionIdProvider consumptionIdProvider) {
        // Argument order must match the package-private constructor exactly, and several
        // neighbours share a type (the two PlaybackMediaEventReporters, for instance), so a swap
        // would still compile. The singleton lookups, the new DrmLicenseAcquirer, both factory
        // create calls and the new listener all run before the delegated null checks. A null
        // playbackMediaEventReportersFactory or null consumptionIdProvider therefore fails or is
        // consumed here rather than producing a named checkNotNull message. consumptionIdProvider
        // is not stored; it only reaches the two create calls. drmSystem is passed twice, once
        // stored directly and once wrapped in the new acquirer.
        this(executor,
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
                adUriProxy,
                adPlanFactory,
                videoPlayerLifecyleEventHandler,
                timelineMonitor,
                playbackMediaEventReportersFactory,
                contentManagementEventBus,
                adEventTransport,
                playbackSessionFailureManager,
                playbackMediaEventReportersFactory.create(
                        contentManagementEventBus, eventTransport, null, consumptionIdProvider, true),
                playbackMediaEventReportersFactory.create(
                        null, null, adEventTransport, consumptionIdProvider, false),
                new PmetAcquisitionEventListener(contentManagementEventBus));
    }

    DAGBasedPlaybackSessionResources(
            @Nonnull final ExecutorService executor,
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
            @Nonnull final AdUriProxy adUriProxy,
            @Nonnull final AdPlanFactory adPlanFactory,
            @Nonnull final VideoPlayerLifecyleEventHandler videoPlayerLifecyleEventHandler,
            @Nonnull final TimelineMonitor timelineMonitor,
            @Nonnull final PlaybackMediaEventReporters.Factory playbackMediaEventReportersFactory,
            @Nonnull final ContentManagementEventBus contentManagementEventBus,
            @Nonnull final AdEventTransport adEventTransport,
            @Nonnull final PlaybackSessionFailureManager playbackSessionFailureManager,
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReportersMain,
            @Nonnull final PlaybackMediaEventReporters playbackMediaEventReportersAd,
            @Nonnull final PmetAcquisitionEventListener pmetAcquisitionEventListener) {
        // Each checkNotNull throws a NullPointerException whose message is the parameter name.
        // Checks run in field order, not parameter order, so if several arguments are null only
        // the first one checked is reported; for example a null executor and a null
        // contentSessionFactory together report contentSessionFactory. A failure leaves no object
        // behind.
        mVideoPlaybackEngineFactory = Preconditions.checkNotNull(videoPlaybackEngineFactory, "videoPlaybackEngineFactory");
        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "contentSessionFactory");
        mBitrateChangeAdapter = Preconditions.checkNotNull(bitrateChangeAdapter, "bitrateChangeAdapter");
        mContentEventAdapter = Preconditions.checkNotNull(contentEventAdapter, "contentEventAdapter");
        mPlaybackEventTransport = Preconditions.checkNotNull(eventTransport,"eventTransport");
        mExecutor = Preconditions.checkNotNull(executor, "executor");
        mDataCollector = Preconditions.checkNotNull(dataCollector, "dataCollector");
        mContentUrlPolicyManager = Preconditions.checkNotNull(contentUrlPolicyManager, "contentUrlPolicyManager");
        mProfiler = Preconditions.checkNotNull(profiler, "profiler");
        mCacheManager = Preconditions.checkNotNull(cacheManager, "cacheManager");
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mEventReporter = Preconditions.checkNotNull(eventReporter, "eventReporter");
        mPlaybackEvaluator = Preconditions.checkNotNull(playbackEvaluator, "playbackEvaluator");
        // Nothing checks that this acquirer wraps the drmSystem argument; that pairing holds only
        // when the public constructor built it.
        mLicenseAcquirer = Preconditions.checkNotNull(licenseAcquirer, "licenseAcquirer");
        // On the public path this is UserDownloadManager.getInstance(), read once at construction.
        mUserDownloadManager = Preconditions.checkNotNull(userDownloadManager, "userDownloadManager");
        // Captured once; if MediaSystem later returns a different identity, this instance keeps
        // the one it was given.
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        // On the public path this is PlaybackConfig.INSTANCE, so all instances built that way
        // share one config object.
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mPlaybackHealthServiceController = Preconditions.checkNotNull(playbackHealthServiceController, "playbackHealthServiceController");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mSubtitlesEngine = Preconditions.checkNotNull(subtitlesEngine, "subtitlesEngine");
        mLifecycleProfiler = Preconditions.checkNotNull(lifecycleProfiler, "lifecycleProfiler");
        mLiveWindowDuration = Preconditions.checkNotNull(liveWindowDuration, "liveWindowDuration");
        // Checked after licenseAcquirer, so a null drmSystem passed to this constructor directly
        // is reported only if every earlier argument was non-null.
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mAdUriProxy = Preconditions.checkNotNull(adUriProxy, "adUriProxy");
        mAdPlanFactory = Preconditions.checkNotNull(adPlanFactory, "adPlanFactory");
        mVideoPlayerLifecyleEventHandler = Preconditions.checkNotNull(videoPlayerLifecyleEventHandler, "videoPlayerLifecyleEventHandler");
        mTimelineMonitor = Preconditions.checkNotNull(timelineMonitor, "timelineMonitor");
        mPlaybackMediaEventReportersFactory = Preconditions.checkNotNull(playbackMediaEventReportersFactory, "playbackMediaEventReportersFactory");
        mContentManagementEventBus = Preconditions.checkNotNull(contentManagementEventBus, "contentManagementEventBus");
        mAdEventTransport = Preconditions.checkNotNull(adEventTransport, "adEventTransport");
        mPlaybackSessionFailureManager = Preconditions.checkNotNull(playbackSessionFailureManager, "playbackSessionFailureManager");
        // The main and ad reporters share a type and are checked separately, so a swapped pair
        // passes every check here.
        mPlaybackMediaEventReportersMain = Preconditions.checkNotNull(playbackMediaEventReportersMain, "playbackMediaEventReportersMain");
        mPlaybackMediaEventReportersAd = Preconditions.checkNotNull(playbackMediaEventReportersAd, "playbackMediaEventReportersAd");
        mPmetAcquisitionEventListener = Preconditions.checkNotNull(pmetAcquisitionEventListener, "pmetAcquisitionEventListener");
    }

    /**
     * This getter and all those after it return the stored reference itself, not a copy, so
     * changes a caller makes through a returned object are seen by every other caller of this
     * instance.
     */
    @Nonnull
    @Override
    public SmoothStreamingBitrateChangeAdapter getBitrateChangeAdapter() {
        return mBitrateChangeAdapter;
    }

    @Nonnull
    @Override
    public SmoothStreamingContentEventAdapter getContentEventAdapter() {
        return mContentEventAdapter;
    }

    @Nonnull
    @Override
    public ContentSessionFactory getContentSessionFactory() {
        return mContentSessionFactory;
    }

    @Nonnull
    @Override
    public DiagnosticDataCollector getDataCollector() {
        return mDataCollector;
    }

    /**
     * Returns the executor given at construction; callers that submit work share it with every
     * other user of this resources object.
     */
    @Nonnull
    @Override
    public ExecutorService getExecutor() {
        return mExecutor;
    }

    @Nonnull
    @Override
    public PlaybackEventTransport getPlaybackEventTransport() {
        return mPlaybackEventTransport;
    }

    @Nonnull
    @Override
    public MediaProfiler getProfiler() {
        return mProfiler;
    }

    @Nonnull
    @Override
    public AVODContentUrlPolicyManager getContentUrlPolicyManager() {
        return mContentUrlPolicyManager;
    }

    @Nonnull
    @Override
    public VideoCacheManager getCacheManager() {
        return mCacheManager;
    }

    @Nonnull
    @Override
    public DownloadService getDownloadService() {
        return mDownloadService;
    }

    @Nonnull
    @Override
    public SmoothStreamingVideoPresentationEventReporter getEventReporter() {
        return mEventReporter;
    }

    @Nonnull
    @Override
    public PlaybackSupportEvaluator getPlaybackSupportEvaluator() {
        return mPlaybackEvaluator;
    }

    @Nonnull
    @Override
    public VideoPlaybackEngineFactory getVideoPlaybackEngineFactory() {
        return mVideoPlaybackEngineFactory;
    }

    /**
     * Returns the same DRM system the public constructor wrapped in the license acquirer, so both
     * getters lead to one underlying object on that path.
     */
    @Nonnull
    @Override
    public BaseDrmSystem getDrmSystem() {
        return mDrmSystem;
    }

    /**
     * While a caller holds this acquirer, the DRM system it wraps stays reachable, as the
     * constructor's note warns.
     */
    @Nonnull
    @Override
    public DrmLicenseAcquirer getLicenseAcquirer() {
        return mLicenseAcquirer;
    }

    /**
     * Returns the UserDownloadManager singleton on the public path, or whatever manager the
     * package-private constructor was given.
     */
    @Nonnull
    @Override
    public UserDownloadManager getDownloadManager() {
        return mUserDownloadManager;
    }

    /**
     * Returns the identity captured at construction, not a fresh MediaSystem lookup.
     */
    @Nonnull
    @Override
    public AndroidIdentity getIdentity() {
        return mIdentity;
    }

    /**
     * Returns PlaybackConfig.INSTANCE on the public path.
     */
    @Nonnull
    @Override
    public PlaybackConfig getPlaybackConfig() {
        return mPlaybackConfig;
    }

    @Nonnull
    @Override
    public PlaybackHealthServiceController getPlaybackHealthServiceController() {
        return mPlaybackHealthServiceController;
    }

    @Nonnull
    @Override
    public RendererSchemeController getRendererSchemeController() {
        return mRendererSchemeController;
    }

    @Nonnull
    @Override
    public SubtitlesEngine getSubtitlesEngine() {
        return mSubtitlesEngine;
    }

    @Nonnull
    @Override
    public LifecycleProfiler getLifecycleProfiler() {
        return mLifecycleProfiler;
    }

    @Nonnull
    @Override
    public LiveWindowDuration getLiveWindowDuration() {
        // Returns the live window duration passed in; no value is derived or clamped here.
        return mLiveWindowDuration;
    }

    @Nonnull
    @Override
    public AdUriProxy getAdUriProxy() {
        return mAdUriProxy;
    }

    @Nonnull
    @Override
    public AdPlanFactory getAdPlanFactory() {
        return mAdPlanFactory;
    }

    @Nonnull
    @Override
    public VideoPlayerLifecyleEventHandler getVideoPlayerLifecyleEventHandler() {
        return mVideoPlayerLifecyleEventHandler;
    }

    @Nonnull
    @Override
    public TimelineMonitor getTimelineMonitor() {
        return mTimelineMonitor;
    }

    /**
     * Returns the factory itself; the two reporter sets below were made by it once at
     * construction, and calling this getter does not rebuild them.
     */
    @Nonnull
    @Override
    public PlaybackMediaEventReporters.Factory getPlaybackMediaEventReportersFactory() {
        return mPlaybackMediaEventReportersFactory;
    }

    @Nonnull
    @Override
    public ContentManagementEventBus getContentManagementEventBus() {
        return mContentManagementEventBus;
    }

    /**
     * Returns the AdEventTransport passed to the constructor, the same object the public
     * constructor gave to the ad reporters.
     */
    @Nonnull
    @Override
    public AdEventTransport getAdEventBus() {
        return mAdEventTransport;
    }

    /**
     * Returns the failure manager given at construction; this class only holds the reference and
     * never reports failures itself.
     */
    @Override
    @Nonnull
    public PlaybackSessionFailureManager getPlaybackSessionFailureManager() {
        return mPlaybackSessionFailureManager;
    }

    /**
     * Returns the reporters built with the content bus and playback transport on the public path.
     */
    @Nonnull
    @Override
    public PlaybackMediaEventReporters getMediaEventReportersMain() {
        return mPlaybackMediaEventReportersMain;
    }

    /**
     * Returns the reporters built only around the ad event transport on the public path.
     */
    @Nonnull
    @Override
    public PlaybackMediaEventReporters getMediaEventReportersAd() {
        return mPlaybackMediaEventReportersAd;
    }

    /**
     * Returns the listener that the public constructor created on the same content management bus
     * this class also exposes.
     */
    @Nonnull
    @Override
    public PmetAcquisitionEventListener getPmetAcquisitionEventListener() {
        return mPmetAcquisitionEventListener;
    }
}
