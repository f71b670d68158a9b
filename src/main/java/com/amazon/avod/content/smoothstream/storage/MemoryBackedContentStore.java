/*
 * Keeps manifests, stat files and media fragments in a native heap from MemoryAllocator, and
 * forwards every call to FileBackedContentStore whenever that heap is not allocated. begin() sizes
 * and allocates the heap, stepping the size down on OutOfMemoryError and falling back to the file
 * store, and end() frees it once no content has an active session. Each item is a native handle in
 * AllocationInfo under an int key path of hash codes and indexes. Stores allocate, map, fill
 * through pooled read arrays and unmap; loads map again, and the caller unmaps through
 * releaseBuffer. mSyncObj guards the allocator, AllocationInfo and session counts.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.DynamicMemoryStoreConfig;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.ContentStoreEvent;
import com.amazon.avod.content.event.RetriableContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.resources.ResourcePool;
import com.amazon.avod.media.framework.resources.SurgingResourcePool;
import com.amazon.avod.media.playback.MediaDefaultConfiguration;
import com.amazon.avod.media.playback.internal.config.MediaQualityConfig;
import com.amazon.avod.playback.capability.DeviceResources;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

/**
 * Memory based implementation of the {@link MediaComponentContentStore}
 */
@Singleton
public class MemoryBackedContentStore implements MediaComponentContentStore {
    /**
     * Its hash code is the last key of a manifest entry, after the session type, content and
     * encode id hashes, so each encode of a content has one manifest slot.
     */
    private static final String MANIFEST_ENTITY_NAME = "Manifest";
    /**
     * Its hash code follows the stream index as the last key of a stat-file entry, so each stream
     * of an encode has one stat-file slot.
     */
    private static final String STATFILE_ENTITY_NAME = "StatFile";

    /** Header size in bytes to handle native allocated buffers */
    private static final int mAllocationHeaderSize = 28;

    /**
     * Number of reusable buffers to allocate for reading content data into native memory.
     */
    private static final int BUFFER_POOL_INITIAL_CAPACITY = 2;

    /**
     * Creates and tears down the native heap in begin() and end(), and allocates, maps, unmaps and
     * frees each entry; each call to it in this class is made while mSyncObj is held.
     */
    private final MemoryAllocator mAllocator;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    /**
     * Receives every call while mMemoryAllocated is false, and is initialized and begun from
     * begin() whenever the native heap is not used.
     */
    private final FileBackedContentStore mFileBackedStore;
    /**
     * Maps key paths to native handles; cleared in end() after the heap is torn down, so no handle
     * from the freed heap stays reachable through it.
     */
    private final AllocationInfo mAllocationInfo;
    /**
     * Receives the heap's maximum, used and available sizes after heap setup and after each
     * allocation and free.
     */
    private final DeviceResources mDeviceResources;
    private final MediaDefaultConfiguration mMediaDefaultConfiguration;
    private final DynamicMemoryStoreConfig mDynamicMemoryStoreConfig;

    /**
     * Guards mAllocator, mAllocationInfo and mContentToSessionCountMap;
     * updateSessionCountForContent and isContentActive check that the caller holds it.
     */
    private final Object mSyncObj = new Object();
    /**
     * True only between a successful native allocation in begin() and the teardown in end(). It is
     * read without the lock to choose between the native and file paths, and checked again under
     * the lock where a write could race with end().
     */
    private volatile boolean mMemoryAllocated = false;

    /**
     * Read arrays for copyStream; created when the heap is allocated and set to null when the heap
     * is freed.
     */
    private ResourcePool<byte[]> mReadBufferPool;

    /** Tracks active sessions to a content */
    private final Map<PlayableContent, Integer> mContentToSessionCountMap = Maps.newIdentityHashMap();

    /**
     * Create a {@link MemoryBackedContentStore} which will use the {@link MemoryAllocator} to
     * allocate data rather than storing temporarily on disk.
     *
     * @param fileBackedStore The instance of the {@link FileBackedContentStore} which this memory
     *            store will extend and talk to for default disk based functionality.
     */
    @Inject
    public MemoryBackedContentStore(final @Nonnull MemoryAllocator memoryAllocator,
            final @Nonnull FileBackedContentStore fileBackedStore) {
        // Uses the shared config, device-resource and media-default instances and a fresh
        // AllocationInfo.
        this(memoryAllocator, fileBackedStore, SmoothStreamingPlaybackConfig.INSTANCE,
                new AllocationInfo(), DeviceResources.getInstance(),
                MediaDefaultConfiguration.getInstance(), DynamicMemoryStoreConfig.INSTANCE);
    }

    /**
     * Lets each collaborator be supplied directly; every argument is checked non-null, so a
     * missing one fails here with NullPointerException rather than on first use.
     */
    MemoryBackedContentStore(final @Nonnull MemoryAllocator memoryAllocator,
            final @Nonnull FileBackedContentStore fileBackedStore,
            final @Nonnull SmoothStreamingPlaybackConfig playbackConfig,
            final @Nonnull AllocationInfo allocationInfo,
            final @Nonnull DeviceResources deviceResources,
            final @Nonnull MediaDefaultConfiguration mediaDefaultConfiguration,
            final @Nonnull DynamicMemoryStoreConfig dynamicMemoryStoreConfig) {
        mAllocator = Preconditions.checkNotNull(memoryAllocator, "memoryAllocator");
        mPlaybackConfig = Preconditions.checkNotNull(playbackConfig, "playbackConfig");
        mFileBackedStore = Preconditions.checkNotNull(fileBackedStore, "fileBackedStore");
        mAllocationInfo = Preconditions.checkNotNull(allocationInfo, "allocationInfo");
        mDeviceResources = Preconditions.checkNotNull(deviceResources, "deviceResources");
        mMediaDefaultConfiguration = Preconditions.checkNotNull(mediaDefaultConfiguration, "mediaDefaultConfiguration");
        mDynamicMemoryStoreConfig = Preconditions.checkNotNull(dynamicMemoryStoreConfig, "dynamicMemoryStoreConfig");
    }

    /**
     * The native heap is created in begin(), and the file store is initialized there only when the
     * native heap is not used.
     */
    @Override
    public void initialize() {
        // the in-memory content store does not need to initialize anything.
    }

