/*
 * Configures the shared content-session base for downloading DASH content. It forwards the
 * injected media services and stores to ContentSessionFactoryBase and supplies the DASH fragment
 * parser, the manifest parser and the background-download heuristics, so the base class does the
 * session creation itself. The class is marked singleton, so a component keeps one instance, and
 * with it one set of these parsers, for the sessions it asks for.
 */
package com.amazon.avod.smoothstream;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.content.ContentSessionFactoryBase;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.content.smoothstream.storage.singlefile.SingleFileContentStore;
import com.amazon.avod.dash.DashBackgroundDownloadHeuristicsProvider;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.smoothstream.dash.CVBRSupportedFragmentParser;
import com.amazon.avod.smoothstream.dash.DashManifestParser;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory of the {@link ContentSession}s that download DASH content for offline playback
 * (DownloadTask asks for them through newContentSession). Their heuristics are the
 * background-download ones. The component hands in the single-file store as it does to
 * {@link DashContentSessionFactory}; playing a single-file download goes through that factory.
 */
@Singleton
public class DashDownloadContentSessionFactory extends ContentSessionFactoryBase {

    /**
     * Dagger builds this through DashDownloadContentSessionFactory_Factory, which passes the ten
     * dependencies by position, so this parameter order must match that factory's call.
     */
    @Inject
    public DashDownloadContentSessionFactory(@Nonnull final NetworkHistoryManager networkHistoryManager,
                                             @Nonnull final MediaSystemSharedContext sharedContext,
                                             @Nonnull final DownloadService downloadService,
                                             @Nonnull final FileSystem fileSystem,
                                             @Nonnull final MediaProfiler mediaProfiler,
                                             @Nonnull final SmoothStreamingContentStore smoothStreamingContentStore,
                                             @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
                                             @Nonnull final RendererSchemeController rendererSchemeController,
                                             @Nonnull final FileBackedContentStore fileBackedContentStore,
                                             @Nonnull final SingleFileContentStore singleFileContentStore) {
        // The argument order follows ContentSessionFactoryBase's constructor. The three objects
        // created inline all share the same native library loader. The fragment parser gets the
        // shared SmoothStreamingPlaybackConfig instance, which its constructor only null-checks.
        // Because these objects are built here rather than injected, each instance of this class
        // owns its own parser and heuristics objects.
        super(networkHistoryManager,
                sharedContext,
                downloadService,
                fileSystem,
                mediaProfiler,
                smoothStreamingContentStore,
                libraryLoader,
                rendererSchemeController,
                new CVBRSupportedFragmentParser(libraryLoader, SmoothStreamingPlaybackConfig.INSTANCE),
                new DashManifestParser(libraryLoader),
                new DashBackgroundDownloadHeuristicsProvider(libraryLoader),
                fileBackedContentStore);
    }
}
