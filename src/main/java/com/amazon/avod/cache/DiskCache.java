package com.amazon.avod.cache;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Preconditions;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A nicer abstraction for interacting with a disk cache.
 */
class DiskCache {

    /**
     * Guards the disk cache directory and its validity across individual read and write operations.
     */
    private final ReentrantReadWriteLock mDirectoryLock = new ReentrantReadWriteLock();

    /**
     * The directory in which operations are performed.
     */
    private final File mDiskCacheDirectory;

    /**
     * Whether this instance of a {@link DiskCache} is still valid to be operated on.
     * This means that the underlying disk cache directory has not been invalidated.
     * Of note: cache staleness is not handled here; it is expected to be handled outside of this class.
     */
    private boolean mIsValidInstance = true;

    /** Constructor - creates the cache directory if it doesn't exist */
    DiskCache(@Nonnull final File diskCacheDirectory) {
        // A failed mkdirs is only logged. Later saves then fail when creating the temp file and
        // return false.
        mDiskCacheDirectory = Preconditions.checkNotNull(diskCacheDirectory, "diskCacheDirectory");
        if (!mDiskCacheDirectory.isDirectory()) {
            if (!mDiskCacheDirectory.mkdirs()) {
                DLog.warnf("Unable to create service response disk cache directory %s", DLog.maskString(mDiskCacheDirectory));
            }
        }
    }

    /**
     * Invalidates this instance of the disk cache. This operation
     * cannot be undone; once a disk cache has been invalidated, all further
     * reads and writes through this instance are skipped.
     */
    void invalidateDirectory() {
        // The write lock waits for every read and save holding the read lock. Once this returns,
        // no operation is still using the directory, and all later ones see the invalid flag.
        try {
            mDirectoryLock.writeLock().lock();
            mIsValidInstance = false;
        } finally {
            mDirectoryLock.writeLock().unlock();
        }
    }

    /**
     * Deletes items from disk cache under given directory, unless the item
     * is included in ignoreNames.
     */
    void deleteExcept(@Nonnull final Set<String> ignoreNames, @Nonnull final String avoidPrefix) {
        // The write lock keeps saves and reads from running while files are deleted. Validity
        // isn't checked, so this also runs on an invalidated instance.
        try {
            mDirectoryLock.writeLock().lock();
            DiskCacheUtils.deleteExcept(mDiskCacheDirectory, ignoreNames, avoidPrefix);
        } finally {
            mDirectoryLock.writeLock().unlock();
        }
    }

    /**
     * Whether this disk cache has not been invalidated.
     */
    boolean isValid() {
        try {
            mDirectoryLock.readLock().lock();
            return mIsValidInstance;
        } finally {
            mDirectoryLock.readLock().unlock();
        }
    }

    /**
     * Reads the given file with the retriever, or returns null if this instance has been invalidated
     * or the file doesn't exist.
     */
    @Nullable
    <T> T readFromDisk(@Nonnull final String fileName, @Nonnull final DiskRetriever<T> retriever) throws Exception {
        // The retriever runs under the read lock, so invalidation and deletion wait until it
        // returns. Its exceptions propagate to the caller.
        try {
            mDirectoryLock.readLock().lock();
            if (!mIsValidInstance) {
                return null;
            }

            final File cacheFile = getCacheFile(fileName);
            if (!cacheFile.exists()) {
                return null;
            }

            return retriever.get(cacheFile);
        } finally {
            mDirectoryLock.readLock().unlock();
        }
    }

