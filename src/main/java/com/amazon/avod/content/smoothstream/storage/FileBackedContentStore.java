/*
 * Keeps smooth-streaming manifests, per-stream stats files and media fragments as files on disk.
 * Each content gets a directory tree: a root, then the content id (or an explicit storage path),
 * then optional audio track id and encode id levels, then a stream index level, a chunk id level
 * and a bitrate-named fragment file. initialize() runs on the executor: it builds the
 * per-session-type root paths, applies the in-memory mount, clears the streaming root and counts
 * down a one-shot latch. Every lock helper and deleteAllContent wait on that latch. Disk work then
 * runs under FileLockManager locks: one keyed by the content directory and, for fragments, a
 * second keyed by the chunk directory, always taken in that order and released in reverse.
 */
package com.amazon.avod.content.smoothstream.storage;

import android.content.Context;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.MediaComponentContentStore;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.FragmentValidator;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.fileio.DiskFullIOException;
import com.amazon.avod.fileio.DiskIOException;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.framework.memory.GrowableBuffer;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.media.framework.resources.SurgingBufferPool;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.media.framework.storage.FileLockManager;
import com.amazon.avod.media.framework.storage.InMemoryMountedFolder;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.URLUtils;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.io.Closeables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.locks.Lock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A disk-backed store for content.
 */
@Singleton
public class FileBackedContentStore implements MediaComponentContentStore {
    /**
     * internal constants.
     */
    private static final String FILE_EXTENSION = ".atv";
    /**
     * Name of the single manifest file kept in each content (or content plus encode id) directory.
     */
    private static final String MANIFEST_FILE_NAME = "manif" + FILE_EXTENSION;
    /**
     * Name of the stats file kept once per stream index directory, beside that stream's chunk
     * directories.
     */
    private static final String STATS_FILE_NAME = "stats" + FILE_EXTENSION;
    /**
     * Starting number of GrowableBuffers in the pool that validateAndStoreFragment borrows from
     * while a fragment is validated.
     */
    private static final int BUFFER_POOL_INITIAL_CAPACITY = 2;
    /**
     * Captures the digits just before the trailing ".atv" of a path; for a file named 1500000.atv
     * inside a chunk directory, group 1 is "1500000", which getBestQualityAvailable reads as a
     * bitrate.
     */
    private static final Pattern BITRATE_REGEX = Pattern.compile(String.format("(\\d+)\\%s$", FILE_EXTENSION));

    /**
     * Runs the background work queued by initialize(); no other method submits to it.
     */
    private final ExecutorService mExecutor;
    /**
     * Does all the file reads, writes, size lookups, directory listings and deletes; every path
     * handed to it is built by the build*Path helpers below.
     */
    private final DiskStorage mDiskStorage;
    private final FileSystem mFileSystem;
    private final SmoothStreamingPlaybackConfig mPlaybackConfig;
    /**
     * Folder that updateTmpfsMount mounts over the STREAMING root path when the playback config
     * enables the in-memory drive, and that finalize unmounts.
     */
    private final InMemoryMountedFolder mMountedFolder;
    /**
     * Pool of reusable GrowableBuffers, requested and released once per validateAndStoreFragment
     * call.
     */
    private final SurgingBufferPool mSurgingBufferPool;
    /**
     * Maps a fragment's chunk directory path to the direct buffer loadFragment returned for it.
     * Only CONTENT_CACHE loads are recorded, and only when the config flag is on. Every access
     * synchronizes on the map itself.
     */
    @Nonnull
    private final HashMap<String, ByteBuffer> mFragmentBufferMap;
    /**
     * Defines the folder names a particular content type associates with
     */
    private ImmutableMap<ContentSessionType, String> mPathMap;

    /**
     * Hands out read and write locks keyed by path strings: the content directory path, the chunk
     * directory path, and the bare child names used by internalDeleteAllContent.
     */
    private final FileLockManager mLockManager;
    /**
     * Indicating whether or not the optional data mount option was initialized.
     */
    private boolean mStoredIsInMemoryDriveEnabled = false;

    /**
     * Latch that is counted down after the {@link #initialize()} method is called in order to prevent concurrent usage
     * of this store before it's internal state is initialized.
     */
    private final CountDownLatch mInitializationLatch;


    /**
     * Production constructor: builds a fresh lock manager, disk storage, single-count latch,
     * mounted folder and empty buffer map, and uses the shared playback config instance.
     */
    @Inject
    public FileBackedContentStore(
            @Nonnull final Context context,
            @Nonnull final FileSystem fileSystem,
            @Nonnull final ExecutorService executor) {

        this(fileSystem,
             executor,
             new FileLockManager(),
             new DiskStorage(),
             new CountDownLatch(1),
             SmoothStreamingPlaybackConfig.INSTANCE,
             new InMemoryMountedFolder(context),
             new HashMap<String, ByteBuffer>());
    }

    /**
     * Package-private constructor that takes every collaborator directly, so a test can supply its
     * own lock manager, disk storage, latch, config, mounted folder and map.
     */
    FileBackedContentStore(
            @Nonnull final FileSystem fileSystem,
            @Nonnull final ExecutorService executor,
            @Nonnull final FileLockManager lockManager,
            @Nonnull final DiskStorage diskStorage,
            @Nonnull final CountDownLatch initializationLatch,
            @Nonnull final SmoothStreamingPlaybackConfig playbackConfig,
            @Nonnull final InMemoryMountedFolder mountedFolder,
            @Nonnull final HashMap<String, ByteBuffer> fragmentBufferMap) {

        mLockManager = lockManager;
        mExecutor = executor;
        mDiskStorage = diskStorage;
        mInitializationLatch = initializationLatch;
        mFileSystem = fileSystem;
        mPlaybackConfig = playbackConfig;
        mMountedFolder = mountedFolder;
        // The buffer pool is always created here rather than passed in, starting at
        // BUFFER_POOL_INITIAL_CAPACITY buffers.
        mSurgingBufferPool = new SurgingBufferPool(BUFFER_POOL_INITIAL_CAPACITY);
        // Only the map is null-checked; a null map fails right here with a NullPointerException
        // naming "fragmentBufferMap".
        mFragmentBufferMap = Preconditions.checkNotNull(fragmentBufferMap, "fragmentBufferMap");
    }

