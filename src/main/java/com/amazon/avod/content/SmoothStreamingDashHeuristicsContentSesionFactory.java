package com.amazon.avod.content;

import com.amazon.avod.content.smoothstream.Mp4FragmentParser;
import com.amazon.avod.content.smoothstream.storage.FileBackedContentStore;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.dash.DashHeuristicsProvider;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.MediaSystemSharedContext;
import com.amazon.avod.media.framework.libraries.PlaybackNativeLibrariesLoader;
import com.amazon.avod.media.framework.network.NetworkHistoryManager;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.profiling.MediaProfiler;
import com.amazon.avod.media.playback.support.RendererSchemeController;
import com.amazon.avod.smoothstream.dash.DashManifestParser;

import javax.annotation.Nonnull;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory of the {@link ContentSession}s for content that is not DASH (smooth streaming), chosen by
 * the same DASH heuristics as DASH playback. Their fragments are MP4 fragments, read by the
 * playback library's fragment parser. No reader of smooth (.ism) manifests is built here: the
 * manifest goes to the playback library's manifest parser, and one it cannot read fails the session
 * with that parser's error.
 */
@Singleton
public class SmoothStreamingDashHeuristicsContentSesionFactory extends ContentSessionFactoryBase {

    @Inject
    public SmoothStreamingDashHeuristicsContentSesionFactory(@Nonnull final NetworkHistoryManager networkHistoryManager,
                                                             @Nonnull final MediaSystemSharedContext sharedContext,
                                                             @Nonnull final DownloadService downloadService,
                                                             @Nonnull final FileSystem fileSystem,
                                                             @Nonnull final MediaProfiler mediaProfiler,
                                                             @Nonnull final SmoothStreamingContentStore smoothStreamingContentStore,
                                                             @Nonnull final PlaybackNativeLibrariesLoader libraryLoader,
                                                             @Nonnull final RendererSchemeController rendererSchemeController,
                                                             @Nonnull final FileBackedContentStore fileBackedContentStore) {
        super(networkHistoryManager,
                sharedContext,
                downloadService,
                fileSystem,
                mediaProfiler,
                smoothStreamingContentStore,
                libraryLoader,
                rendererSchemeController,
                new Mp4FragmentParser(libraryLoader),
                new DashManifestParser(libraryLoader),
                new DashHeuristicsProvider(libraryLoader),
                fileBackedContentStore);
    }
}
