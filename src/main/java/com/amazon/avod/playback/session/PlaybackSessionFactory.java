/*
 * Builds one playback session per call. It wires process-wide injected services together with a
 * fresh set of per-session transports, adapters, monitors and engines. The constructor only
 * validates and stores dependencies; every session-specific object is created inside
 * newPlaybackSession, so no two sessions share a playback event transport or content management
 * event bus. The boolean argument chooses between a task-scheduler implementation driven by the
 * injected lifecycle workflow and a state-machine implementation, and both receive nearly the same
 * collaborators.
 */
package com.amazon.avod.playback.session;

import com.amazon.avod.content.ContentSessionFactory;
import com.amazon.avod.content.LiveWindowDuration;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.urlvending.ContentUrlFetcher;
import com.amazon.avod.drm.BaseDrmSystem;
import com.amazon.avod.event.AdEventTransport;
import com.amazon.avod.event.PlaybackEventTransport;
import com.amazon.avod.media.ads.internal.AdPlanFactory;
import com.amazon.avod.media.ads.internal.AdUriProxy;
import com.amazon.avod.media.contentcache.VideoCacheManager;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.QOSCommunicationService;
import com.amazon.avod.media.playback.VideoOptions;
import com.amazon.avod.media.playback.VideoPlayerLifecyleEventHandler;
import com.amazon.avod.media.playback.monitoring.TimelineMonitor;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.support.PlaybackSupportEvaluator;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.media.service.AVODContentUrlPolicyManager;
import com.amazon.avod.media.service.PlaybackHealthServiceController;
import com.amazon.avod.playback.player.PlaybackConfig;
import com.amazon.avod.playback.session.workflow.PlayerLifecycleWorkflow;
import com.amazon.avod.playback.session.workflow.TaskSchedulerBasedPlaybackSession;
import com.amazon.avod.playback.smoothstream.SmoothStreamingBitrateChangeAdapter;
import com.amazon.avod.playback.smoothstream.SmoothStreamingContentEventAdapter;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollector;
import com.amazon.avod.playback.smoothstream.diagnostics.DiagnosticDataCollectorProvider;
import com.amazon.avod.playback.smoothstream.fsm.PlayerLifecycleStateMachine;
import com.amazon.avod.playback.smoothstream.fsm.VideoPlaybackEngineFactory;
import com.amazon.avod.playback.subtitles.SubtitlesEngine;
import com.amazon.avod.qos.SmoothStreamingVideoPresentationEventReporter;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Factory to create it's PlaybackSession
 */
@Singleton
public class PlaybackSessionFactory {
    /**
     * These direct dependencies are passed as-is to every session this singleton creates, so any
     * state they hold spans sessions.
     */
    private final MediaSystemSharedContext mSharedContext;
    private final ContentSessionFactory mContentSessionFactory;
    private final MediaProfiler mProfiler;
    private final BaseDrmSystem mDrmSystem;
    private final VideoCacheManager mCacheManager;
    private final DownloadService mDownloadService;
    /**
     * Providers are held for the reporter, URL fetcher, ad-plan factory and media-event-reporter
     * factory. get() is called on them during each newPlaybackSession call, so each session
     * receives whatever instance the provider supplies at that moment.
     */
    private final Provider<SmoothStreamingVideoPresentationEventReporter> mReporterProvider;
    private final Provider<ContentUrlFetcher> mUrlFetcherProvider;
    private final PlaybackSupportEvaluator mPlaybackEvaluator;
    private final RendererSchemeController mRendererSchemeController;
    private final PlayerLifecycleWorkflow mPlayerLifecycleWorkflow;
    /**
     * Only the task-scheduler branch calls get() on this provider and uses the ad URI proxy;
     * state-machine sessions receive neither.
     */
    private final Provider<AdPlanFactory> mAdPlanFactoryProvider;
    private final AdUriProxy mAdUriProxy;
    private final Provider<PlaybackMediaEventReporters.Factory> mPlaybackMediaEventReportersFactoryProvider;
    private final QOSCommunicationService mQOSCommunicationService;
    /**
     * Taken from PlaybackConfig.INSTANCE rather than injected, and passed only to state-machine
     * sessions.
     */
    private final PlaybackConfig mPlaybackConfig;