    /**
     * This method initializes the content store (builds the storage paths, mounts the in-memory folder, etc).
     * This is done in a background thread because IO is required, the content store
     * will see all operations delayed until such time as this method completes.
     *
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        // initialize() returns at once. Callers that reach waitForInitialization block until this
        // runnable reaches its countDown at the end.
        mExecutor.execute(new Runnable() { @Override public void run() {
            final ImmutableMap.Builder<ContentSessionType, String> pathMapBuilder = ImmutableMap.builder();

            // Builds one root path for each session type that can be used without an explicit
            // per-title storage path.
            for (final ContentSessionType contentSessionType : ContentSessionType.values()) {
                // Download types are left out of the map, so getImplicitFilePath's state check is
                // the only answer they get; getContentStorePath would also throw for DOWNLOAD.
                if (!contentSessionType.isDownload()) {
                    final String folderPath = getContentStorePath(contentSessionType, mFileSystem);
                    pathMapBuilder.put(contentSessionType, folderPath);
                }
            }

            // The ordering of the following two calls is designed to ensure that
            // any fatal exceptions can prevent the initial delete on the DISK.
            updateTmpfsMount();

            // mPathMap must be assigned before the delete below, because internalDeleteAllContent
            // reaches getImplicitFilePath, which reads this map.
            mPathMap = pathMapBuilder.build();
            // Uses the internal variant because the public deleteAllContent waits on the latch,
            // and this thread only counts it down on the next line, so waiting here would never
            // return. Passing null selects the implicit STREAMING root, whose children are all
            // removed.
            internalDeleteAllContent(ContentSessionType.STREAMING, null);
            // Counted down last. A CountDownLatch makes every write before countDown, including
            // mPathMap, visible to threads returning from await, even though mPathMap is not
            // volatile.
            mInitializationLatch.countDown();
        }});
    }

    @Override
    public void begin(PlayableContent content,
                      ContentSessionType contentSessionType,
                      ContentManagementEventBus eventBus,
                      @Nullable ContentSessionContext newContext) {
        // Re-applies the in-memory mount setting at the start of each session, so a config change
        // takes effect on the next begin; this path does not wait for initialization.
        updateTmpfsMount();
    }

    /**
     * Serves as a code hygiene catch at GC, any mounted folder, if any, should be removed.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            // Any exception from unmounting is swallowed so that finalization goes on.
            mMountedFolder.unmount();
        } catch (final Exception exception) {
            // Unmount failures are ignored here.
        } finally {
            // Runs from the finally block, so the superclass finalizer is called whatever happens
            // in the unmount.
            super.finalize();
        }
    }

    /**
     * Returns the root path of the content store for the given session type.
     *
     * @return The base path to be used for content store lookup.
     */
    private String getContentStorePath(final ContentSessionType contentType, final FileSystem filesystem) {
        // Chosen per session type below and then joined with the type's data partition name.
        final String generalRootPath;

        switch (contentType) {
        case CONTENT_CACHE:
        case LIVE_CACHE:
            // Both cache types live under the global shared file directory rather than the app's
            // own files directory.
            generalRootPath = filesystem.getGlobalSharedFileDir().getAbsolutePath();
            break;
        case DOWNLOAD:
        case PROGRESSIVE_PLAYBACK:
            // These types only work with an explicit storage path supplied by the caller, so
            // asking for an implicit root is rejected with UnsupportedOperationException.
            throw new UnsupportedOperationException(String.format("Implicit shared file dir not supported for %s, explicit file dir must be specified", contentType));
        case STREAMING:
            generalRootPath = filesystem.getFilesDir().getAbsolutePath();
            break;
        default:
            // Any other type is logged as an error and falls back to the same files directory that
            // STREAMING uses.
            DLog.errorf("Unexpected ContentSessionType %s, returning generalRootPath", contentType);
            generalRootPath = filesystem.getFilesDir().getAbsolutePath();
            break;
        }

        // For example, a files directory of /x and a data partition of p give /x/p as the
        // STREAMING root.
        return generalRootPath + File.separator + contentType.getDataPartition();
    }

    /**
     * Appends the base path under which all of the content's data is written.
     */
    private void appendContentPath(final ContentSessionType contentSessionType, final File storagePath, final PlayableContent content, final String encodeId, final StringBuilder sb) {
        // An explicit path is used exactly as given, with no content id appended. The implicit
        // root, by contrast, is followed by the content's unique identifier, so one root can hold
        // many titles.
        if (storagePath != null) {
            sb.append(storagePath.getAbsolutePath());
        } else {
            sb.append(getImplicitFilePath(contentSessionType)).append(File.separator).append(content.getUniqueIdentifier());
        }

        // When the content carries an audio track id, it adds a directory level, keeping each
        // audio track's data apart under the same content.
        final Optional<String> audioTrackId = content.getAudioTrackId();
        if (audioTrackId.isPresent()) {
            sb.append(File.separator).append(audioTrackId.get());
        }
        // A null encode id stops the path at the content (or audio track) level; the lock helpers
        // and releaseContent pass null, so their key and delete target cover every encode below
        // it.
        if (encodeId != null) {
            sb.append(File.separator).append(encodeId);
        }
    }

    private void appendStreamPath(final StreamIndex streamIndex, final StringBuilder sb) {
        // One directory per stream index, e.g. ".../2" for stream index 2.
        sb.append(File.separator).append(streamIndex.getIndex());
    }

