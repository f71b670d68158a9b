package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.inject.Inject;

/**
 * A {@code SmoothStreamingContentStore} which delegates to an internal {@link SmoothStreamingContentStore}
 * based on the {@code ContentSessionType} passed into each method.
 *
 * To summarize, content cache uses the file-backed store directly, progressive playback/download use a
 * {@code LegacyDownloadCompatibleContentStore} over the file-backed store, and streaming and live cache
 * share one {@code CacheAwareContentStore} which buffers in memory and also looks up the file-backed store.
 */
public class CompositeSmoothStreamingContentStore extends AbstractDecoratingContentStore {

    private final Map<ContentSessionType, SmoothStreamingContentStore> mSessionTypeStoreMap;

    /**
     * Builds the session type to store mapping used by this store.
     */
    private static Map<ContentSessionType, SmoothStreamingContentStore> buildSessionTypeMap(
            final MediaComponentContentStore memoryBackedStore,
            final MediaComponentContentStore fileBackedStore,
            final ManifestContentStore manifestContentStore) {

        // Download and progressive playback share one wrapper over the same file-backed instance
        // that content cache uses directly. All three session types therefore read and write the
        // same on-disk data.
        final SmoothStreamingContentStore diskBackedStore = new LegacyDownloadCompatibleContentStore(fileBackedStore);

        // Streaming and live cache share this one instance, and with it one memory store and one
        // manifest store.
        final SmoothStreamingContentStore cacheAwareStore = new CacheAwareContentStore(memoryBackedStore, fileBackedStore, manifestContentStore);
        final Map<ContentSessionType, SmoothStreamingContentStore> sessionTypeMap = Maps.newEnumMap(ContentSessionType.class);

        // Content cache gets the raw file-backed store, with no memory layer and no manifest
        // store.
        sessionTypeMap.put(ContentSessionType.CONTENT_CACHE, fileBackedStore);
        sessionTypeMap.put(ContentSessionType.STREAMING, cacheAwareStore);
        sessionTypeMap.put(ContentSessionType.LIVE_CACHE, cacheAwareStore);
        sessionTypeMap.put(ContentSessionType.DOWNLOAD, diskBackedStore);
        sessionTypeMap.put(ContentSessionType.PROGRESSIVE_PLAYBACK, diskBackedStore);

        return sessionTypeMap;
    }

    @Inject
    public CompositeSmoothStreamingContentStore(
            final MemoryBackedContentStore memoryBackedStore,
            final FileBackedContentStore fileBackedStore,
            final DynamicManifestContentStore manifestContentStore) {
        this(buildSessionTypeMap(memoryBackedStore, fileBackedStore, manifestContentStore));
    }

    /* package */ CompositeSmoothStreamingContentStore(
            final Map<ContentSessionType, SmoothStreamingContentStore> sessionTypeStoreMap) {

        // The map is kept as given, not copied. Later changes to it change the routing.
        mSessionTypeStoreMap = sessionTypeStoreMap;
    }



    @Override
    protected SmoothStreamingContentStore getDelegate(final ContentSessionType sessionType) {
        // A session type with no entry yields null.
        return mSessionTypeStoreMap.get(sessionType);
    }
}