    /**
     * Each argument goes through Preconditions.checkNotNull, so a missing binding fails here with
     * a NullPointerException naming the dependency, instead of failing later inside a session.
     */
    @Inject
    PlaybackSessionFactory(@Nonnull final MediaSystemSharedContext sharedContext, @Nonnull final ContentSessionFactory contentSessionFactory,
                           @Nonnull final MediaProfiler profiler, @Nonnull final BaseDrmSystem drmSystem,
                           @Nonnull final VideoCacheManager videoCacheManager, @Nonnull final DownloadService downloadService,
                           @Nonnull final Provider<SmoothStreamingVideoPresentationEventReporter> videoPresentationEventReporterProvider,
                           @Nonnull final Provider<ContentUrlFetcher> urlFetcherProvider,
                           @Nonnull final PlaybackSupportEvaluator playbackEvaluator, @Nonnull final RendererSchemeController rendererSchemeController,
                           @Nonnull final PlayerLifecycleWorkflow playerLifecycleWorkflow,
                           @Nonnull final Provider<AdPlanFactory> adPlanFactoryProvider,
                           @Nonnull final AdUriProxy adUriProxy,
                           @Nonnull final Provider<PlaybackMediaEventReporters.Factory> playbackMediaEventReportersFactoryProvider,
                           @Nonnull final QOSCommunicationService qosCommunicationService) {
        mSharedContext = Preconditions.checkNotNull(sharedContext, "sharedContext");
        mContentSessionFactory = Preconditions.checkNotNull(contentSessionFactory, "contentSessionFactory");
        mProfiler = Preconditions.checkNotNull(profiler, "profiler");
        mDrmSystem = Preconditions.checkNotNull(drmSystem, "drmSystem");
        mCacheManager = Preconditions.checkNotNull(videoCacheManager, "cacheManager");
        mDownloadService = Preconditions.checkNotNull(downloadService, "downloadService");
        mReporterProvider = Preconditions.checkNotNull(videoPresentationEventReporterProvider, "reporterProvider");
        mUrlFetcherProvider = Preconditions.checkNotNull(urlFetcherProvider, "urlFetcherProvider");
        mPlaybackEvaluator = Preconditions.checkNotNull(playbackEvaluator, "playbackEvaluator");
        mRendererSchemeController = Preconditions.checkNotNull(rendererSchemeController, "rendererSchemeController");
        mPlayerLifecycleWorkflow = Preconditions.checkNotNull(playerLifecycleWorkflow, "playerLifecycleWorkflow");
        mAdPlanFactoryProvider = Preconditions.checkNotNull(adPlanFactoryProvider, "adPlanFactoryProvider");
        mAdUriProxy = Preconditions.checkNotNull(adUriProxy, "adUriProxy");
        mPlaybackMediaEventReportersFactoryProvider =
                Preconditions.checkNotNull(playbackMediaEventReportersFactoryProvider, "playbackMediaEventReportersFactoryProvider");
        mQOSCommunicationService = Preconditions.checkNotNull(qosCommunicationService, "qosCommunicationService");
        mPlaybackConfig = PlaybackConfig.INSTANCE;
    }