    private void appendChunkPath(final SmoothStreamingURI cdnRequestUri, final StringBuilder sb) {
        // The init fragment has no real chunk index, so the negated hash code of its URI names its
        // directory instead. A URI hashing to 12345 is stored under "-12345", while chunk 17 is
        // stored under "17".
        final int chunkId = cdnRequestUri.getChunkIndex() == SmoothStreamingURI.INIT_FRAGMENT_CHUNK_INDEX ? cdnRequestUri.hashCode() * -1 : cdnRequestUri.getChunkIndex();
        sb.append(File.separator).append(chunkId);
    }

    private String buildContentPath(final ContentSessionType contentSessionType, final File explicitStoragePath, final PlayableContent content, final String encodeId) {
        final StringBuilder sb = new StringBuilder();
        appendContentPath(contentSessionType, explicitStoragePath, content, encodeId, sb);
        return sb.toString();
    }

    /**
     * Path of the manifest file, placed directly in the content or encode directory.
     */
    private String buildManifestPath(final ContentSessionType contentSessionType, final File explicitStoragePath, final PlayableContent content, final String encodeId) {
        final StringBuilder sb = new StringBuilder();
        appendContentPath(contentSessionType, explicitStoragePath, content, encodeId, sb);
        sb.append(File.separator).append(MANIFEST_FILE_NAME);
        return sb.toString();
    }

    /**
     * Path of the chunk directory that holds one file per stored bitrate of a fragment; it also
     * serves as the key for the fragment lock and the buffer map.
     */
    private String buildFragmentDirectoryPath(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content, final String encodeId, final SmoothStreamingURI cdnRequestUri) {
        final StringBuilder sb = new StringBuilder();
        appendContentPath(contentSessionType, explicitStorageRootPath, content, encodeId, sb);
        appendStreamPath(cdnRequestUri.getStream(), sb);
        appendChunkPath(cdnRequestUri, sb);
        return sb.toString();
    }

    /**
     * Full file path for one fragment at one quality, e.g.
     * root/contentId/encodeId/2/17/1500000.atv for stream 2, chunk 17 at 1500000 bits per second.
     */
    private String buildFragmentPath(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content, final String encodeId, final SmoothStreamingURI cdnRequestUri) {
        final StringBuilder sb = new StringBuilder();
        appendContentPath(contentSessionType, explicitStorageRootPath, content, encodeId, sb);
        appendStreamPath(cdnRequestUri.getStream(), sb);
        appendChunkPath(cdnRequestUri, sb);
        // The file name is the quality level's bitrate; a null quality level gives 0, so the file
        // is named 0.atv.
        sb.append(File.separator).append(getBitrate(cdnRequestUri.getQualityLevel())).append(FILE_EXTENSION);
        return sb.toString();
    }

    /**
     * Path of the stats file inside the stream index directory.
     */
    private String buildStatsFilePath(final ContentSessionType contentSessionType, final File explicitStoragePath, final PlayableContent content, final String encodeId, final StreamIndex streamIndex) {
        final StringBuilder sb = new StringBuilder();
        appendContentPath(contentSessionType, explicitStoragePath, content, encodeId, sb);
        appendStreamPath(streamIndex, sb);
        sb.append(File.separator).append(STATS_FILE_NAME);
        return sb.toString();
    }

    @Override
    public boolean isManifestAvailable(final ContentSessionType contentSessionType, final File explicitStoragePath, final PlayableContent content, final String encodeId) {
        // A read lock on the content directory is enough, since this call only checks whether the
        // file exists.
        final Lock lock = acquireReadLock(contentSessionType, explicitStoragePath, content);
        try {
            return mDiskStorage.contains(buildManifestPath(contentSessionType, explicitStoragePath, content, encodeId));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public ByteBuffer loadManifest(final ContentSessionType contentSessionType, final File explicitStoragePath, final PlayableContent content, final String encodeId) throws ContentException {
        final Lock lock = acquireReadLock(contentSessionType, explicitStoragePath, content);
        try {
            // Reads the whole manifest into a byte array and wraps it in a heap buffer; read
            // failures become DISK_ERROR.
            return ByteBuffer.wrap(mDiskStorage.getByteArray(buildManifestPath(contentSessionType, explicitStoragePath, content, encodeId)));
        } catch (final DiskIOException diskIOException) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, diskIOException.getMessage(), diskIOException);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void storeManifest(final ContentSessionType contentSessionType, final File explicitStoragePath, final PlayableContent content, final String encodeId, final InputStream streamForManifestStorage, final int streamSize)
            throws ContentException {
        // Manifest writes take the content write lock, which waits for every reader and fragment
        // writer of that content and blocks new ones until done.
        final Lock lock = acquireWriteLock(contentSessionType, explicitStoragePath, content);
        try {
            mDiskStorage.putInputStream(buildManifestPath(contentSessionType, explicitStoragePath, content, encodeId), streamForManifestStorage, streamSize);
        } catch (final DiskFullIOException diskFullIOException) {
            // A full disk is reported as DISK_FULL, separately from other disk failures, so
            // callers can tell the two apart.
            throw new ContentException(ContentException.ContentError.DISK_FULL, diskFullIOException.getMessage(), diskFullIOException);
        } catch (final DiskIOException diskIOException) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, diskIOException.getMessage(), diskIOException);
        } catch (final IOException ioException) {
            // Any other IOException raised while storing is reported as NETWORK_ERROR.
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, ioException.getMessage(), ioException);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isFragmentAvailable(final ContentSessionContext contentSessionContext, final SmoothStreamingURI cdnRequestUri) {
        final ContentSessionType contentSessionType = contentSessionContext.getSessionType();
        final File explicitStorageRootPath = contentSessionContext.getStoragePath();
        final PlayableContent playableContent = contentSessionContext.getContent();
        final String encodeId = contentSessionContext.getAudioVideoUrls().getEncodeId();

        // Unpacks the session type, storage path, content and encode id from the session context
        // and delegates to the explicit-argument overload; the other context overloads below
        // follow the same pattern.
        return isFragmentAvailable(contentSessionType, explicitStorageRootPath, playableContent, encodeId, cdnRequestUri);
    }

    @Override
    public boolean isFragmentAvailable(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content, final String encodeId, final SmoothStreamingURI cdnRequestUri) {
        // Content lock first, then fragment lock, the same order used by every fragment method
        // here, so two such calls never hold them in opposite orders.
        final Lock contentLock = acquireReadLock(contentSessionType, explicitStorageRootPath, content);
        final Lock fragmentLock = acquireFragmentReadLock(contentSessionType, explicitStorageRootPath, content, encodeId, cdnRequestUri);
        try {
            // True only if the file for this exact bitrate exists, not just any bitrate of the
            // chunk.
            return mDiskStorage.contains(buildFragmentPath(contentSessionType, explicitStorageRootPath, content, encodeId, cdnRequestUri));
        } finally {
            fragmentLock.unlock();
            contentLock.unlock();
        }
    }

    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionContext contentSessionContext, final SmoothStreamingURI cdnRequestUri) {
        final ContentSessionType contentSessionType = contentSessionContext.getSessionType();
        final File explicitStorageRootPath = contentSessionContext.getStoragePath();
        final PlayableContent playableContent = contentSessionContext.getContent();
        final String encodeId = contentSessionContext.getAudioVideoUrls().getEncodeId();

        return isAnyFragmentAvailable(contentSessionType, explicitStorageRootPath, playableContent, encodeId, cdnRequestUri);
    }

