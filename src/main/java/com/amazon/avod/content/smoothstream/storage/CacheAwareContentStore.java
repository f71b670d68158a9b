/*
 * Combines a memory store, a file-backed cache store and an optional manifest store behind one
 * content store, so a session can read fragments and manifests from whichever store holds them.
 * Fragment reads try the memory store first and then the file-backed store. Manifest reads try the
 * manifest store (when enabled), then the file-backed store, then the memory store. Every call to
 * the file-backed store swaps the caller's session type for the content-cache type, while the
 * memory and manifest stores get the caller's own type. Releases and deletes go to each store that
 * may hold the data.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@code ContentStore} which stores fragments in the given {@code MemoryBackedContentStore}
 * but also checks for the existence of cached fragments in a dedicated {@code FileBackedContentStore}.
 * <p/>
 * Fragments are looked up in the memory-backed store first, and then if not present, in the
 * file-backed store. Manifests are optionally kept in a separate {@code ManifestContentStore}.
 */
/* package */ class CacheAwareContentStore extends AbstractDecoratingContentStore {
    /**
     * Session type used for every file-backed store call, so lookups there find data kept under
     * the content-cache type whatever session type the caller is in.
     */
    private static final ContentSessionType CACHE_SESSION_TYPE_OVERRIDE = ContentSessionType.CONTENT_CACHE;

    private final MediaComponentContentStore mMemoryBackedStore;
    private final MediaComponentContentStore mFileBackedStore;
    private final ManifestContentStore mManifestContentStore;
    /**
     * Fixed at construction; when false, the manifest store is never read, written or released by
     * this class.
     */
    private final boolean shouldUseManifestContentStore;


    /**
     * Constructs a {@code CacheAwareContentStore} instance.
     * @param memoryBackedStore the memory store to be configured as the default
     * @param fileBackedStore the file-based store to be configured as the cache
     * @param manifestContentStore the manifest content store to store manifest as separate content for SmoothStreamingContentStore
     */
    public CacheAwareContentStore(@Nonnull final MediaComponentContentStore memoryBackedStore,
            @Nonnull final MediaComponentContentStore fileBackedStore,
            @Nonnull final ManifestContentStore manifestContentStore) {
        // Reads the manifest-store switch once from the playback config singleton; the
        // package-visible constructor takes the switch directly instead.
        this(memoryBackedStore, fileBackedStore, manifestContentStore, SmoothStreamingPlaybackConfig.INSTANCE.shouldUseManifestContentStore());
    }

    /* package */ CacheAwareContentStore(@Nonnull final MediaComponentContentStore memoryBackedStore,
            @Nonnull final MediaComponentContentStore fileBackedStore,
            @Nonnull final ManifestContentStore manifestContentStore,
            final boolean shouldUseManifestContentStore) {
        mMemoryBackedStore = Preconditions.checkNotNull(memoryBackedStore, "memoryBackedStore");
        mFileBackedStore = Preconditions.checkNotNull(fileBackedStore, "fileBackedStore");
        mManifestContentStore = Preconditions.checkNotNull(manifestContentStore, "manifestStore");
        this.shouldUseManifestContentStore = shouldUseManifestContentStore;
    }

    /**
     * Ignores the session type, so whatever the inherited code routes through the delegate always
     * goes to the memory store.
     */
    @Override
    protected SmoothStreamingContentStore getDelegate(final ContentSessionType sessionType) {
        return mMemoryBackedStore;
    }

    @Override
    public boolean isManifestAvailable(final ContentSessionType sessionType,
            final File storagePath,
            final PlayableContent content,
            final String encodeId) {
        // Short-circuits in the same order that loadManifest reads, so a true answer here means
        // loadManifest takes the matching branch; the memory store is asked only when neither
        // earlier store has the manifest.
        return (shouldUseManifestContentStore && mManifestContentStore.isManifestAvailable(sessionType, storagePath, content, encodeId))
                || mFileBackedStore
                .isManifestAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId)
                || mMemoryBackedStore
                .isManifestAvailable(sessionType, storagePath, content, encodeId);
    }

    @Override
    public ByteBuffer loadManifest(final ContentSessionType sessionType,
            final File storagePath,
            final PlayableContent content,
            final String encodeId) throws ContentException {
        // Availability is checked before each load so that an absent manifest falls through to the
        // next store. The memory store is the last resort and is called without a check, so a
        // manifest held nowhere fails however that store handles a missing manifest.
        if (shouldUseManifestContentStore && mManifestContentStore.isManifestAvailable(sessionType, storagePath, content, encodeId)) {
            return mManifestContentStore.loadManifest(sessionType, storagePath, content, encodeId);
        } else if (mFileBackedStore
                .isManifestAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId)) {
            return mFileBackedStore
                    .loadManifest(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId);
        }
        return mMemoryBackedStore.loadManifest(sessionType, storagePath, content, encodeId);
    }

    @Override
    public void storeManifest(ContentSessionType sessionType, File storagePath, PlayableContent content,
                              String encodeId, InputStream data, int dataSize) throws ContentException {
        // Writes go to one place only: the manifest store when enabled, otherwise the inherited
        // path. The file-backed store is never written here.
        if (shouldUseManifestContentStore) {
            mManifestContentStore.storeManifest(sessionType, storagePath, content, encodeId, data, dataSize);
        } else {
            super.storeManifest(sessionType, storagePath, content, encodeId, data, dataSize);
        }
    }

    @Override
    public boolean isFragmentAvailable(final ContentSessionContext sessionContext, final SmoothStreamingURI fragmentToTest) {
        // Content, encode id and storage path are pulled out of the session context because the
        // underlying stores take them as separate arguments.
        final PlayableContent content = sessionContext.getContent();
        final String encodeId = sessionContext.getAudioVideoUrls().getEncodeId();
        final File storagePath = sessionContext.getStoragePath();
        // Memory is checked before the file-backed cache; either one holding this exact fragment
        // is enough.
        return mMemoryBackedStore
                .isFragmentAvailable(sessionContext.getSessionType(), storagePath, content, encodeId, fragmentToTest)
                || mFileBackedStore
                .isFragmentAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, fragmentToTest);
    }

    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionContext sessionContext, final SmoothStreamingURI fragmentToTest) {
        final PlayableContent content = sessionContext.getContent();
        final String encodeId = sessionContext.getAudioVideoUrls().getEncodeId();
        final File storagePath = sessionContext.getStoragePath();
        // Same memory-then-cache order as isFragmentAvailable, but using each store's
        // isAnyFragmentAvailable query.
        return mMemoryBackedStore
                .isAnyFragmentAvailable(sessionContext.getSessionType(), storagePath, content, encodeId, fragmentToTest)
                || mFileBackedStore
                .isAnyFragmentAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, fragmentToTest);
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionContext sessionContext,
            final SmoothStreamingURI fragmentToTest) throws ContentException {
        final PlayableContent content = sessionContext.getContent();
        final String encodeId = sessionContext.getAudioVideoUrls().getEncodeId();
        final File storagePath = sessionContext.getStoragePath();
        // Integer.MIN_VALUE marks a store with nothing for this fragment, so it can never beat a
        // real bitrate in the Math.max below.
        int fileBackedBitratePreference = Integer.MIN_VALUE;
        // Each store is asked for its best quality only after it reports some fragment present.
        if (mFileBackedStore.isAnyFragmentAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, fragmentToTest)) {
            final SmoothStreamingURI fragmentUriInCache = mFileBackedStore
                    .getBestQualityAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, fragmentToTest);
            fileBackedBitratePreference = fragmentUriInCache.getQualityLevel().getBitrate();
        }

        int memoryBackedBitratePreference = Integer.MIN_VALUE;
        final ContentSessionType sessionType = sessionContext.getSessionType();
        if (mMemoryBackedStore.isAnyFragmentAvailable(sessionType, storagePath, content, encodeId, fragmentToTest)) {
            final SmoothStreamingURI fragmentUriInMemory = mMemoryBackedStore
                    .getBestQualityAvailable(sessionType, storagePath, content, encodeId, fragmentToTest);
            memoryBackedBitratePreference = fragmentUriInMemory.getQualityLevel().getBitrate();
        }

        // If both values are still negative, neither store had the fragment. The error carries the
        // fragment's absolute URL, built against the manifest URL from getManifestUrl (which may
        // be null) and passed through URLUtils.nullWhenMalformed.
        if (fileBackedBitratePreference < 0 && memoryBackedBitratePreference < 0) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, "does not contain requested fragment", null, URLUtils.nullWhenMalformed(
                    fragmentToTest.getAbsoluteUrl(getManifestUrl(sessionContext))));
        }

        // The higher of the two best bitrates wins. For example, a cache best of 1,500,000 and a
        // memory best of 3,000,000 gives 3,000,000, while a cache best of 2,000,000 with memory
        // absent (MIN_VALUE) gives 2,000,000. The stream is then asked for its quality level less
        // than or equal to that bitrate for this chunk, and the URI is rebuilt for that level.
        final int chosenBitratePreference = Math.max(fileBackedBitratePreference, memoryBackedBitratePreference);
        return fragmentToTest.getSmoothStreamingUriForQuality(fragmentToTest.getStream().getQualityLevelLessThanEqual(
                fragmentToTest.getChunkIndex(), chosenBitratePreference));
    }

    /**
     * Returns null when the session has no URL selector, so the error path in
     * getBestQualityAvailable works without one.
     */
    @Nullable
    private String getManifestUrl(@Nonnull final ContentSessionContext sessionContext) {
        final ContentUrlSelector contentUrlSelector = sessionContext.getContentUrlSelector();
        return contentUrlSelector == null ? null : contentUrlSelector.getCurrentContentUrl().getUrl();
    }

    @Override
    public int getFragmentSize(final ContentSessionContext sessionContext, final SmoothStreamingURI fragmentQuery) {
        final PlayableContent content = sessionContext.getContent();
        final String encodeId = sessionContext.getAudioVideoUrls().getEncodeId();
        final File storagePath = sessionContext.getStoragePath();
        // Memory wins when it holds the exact fragment. Otherwise the file-backed store is asked
        // without an availability check, so its own handling of an absent fragment applies.
        if (mMemoryBackedStore.isFragmentAvailable(sessionContext.getSessionType(), storagePath, content, encodeId, fragmentQuery)) {
            return mMemoryBackedStore
                    .getFragmentSize(sessionContext.getSessionType(), storagePath, content, encodeId, fragmentQuery);
        }
        return mFileBackedStore
                .getFragmentSize(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, fragmentQuery);
    }

    @Override
    public ByteBuffer loadFragment(final ContentSessionContext sessionContext, final SmoothStreamingURI fragmentToLoad) throws ContentException {
        final PlayableContent content = sessionContext.getContent();
        final String encodeId = sessionContext.getAudioVideoUrls().getEncodeId();
        final File storagePath = sessionContext.getStoragePath();
        // Uses the same memory-first choice as getFragmentSize, so the reported size and the
        // loaded bytes come from the same store as long as neither store changes in between.
        if (mMemoryBackedStore.isFragmentAvailable(sessionContext.getSessionType(), storagePath, content, encodeId, fragmentToLoad)) {
            return mMemoryBackedStore
                    .loadFragment(sessionContext.getSessionType(), storagePath, content, encodeId, fragmentToLoad);
        }
        return mFileBackedStore
                .loadFragment(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, fragmentToLoad);
    }

    @Override
    public void releaseFragment(final ContentSessionContext sessionContext, final SmoothStreamingURI fragmentToRelease) {
        final PlayableContent content = sessionContext.getContent();
        final String encodeId = sessionContext.getAudioVideoUrls().getEncodeId();
        final File storagePath = sessionContext.getStoragePath();
        // The file-backed cache only has its references released, and only when it holds the
        // fragment at some quality. The memory store always receives the release with the full
        // session context.
        if (mFileBackedStore.isAnyFragmentAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, fragmentToRelease)) {
            mFileBackedStore.releaseFragmentReferences(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, fragmentToRelease);
        }
        mMemoryBackedStore.releaseFragment(sessionContext, fragmentToRelease);
    }

    @Override
    public void deleteErroredFragment(final ContentSessionContext sessionContext, final SmoothStreamingURI fragmentToRelease) {
        final PlayableContent content = sessionContext.getContent();
        final String encodeId = sessionContext.getAudioVideoUrls().getEncodeId();
        final File storagePath = sessionContext.getStoragePath();
        // An errored fragment is deleted at every quality from the cache when present there, and
        // from memory unconditionally, so a later load cannot return it from either store.
        if (mFileBackedStore.isAnyFragmentAvailable(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, fragmentToRelease)) {
            mFileBackedStore.deleteFragmentAtAllQualities(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content, encodeId, fragmentToRelease);
        }
        mMemoryBackedStore
                .deleteFragmentAtAllQualities(sessionContext.getSessionType(), storagePath, content, encodeId, fragmentToRelease);
    }

    @Override
    public void deleteErroredContent(final ContentSessionType sessionType, final File storagePath, final PlayableContent content) {
        // Unlike releaseContent, this also releases the whole content from the file-backed cache
        // under the content-cache type, then from memory, and from the manifest store when it is
        // enabled.
        mFileBackedStore.releaseContent(CACHE_SESSION_TYPE_OVERRIDE, storagePath, content);
        mMemoryBackedStore.releaseContent(sessionType, storagePath, content);

        if (shouldUseManifestContentStore) {
            mManifestContentStore.releaseContent(sessionType, storagePath, content);
        }
    }

    @Override
    public void releaseContent(final ContentSessionType sessionType, final File storagePath, final PlayableContent content) {
        // Manifest-store entries are dropped first when enabled, then the inherited release runs;
        // the file-backed store is not called directly here, unlike in deleteErroredContent.
        if (shouldUseManifestContentStore) {
            mManifestContentStore.releaseContent(sessionType, storagePath, content);
        }
        super.releaseContent(sessionType, storagePath, content);
    }
}