    /**
     * Creates a new {@link PlaybackSession}.
     *
     * @param taskSchedulerBased if true, TaskScheduler-based implementation is returned. Otherwise, StateMachine-based is returned.
     * @param videoOptions to be used for creating the PlaybackSession
     * @return Returns the PlaybackSession
     */
    public PlaybackSession newPlaybackSession(final boolean taskSchedulerBased, @Nonnull final VideoOptions videoOptions) {
        Preconditions.checkNotNull(videoOptions, "videoOptions");
        // This transport is the per-session hub. The diagnostic collector, bitrate and content
        // adapters, URL policy manager and engine factory below are all built around this same
        // instance, and it is then passed to the session itself.
        final PlaybackEventTransport playbackEventTransport = new PlaybackEventTransport();
        final ContentManagementEventBus contentManagementEventBus = new ContentManagementEventBus();
        // Unlike the playback transport, the ad event transport is fetched from the injected QOS
        // communication service rather than constructed here.
        AdEventTransport adEventTransport = mQOSCommunicationService.getEventTransport();
        final DiagnosticDataCollector diagnosticDataCollector = new DiagnosticDataCollectorProvider(playbackEventTransport).newCollector();
        // One reporter is obtained per session and shared by the bitrate change adapter, the
        // failure manager and the session, so all three report through the same instance.
        final SmoothStreamingVideoPresentationEventReporter reporter = mReporterProvider.get();
        final SmoothStreamingBitrateChangeAdapter bitrateChangeAdapter =
                new SmoothStreamingBitrateChangeAdapter(playbackEventTransport, reporter, SmoothStreamingPlaybackConfig.INSTANCE);
        final SmoothStreamingContentEventAdapter contentEventAdapter = new SmoothStreamingContentEventAdapter(playbackEventTransport);
        final PlaybackHealthServiceController playbackHealthServiceController = new PlaybackHealthServiceController();
        // A fresh ContentUrlFetcher is requested for each session's URL policy manager, which also
        // shares the factory-wide cache manager.
        final AVODContentUrlPolicyManager avodContentUrlPolicyManager =
                new AVODContentUrlPolicyManager(mUrlFetcherProvider.get(), playbackEventTransport, mCacheManager);

        // Combines the singleton-scoped profiler, DRM system and renderer scheme controller with
        // this session's event transport, and is then handed to the session.
        final VideoPlaybackEngineFactory playbackEngineFactory =
                new VideoPlaybackEngineFactory(mProfiler, mDrmSystem, playbackEventTransport, mRendererSchemeController);

        // The subtitles engine, live-window duration and timeline monitor are new on each call, so
        // their state belongs to a single session.
        final SubtitlesEngine subtitlesEngine = new SubtitlesEngine();
        final LiveWindowDuration liveWindowDuration = new LiveWindowDuration();
        final TimelineMonitor timelineMonitor = new TimelineMonitor();

        // This manager is new per session, but its public constructor binds to the process-wide
        // policy singleton. Failures recorded by earlier sessions therefore still count toward the
        // recovery threshold.
        final PlaybackSessionFailureManager playbackSessionFailureManager = new PlaybackSessionFailureManager(mRendererSchemeController, reporter,
                mCacheManager);

        // True selects the workflow/task-scheduler implementation and false the state machine;
        // there is no default, so callers must choose explicitly.
        if (taskSchedulerBased) {
            // This branch additionally receives the lifecycle workflow, the ad URI proxy, a
            // resolved ad-plan factory and a new lifecycle event handler, none of which the
            // state-machine branch takes.
            return new TaskSchedulerBasedPlaybackSession(mPlayerLifecycleWorkflow, mSharedContext.getExecutorService(),
                    mContentSessionFactory, mProfiler, playbackEngineFactory, playbackEventTransport, diagnosticDataCollector,
                    bitrateChangeAdapter, contentEventAdapter, avodContentUrlPolicyManager,
                    mCacheManager, mDownloadService, reporter, mPlaybackEvaluator,
                    mDrmSystem, playbackHealthServiceController, mRendererSchemeController, subtitlesEngine, liveWindowDuration, mAdUriProxy,
                    mAdPlanFactoryProvider.get(), new VideoPlayerLifecyleEventHandler(), videoOptions,
                    timelineMonitor, mPlaybackMediaEventReportersFactoryProvider.get(), contentManagementEventBus, adEventTransport,
                    playbackSessionFailureManager);
        } else {
            // Takes the same per-session objects in a different argument order, plus the shared
            // PlaybackConfig. When adding a collaborator, update both constructor calls.
            return new PlayerLifecycleStateMachine(mSharedContext.getExecutorService(), mContentSessionFactory,
                    mProfiler, playbackEngineFactory, playbackEventTransport, diagnosticDataCollector,
                    bitrateChangeAdapter, contentEventAdapter, avodContentUrlPolicyManager, mCacheManager,
                    mDownloadService, reporter, mPlaybackEvaluator,
                    mDrmSystem, playbackHealthServiceController, mRendererSchemeController,
                    subtitlesEngine, liveWindowDuration, videoOptions, mPlaybackMediaEventReportersFactoryProvider.get(),
                    contentManagementEventBus, timelineMonitor, adEventTransport, playbackSessionFailureManager, mPlaybackConfig);
        }
    }
}