    @Override
    public boolean isAnyFragmentAvailable(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content, final String encodeId, final SmoothStreamingURI cdnRequestUri) {
        final Lock contentLock = acquireReadLock(contentSessionType, explicitStorageRootPath, content);
        final Lock fragmentLock = acquireFragmentReadLock(contentSessionType, explicitStorageRootPath, content, encodeId, cdnRequestUri);
        try {
            // True when the chunk directory has at least one child, i.e. the chunk is stored at
            // some bitrate, whatever quality the URI asks for.
            return !mDiskStorage.getChildrenOf(buildFragmentDirectoryPath(contentSessionType, explicitStorageRootPath, content, encodeId, cdnRequestUri)).isEmpty();
        } finally {
            fragmentLock.unlock();
            contentLock.unlock();
        }
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionContext contentSessionContext, final SmoothStreamingURI cdnRequestUri) throws ContentException {
        final ContentSessionType contentSessionType = contentSessionContext.getSessionType();
        final File explicitStorageRootPath = contentSessionContext.getStoragePath();
        final PlayableContent playableContent = contentSessionContext.getContent();
        final String encodeId = contentSessionContext.getAudioVideoUrls().getEncodeId();

        return getBestQualityAvailable(contentSessionType, explicitStorageRootPath, playableContent, encodeId, cdnRequestUri);
    }

    @Override
    public SmoothStreamingURI getBestQualityAvailable(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content, final String encodeId, final SmoothStreamingURI cdnRequestUri) throws ContentException {
        final Lock contentLock = acquireReadLock(contentSessionType, explicitStorageRootPath, content);
        final Lock fragmentLock = acquireFragmentReadLock(contentSessionType, explicitStorageRootPath, content, encodeId, cdnRequestUri);
        try {
            // Sentinel meaning no bitrate file has been seen yet; any parsed bitrate replaces it
            // through Math.max.
            int bestQuality = Integer.MIN_VALUE;

            for (final File fragment : mDiskStorage.getChildrenOf(buildFragmentDirectoryPath(contentSessionType, explicitStorageRootPath, content, encodeId, cdnRequestUri))) {
                final String fileString = fragment.getAbsolutePath();
                final Matcher matcher = BITRATE_REGEX.matcher(fileString);
                // Only file names ending in digits plus ".atv" count; anything else in the chunk
                // directory is logged and skipped.
                if (matcher.find()) {
                    bestQuality = Math.max(Integer.parseInt(matcher.group(1)), bestQuality);
                } else {
                    DLog.warnf("A file was returned that was not a fragment.");
                }
            }

            // These should generally not happen
            if (bestQuality == Integer.MIN_VALUE) {
                // Thrown when the chunk directory is empty, missing, or holds no bitrate-named
                // file.
                throw new ContentException("No available bitrates.");
            }

            // With files 800000.atv and 1500000.atv stored, bestQuality is 1500000. The stream is
            // then asked for its quality level at this chunk whose bitrate is at most that value,
            // and the URI is rebuilt for that level.
            final QualityLevel qualityLevel = cdnRequestUri.getStream().getQualityLevelLessThanEqual(cdnRequestUri.getChunkIndex(), bestQuality);

            return cdnRequestUri.getSmoothStreamingUriForQuality(qualityLevel);
        } finally {
            fragmentLock.unlock();
            contentLock.unlock();
        }
    }

    @Override
    public int getFragmentSize(final ContentSessionContext contentSessionContext,
            final SmoothStreamingURI cdnRequestUri) {
        return getFragmentSize(contentSessionContext.getSessionType(),
                contentSessionContext.getStoragePath(),
                contentSessionContext.getContent(),
                contentSessionContext.getAudioVideoUrls().getEncodeId(),
                cdnRequestUri);
    }

