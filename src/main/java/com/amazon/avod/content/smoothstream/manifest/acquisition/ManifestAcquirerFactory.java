/*
 * Chooses between two manifest acquirers for a session with one config switch. The replay acquirer
 * needs only the parser, and the downloading acquirer gets all the given collaborators. INSTANCE
 * is the shared factory built on the shared capturer config.
 */
package com.amazon.avod.content.smoothstream.manifest.acquisition;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.manifest.ManifestParser;
import com.amazon.avod.content.smoothstream.storage.SmoothStreamingContentStore;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.profiling.MediaProfiler;

import javax.annotation.Nonnull;

/**
 * Picks the manifest acquirer of a content session: the one replaying manifests saved on disk when
 * manifest replay is turned on, else the one downloading them.
 */
public class ManifestAcquirerFactory {
    public static final ManifestAcquirerFactory INSTANCE = new ManifestAcquirerFactory(ManifestCapturerConfig.INSTANCE);

    private final ManifestCapturerConfig mCapturerConfig;

    /**
     * Package-private so another config can be passed in; INSTANCE uses
     * ManifestCapturerConfig.INSTANCE.
     */
    ManifestAcquirerFactory(@Nonnull final ManifestCapturerConfig capturerConfig) {
        mCapturerConfig = capturerConfig;
    }

    @Nonnull
    public ManifestAcquirerInterface getManifestAcquirer(@Nonnull final DownloadService downloadService,
                                                         @Nonnull final ContentManagementEventBus eventBus,
                                                         @Nonnull final MediaProfiler mediaProfiler,
                                                         @Nonnull final SmoothStreamingContentStore contentStore,
                                                         @Nonnull final ManifestParser parser,
                                                         @Nonnull final ManifestCapturerInterface manifestCapturer,
                                                         final boolean isLiveStream) {
        // Read on every call, so a change to the replay setting applies to the next acquirer made.
        // In replay the download service, event bus, profiler, store, capturer and live flag all
        // go unused.
        if (mCapturerConfig.getManifestReplayEnabled()) {
            return new PostManifestAcquirer(parser);
        }
        return new ManifestAcquirer(downloadService, eventBus, mediaProfiler, contentStore, parser, manifestCapturer,
                isLiveStream);
    }
}