    /**
     * In memory mode this frees the entries under the content's hash code as a one-key path and
     * counts one session of the content as ended. In file mode only the file store is told, and
     * the session count is left unchanged.
     */
    @Override
    public void releaseContent(final ContentSessionType sessionType, final File storagePath,
            final PlayableContent content) {
        if (!mMemoryAllocated) {
            mFileBackedStore.releaseContent(sessionType, storagePath, content);
        } else {
            synchronized (mSyncObj) {
                release(content.hashCode());
                updateSessionCountForContent(content, false);
            }
        }
    }

    /**
     * The progress listener is ignored; the deletion goes through the three-argument overload.
     */
    @Override
    public void releaseContent(final ContentSessionType sessionType, final File storagePath,
            final PlayableContent content, final Optional<DiskUtils.DeletionProgressListener> progressListener) {
        releaseContent(sessionType, storagePath, content);
    }

    /**
     * In memory mode every entry stored under this session type's hash code is freed, whatever
     * content or encode it belongs to; session counts and the heap itself are kept.
     */
    @Override
    public void deleteAllContent(final ContentSessionType sessionType, final File storagePath) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteAllContent(sessionType, storagePath);
        } else {
            release(sessionType.hashCode());
        }
    }

    /**
     * Every call counts one session for the content, even when the heap already exists. Only a
     * begin() made while no heap is allocated chooses the store: it sizes the heap, tries to
     * allocate it, posts a ContentStoreEvent with the result and, unless the native store was
     * chosen, initializes and begins the file store. Because a fallback leaves mMemoryAllocated
     * false, a later begin() tries the native heap again.
     */
    @Override
    public void begin(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final ContentManagementEventBus eventBus, @Nullable final ContentSessionContext contentSessionContext) throws ContentException {
        synchronized (mSyncObj) {
            DLog.logf("MemStore. Session begin for content %s", content);
            // Counted before the early return so end() can balance it in either mode.
            updateSessionCountForContent(content, true);

            // The heap is shared by all content; a later session reuses it and posts no event.
            if (mMemoryAllocated) {
                return;
            }

            final int memoryAllocationMin;
            final int memoryAllocationMax;

            // With the manifest-based store and a session context, the minimum comes from an
            // estimate for this session and the maximum adds a configured gap, so a 60 MB estimate
            // and a 40 MB gap give a range of 60 MB to 100 MB. Otherwise both bounds are fixed
            // config values. Each size must fit in an int number of bytes after the cast.
            if ( mPlaybackConfig.shouldUseManifestContentStore() && contentSessionContext != null ) {
                final DynamicMemoryStoreEstimator dynamicMemoryStoreEstimator =
                        new DynamicMemoryStoreEstimator(
                                contentSessionContext,
                                MediaQualityConfig.INSTANCE,
                                this.mPlaybackConfig,
                                this.mDynamicMemoryStoreConfig );

                memoryAllocationMin = (int) DataUnit.MEGABYTES.toBytes(
                        dynamicMemoryStoreEstimator.getNativeMemoryAllocationMinInMegabytes() );

                memoryAllocationMax = memoryAllocationMin + (int) DataUnit.MEGABYTES.toBytes(
                        this.mDynamicMemoryStoreConfig.getNativeMemoryAllocationGapBetweenMaxAndMinInMegabytes() );

            } else {
                memoryAllocationMax =
                        (int) DataUnit.MEGABYTES.toBytes(mPlaybackConfig.getNativeMemoryAllocationMaxInMegabytes());
                memoryAllocationMin =
                        (int) DataUnit.MEGABYTES.toBytes(mPlaybackConfig.getNativeMemoryAllocationMinInMegabytes());
            }

            // If the initial allocation attempt fails, we'll reduce the allocation size by this value
            // until we either allocate successfully or we drop below the minimum memoryAllocationMin.
            final int memoryAllocationRetryFallback = (int)DataUnit.MEGABYTES.toBytes(
                    mPlaybackConfig.getNativeMemoryAllocationRetryFallbackInMegabytes());

            final int heapSpillRatioInByte = mPlaybackConfig.getHeapSpillRatioInPercents();
            // A config value of 10 percent becomes a ratio of 0.1 handed to the allocator.
            final float heapFragmentationHeadroomRatio =
                    mPlaybackConfig.getHeapFragmentationHeadroomInPercents() / 100.0f;
            final boolean reopenVramLibrary = mPlaybackConfig.getNativeMemoryAllocationReopenVramLibrary();

            // Both checks throw IllegalStateException, so a maximum below the minimum, or a step
            // of zero or less, fails begin() before any allocation; a step that is not positive
            // would never shrink the size in the retry loop.
            Preconditions.checkState(memoryAllocationMax >= memoryAllocationMin,
                    "The starting allocation size of %s is less than the minimum allocation size of %s",
                    memoryAllocationMax, memoryAllocationMin);
            Preconditions.checkState(memoryAllocationRetryFallback > 0, "The back-off size should be greater than 0");

            boolean isSuccess = false;
            int memorySize = 0;

            final ContentStoreEvent.StoreType storeType;

            // A maximum of zero or less disables the native store and goes straight to the file
            // store.
            if (memoryAllocationMax > 0) {
                memorySize = memoryAllocationMax;

                // Sizes step down from the maximum by the fallback until one succeeds or the size
                // drops below the minimum; with a 100 MB maximum, a 60 MB minimum and a 20 MB step
                // it tries 100, 80 and 60 MB, then stops at 40 MB.
                while (!isSuccess && memorySize >= memoryAllocationMin) {
                    try {
                        final int allocatorFlags = mPlaybackConfig.getHeapAllocatorFlags();
                        DLog.logf("Trying to initialize in-memory store with size %s with flags %s",
                                memorySize, allocatorFlags);

                        // A MediaException here ends begin() at once with LOW_MEMORY_ERROR and no
                        // retry; only an OutOfMemoryError leads to a smaller size.
                        mAllocator.begin(memorySize,
                                    heapFragmentationHeadroomRatio,
                                    heapSpillRatioInByte,
                                    allocatorFlags,
                                    reopenVramLibrary);

                        try {
                            // Publishes the size the allocator reports, which can differ from the
                            // requested memorySize, as the native heap maximum.
                            mDeviceResources.setNativeHeapMaxSizeInBytes(mAllocator.getHeapAllocatedSizeInBytes());
                            updateNativeAvailableSize();
                            isSuccess = true;
                            // Skips the warning and the size step below, and the loop ends because
                            // isSuccess is now true.
                            continue;
                        } catch (OutOfMemoryError error) {
                            // The native heap is already set up; keep it, but still step the size down
                        }
                        // The loop still ends after this pass, but memorySize is lowered by one
                        // step first, so the event reports that smaller size.
                        isSuccess = true;
                    } catch (MediaException e) {
                        final String err = String.format("Failed to initialize in-memory store with size %s",
                                memorySize);
                        DLog.warnf(err);
                        throw new ContentException(ContentException.ContentError.LOW_MEMORY_ERROR,
                                err, e);
                    } catch (OutOfMemoryError error) {
                        // Continue
                    }

                    // Reached after an OutOfMemoryError, either from the allocator or from
                    // publishing the heap size.
                    DLog.warnf("Failed to initialize in-memory store with size %s.",
                            memorySize);

                    memorySize -= memoryAllocationRetryFallback;
                }

                if (isSuccess) {
                    // The pool is assigned before the volatile flag is set, so a thread that sees
                    // the flag true also sees the pool.
                    mReadBufferPool = new ReadBufferResourcePool(BUFFER_POOL_INITIAL_CAPACITY);
                    mMemoryAllocated = true;
                    storeType = ContentStoreEvent.StoreType.MEMSTORE;
                } else {
                    final String err = String.format("Failed to allocate minimum required memory to initialize "
                            + "in-memory store. minSize:%s, memorySize:%s. Switching to file-backed content store.",
                            memoryAllocationMin, memorySize);

                    DLog.warnf(err);
                    // The event carries the last size tried, which is below the minimum (40 MB in
                    // the example above), and a retriable LOW_MEMORY_ERROR is posted as well.
                    storeType = ContentStoreEvent.StoreType.FILESTORE_FALLBACK;
                    eventBus.postEvent(new RetriableContentEventError(content, sessionType,
                            new ContentException(ContentException.ContentError.LOW_MEMORY_ERROR, err),
                            1));
                }
            } else {
                DLog.warnf("In-memory store disabled. Using disk based content store instead.");
                // The reported size is the configured maximum, which is zero or less here.
                memorySize = memoryAllocationMax;
                storeType = ContentStoreEvent.StoreType.FILESTORE;
            }

            // Posted for every outcome of a begin() that sets up a store, with the chosen store
            // type, the final size tried and both bounds.
            eventBus.postEvent(new ContentStoreEvent(content, sessionType, storeType, memorySize,
                    memoryAllocationMax, memoryAllocationMin));

            // Zero-copy rendering from the native store is allowed only when the native store was
            // chosen; every other outcome hands the session to the file store, which is
            // initialized before its begin().
            if (storeType == ContentStoreEvent.StoreType.MEMSTORE) {
                this.mMediaDefaultConfiguration.setIsMemStoreBasedRendererZeroMemCopyAllowed(true);
            } else {
                this.mMediaDefaultConfiguration.setIsMemStoreBasedRendererZeroMemCopyAllowed(false);
                mFileBackedStore.initialize();
                mFileBackedStore.begin(content, sessionType, eventBus, contentSessionContext);
            }
        }
    }

    /**
     * Always disallows zero-copy rendering, then counts one session of the content as ended. In
     * memory mode it frees what this session type stored for the content, and tears down the heap
     * only when no content has an active session left; if that teardown fails, the flag, handles
     * and read pool are still reset and MEMORY_ACCESS_ERROR is thrown.
     */
    @Override
    public void end(@Nonnull final ContentSessionType sessionType,
            @Nonnull final PlayableContent content) throws ContentException {
        Preconditions.checkNotNull(sessionType, "sessionType");
        Preconditions.checkNotNull(content, "content");

        this.mMediaDefaultConfiguration.setIsMemStoreBasedRendererZeroMemCopyAllowed(false);

        if (!mMemoryAllocated) {
            synchronized (mSyncObj) {
                updateSessionCountForContent(content, false);
            }
            mFileBackedStore.end(sessionType, content);
        } else {
            synchronized (mSyncObj) {
                updateSessionCountForContent(content, false);
                DLog.logf("MemStore.end() for content %s", content);

                // delete any remaining content associated with this session type and content
                release(sessionType.hashCode(), content.hashCode());

                try {
                    DLog.logf("MemStore.end() UsedSize/MaxSize: %d/%d",
                            mAllocator.getHeapUsedSizeInBytes(), mAllocator.getHeapAllocatedSizeInBytes());
                } catch (MediaException e) {
                    DLog.exceptionf(e, "unable to access memory stats");
                }

                // The map holds one entry per content with sessions, so this counts distinct
                // contents, not sessions; the identity map treats two equal but distinct
                // PlayableContent objects as separate entries.
                int activeSessionCount = mContentToSessionCountMap.size();
                if (activeSessionCount > 0) {
                    DLog.logf("MemStore.end() skipping heap release as %d active session/s exist.", activeSessionCount);
                    return;
                } else {
                    DLog.logf("MemStore.end() freeing heap as no active sessions exist.");
                }

                try {
                    mAllocator.end();
                } catch (MediaException e) {
                    throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR, e);
                } finally {
                    // Runs even when end() throws, so later calls take the file-store path instead
                    // of reaching handles from the freed heap.
                    mAllocationInfo.clear();
                    mMemoryAllocated = false;
                    mReadBufferPool = null;
                }
            }
        }
    }

    /**
     * In memory mode this is true only if a handle is recorded under the session type, content,
     * encode id and manifest keys.
     */
    @Override
    public boolean isManifestAvailable(final ContentSessionType sessionType,
                                       final File storagePath,
                                       final PlayableContent content,
                                       final String encodeId) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isManifestAvailable(sessionType, storagePath, content, encodeId);
        }
        // Lookups run under mSyncObj because end() clears AllocationInfo under the same lock.
        synchronized (mSyncObj) {
            return mAllocationInfo.contains(
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    MANIFEST_ENTITY_NAME.hashCode());
        }
    }

    /**
     * Returns a newly mapped view of the stored manifest, which the caller passes back to
     * releaseBuffer; throws ContentException when nothing is stored under those keys.
     */
    @Nonnull
    @Override
    public ByteBuffer loadManifest(final ContentSessionType sessionType,
                                   final File storagePath,
                                   final PlayableContent content,
                                   final String encodeId) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadManifest(sessionType, storagePath, content, encodeId);
        }
        synchronized (mSyncObj) {
            return getByteBuffer(
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    MANIFEST_ENTITY_NAME.hashCode());
        }
    }

    /**
     * In memory mode any manifest already stored under the same keys is freed before the new one
     * is allocated and copied in.
     */
    @Override
    public void storeManifest(final ContentSessionType sessionType,
                              final File storagePath,
                              final PlayableContent content,
                              final String encodeId,
                              final InputStream stream,
                              final int size) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeManifest(sessionType, storagePath, content, encodeId, stream, size);
        } else {
            storeStream(
                    stream,
                    size,
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    MANIFEST_ENTITY_NAME.hashCode());
        }
    }

    /**
     * Each context overload below unpacks the session type, storage path, content and encode id
     * and calls the matching explicit overload, which checks the mode again; the storage path is
     * unused in memory mode.
     */
    @Override
    public boolean isFragmentAvailable(final ContentSessionContext contentSessionContext,
                                       final SmoothStreamingURI smoothStreamingURI) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isFragmentAvailable(contentSessionContext, smoothStreamingURI);
        }
        return isFragmentAvailable(
                contentSessionContext.getSessionType(),
                contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(),
                contentSessionContext.getAudioVideoUrls().getEncodeId(),
                smoothStreamingURI);
    }

    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionContext contentSessionContext,
                                       final SmoothStreamingURI chunkIndexSmoothStreamingURI) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isAnyFragmentAvailable(contentSessionContext, chunkIndexSmoothStreamingURI);
        }
        return isAnyFragmentAvailable(
                contentSessionContext.getSessionType(),
                contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(),
                contentSessionContext.getAudioVideoUrls().getEncodeId(),
                chunkIndexSmoothStreamingURI);
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionContext contentSessionContext,
                                                      final SmoothStreamingURI smoothStreamingURI) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.getBestQualityAvailable(contentSessionContext, smoothStreamingURI);
        }
        return getBestQualityAvailable(
                contentSessionContext.getSessionType(),
                contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(),
                contentSessionContext.getAudioVideoUrls().getEncodeId(),
                smoothStreamingURI);
    }

    @Override
    public int getFragmentSize(final ContentSessionContext contentSessionContext,
                               final SmoothStreamingURI smoothStreamingURI) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.getFragmentSize(contentSessionContext, smoothStreamingURI);
        }
        return getFragmentSize(
                contentSessionContext.getSessionType(),
                contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(),
                contentSessionContext.getAudioVideoUrls().getEncodeId(),
                smoothStreamingURI);
    }

    @Nonnull
    @Override
    public ByteBuffer loadFragment(final ContentSessionContext contentSessionContext,
                                   final SmoothStreamingURI smoothStreamingURI) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadFragment(contentSessionContext, smoothStreamingURI);
        }
        return loadFragment(
                contentSessionContext.getSessionType(),
                contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(),
                contentSessionContext.getAudioVideoUrls().getEncodeId(),
                smoothStreamingURI);
    }

    /**
     * A no-op in both modes: nothing is forwarded to the file store, and buffers from the load
     * methods are unmapped through releaseBuffer instead.
     */
    @Override
    public void releaseFragmentReferences(final ContentSessionType sessionType,
                                          final File storagePath,
                                          final PlayableContent content,
                                          final String encodeId,
                                          final SmoothStreamingURI smoothStreamingURI) {
        // Memory based implementation manages the memory references; so we don't need to track the number
        // of times a reference to a fragment is taken.
        return;

    }

    @Override
    public void storeFragment(final ContentSessionContext contentSessionContext,
                              final SmoothStreamingURI smoothStreamingURI,
                              final InputStream stream,
                              final int streamLen,
                              final @Nullable String baseUrl) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeFragment(contentSessionContext, smoothStreamingURI, stream, streamLen, baseUrl);
        } else {
            storeFragment(
                    contentSessionContext.getSessionType(),
                    contentSessionContext.getStoragePath(),
                    contentSessionContext.getContent(),
                    contentSessionContext.getAudioVideoUrls().getEncodeId(),
                    smoothStreamingURI,
                    stream,
                    streamLen,
                    baseUrl);
        }
    }

    @Override
    public void validateAndStoreFragment(final ContentSessionContext contentSessionContext,
                                         final SmoothStreamingURI smoothStreamingURI,
                                         final InputStream stream,
                                         final int streamLen,
                                         final FragmentValidator fragmentValidator,
                                         final @Nullable String baseUrl) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.validateAndStoreFragment(contentSessionContext,
                    smoothStreamingURI,
                    stream,
                    streamLen,
                    fragmentValidator,
                    baseUrl);
        } else {
            validateAndStoreFragment(
                    contentSessionContext.getSessionType(),
                    contentSessionContext.getStoragePath(),
                    contentSessionContext.getContent(),
                    contentSessionContext.getAudioVideoUrls().getEncodeId(),
                    smoothStreamingURI,
                    stream,
                    streamLen,
                    fragmentValidator,
                    baseUrl);
        }
    }

    /**
     * Frees the fragment at every bitrate of this chunk, because the key path stops at the chunk
     * index.
     */
    @Override
    public void releaseFragment(final ContentSessionContext contentSessionContext,
                                final SmoothStreamingURI smoothStreamingURI) {
        if (!mMemoryAllocated) {
            mFileBackedStore.releaseFragment(contentSessionContext, smoothStreamingURI);
        } else {
            release(
                    contentSessionContext.getSessionType().hashCode(),
                    contentSessionContext.getContent().hashCode(),
                    contentSessionContext.getAudioVideoUrls().getEncodeId().hashCode(),
                    smoothStreamingURI.getStream().getIndex(),
                    getChunkIndex(smoothStreamingURI));
        }
    }

    /**
     * In memory mode an errored fragment is dropped like a released one, at all bitrates.
     */
    @Override
    public void deleteErroredFragment(final ContentSessionContext contentSessionContext,
                                      final SmoothStreamingURI smoothStreamingURI) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteErroredFragment(contentSessionContext, smoothStreamingURI);
        } else {
            releaseFragment(contentSessionContext, smoothStreamingURI);
        }
    }

    /**
     * In memory mode this goes through releaseContent, so it also counts one session of the
     * content as ended.
     */
    @Override
    public void deleteErroredContent(final ContentSessionType sessionType,
            final File storagePath, final PlayableContent content) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteErroredContent(sessionType, storagePath, content);
        } else {
            releaseContent(sessionType, storagePath, content);
        }
    }

    @Nonnull
    @Override
    public ByteBuffer loadStatFile(final ContentSessionContext contentSessionContext,
                                   final StreamIndex streamIndex) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadStatFile(contentSessionContext, streamIndex);
        }
        return loadStatFile(
                contentSessionContext.getSessionType(),
                contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(),
                contentSessionContext.getAudioVideoUrls().getEncodeId(),
                streamIndex);
    }

    @Override
    public boolean isStatFileAvailable(final ContentSessionContext contentSessionContext,
                                       final StreamIndex streamIndex) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isStatFileAvailable(contentSessionContext, streamIndex);
        }
        return isStatFileAvailable(
                contentSessionContext.getSessionType(),
                contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(),
                contentSessionContext.getAudioVideoUrls().getEncodeId(),
                streamIndex);
    }

    @Override
    public void storeStatFile(final ContentSessionContext contentSessionContext,
                              final StreamIndex streamIndex,
                              final InputStream stream,
                              final int size) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeStatFile(contentSessionContext, streamIndex, stream, size);
        } else {
            storeStatFile(
                    contentSessionContext.getSessionType(),
                    contentSessionContext.getStoragePath(),
                    contentSessionContext.getContent(),
                    contentSessionContext.getAudioVideoUrls().getEncodeId(),
                    streamIndex,
                    stream,
                    size);
        }
    }

    /**
     * Looks up the full six-key fragment path; a URI without a quality level is looked up at
     * bitrate 0.
     */
    @Override
    public boolean isFragmentAvailable(final ContentSessionType sessionType,
                                       final File storagePath,
                                       final PlayableContent content,
                                       final String encodeId,
                                       final SmoothStreamingURI smoothStreamingURI) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isFragmentAvailable(sessionType,
                    storagePath, content, encodeId, smoothStreamingURI);
        }
        synchronized (mSyncObj) {
            return  mAllocationInfo.contains(
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    smoothStreamingURI.getStream().getIndex(),
                    getChunkIndex(smoothStreamingURI),
                    getBitrate(smoothStreamingURI.getQualityLevel()));
        }
    }

    /**
     * getChildren on the five-key chunk path returns the stored bitrates, or null when nothing is
     * recorded there; any non-null result, even an empty set, counts as available.
     */
    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionType sessionType,
                                          final File storagePath,
                                          final PlayableContent content,
                                          final String encodeId,
                                          final SmoothStreamingURI chunkIndexSmoothStreamingURI) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isAnyFragmentAvailable(sessionType,
                    storagePath, content, encodeId, chunkIndexSmoothStreamingURI);
        }
        synchronized (mSyncObj) {
            return  mAllocationInfo.getChildren(
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    chunkIndexSmoothStreamingURI.getStream().getIndex(),
                    getChunkIndex(chunkIndexSmoothStreamingURI)) != null;
        }
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionType sessionType,
                                                      final File storagePath,
                                                      final PlayableContent content,
                                                      final String encodeId,
                                                      final SmoothStreamingURI smoothStreamingURI)  throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.getBestQualityAvailable(sessionType,
                    storagePath, content, encodeId, smoothStreamingURI);
        }
        synchronized (mSyncObj) {
            Set<Integer> children =  mAllocationInfo.getChildren(
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    smoothStreamingURI.getStream().getIndex(),
                    getChunkIndex(smoothStreamingURI));
            // Null means nothing is stored for this chunk, while an empty set leads to the
            // ContentException below.
            if (children == null) {
                return null;
            }
            // Picks the highest stored bitrate, so {300000, 1500000, 800000} gives 1500000, then
            // builds the URI for the stream's quality level at or below that bitrate for this
            // chunk.
            int maxBitrate = Integer.MIN_VALUE;
            for (Integer childBitrate : children) {
                maxBitrate = Math.max(childBitrate, maxBitrate);
            }

            if (maxBitrate == Integer.MIN_VALUE) {
                throw new ContentException("No available bitrates.");
            }
            // Uses the URI's own chunk index here, not the negated key used for init fragments.
            return smoothStreamingURI.getSmoothStreamingUriForQuality(smoothStreamingURI.getStream().getQualityLevelLessThanEqual(
                    smoothStreamingURI.getChunkIndex(),
                    maxBitrate));
        }
    }

    /**
     * Maps the stored fragment anew on each call, and the caller must hand it to releaseBuffer;
     * throws ContentException when no handle is stored for the key path.
     */
    @Nonnull
    @Override
    public ByteBuffer loadFragment(final ContentSessionType sessionType,
                                   final File storagePath,
                                   final PlayableContent content,
                                   final String encodeId,
                                   final SmoothStreamingURI smoothStreamingURI) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadFragment(sessionType, storagePath, content, encodeId, smoothStreamingURI);
        }
        synchronized (mSyncObj) {
            return getByteBuffer(
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    smoothStreamingURI.getStream().getIndex(),
                    getChunkIndex(smoothStreamingURI),
                    getBitrate(smoothStreamingURI.getQualityLevel()));
        }
    }

    @Override
    public int getFragmentSize(final ContentSessionType sessionType,
                               final File storagePath,
                               final PlayableContent content,
                               final String encodeId,
                               final SmoothStreamingURI smoothStreamingURI) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.getFragmentSize(sessionType, storagePath, content, encodeId, smoothStreamingURI);
        }
        synchronized (mSyncObj) {
            // The size is the mapped buffer's capacity, and the buffer is unmapped at once through
            // releaseBuffer. A missing fragment makes loadFragment throw, which is logged and
            // yields 0; the nested locks on mSyncObj are reentrant.
            int size = 0;
            try {
                ByteBuffer result = loadFragment(
                        sessionType, storagePath, content, encodeId, smoothStreamingURI);
                if (result != null) {
                    size = result.capacity();
                    releaseBuffer(sessionType, result);
                }
            } catch (ContentException e) {
                DLog.warnf("Failure trying to retrieve the fragment size. %s", e);
            }
            return size;
        }
    }

    /**
     * In memory mode the sufficient argument is not used; only the entry at this URI's own bitrate
     * is freed.
     */
    @Override
    public void deleteFragmentAtQuality(final ContentSessionType sessionType,
                                        final File storagePath,
                                        final PlayableContent content,
                                        final String encodeId,
                                        final Integer sufficient,
                                        final SmoothStreamingURI smoothStreamingURI) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteFragmentAtQuality(sessionType,
                    storagePath, content, encodeId, sufficient, smoothStreamingURI);
        } else {
            release(
                sessionType.hashCode(),
                content.hashCode(),
                encodeId.hashCode(),
                smoothStreamingURI.getStream().getIndex(),
                getChunkIndex(smoothStreamingURI),
                smoothStreamingURI.getQualityLevel().getBitrate());
        }
    }

    /**
     * The key path stops at the chunk index, so every bitrate of the chunk is freed.
     */
    @Override
    public void deleteFragmentAtAllQualities(final ContentSessionType sessionType,
                                             final File storagePath,
                                             final PlayableContent content,
                                             final String encodeId,
                                             final SmoothStreamingURI smoothStreamingURI) {
        if (!mMemoryAllocated) {
            mFileBackedStore.deleteFragmentAtAllQualities(sessionType, storagePath, content,
                    encodeId, smoothStreamingURI);
        } else {
            release(
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    smoothStreamingURI.getStream().getIndex(),
                    getChunkIndex(smoothStreamingURI));
        }
    }

    /**
     * Unmaps a buffer from loadManifest, loadFragment or loadStatFile; the native allocation stays
     * until release(). In memory mode a null buffer is ignored and unmapping errors are only
     * logged.
     */
    @Override
    public void releaseBuffer(final ContentSessionType sessionType,
            final ByteBuffer buffer) {
        if (!mMemoryAllocated) {
            mFileBackedStore.releaseBuffer(sessionType, buffer);
        } else if (buffer != null) {
            try {
                synchronized (mSyncObj) {
                    mAllocator.unmap(buffer);
                }
            } catch (MediaException e) {
                DLog.warnf("Failed to unmap byte buffer with %s", e);
            }
        }
    }

    /**
     * In memory mode storeStream frees any fragment already stored under the same six keys before
     * writing the new one; the base URL is not used.
     */
    @Override
    public void storeFragment(final ContentSessionType sessionType,
                              final File storagePath,
                              final PlayableContent content,
                              final String encodeId,
                              final SmoothStreamingURI smoothStreamingURI,
                              final InputStream stream,
                              final int streamLen,
                              final @Nullable String baseUrl) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeFragment(sessionType, storagePath, content, encodeId, smoothStreamingURI, stream, streamLen, baseUrl);
        } else {
            storeStream(
                    stream,
                    streamLen,
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    smoothStreamingURI.getStream().getIndex(),
                    getChunkIndex(smoothStreamingURI),
                    getBitrate(smoothStreamingURI.getQualityLevel()));
        }
    }

    /**
     * The staleness check lets a write for content whose sessions have all ended return without
     * allocating; storeAndValidateStream checks again because sessions can end once the lock is
     * released.
     */
    @Override
    public void validateAndStoreFragment(final ContentSessionType sessionType,
                                         final File storagePath,
                                         final PlayableContent content,
                                         final String encodeId,
                                         final SmoothStreamingURI smoothStreamingURI,
                                         final InputStream stream,
                                         final int streamLen,
                                         final FragmentValidator fragmentValidator,
                                         final @Nullable String baseUrl) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.validateAndStoreFragment(sessionType, storagePath, content, encodeId, smoothStreamingURI, stream, streamLen, fragmentValidator, baseUrl);
        } else {
            synchronized (mSyncObj) {
                if (!isContentActive(content)) {
                    DLog.warnf("MemStore. Skipping storeAndValidateStream of stale content %s", content.toString());
                    return;
                }
            }
            storeAndValidateStream(
                    stream,
                    streamLen,
                    smoothStreamingURI.isAudio(),
                    fragmentValidator,
                    content,
                    URLUtils.nullWhenMalformed(smoothStreamingURI.getAbsoluteUrl(baseUrl)),
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    smoothStreamingURI.getStream().getIndex(),
                    getChunkIndex(smoothStreamingURI),
                    getBitrate(smoothStreamingURI.getQualityLevel()));
        }
    }

    /**
     * Stat files are keyed by stream index and the stat-file entity hash, beneath the encode id.
     */
    @Nonnull
    @Override
    public ByteBuffer loadStatFile(final ContentSessionType sessionType,
                                   final File storagePath,
                                   final PlayableContent content,
                                   final String encodeId,
                                   final StreamIndex streamIndex) throws ContentException {
        if (!mMemoryAllocated) {
            return mFileBackedStore.loadStatFile(sessionType, storagePath, content, encodeId, streamIndex);
        }
        synchronized (mSyncObj) {
            return getByteBuffer(
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    streamIndex.getIndex(),
                    STATFILE_ENTITY_NAME.hashCode());
        }
    }

    @Override
    public boolean isStatFileAvailable(final ContentSessionType sessionType,
                                       final File storagePath,
                                       final PlayableContent content,
                                       final String encodeId,
                                       final StreamIndex streamIndex) {
        if (!mMemoryAllocated) {
            return mFileBackedStore.isStatFileAvailable(sessionType, storagePath, content, encodeId, streamIndex);
        }
        synchronized (mSyncObj) {
            return mAllocationInfo.contains(
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    streamIndex.getIndex(),
                    STATFILE_ENTITY_NAME.hashCode());
        }
    }

    /**
     * In memory mode this replaces any stat file already stored for this stream.
     */
    @Override
    public void storeStatFile(final ContentSessionType sessionType,
                              final File storagePath,
                              final PlayableContent content,
                              final String encodeId,
                              final StreamIndex streamIndex,
                              final InputStream stream,
                              final int streamLen) throws ContentException {
        if (!mMemoryAllocated) {
            mFileBackedStore.storeStatFile(sessionType, storagePath, content, encodeId, streamIndex, stream, streamLen);
        } else {
            storeStream(
                    stream,
                    streamLen,
                    sessionType.hashCode(),
                    content.hashCode(),
                    encodeId.hashCode(),
                    streamIndex.getIndex(),
                    STATFILE_ENTITY_NAME.hashCode());
        }
    }

    /**
     * Every init fragment shares one chunk index value, so its key uses the negated hash code of
     * the URI instead, turning a URI hash of 12345 into -12345; other fragments are keyed by their
     * chunk index as is.
     */
    private int getChunkIndex(final SmoothStreamingURI smoothStreamingURI) {
        return smoothStreamingURI.getChunkIndex() == SmoothStreamingURI.INIT_FRAGMENT_CHUNK_INDEX ? smoothStreamingURI.hashCode() * -1 : smoothStreamingURI.getChunkIndex();
    }

    /**
     * Frees every handle AllocationInfo removes for the key path, which with fewer keys covers
     * everything stored beneath it, and republishes the used and available heap sizes after each
     * free. A failed free is logged inside the callback rather than thrown.
     */
    private void release(@Nonnull final int... keys) {
        synchronized (mSyncObj) {
            mAllocationInfo.remove(new AllocationInfo.RemoveRunnable() {
                @Override
                public void run(long handle) {
                    try {
                        mAllocator.free(handle);
                        mDeviceResources.setNativeHeapUsedSizeInBytes(mAllocator.getHeapUsedSizeInBytes());
                        updateNativeAvailableSize();
                    } catch (MediaException e) {
                        DLog.errorf("Failed to free native allocation with: %s", e);
                    }
                }
            }, keys);
        }
    }

    /**
     * Overwrites the entry under keys: allocateByteBuffer frees the old one and records the new
     * handle, and the copy fills it. The buffer is unmapped afterwards even if the copy throws,
     * but only while the heap still exists.
     */
    private void storeStream(@Nonnull final InputStream stream, final int streamLen, @Nonnull final int... keys) throws ContentException {
        ByteBuffer buffer = allocateByteBuffer(streamLen, keys);

        try {
            copyStream(stream, buffer, streamLen);
        } finally {
            synchronized (mSyncObj) {
                try {
                    if (mMemoryAllocated) {
                        mAllocator.unmap(buffer);
                    }
                } catch (MediaException e) {
                    DLog.warnf("Failed to unmap byte buffer with %s", e);
                }
            }
        }
    }

    /**
     * Unlike storeStream it neither frees an existing entry under keys first nor records the
     * handle before the copy. The handle is recorded only in the finally block, and only while the
     * content still has a session; a failed validation then frees it again.
     */
    private void storeAndValidateStream(@Nonnull final InputStream stream, final int streamLen,
            final boolean audioFragment, @Nonnull final FragmentValidator fragmentValidator,
            @Nonnull final PlayableContent content, @Nullable final URL fragmentUrl,
            @Nonnull final int... keys) throws ContentException {

        ByteBuffer buffer = null;
        long handle = 0;

        synchronized (mSyncObj) {
            try {
                // A zero handle means allocation failed: buffer stays null and the check below
                // throws DISK_FULL when config makes native allocation failures fatal, otherwise
                // MEMORY_ACCESS_ERROR.
                handle = mAllocator.allocate(streamLen);
                if (handle != 0) {
                    buffer = mAllocator.map(handle);
                    mDeviceResources.setNativeHeapUsedSizeInBytes(mAllocator.getHeapUsedSizeInBytes());
                    updateNativeAvailableSize();
                }
            } catch (MediaException e) {
                throw new ContentException(ContentException.ContentError.UNKNOWN_ERROR, e, e.getUrl());
            }

            if (buffer == null) {
                if (mPlaybackConfig.shouldFatalOnNativeMemAllocFailures()) {
                    throw new ContentException(ContentException.ContentError.DISK_FULL,
                            "unable to allocate native buffer");
                } else {
                    throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR,
                            "unable to allocate native buffer");
                }
            }
        }
        boolean validationSucceeded = false;

        try {
            // The copy runs without holding mSyncObj; copyStream takes it only around each write
            // into the buffer.
            copyStream(stream, buffer, streamLen);

            synchronized (mSyncObj) {
                // Validation is skipped for content whose sessions ended during the copy;
                // validationSucceeded then stays false, and the finally block does nothing for
                // inactive content.
                if (isContentActive(content)) {
                    if (fragmentValidator.validate(buffer, audioFragment)) {
                        validationSucceeded = true;
                    } else {
                        // Carries the fragment URL, which is null if the URL was malformed.
                        throw new ContentException(ContentException.ContentError.CDN_ERROR,
                                "fragment failed validation!", null, fragmentUrl);
                    }
                }
            }

        } catch (ContentException e) {
            // Logged and rethrown unchanged; the finally block still records the allocation and
            // frees it when validation did not succeed.
            DLog.warnf("MemStore. content exception session %s, %s", content, e.getMessage());
            throw e;
        } finally {

            synchronized (mSyncObj) {
                if (isContentActive(content)) {
                    try {
                        // Recorded before the validation result is checked so that release(keys)
                        // below can find and free this handle.
                        mAllocationInfo.put(handle, keys);

                        if (mMemoryAllocated) {
                            mAllocator.unmap(buffer);
                        }

                        if (!validationSucceeded) {
                            DLog.warnf("MemStore. Failed to validate fragment, releasing native memory, %s", content);
                            release(keys);
                        }
                    } catch (MediaException e) {
                        DLog.warnf("Failed to unmap byte buffer with %s", e);
                    }
                } else {
                    DLog.warnf("MemStore. Skipping validate fragment for stale content %s", content);
                }
            }
        }
    }

    /**
     * Expects keys naming one entry: the old entry is freed first, then a block of streamLen bytes
     * is allocated, mapped and recorded, and the mapped buffer is returned for the caller to fill
     * and unmap.
     */
    @Nonnull
    private ByteBuffer allocateByteBuffer(int streamLen, @Nonnull final int... keys) throws ContentException {
        synchronized (mSyncObj) {
            // Freeing first keeps a re-store from leaving two handles for the same key path.
            release(keys);

            ByteBuffer buffer = null;
            long handle = 0;
            try {
                handle = mAllocator.allocate(streamLen);

                if (handle != 0) {
                    buffer = mAllocator.map(handle);
                    mDeviceResources.setNativeHeapUsedSizeInBytes(mAllocator.getHeapUsedSizeInBytes());
                    updateNativeAvailableSize();
                }
            } catch (MediaException e) {
                // Allocator failures here map to MEMORY_ACCESS_ERROR, while storeAndValidateStream
                // maps the same failure to UNKNOWN_ERROR.
                throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR, e, e.getUrl());
            }

            if (buffer == null) {
                if (mPlaybackConfig.shouldFatalOnNativeMemAllocFailures()) {
                    throw new ContentException(ContentException.ContentError.DISK_FULL,
                            "unable to allocate native buffer");
                } else {
                    throw new ContentException(ContentException.ContentError.MEMORY_ACCESS_ERROR,
                            "unable to allocate native buffer");
                }
            }

            // Recorded only after a successful map, so a failed allocation leaves no entry; the
            // old entry under these keys is already gone.
            mAllocationInfo.put(handle, keys);
            return buffer;
        }
    }

    /**
     * Callers hold mSyncObj. Each call maps the handle again, so every returned buffer needs its
     * own releaseBuffer; an unknown key path or a null mapping throws ContentException.
     */
    @Nonnull ByteBuffer getByteBuffer(@Nonnull final int... keys) throws ContentException {
        final long handle = mAllocationInfo.get(keys);
        if (handle == AllocationInfo.INVALID_HANDLE) {
            throw new ContentException("Handle to allocate memory is invalid");
        }
        try {
            final ByteBuffer byteBuffer = mAllocator.map(handle);
            if (byteBuffer == null) {
                throw new ContentException(
                        String.format("MemoryAllocater.map() JNI returned null, handle:%s", handle));
            }
            return byteBuffer;
        } catch (MediaException e) {
            throw new ContentException(
                    String.format("Failed to map the memory handle %s with %s", handle, e));
        }
    }

    /**
     * Reads at most streamLen bytes in chunks no larger than one pooled array, so a 300000-byte
     * fragment with 131072-byte arrays is read as 131072, 131072 and 37856 bytes, though a read
     * can return fewer. An early end of stream just stops the copy without an error.
     */
    private void copyStream(@Nonnull final InputStream stream, @Nonnull final ByteBuffer buffer, final int streamLen)
            throws ContentException {
        // Kept in a local so the array goes back to the same pool even if end() clears the field
        // during the copy.
        final ResourcePool<byte[]> readBufferPool = mReadBufferPool;
        byte[] readBuffer = readBufferPool.requestResource();
        try {
            // Writing starts at position 0.
            buffer.rewind();
            int streamPos = 0;
            int len = 0;
            while (streamPos < streamLen && (len = stream.read(readBuffer, 0, Math.min(readBuffer.length, streamLen - streamPos))) != -1) {
                synchronized (mSyncObj) {
                    // Stops without writing once end() has cleared the flag, since the heap behind
                    // the buffer may already be freed.
                    if (!mMemoryAllocated) {
                        break;
                    }
                    buffer.put(readBuffer, 0, len);
                }
                streamPos += len;
            }
        } catch (BufferOverflowException e) {
            // More data than the allocated buffer holds surfaces as DISK_ERROR, and a read failure
            // as NETWORK_ERROR.
            throw new ContentException(ContentException.ContentError.DISK_ERROR, e.getMessage());
        } catch (IOException e) {
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, e.getMessage());
        } finally {
            // Leaves the buffer at position 0 for the validator and later readers.
            buffer.rewind();
            readBufferPool.releaseResource(readBuffer);
        }
    }

    /**
     * A URI without a quality level is stored and looked up under bitrate 0.
     */
    private int getBitrate(final QualityLevel qualityLevel) {
        return qualityLevel != null ? qualityLevel.getBitrate() : 0;
    }

    /**
     * Publishes the allocator's current free bytes to DeviceResources; a failure is only logged.
     */
    private void updateNativeAvailableSize() {
        try {
            final int availableSizeInBytes = this.mAllocator.getAvailableSizeInBytes();
            this.mDeviceResources.setNativeHeapAvailableSizeInBytes(availableSizeInBytes);
        } catch (MediaException me) {
            DLog.warnf("Couldn't update heap available size: %s", me.getMessage());
        }
    }

    /**
     * Supplies the read arrays for copyStream, starting with BUFFER_POOL_INITIAL_CAPACITY of them,
     * with the provider making each new array.
     */
    private static class ReadBufferResourcePool extends SurgingResourcePool<byte[]> {
        /**
         * Each array holds 131072 bytes, the largest single read copyStream makes.
         */
        private static final int READ_BUFFER_SIZE_IN_BYTES = 128 * 1024;

        public ReadBufferResourcePool(final int initialCapacity) {
            super(initialCapacity, new Provider<byte[]>() {
                @Override
                public byte[] get() {
                    return new byte[READ_BUFFER_SIZE_IN_BYTES];
                }
            });
        }
    }

    /**
     * This method increments or updates the sessionCount tracking activeSessions for this single session of a Content.
     *
     * @param playableContent The {@link PlayableContent} which this session is transporting.
     * @param isSessionStart is to determine the start or the end of a Session.
     */
    private void updateSessionCountForContent(@Nonnull final PlayableContent playableContent,
            final boolean isSessionStart) {
        // Throws IllegalStateException unless the caller holds mSyncObj, because the identity map
        // is not thread-safe.
        Preconditions.checkState(Thread.holdsLock(mSyncObj));

        // Counts are kept per object identity. An end for content that was never begun is ignored,
        // and the entry is removed at one, so the map's size in end() counts only content with
        // live sessions.
        final Integer count = mContentToSessionCountMap.get(playableContent);
        if (isSessionStart) {
            if (null == count) {
                mContentToSessionCountMap.put(playableContent, 1);
            } else {
                mContentToSessionCountMap.put(playableContent, (count + 1));
            }
        } else {
            if (null != count) {
                if (count.equals(1)) {
                    // This is the last session for the content represented by "playableContent"
                    mContentToSessionCountMap.remove(playableContent);
                } else {
                    mContentToSessionCountMap.put(playableContent, (count - 1));
                }
            }
        }
    }

    /**
     * This method is to query if this content can be readable/writable or has any active sessions.
     *
     * @param playableContent The {@link PlayableContent} which this session is transporting.
     *
     * @return true, if this content is being actively worked upon.
     *         false, if the content has no active sessions.
     */
    private boolean isContentActive(@Nonnull final PlayableContent playableContent) {
        // Requires mSyncObj; content with no entry counts as inactive.
        Preconditions.checkState(Thread.holdsLock(mSyncObj));

        final Integer count = mContentToSessionCountMap.get(playableContent);
        return !(null == count || count <= 0);
    }
}