    @Override
    public int getFragmentSize(final ContentSessionType contentSessionType,
            final File explicitStorageRootPath, final PlayableContent content,
            final String encodeId, final SmoothStreamingURI cdnRequestUri) {
        final Lock contentLock = acquireReadLock(contentSessionType, explicitStorageRootPath, content);
        final Lock fragmentLock = acquireFragmentReadLock(contentSessionType, explicitStorageRootPath, content, encodeId, cdnRequestUri);
        try {
            // Size in bytes of the file at the URI's own bitrate.
            return mDiskStorage.getSizeOf(buildFragmentPath(contentSessionType,
                    explicitStorageRootPath,
                    content,
                    encodeId,
                    cdnRequestUri));
        } catch (DiskIOException e) {
            // A failed size lookup is reported as a size of 0 instead of an exception.
            return 0;
        } finally {
            fragmentLock.unlock();
            contentLock.unlock();
        }
    }

    @Override
    public ByteBuffer loadFragment(final ContentSessionContext contentSessionContext, final SmoothStreamingURI cdnRequestUri) throws ContentException {
        final ContentSessionType contentSessionType = contentSessionContext.getSessionType();
        final File explicitStorageRootPath = contentSessionContext.getStoragePath();
        final PlayableContent playableContent = contentSessionContext.getContent();
        final String encodeId = contentSessionContext.getAudioVideoUrls().getEncodeId();

        return loadFragment(contentSessionType, explicitStorageRootPath, playableContent, encodeId, cdnRequestUri);
    }