    /**
     * Persists the data (and optionally the serialized model) to disk in the cache directory.
     *
     * Both are first written to temporary files and then renamed into place. Returns false if the
     * data file could not be written or moved; failure to serialize the model only skips the model file.
     */
    <T> boolean saveToDisk(@Nonnull final String fileName, @Nonnull final byte[] data, @Nonnull final T model, final boolean shouldSerialize) {
        Preconditions.checkNotNull(fileName, "fileName");
        Preconditions.checkNotNull(data, "data");

        // Acquire a read lock on the disk cache directory to avoid race conditions with
        // other potentially disk invalidating operations.
        try {
            // The read lock is shared, so saves and reads run concurrently while
            // invalidateDirectory and deleteExcept wait.
            mDirectoryLock.readLock().lock();
            if (!mIsValidInstance) {
                return false;
            }

            final File cacheFile = getCacheFile(fileName);

            // Temp files go in the cache directory so that renameTo moves them within one file
            // system. File.createTempFile needs a prefix of at least three characters, so a
            // shorter fileName throws IllegalArgumentException instead of returning false.
            final File tempDataFile = createTempFile(fileName);
            if (tempDataFile == null) {
                return false;
            }

            try {
                Files.write(data, tempDataFile);
            } catch (IOException ioException) {
                DLog.exceptionf(ioException, "DiskCache: Failed to persist data to file. Disk-cache may be out of date.");
                deleteTempFile(tempDataFile);
                return false;
            }

            final File serializedModelFile = DiskCacheUtils.getSerializedModelFile(cacheFile);
            // If the model temp file can't be created, only the data is saved.
            final File tempSerializedFile = shouldSerialize ? createTempFile(serializedModelFile.getName()) : null;
            boolean didWriteTempSerializedFile = false;
            if (shouldSerialize && (tempSerializedFile != null)) {
                // Throws, rather than returning false, when serialization is requested for a model
                // that isn't Serializable.
                Preconditions.checkState(model instanceof Serializable,
                        "Cache configuration specifies model be serializable, but it does not implement Serializable: %s",
                        model.getClass().getSimpleName());

                ObjectOutputStream serializedOutputStream = null;
                try {
                    final FileOutputStream fileOutputStream = new FileOutputStream(tempSerializedFile);
                    serializedOutputStream = new ObjectOutputStream(fileOutputStream);
                    serializedOutputStream.writeObject(model);
                    didWriteTempSerializedFile = true;
                } catch (IOException ioException) {
                    Throwables2.propagateIfWeakMode(false, "AmazonVideo.wtf",
                            "Failed to serialize model: did you make a code change that broke serializability of the model?", ioException);
                    deleteTempFile(tempSerializedFile);
                } finally {
                    if (serializedOutputStream != null) {
                        try {
                            serializedOutputStream.close();
                        } catch (IOException ioException) {
                            // A failed close may leave the stream unflushed, so the model file is
                            // discarded even though writeObject succeeded.
                            deleteTempFile(tempSerializedFile);
                            didWriteTempSerializedFile = false;
                        }
                    }
                }
            }

            // The old model is removed before the data moves, so a model never sits beside newer
            // data. This also runs when shouldSerialize is false. If deletion fails, the previous
            // files stay in place.
            if (serializedModelFile.exists() && !serializedModelFile.delete()) {
                // Response values on disk not updated, clean up temp files and bail.
                deleteTempFile(tempDataFile);
                deleteTempFile(tempSerializedFile);
                return false;
            }

            // Move the temporary data file into place as the persisted cache file.
            if (!tempDataFile.renameTo(cacheFile)) {
                DLog.errorf("DiskCache: Failed to rename to cache file %s; disk cache could stay stale", DLog.maskString(cacheFile.getAbsolutePath()));
                deleteTempFile(tempDataFile);
                deleteTempFile(tempSerializedFile);
                return false;
            }

            // A failed model rename still returns true: the data is saved, and the old model is
            // already gone.
            if (didWriteTempSerializedFile && !tempSerializedFile.renameTo(serializedModelFile)) {
                DLog.warnf("DiskCache: Failed to rename to serialized model file %s; disk cache could stay stale", DLog.maskString(serializedModelFile.getAbsolutePath()));
                deleteTempFile(tempSerializedFile);
            }
        } finally {
            mDirectoryLock.readLock().unlock();
        }

        return true;
    }

    @Nullable
    private File createTempFile(@Nonnull final String originFileName) {
        try {
            // A null suffix makes Java use ".tmp".
            return File.createTempFile(originFileName, null, mDiskCacheDirectory);
        } catch (IOException ioException) {
            DLog.exceptionf(ioException, "DiskCache: Failed to create a temp file. Disk-cache may be out of date.");
            return null;
        }
    }

    private void deleteTempFile(@Nullable final File file) {
        if (file == null) {
            return;
        }

        if (!file.delete()) {
            DLog.errorf("DiskCache: Failed to delete temp file %s; I/O may be in a bad state", DLog.maskString(file));
        }
    }

    /**
     * MUST NOT BE USED by new code.
     */
    @Deprecated
    boolean setLastModified(@Nonnull final String fileName, final long time) {
        // Returns false without touching the file once the instance is invalidated.
        try {
            mDirectoryLock.readLock().lock();
            if (!mIsValidInstance) {
                return false;
            }
            final File cacheFile = getCacheFile(fileName);
            return cacheFile.setLastModified(time);
        } finally {
            mDirectoryLock.readLock().unlock();
        }
    }

    /**
     * MUST NOT BE USED by new code.
     */
    @Deprecated
    long getLastModified(@Nonnull final String fileName) {
        // Returns 0 both when invalidated and, per File.lastModified, when the file doesn't exist.
        try {
            mDirectoryLock.readLock().lock();
            if (!mIsValidInstance) {
                return 0;
            }
            return getCacheFile(fileName).lastModified();
        } finally {
            mDirectoryLock.readLock().unlock();
        }
    }

    @Nonnull
    private File getCacheFile(@Nonnull final String fileName) {
        // fileName is resolved against the cache directory.
        return new File(mDiskCacheDirectory.getAbsolutePath(), fileName);
    }
}
