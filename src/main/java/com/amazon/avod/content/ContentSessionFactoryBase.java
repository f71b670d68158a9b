/*
 * Builds streaming content sessions. The two public newContentSession overloads look up
 * heuristics, and one of them also builds a session configuration; both then call a private
 * builder. That builder assembles a per-session content store, stream selector, manifest and PSSH
 * acquirers, accessor factory, quality clamper factory, performance monitor and executors, then
 * constructs and initializes a SmoothStreamingContentSession. Parsers, stores, configs and the
 * ready-to-watch factory are held in fields and passed to every session this factory creates,
 * while wrappers, acquirers, buffer pools and executors are created anew on each call. Subclasses
 * can override executor creation, app uid lookup and capability detection.
 */
package com.amazon.avod.content;

import android.content.pm.PackageManager;

import com.amazon.avod.content.config.LiveStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingDeviceCapabilityConfig;
import com.amazon.avod.content.config.SmoothStreamingHeuristicConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackPerformanceConfig;
import com.amazon.avod.content.dash.quality.heuristic.Heuristics;
import com.amazon.avod.content.downloading.ContentAccessorFactory;
import com.amazon.avod.content.downloading.DefaultContentQualityConfiguration;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.performance.NoOpPerformanceMonitor;
import com.amazon.avod.content.performance.PerformanceMonitor;
import com.amazon.avod.content.performance.SmoothStreamingPerformanceMonitor;
import com.amazon.avod.content.readytowatch.ReadyToWatchFactory;
import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.PlaybackSessionProtocolFactory;
import com.amazon.avod.content.smoothstream.StreamSelector;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerFactory;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestAcquirerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.smoothstream.manifest.acquisition.PsshFragmentAcquirer;
import com.amazon.avod.content.smoothstream.quality.QualityLevelClamperFactory;
import com.amazon.avod.content.smoothstream.quality.defaults.DefaultQualityConfiguration;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SingleFragmentContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.WriterScopedContentStore;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlSelectorFactory;
import com.amazon.avod.content.urlvending.ContentUrlSwitchingPolicyFactory;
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
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.threading.ScheduledExecutorBuilder;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.io.File;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ContentSessionFactoryBase implements ContentSessionFactory {

    /**
     * Initial capacity for the SurgingBufferPool built for each session's accessor factory; every
     * session gets its own pool rather than sharing one.
     */
    protected static final int BUFFER_POOL_INITIAL_CAPACITY = 2;

    protected final MediaSystemSharedContext mSharedContext;
    protected final DownloadService mDownloadService;
    protected final FileSystem mFileSystem;
    protected final MediaProfiler mMediaProfiler;
    /**
     * Shared store that sessions never receive directly; each session gets it wrapped in a
     * WriterScopedContentStore, and for some live streams also in a SingleFragmentContentStore.
     */
    protected final SmoothStreamingContentStore mContentStore;
    protected final PlaybackNativeLibrariesLoader mLibraryLoader;
    protected final RendererSchemeController mRendererSchemeController;
    protected final NetworkHistoryManager mNetworkHistoryManager;
    protected final Mp4FragmentParser mMp4FragmentParser;
    protected final ManifestParser mManifestParser;
    /**
     * Queried once per session with the video's content type and the playback settings override
     * carried by the audio/video URLs.
     */
    protected final HeuristicsProvider mHeuristicsProvider;

    protected final SmoothStreamingPlaybackConfig mPlaybackConfig;
    protected final SmoothStreamingPlaybackPerformanceConfig mSmoothStreamingPerfConfig;
    protected final SmoothStreamingDeviceCapabilityConfig mDeviceCapsConfig;
    protected final DefaultQualityConfiguration mDefaultQualityConfig;
    protected final ContentUrlSelectorFactory mContentUrlSelectorFactory;

    /**
     * Created once in the constructor and handed to every session, so all sessions share this one
     * instance.
     */
    protected final ReadyToWatchFactory mRtwFactory;

    /**
     * Derived at construction from the shared context's device configuration rather than injected,
     * so every constructor path resolves it the same way.
     */
    protected final SmoothStreamingHeuristicConfig mHeuristicsConfig;

    /**
     * Handed only to the StreamSelector, not to the per-session store wrappers or the acquirers.
     */
    protected final FileBackedContentStore mFileBackedContentStore;

    protected final LiveStreamingPlaybackConfig mLiveStreamingPlaybackConfig;

    /**
     * Fills the configuration arguments with the process-wide INSTANCE or getInstance() objects,
     * plus a new DefaultContentQualityConfiguration and ContentUrlSelectorFactory, then delegates
     * to the package-private constructor that takes them explicitly.
     */
    public ContentSessionFactoryBase(final NetworkHistoryManager networkHistoryManager,
                                     final MediaSystemSharedContext sharedContext,
                                     final DownloadService downloadService,
                                     final FileSystem fileSystem,
                                     final MediaProfiler mediaProfiler,
                                     final SmoothStreamingContentStore contentStore,
                                     final PlaybackNativeLibrariesLoader libraryLoader,
                                     final RendererSchemeController rendererSchemeController,
                                     final Mp4FragmentParser mp4FragmentParser,
                                     final ManifestParser manifestParser,
                                     final HeuristicsProvider heuristicsProvider,
                                     final FileBackedContentStore fileBackedContentStore) {
        this(networkHistoryManager, sharedContext, downloadService, fileSystem, mediaProfiler,
                contentStore, libraryLoader, rendererSchemeController,
                SmoothStreamingPlaybackConfig.INSTANCE,
                SmoothStreamingPlaybackPerformanceConfig.INSTANCE,
                SmoothStreamingDeviceCapabilityConfig.INSTANCE,
                new DefaultContentQualityConfiguration(), new ContentUrlSelectorFactory(),
                mp4FragmentParser, manifestParser, heuristicsProvider,
                LiveStreamingPlaybackConfig.getInstance(), fileBackedContentStore);
    }

    /**
     * Package-private so code in this package can pass its own configuration objects instead of
     * the singletons; all other wiring is identical.
     */
    ContentSessionFactoryBase(final NetworkHistoryManager networkHistoryManager,
                              final MediaSystemSharedContext sharedContext,
                              final DownloadService downloadService,
                              final FileSystem fileSystem,
                              final MediaProfiler mediaProfiler,
                              final SmoothStreamingContentStore contentStore,
                              final PlaybackNativeLibrariesLoader libraryLoader,
                              final RendererSchemeController rendererSchemeController,
                              final SmoothStreamingPlaybackConfig playbackConfig,
                              final SmoothStreamingPlaybackPerformanceConfig smoothStreamingPerfConfig,
                              final SmoothStreamingDeviceCapabilityConfig deviceCapsConfig,
                              final DefaultContentQualityConfiguration defaultQualityConfig,
                              final ContentUrlSelectorFactory contentUrlSelectorFactory,
                              final Mp4FragmentParser mp4FragmentParser,
                              final ManifestParser manifestParser,
                              final HeuristicsProvider heuristicsProvider,
                              final LiveStreamingPlaybackConfig liveStreamingPlaybackConfig,
                              final FileBackedContentStore fileBackedContentStore) {
        mSharedContext = sharedContext;
        mDownloadService = downloadService;
        mFileSystem = fileSystem;
        mMediaProfiler = mediaProfiler;
        mContentStore = contentStore;
        mLibraryLoader = libraryLoader;
        mRendererSchemeController = rendererSchemeController;
        mNetworkHistoryManager = networkHistoryManager;

        mMp4FragmentParser = mp4FragmentParser;
        mManifestParser = manifestParser;
        mHeuristicsProvider = heuristicsProvider;

        mPlaybackConfig = playbackConfig;
        mSmoothStreamingPerfConfig = smoothStreamingPerfConfig;
        mDeviceCapsConfig = deviceCapsConfig;
        mDefaultQualityConfig = defaultQualityConfig;
        mContentUrlSelectorFactory = contentUrlSelectorFactory;

        // Reads the default quality and playback config fields, so it has to stay after the
        // statements that assign them.
        mRtwFactory = new ReadyToWatchFactory(mDefaultQualityConfig, mPlaybackConfig);

        // Depends on mSharedContext already being assigned; a null shared context would fail here
        // with a NullPointerException during construction.
        mHeuristicsConfig = SmoothStreamingHeuristicConfig.getInstance(
                mSharedContext.getDeviceConfiguration());

        mFileBackedContentStore = fileBackedContentStore;

        mLiveStreamingPlaybackConfig = liveStreamingPlaybackConfig;
    }

    /**
     * Resolves heuristics once and uses that same object both to build the session configuration
     * (together with the playback, heuristic and live configs) and as the session's own
     * heuristics, so the two cannot disagree.
     */
    @Override
    public ContentSession newContentSession(final VideoSpecification videoSpec,
                                            final File storagePath,
                                            final ContentSessionType contentSessionType,
                                            final AudioVideoUrls audioVideoUrls,
                                            @Nonnull final DrmScheme drmScheme,
                                            @Nonnull final RendererSchemeType rendererSchemeType,
                                            @Nonnull final LifecycleProfiler lifecycleProfiler,
                                            @Nullable final LiveWindowDuration liveWindowDuration,
                                            @Nullable final String mediaId,
                                            @Nonnull final ContentManagementEventBus eventBus,
                                            @Nonnull final PlaybackEventReporter playbackEventReporter,
                                            @Nonnull final ManifestCapturerInterface manifestCapturer) {

        final Heuristics heuristics =
                mHeuristicsProvider.get(videoSpec.getContentType(), audioVideoUrls.getPlaybackSettingsOverride());
        return newContentSession(videoSpec, storagePath, contentSessionType, audioVideoUrls,
                ContentSessionConfiguration.newBuilder()
                        .setFromConfig(mPlaybackConfig, mHeuristicsConfig, heuristics, mLiveStreamingPlaybackConfig).build(),
                drmScheme, rendererSchemeType, lifecycleProfiler, heuristics, liveWindowDuration, mediaId,
                eventBus, playbackEventReporter, manifestCapturer);
    }

    /**
     * Uses the caller's configuration as is; heuristics are still fetched from the provider for
     * the session, but the configuration is not derived from them, and no media id is passed
     * (null).
     */
    @Override
    public ContentSession newContentSession(final VideoSpecification videoSpec,
                                            final File storagePath,
                                            final ContentSessionType contentSessionType,
                                            final AudioVideoUrls audioVideoUrls,
                                            final ContentSessionConfiguration contentSessionConfig,
                                            @Nonnull final DrmScheme drmScheme,
                                            @Nonnull final RendererSchemeType rendererSchemeType,
                                            @Nonnull final LifecycleProfiler lifecycleProfiler,
                                            @Nullable final LiveWindowDuration liveWindowDuration,
                                            @Nonnull final ContentManagementEventBus eventBus,
                                            @Nonnull final PlaybackEventReporter playbackEventReporter,
                                            @Nonnull final ManifestCapturerInterface manifestCapturer) {
        return newContentSession(videoSpec, storagePath, contentSessionType, audioVideoUrls,
                contentSessionConfig, drmScheme, rendererSchemeType, lifecycleProfiler,
                mHeuristicsProvider.get(videoSpec.getContentType(),
                        audioVideoUrls.getPlaybackSettingsOverride()), liveWindowDuration, null,
                eventBus, playbackEventReporter, manifestCapturer);

    }

    /**
     * Common builder for both public overloads; the order matters because the device capability
     * must be confirmed non-null before any acquirer, accessor factory or executor is created.
     */
    private ContentSession newContentSession(final VideoSpecification videoSpec,
                                             final File storagePath,
                                             final ContentSessionType contentSessionType,
                                             final AudioVideoUrls audioVideoUrls,
                                             final ContentSessionConfiguration contentSessionConfig,
                                             @Nonnull final DrmScheme drmScheme,
                                             @Nonnull final RendererSchemeType rendererSchemeType,
                                             @Nonnull final LifecycleProfiler lifecycleProfiler,
                                             @Nullable final Heuristics heuristics,
                                             @Nullable final LiveWindowDuration liveWindowDuration,
                                             @Nullable final String mediaId,
                                             @Nonnull final ContentManagementEventBus eventBus,
                                             @Nonnull final PlaybackEventReporter playbackEventReporter,
                                             @Nonnull final ManifestCapturerInterface manifestCapturer) {

        DLog.logf("newContentSession called for:%s", videoSpec);

        final WriterScopedContentStore contentStore;
        // Only a live stream with the delete-baseline flag enabled gets the
        // SingleFragmentContentStore layer. For example, a non-live video takes the else branch
        // whatever the flag says, and gets just WriterScopedContentStore over the shared store.
        if (videoSpec.isLiveStream() && mPlaybackConfig.deleteBaselineAfterDownloadingUpgradeInLiveStreaming()) {
            contentStore = new WriterScopedContentStore(new SingleFragmentContentStore(mContentStore));
        } else {
            contentStore = new WriterScopedContentStore(mContentStore);
        }

        // Goes through the overridable hook, so a subclass can change which detector supplies the
        // device capability and drives the StreamSelector.
        final DeviceCapabilityDetector deviceCapabilityDetector = getDeviceCapabilityDetector(rendererSchemeType, drmScheme);

        // A null capability aborts session creation with a NullPointerException carrying this
        // message; nothing has been allocated for the session yet except the store wrapper.
        final DeviceCapability deviceCapability = Preconditions.checkNotNull(deviceCapabilityDetector.getDeviceCapability(),
                "Loading native libraries timed out. Device capabilities object is null.");

        // Selects streams against the file-backed store and the detector, not against the
        // per-session store wrapper.
        final StreamSelector streamSelector = new StreamSelector(mFileBackedContentStore, mPlaybackConfig, deviceCapabilityDetector);

        // The live-stream flag is passed to the factory along with the per-session store, so
        // manifests are written through the same wrapper that the accessor factory uses.
        final ManifestAcquirerInterface manifestAcquirer = ManifestAcquirerFactory.INSTANCE.getManifestAcquirer(
                mDownloadService, eventBus, mMediaProfiler, contentStore, mManifestParser, manifestCapturer,
                videoSpec.isLiveStream());

        // Video and audio each get their own acquirer built from identical arguments, so they
        // share the store, parser and DRM scheme but not the acquirer objects themselves.
        final PsshFragmentAcquirer videoPsshFragmentAcquirer = new PsshFragmentAcquirer(mDownloadService,
                eventBus, mMediaProfiler, contentStore, mMp4FragmentParser, drmScheme);

        final PsshFragmentAcquirer audioPsshFragmentAcquirer = new PsshFragmentAcquirer(mDownloadService,
                eventBus, mMediaProfiler, contentStore, mMp4FragmentParser, drmScheme);

        final PlaybackSessionProtocolFactory playbackSessionProtocolFactory =
                new PlaybackSessionProtocolFactory(mMp4FragmentParser, mPlaybackConfig, mLiveStreamingPlaybackConfig,
                        mDefaultQualityConfig, eventBus, drmScheme);

        // Combines the shared executor service from the context with a fresh buffer pool and the
        // per-session configuration and capability.
        final ContentAccessorFactory accessorFactory = new ContentAccessorFactory(eventBus, mDefaultQualityConfig,
                mDownloadService, mSharedContext.getExecutorService(), mFileSystem, mMp4FragmentParser,
                contentStore, mNetworkHistoryManager, deviceCapability, contentSessionConfig, mHeuristicsConfig,
                new SurgingBufferPool(BUFFER_POOL_INITIAL_CAPACITY));

        final QualityLevelClamperFactory qualityLevelClamperFactory = new QualityLevelClamperFactory(contentSessionConfig);

        final PerformanceMonitor perfMonitor;
        // The legacy monitor is used only when the playback config enables it for this stream's
        // live/non-live kind; otherwise a no-op monitor is passed and the session code needs no
        // null checks.
        if (mPlaybackConfig.shouldUseLegacyPerformanceMonitor(videoSpec.isLiveStream())) {
            perfMonitor = new SmoothStreamingPerformanceMonitor(
                            mSmoothStreamingPerfConfig, mDeviceCapsConfig, deviceCapability);
        } else {
            perfMonitor = new NoOpPerformanceMonitor();
        }
        // Each call creates two new scheduled executors and looks up the app uid again; the
        // session receives them at construction.
        final SmoothStreamingContentSession contentSession = new SmoothStreamingContentSession(
                mNetworkHistoryManager, eventBus, accessorFactory,
                manifestAcquirer, videoPsshFragmentAcquirer, audioPsshFragmentAcquirer,
                playbackSessionProtocolFactory, mRtwFactory, streamSelector,
                mMediaProfiler, contentStore, qualityLevelClamperFactory, mLibraryLoader,
                mContentUrlSelectorFactory, new ContentUrlSwitchingPolicyFactory(), perfMonitor, heuristics,
                mPlaybackConfig, mLiveStreamingPlaybackConfig, lifecycleProfiler, liveWindowDuration,
                createManifestAcquirerExecutor(), playbackEventReporter,
                manifestCapturer, getAppUid(), createLiveCacheExecutor());
        // The session is returned only after initialize completes; if initialize throws, the
        // exception propagates and the caller gets no session.
        contentSession.initialize(videoSpec, contentSessionType, audioVideoUrls, storagePath, drmScheme, mediaId);
        return contentSession;
    }

    @Nonnull
    protected ScheduledExecutorService createManifestAcquirerExecutor() {
        // The thread count comes from the playback config's manifest refresh setting, and
        // profiling runs at DEBUG level.
        return ScheduledExecutorBuilder.newBuilderFor("ManifestAcquirer")
                .withFixedThreadPoolSize(mPlaybackConfig.getManifestRefreshThreads())
                .withProfilerTraceLevel(Profiler.TraceLevel.DEBUG)
                .build();
    }

    @Nonnull
    protected ScheduledExecutorService createLiveCacheExecutor() {
        // A single thread, so live cache ticks run one at a time; profiling runs at VERBOSE level.
        return ScheduledExecutorBuilder.newBuilder("LiveCacheTicker")
                .withProfilerTraceLevel(Profiler.TraceLevel.VERBOSE)
                .withFixedThreadPoolSize(1)
                .build();
    }

    @Override
    public ContentSession newSingleFileContentSession(final VideoSpecification videoSpec,
    		final File storagePath,
            final ContentSessionType contentSessionType,
            final AudioVideoUrls videoUrl,
            @Nonnull final DrmScheme drmScheme,
            @Nonnull final RendererSchemeType rendererSchemeType,
            final LifecycleProfiler lifecycleProfiler,
            @Nonnull final PlaybackEventReporter playbackEventListener,
            @Nonnull final ManifestCapturerInterface manifestCapturer) {
        // Single-file sessions are not built here; every call throws regardless of its arguments.
        throw new UnsupportedOperationException();
    }

    /**
     * Reads the package's uid through PackageManager with no extra info flags, and returns -1 when
     * the package name cannot be resolved, so callers must accept -1 as a possible value.
     */
    protected int getAppUid() {
        final String packageName = mSharedContext.getAppContext().getPackageName();
        try {
            return mSharedContext.getAppContext().getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * Returns the device capability detector of the renderer scheme for the given renderer scheme type and DRM scheme.
     */
    @Nonnull
    protected DeviceCapabilityDetector getDeviceCapabilityDetector(@Nullable final RendererSchemeType rendererSchemeType,
                                                                   @Nullable final DrmScheme drmScheme) {
        // Both arguments are passed to the controller unchanged, even when null; the renderer
        // scheme it returns supplies the detector.
        return mRendererSchemeController.getRendererScheme(rendererSchemeType, drmScheme).getCapabilityDetector();
    }
}
