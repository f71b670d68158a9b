/*
 * Builds playback content sessions for a single local content file, using DASH parsing and
 * heuristics. The constructor hands the shared services to the base class along with a fragment
 * parser, a manifest parser and a heuristics provider that it builds from the native library
 * loader, and it keeps the single-file store for later. Each call to newSingleFileContentSession
 * first checks device capability, then derives heuristics and a session configuration. It layers
 * the single-file store inside two wrapper stores and builds the acquirers, the protocol factory
 * and the accessor factory around one event bus and one store. Finally it constructs the session
 * and initializes it for progressive playback.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionConfiguration;
import com.amazon.avod.content.ContentSessionFactoryBase;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.SmoothStreamingContentSession;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.ContentAccessorFactory;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.performance.NoOpPerformanceMonitor;
import com.amazon.avod.content.performance.PerformanceMonitor;
import com.amazon.avod.content.performance.SmoothStreamingPerformanceMonitor;
import com.amazon.avod.content.smoothstream.PlaybackSessionProtocolFactory;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.LegacyDownloadCompatibleContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory;
import com.amazon.avod.dash.DashHeuristicsProvider;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.framework.resources.SurgingBufferPool;
import com.amazon.avod.media.playback.VideoSpecification;
import com.amazon.avod.media.playback.support.DeviceCapabilityDetector;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.playback.LifecycleProfiler;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.capability.DeviceCapability;
import com.amazon.avod.playback.drm.DrmScheme;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.smoothstream.dash.CVBRSupportedFragmentParser;
import com.amazon.avod.smoothstream.dash.DashManifestParser;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory class to construct {@link ContentSession}s for smooth streaming content.
 */
@Singleton
public class DashContentSessionFactory extends ContentSessionFactoryBase {

    /**
     * Backing store for per-session data; it is never handed to collaborators directly, only
     * through the legacy-compatible and writer-scoped wrappers built for each session.
     */
    private final SingleFileContentStore mSingleFileContentStore;