    @Override
    public ByteBuffer loadFragment(final ContentSessionType contentSessionType, final File explicitStoragePath, final PlayableContent content, final String encodeId, final SmoothStreamingURI cdnRequestUri) throws ContentException {
        final Lock contentLock = acquireReadLock(contentSessionType, explicitStoragePath, content);
        final Lock fragmentLock = acquireFragmentReadLock(contentSessionType, explicitStoragePath, content, encodeId, cdnRequestUri);
        try {
            // Calls the public getFragmentSize, which takes the same content and fragment read
            // locks again while this method still holds them.
            final int fragmentSize = getFragmentSize(contentSessionType,
                    explicitStoragePath, content, encodeId, cdnRequestUri);

            // A direct buffer of exactly the file's size, so a full read fills it completely.
            final ByteBuffer fragmentByteBuffer = ByteBuffer.allocateDirect(fragmentSize);
            final int copied = mDiskStorage.loadToBuffer(buildFragmentPath(contentSessionType, explicitStoragePath, content, encodeId, cdnRequestUri), fragmentByteBuffer);

            // A short read is treated as a disk error, not returned as a partly filled buffer.
            if (copied != fragmentSize) {
                throw new ContentException(ContentException.ContentError.DISK_ERROR,
                        String.format(Locale.US,
                                "Could not copy entire fragment to buffer, fragment size: %d, bytes copied to buffer: %d",
                                fragmentSize,
                                copied));
            }

            // Deleted after we process the frag.
            if (mPlaybackConfig.getIsFilebackedContentStoreMapNeeded()) {
                // Only CONTENT_CACHE loads are kept in the map. The entry stays until
                // releaseFragmentReferences removes it, or until releaseContent of a streaming
                // session clears the whole map.
                if (contentSessionType == ContentSessionType.CONTENT_CACHE) {
                    synchronized (mFragmentBufferMap) {
                        // Keyed by the chunk directory, not the bitrate file, so loading another
                        // bitrate of the same chunk replaces the earlier entry.
                        mFragmentBufferMap.put(buildFragmentDirectoryPath(contentSessionType, explicitStoragePath, content, encodeId, cdnRequestUri), fragmentByteBuffer);
                    }
                }
            }

            return fragmentByteBuffer;
        } catch (final DiskIOException diskIOException) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, diskIOException.getMessage(), diskIOException);
        } finally {
            fragmentLock.unlock();
            contentLock.unlock();
        }
    }

    @Override
    public void storeFragment(final ContentSessionContext contentSessionContext, final SmoothStreamingURI cdnRequestUri, final InputStream streamFromCdnForContentStorage, final int streamSize, @Nullable final String baseUrl)
            throws ContentException {

        final ContentSessionType contentSessionType = contentSessionContext.getSessionType();
        final File explicitStorageRootPath = contentSessionContext.getStoragePath();
        final PlayableContent playableContent = contentSessionContext.getContent();
        final String encodeId = contentSessionContext.getAudioVideoUrls().getEncodeId();

        storeFragment(contentSessionType, explicitStorageRootPath, playableContent, encodeId, cdnRequestUri, streamFromCdnForContentStorage, streamSize, baseUrl);
    }

    @Override
    public void storeFragment(final ContentSessionType contentSessionType, final File explicitStoragePath, final PlayableContent content, final String encodeId, final SmoothStreamingURI cdnRequestUri, final InputStream streamFromCdnForContentStorage, final int streamSize, @Nullable final String baseUrl) throws ContentException {
        // Only a read lock on the content, so several fragments of one content can be written at
        // once. The chunk's write lock below keeps two writers of the same chunk apart, and
        // releaseContent's content write lock waits for all of them.
        final Lock contentLock = acquireReadLock(contentSessionType, explicitStoragePath, content);
        final Lock fragmentLock = acquireFragmentWriteLock(contentSessionType, explicitStoragePath, content, encodeId, cdnRequestUri);
        try {
            // Writes streamSize bytes from the stream to the file named after the URI's bitrate.
            mDiskStorage.putInputStream(buildFragmentPath(contentSessionType, explicitStoragePath, content, encodeId, cdnRequestUri), streamFromCdnForContentStorage, streamSize);
        } catch (final DiskFullIOException diskFullIOException) {
            throw new ContentException(ContentException.ContentError.DISK_FULL, diskFullIOException.getMessage(), diskFullIOException);
        } catch (final DiskIOException diskIOException) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, diskIOException.getMessage(), diskIOException);
        } catch (final IOException ioException) {
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, ioException.getMessage(), ioException);
        } finally {
            fragmentLock.unlock();
            contentLock.unlock();
        }
    }

    @Override
    public void validateAndStoreFragment(final ContentSessionContext contentSessionContext,
                                         final SmoothStreamingURI cdnRequestUri,
                                         final InputStream streamFromCdnForContentStorage,
                                         final int streamSize,
                                         final FragmentValidator fragmentValidator,
                                         @Nullable final String baseUrl) throws ContentException {

        final ContentSessionType contentSessionType = contentSessionContext.getSessionType();
        final File explicitStorageRootPath = contentSessionContext.getStoragePath();
        final PlayableContent playableContent = contentSessionContext.getContent();
        final String encodeId = contentSessionContext.getAudioVideoUrls().getEncodeId();

        validateAndStoreFragment(contentSessionType, explicitStorageRootPath, playableContent, encodeId, cdnRequestUri,
                streamFromCdnForContentStorage, streamSize, fragmentValidator, baseUrl);
    }

    @Override
    public void validateAndStoreFragment(final ContentSessionType contentSessionType, final File explicitStoragePath, final PlayableContent content, final String encodeId, final SmoothStreamingURI cdnRequestUri, final InputStream streamFromCdnForContentStorage, final int streamSize, final FragmentValidator fragmentValidator, @Nullable final String baseUrl) throws ContentException {
        // Borrowed buffer handed to the validator; it goes back to the pool in the finally block
        // whether validation and storing succeed or throw.
        final GrowableBuffer growableBuffer = mSurgingBufferPool.requestResource();
        InputStream validatedStream = null;
        try {
            // The validator wraps the CDN stream. It gets the audio flag, the pooled buffer and
            // the fragment's absolute URL, with the URL replaced by null when the base URL and URI
            // do not form a valid URL.
            validatedStream = fragmentValidator.openValidatedStream(streamFromCdnForContentStorage, streamSize, cdnRequestUri.isAudio(), growableBuffer,
                    URLUtils.nullWhenMalformed(cdnRequestUri.getAbsoluteUrl(baseUrl)));
            // Stores what is read through the validated stream, under the same locks and error
            // mapping as a plain storeFragment, with the same declared size.
            storeFragment(contentSessionType, explicitStoragePath, content, encodeId, cdnRequestUri, validatedStream, streamSize, baseUrl);
        } finally {
            mSurgingBufferPool.releaseResource(growableBuffer);
            // Guava's closeQuietly accepts null, so this is harmless when openValidatedStream
            // threw before assigning the stream.
            Closeables.closeQuietly(validatedStream);
        }
    }

    @Override
    public void deleteErroredFragment(final ContentSessionContext contentSessionContext, final SmoothStreamingURI cdnRequestUri) {
        final ContentSessionType contentSessionType = contentSessionContext.getSessionType();
        final File explicitStorageRootPath = contentSessionContext.getStoragePath();
        final PlayableContent playableContent = contentSessionContext.getContent();
        final String encodeId = contentSessionContext.getAudioVideoUrls().getEncodeId();

        // Removes the chunk directory, i.e. every stored bitrate of this fragment, not only the
        // one named in the URI.
        deleteFragmentAtAllQualities(contentSessionType, explicitStorageRootPath, playableContent, encodeId, cdnRequestUri);
    }

    @Override
    public void releaseFragment(final ContentSessionContext contentSessionContext, final SmoothStreamingURI cdnRequestUri) {
        final ContentSessionType contentSessionType = contentSessionContext.getSessionType();
        final File explicitStorageRootPath = contentSessionContext.getStoragePath();
        final PlayableContent playableContent = contentSessionContext.getContent();
        final String encodeId = contentSessionContext.getAudioVideoUrls().getEncodeId();

        // Deletes the chunk's files first, then drops any buffer the map still holds for the same
        // chunk directory.
        deleteFragmentAtAllQualities(contentSessionType, explicitStorageRootPath, playableContent, encodeId, cdnRequestUri);

        // Drop the cached buffer reference for this fragment.
        releaseFragmentReferences(contentSessionType, explicitStorageRootPath, playableContent, encodeId, cdnRequestUri);
    }

    @Override
    public void releaseFragmentReferences(ContentSessionType contentSessionType, File explicitStoragePath, PlayableContent content, String encodeId, SmoothStreamingURI cdnRequestUri) {
        // With the config flag off, the map is never filled, so there is nothing to remove.
        if (mPlaybackConfig.getIsFilebackedContentStoreMapNeeded()) {
            synchronized (mFragmentBufferMap) {
                // Uses the same chunk-directory key that loadFragment stored under; a missing key
                // is a no-op.
                mFragmentBufferMap.remove(buildFragmentDirectoryPath(contentSessionType, explicitStoragePath, content, encodeId, cdnRequestUri));
            }
        }
    }

    @Override
    public void deleteFragmentAtQuality(final ContentSessionType contentSessionType, final File explicitStoragePath, final PlayableContent content, final String encodeId, final Integer mediaType, final SmoothStreamingURI cdnRequestUri) {
    }

    @Override
    public void deleteFragmentAtAllQualities(final ContentSessionType contentSessionType, final File explicitStoragePath, final PlayableContent content, final String encodeId, final SmoothStreamingURI cdnRequestUri) {
        final Lock contentLock = acquireReadLock(contentSessionType, explicitStoragePath, content);
        final Lock fragmentLock = acquireFragmentWriteLock(contentSessionType, explicitStoragePath, content, encodeId, cdnRequestUri);
        try {
            // Deletes the whole chunk directory under the fragment write lock, so no reader of
            // this chunk sees a half-deleted directory.
            mDiskStorage.delete(buildFragmentDirectoryPath(contentSessionType, explicitStoragePath, content, encodeId, cdnRequestUri));
        } catch (final DiskIOException exception) {
            // Delete failures are logged and not rethrown, so callers of release and
            // errored-fragment cleanup carry on.
            DLog.warnf("Deletion of fragment %s for content %s failed with exception %s (this is unexpected but non-fatal)", cdnRequestUri, content, exception);
        } finally {
            fragmentLock.unlock();
            contentLock.unlock();
        }
    }

    @Override
    public ByteBuffer loadStatFile(final ContentSessionContext contentSessionContext, final StreamIndex streamIndex) throws ContentException {
        final ContentSessionType contentSessionType = contentSessionContext.getSessionType();
        final File explicitStorageRootPath = contentSessionContext.getStoragePath();
        final PlayableContent playableContent = contentSessionContext.getContent();
        final String encodeId = contentSessionContext.getAudioVideoUrls().getEncodeId();

        return loadStatFile(contentSessionType, explicitStorageRootPath, playableContent, encodeId, streamIndex);
    }

    @Override
    public ByteBuffer loadStatFile(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content, final String encodeId, final StreamIndex streamIndex) throws ContentException {
        final Lock lock = acquireReadLock(contentSessionType, explicitStorageRootPath, content);
        try {
            // Reads the whole stats file into a heap buffer; read failures become DISK_ERROR.
            return ByteBuffer.wrap(mDiskStorage.getByteArray(buildStatsFilePath(contentSessionType, explicitStorageRootPath, content, encodeId, streamIndex)));
        } catch (final DiskIOException diskIOException) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, diskIOException.getMessage(), diskIOException);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isStatFileAvailable(final ContentSessionContext contentSessionContext, final StreamIndex streamIndex) {
        // Delegates with the context's session type, storage path, content and encode id.
        return isStatFileAvailable(contentSessionContext.getSessionType(), contentSessionContext.getStoragePath(), contentSessionContext.getContent(), contentSessionContext.getAudioVideoUrls().getEncodeId(), streamIndex);
    }

    @Override
    public boolean isStatFileAvailable(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content, final String encodeId, final StreamIndex streamIndex) {
        final Lock lock = acquireReadLock(contentSessionType, explicitStorageRootPath, content);
        try {
            return mDiskStorage.contains(buildStatsFilePath(contentSessionType, explicitStorageRootPath, content, encodeId, streamIndex));
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void storeStatFile(final ContentSessionContext contentSessionContext, final StreamIndex streamIndex, final InputStream response, final int size) throws ContentException {
        final ContentSessionType contentSessionType = contentSessionContext.getSessionType();
        final File explicitStorageRootPath = contentSessionContext.getStoragePath();
        final PlayableContent playableContent = contentSessionContext.getContent();
        final String encodeId = contentSessionContext.getAudioVideoUrls().getEncodeId();

        storeStatFile(contentSessionType, explicitStorageRootPath, playableContent, encodeId, streamIndex, response, size);
    }

    @Override
    public void storeStatFile(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content, final String encodeId, final StreamIndex streamIndex, final InputStream response, final int size) throws ContentException {
        // Unlike fragments, stats writes take the content write lock, so they exclude all other
        // access to this content while writing.
        final Lock lock = acquireWriteLock(contentSessionType, explicitStorageRootPath, content);
        try {
            mDiskStorage.putInputStream(buildStatsFilePath(contentSessionType, explicitStorageRootPath, content, encodeId, streamIndex), response, size);
        } catch (final DiskFullIOException diskFullIOException) {
            throw new ContentException(ContentException.ContentError.DISK_FULL, diskFullIOException.getMessage(), diskFullIOException);
        } catch (final DiskIOException diskIOException) {
            throw new ContentException(ContentException.ContentError.DISK_ERROR, diskIOException.getMessage(), diskIOException);
        } catch (final IOException ioException) {
            throw new ContentException(ContentException.ContentError.NETWORK_ERROR, ioException.getMessage(), ioException);
        } finally {
            lock.unlock();
        }
    }


    @Override
    public void releaseBuffer(ContentSessionType sessionType, @Nullable ByteBuffer byteBuffer) {
    }

    /**
     * Deletes the content requested. Callers of this method promise that the content is not presently
     * being dispatched to a renderer (active in either cached/streaming or prepared modes).
     */
    @Override
    public void deleteAllContent(final ContentSessionType contentSessionType, final File implicitStoragePath) {
        // Waits for initialize() to finish, so the path map is ready before an implicit root is
        // looked up.
        waitForInitialization();
        internalDeleteAllContent(contentSessionType, implicitStoragePath);
    }

    private void internalDeleteAllContent(final ContentSessionType contentSessionType, final File implicitStoragePath) {
        // An explicit path wins; otherwise the session type's implicit root from mPathMap is used.
        final String contentRootDir = implicitStoragePath != null ? implicitStoragePath.getAbsolutePath() : getImplicitFilePath(contentSessionType);

        // Each direct child of the root (one per title on an implicit root) is deleted on its own,
        // under its own lock.
        for (final File child : mDiskStorage.getChildrenOf(contentRootDir)) {
            final String name = child.getName();
            // Children with a null or empty name are skipped, since their name would serve as the
            // lock key.
            if (Strings.isNullOrEmpty(name)) {
                continue;
            }
            // The lock key is just the child's name, not its full path.
            final Lock lock = mLockManager.getWriteLock(name);
            lock.lock();
            // DiskUtils removes the child and whatever it contains; the lock is released as soon
            // as that returns.
            DiskUtils.deleteFile(child);
            lock.unlock();
        }
    }

    /**
     * Returns the implicit root path for the given (non-download) session type.
     *
     * @return The base path to be used for content store lookup.
     */
    private String getImplicitFilePath(@Nonnull ContentSessionType contentSessionType) {
        // Download session types are rejected with IllegalStateException, since each download
        // title needs its own explicit path.
        Preconditions.checkState(!contentSessionType.isDownload(), "Downloads require an explicit file path per title: %s", contentSessionType);
        // Returns the root built in initialize(); a type that was not put in the map gives null.
        return mPathMap.get(contentSessionType);
    }

    @Override
    public void releaseContent(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content) {
        // Same as the overload below, with no deletion progress listener.
        releaseContent(contentSessionType, explicitStorageRootPath, content, Optional.<DiskUtils.DeletionProgressListener>absent());
    }

    @Override
    public void releaseContent(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content, final Optional<DiskUtils.DeletionProgressListener> deletionProgressListener) {
        // The content write lock waits for every reader and fragment writer of this content, then
        // holds them all off while it is deleted.
        final Lock lock = acquireWriteLock(contentSessionType, explicitStorageRootPath, content);
        try {
            // With a null encode id the delete target is the content (or audio track) directory,
            // so every encode, stream, stats file and manifest under it goes too.
            mDiskStorage.delete(buildContentPath(contentSessionType, explicitStorageRootPath, content, null), deletionProgressListener);
        } catch (final DiskIOException exception) {
            // Logged only; the buffer map handling and unlock in the finally block still run.
            DLog.warnf("Deletion of content %s failed with exception %s (this is unexpected but non-fatal)", content, exception);
        } finally {
            // Runs in the finally block, so the map is cleared even when the delete failed.
            if (mPlaybackConfig.getIsFilebackedContentStoreMapNeeded()) {
                if (ContentSessionType.isStreamingSession(contentSessionType)) {
                    synchronized (mFragmentBufferMap) {
                        // Clears every entry, not only those under this content, because the map
                        // is keyed by paths and not grouped by content.
                        mFragmentBufferMap.clear();
                    }
                }
            }
            lock.unlock();
        }
    }

    @Override
    public void deleteErroredContent(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content) {
        // Errored content is handled exactly like released content: its whole directory is
        // deleted.
        releaseContent(contentSessionType, explicitStorageRootPath, content);
    }

    @Override
    public void end(@Nonnull ContentSessionType contentSessionType, @Nonnull PlayableContent content) { }

    /**
     * Certain APIs depend on the store being initialized (this can take a brief period of time). This method blocks until a
     * latch is counted down indicating the content store has been initialized and can proceed.
     */
    private void waitForInitialization() {
        try {
            // Blocks until initialize()'s runnable counts the latch down; once that has happened,
            // every later call returns at once.
            mInitializationLatch.await();
        } catch (final InterruptedException e) {
            DLog.warnf("Interrupted while waiting for FileBackedContentStore initialization (this is unexpected but non-fatal)");
            // Restores the interrupt flag so the caller can still see it; the method then returns
            // without waiting any longer.
            Thread.currentThread().interrupt();
        }
    }

    private Lock acquireReadLock(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content) {
        waitForInitialization();

        // Content lock key: the content directory path built with a null encode id, so every
        // encode of one content shares one lock.
        final Lock lock = mLockManager.getReadLock(buildContentPath(contentSessionType, explicitStorageRootPath, content, null));
        lock.lock();

        return lock;
    }

    private Lock acquireWriteLock(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content) {
        waitForInitialization();

        // Same key as acquireReadLock, so write and read locks on one content exclude each other.
        final Lock lock = mLockManager.getWriteLock(buildContentPath(contentSessionType, explicitStorageRootPath, content, null));
        lock.lock();

        return lock;
    }

    private Lock acquireFragmentReadLock(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content, final String encodeId, final SmoothStreamingURI fragment) {
        waitForInitialization();

        // Fragment lock key: the chunk directory path, shared by all bitrates of that chunk.
        final Lock lock = mLockManager.getReadLock(buildFragmentDirectoryPath(contentSessionType, explicitStorageRootPath, content, encodeId, fragment));
        lock.lock();

        return lock;
    }

    private Lock acquireFragmentWriteLock(final ContentSessionType contentSessionType, final File explicitStorageRootPath, final PlayableContent content, final String encodeId, final SmoothStreamingURI fragment) {
        waitForInitialization();

        // Same chunk-directory key as the read variant, so a write on a chunk excludes all readers
        // of any of its bitrates.
        final Lock lock = mLockManager.getWriteLock(buildFragmentDirectoryPath(contentSessionType, explicitStorageRootPath, content, encodeId, fragment));
        lock.lock();

        return lock;
    }

    /**
     * Conditionally updates the tmpfs mount, depending on configuration.
     */
    private  void updateTmpfsMount() {
        // Config is read on every call, so a change is picked up on the next initialize() or
        // begin().
        final boolean isInMemoryDriveEnabled = mPlaybackConfig.isInMemoryDriveEnabled();
        // mStoredIsInMemoryDriveEnabled records the state applied last; nothing happens when it
        // already matches the config.
        if (mStoredIsInMemoryDriveEnabled == isInMemoryDriveEnabled) {
            // Mount state already matches the configuration.
            return;
        } else if (isInMemoryDriveEnabled) {
            DLog.logf("Mounting tmpfs folder");
            // Mounts the in-memory folder over the STREAMING root path with the configured size in
            // megabytes, then records that the mount is in place.
            mMountedFolder.mount(getContentStorePath(ContentSessionType.STREAMING, mFileSystem), mPlaybackConfig.getInMemoryDriveSizeInMb());
            mStoredIsInMemoryDriveEnabled = true;
        } else /* isInMemoryDriveEnabled == false */ {
            DLog.logf("Un-mounting tmpfs folder");
            // Unmounts and records that no in-memory folder is in place.
            mMountedFolder.unmount();
            mStoredIsInMemoryDriveEnabled = false;
        }
    }

    private int getBitrate(final QualityLevel qualityLevel) {
        // A missing quality level gives a bitrate of 0, which buildFragmentPath turns into the
        // file name 0.atv.
        return qualityLevel != null ? qualityLevel.getBitrate() : 0;
    }
}
