/*
 * Builds DASH content sessions by handing the base factory its injected collaborators together
 * with three objects made here: a CVBR-capable fragment parser, a DASH manifest parser and a
 * Miyagi heuristics provider. All three share the injected native library loader. The fragment
 * parser also takes the shared Smooth Streaming playback configuration instance.
 */
package com.amazon.avod.content;

import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.dash.DashMiyagiHeuristicsProvider;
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

/**
 * Factory of DASH {@link ContentSession}s whose heuristics are the Miyagi ones: the configuration
 * synchronized from the server, merged with each title's playback setting overrides.
 */
public class DashMiyagiContentSessionFactory extends ContentSessionFactoryBase {

    /**
     * Each construction makes its own parsers and heuristics provider, so two factory instances
     * never share them. The argument order given to super must match the base constructor: the
     * injected services first, then the three new objects, then the file-backed store last.
     */
    @Inject
    public DashMiyagiContentSessionFactory(@Nonnull final NetworkHistoryManager networkHistoryManager,
                                           @Nonnull final MediaSystemSharedContext sharedContext,
                                           @Nonnull final DownloadService downloadService,
                                           @Nonnull final FileSystem fileSystem,
                                           @Nonnull final MediaProfiler mediaProfiler,
                                           @Nonnull final SmoothStreamingContentStore smoothStreamingContentStore,
                                           @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
                                           @Nonnull final RendererSchemeController rendererSchemeController,
                                           @Nonnull final FileBackedContentStore fileBackedContentStore) {
        // CVBRSupportedFragmentParser is given the singleton playback configuration, not a value
        // injected here.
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
                new DashMiyagiHeuristicsProvider(libraryLoader),
                fileBackedContentStore);
    }
}