    /**
     * Injected as a singleton, so one instance and its parser objects serve every session created
     * through it.
     */
    @Inject
    public DashContentSessionFactory(@Nonnull final NetworkHistoryManager networkHistoryManager,
                              @Nonnull final MediaSystemSharedContext sharedContext,
                              @Nonnull final DownloadService downloadService,
                              @Nonnull final FileSystem fileSystem,
                              @Nonnull final MediaProfiler mediaProfiler,
                              @Nonnull final SmoothStreamingContentStore smoothStreamingContentStore,
                              @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
                              @Nonnull final RendererSchemeController rendererSchemeController,
                              @Nonnull final FileBackedContentStore fileBackedContentStore,
                              @Nonnull final SingleFileContentStore singleFileContentStore
    ) {
        // The fragment parser, manifest parser and heuristics provider are created once here from
        // the same library loader, so every session built by this factory reuses them.
        super(networkHistoryManager,
                sharedContext,
                downloadService,
                fileSystem,
                mediaProfiler,
                smoothStreamingContentStore,
                libraryLoader,
                rendererSchemeController,
                new CVBRSupportedFragmentParser(libraryLoader,
                                                SmoothStreamingPlaybackConfig.INSTANCE),
                new DashManifestParser(libraryLoader),
                new DashHeuristicsProvider(libraryLoader),
                fileBackedContentStore);

        // Stored apart from the file-backed store given to the base class; sessions write through
        // this one while stream selection reads the file-backed one.
        mSingleFileContentStore = singleFileContentStore;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public ContentSession newSingleFileContentSession(@Nonnull final VideoSpecification videoSpecification,
                                                      @Nonnull final File contentFile,
                                                      @Nonnull final ContentSessionType sessionType,
                                                      @Nonnull final AudioVideoUrls audioVideoUrl,
                                                      @Nonnull final DrmScheme drmScheme,
                                                      @Nonnull final RendererSchemeType rendererScheme,
                                                      final LifecycleProfiler lifecycleProfiler,
                                                      final @Nonnull PlaybackEventReporter playbackEventReporter,
                                                      @Nonnull final ManifestCapturerInterface manifestCapturer) {
        // Capability detection depends on both the renderer scheme and the DRM scheme of this
        // request.
        final DeviceCapabilityDetector deviceCapabilityDetector =
                this.getDeviceCapabilityDetector(rendererScheme, drmScheme);

        // A null capability is taken to mean native libraries did not load in time; the check
        // throws before any session objects are built.
        final DeviceCapability deviceCapability = Preconditions.checkNotNull(
                deviceCapabilityDetector.getDeviceCapability(),
                "Loading native libraries timed out. Device capabilities object is null.");

        DLog.logf("newContentSession called for:%s", videoSpecification);

        // Stream selection is fed the base class's file-backed store, not the single-file store
        // used for writing below.
        final StreamSelector streamSelector = new StreamSelector(mFileBackedContentStore, mPlaybackConfig,
                                                                 deviceCapabilityDetector);

        // Heuristics are chosen by content type; the same instance goes into the configuration and
        // into the session, so both act on identical settings.
        final Heuristics heuristics = mHeuristicsProvider.get(videoSpecification.getContentType(), Collections.<String, String>emptyMap());
        // One configuration merges playback, heuristics and live-streaming settings; both the
        // accessor factory and the clamper factory read this instance.
        final ContentSessionConfiguration contentSessionConfig = ContentSessionConfiguration.newBuilder()
                .setFromConfig(mPlaybackConfig,
                        mHeuristicsConfig,
                        heuristics,
                        mLiveStreamingPlaybackConfig)
                .build();

        // A fresh bus per session, shared by the manifest acquirer, both fragment acquirers, the
        // protocol factory, the accessor factory and the session, so events raised while parsing
        // reach all of them.
        final ContentManagementEventBus parserEventBus = new ContentManagementEventBus();

        // First wrapping layer around the single-file store; the writer-scoped store below wraps
        // this one.
        final LegacyDownloadCompatibleContentStore legacyDownloadCompatibleContentStore =
                new LegacyDownloadCompatibleContentStore(mSingleFileContentStore);

        // This outer store is the only one passed on, so every component that reads or writes
        // content goes through both wrapper layers.
        final WriterScopedContentStore writerScopedContentStore =
                new WriterScopedContentStore(legacyDownloadCompatibleContentStore);

        // The live-stream flag of the video specification is passed to the factory when it picks
        // the manifest acquirer.
        final ManifestAcquirerInterface manifestAcquirer =
                ManifestAcquirerFactory.INSTANCE.getManifestAcquirer(
                        mDownloadService,
                        parserEventBus,
                        mMediaProfiler,
                        writerScopedContentStore,
                        mManifestParser,
                        manifestCapturer,
                        videoSpecification.isLiveStream());
        // Handed to the session as its PSSH acquirer.
        final PsshFragmentAcquirer psshAcquirer =
                new PsshFragmentAcquirer(mDownloadService, parserEventBus, mMediaProfiler, writerScopedContentStore,
                        mMp4FragmentParser, drmScheme);
        // Built with the same arguments as the PSSH acquirer but kept as a separate instance; the
        // session receives it as the index fragment acquirer.
        final PsshFragmentAcquirer indexFragmentAcquirer =
                new PsshFragmentAcquirer(mDownloadService, parserEventBus, mMediaProfiler, writerScopedContentStore,
                        mMp4FragmentParser, drmScheme);

        // The DRM scheme is fixed into the protocol factory, so every protocol it builds for this
        // session uses the same scheme.
        final PlaybackSessionProtocolFactory playbackSessionProtocolFactory =
                new PlaybackSessionProtocolFactory(mMp4FragmentParser,
                        mPlaybackConfig, mLiveStreamingPlaybackConfig, mDefaultQualityConfig,
                        parserEventBus, drmScheme);

        // Device capability and the session configuration computed above feed content access; the
        // buffer pool is new for each session rather than shared.
        final ContentAccessorFactory contentAccessorFactory = new ContentAccessorFactory(
                parserEventBus,
                mDefaultQualityConfig,
                mDownloadService,
                mSharedContext.getExecutorService(),
                mFileSystem,
                mMp4FragmentParser,
                writerScopedContentStore,
                mNetworkHistoryManager,
                deviceCapability,
                contentSessionConfig,
                mHeuristicsConfig,
                new SurgingBufferPool(2));

        // Quality clamping reads the same per-session configuration as content access.
        final QualityLevelClamperFactory qualityLevelClamperFactory =
                new QualityLevelClamperFactory(contentSessionConfig);

        // The legacy monitor is used only when the playback config enables it for this stream's
        // live or non-live kind; otherwise a no-op monitor is installed.
        final PerformanceMonitor monitor = mPlaybackConfig.shouldUseLegacyPerformanceMonitor(videoSpecification.isLiveStream())
                ? new SmoothStreamingPerformanceMonitor(mSmoothStreamingPerfConfig, mDeviceCapsConfig, deviceCapability)
                : new NoOpPerformanceMonitor();

        // Both executors are created anew through base class helpers for each session, so sessions
        // do not share them.
        final SmoothStreamingContentSession session =
                new SmoothStreamingContentSession(mNetworkHistoryManager,
                        parserEventBus,
                        contentAccessorFactory,
                        manifestAcquirer,
                        psshAcquirer,
                        indexFragmentAcquirer,
                        playbackSessionProtocolFactory,
                        mRtwFactory,
                        streamSelector,
                        mMediaProfiler,
                        writerScopedContentStore,
                        qualityLevelClamperFactory,
                        mLibraryLoader,
                        mContentUrlSelectorFactory,
                        new ContentUrlSwitchingPolicyFactory(),
                        monitor,
                        heuristics,
                        mPlaybackConfig,
                        mLiveStreamingPlaybackConfig,
                        lifecycleProfiler,
                        null,
                        createManifestAcquirerExecutor(),
                        playbackEventReporter,
                        manifestCapturer,
                        getAppUid(),
                        createLiveCacheExecutor());


        // Initialization must follow construction; the session is always set up as progressive
        // playback from the given content file.
        session.initialize(videoSpecification, ContentSessionType.PROGRESSIVE_PLAYBACK, audioVideoUrl, contentFile,
                drmScheme, null);
        // Returned already initialized, so the caller does not call initialize again.
        return session;
    }
}
