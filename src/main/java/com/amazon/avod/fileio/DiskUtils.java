package com.amazon.avod.fileio;

import android.os.StatFs;

import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Deque;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * Utility methods useful for working with disks/filesystems.
 */
public class DiskUtils {
    /**
     * Used only when StatFs reports a negative block size.
     */
    private static final long DEFAULT_BLOCK_SIZE_IN_BYTES = 4096L;
    /**
     * With 4096-byte blocks this margin is 8192 bytes.
     */
    private static final long SAFETY_MARGIN_BLOCKS = 2;
    private static final boolean SHOULD_DELETE_ROOT = true;

    /**
     * Interface for listeners to deletion events.
     *
     * @see #deleteFile(java.io.File, com.google.common.base.Optional)
     */
    public interface DeletionProgressListener {
        /**
         * Invoked when new progress has been made on some deletion.
         *
         * @param numNodesDeleted New number of file system nodes that have been deleted (inclusive + all prior calls)
         */
        void onProgress(@Nonnegative final int numNodesDeleted);
    }

    /**
     * Qualified way of retrieving available disk space.
     *
     * @param path
     *            The path to inspect
     * @return The number of free bytes
     */
    public static long getDiskSpace(final String path) {
        return getDiskSpace(new StatFs(path));
    }

    /**
     * Qualified way of retrieving available disk space, given a StatFs.
     *
     * @param stat
     *            Generated StatFs from some path
     * @return The number of free bytes
     */
    public static long getDiskSpace(final StatFs stat) {
        // The cast to long comes before the multiply so the product cannot wrap in int: 4096 bytes
        // times 1,000,000 blocks is about 4.1e9, above Integer.MAX_VALUE.
        return ((long) stat.getBlockSize() * stat.getAvailableBlocks());
    }

    private static long getSafetyMarginBytes(final StatFs stat) {
        return SAFETY_MARGIN_BLOCKS * stat.getBlockSize();
    }

    /**
     * Introspects the file system and rethrows the <code>IOException</code> it was given as a safe SDK exception.
     * If the free space is below the size of the failed write plus a safety margin, the error is treated as a
     * disk full error. See <code>DiskFullIOException</code> docs for parameter descriptions.
     *
     * @see com.amazon.avod.fileio.DiskFullIOException
     *
     * @param exception
     *            Caught exception
     * @param path
     *            File path
     * @param cachedSize
     *            Cached size of the failed write
     * @throws DiskFullIOException
     *             Rethrown exception - see above
     */
    static void parseRethrowFileWriteIOException(final IOException exception, final String path, final long cachedSize) throws DiskIOException {
        // This method never returns normally; every path throws.
        long freeBytes;
        long safetyMarginBytes;
        try {
            final StatFs stat = new StatFs(path);
            freeBytes = getDiskSpace(stat);
            safetyMarginBytes = getSafetyMarginBytes(stat);
        } catch (final Exception e) {
            // In the event that the stat call throws, rethrow the original IOException
            DLog.exceptionf(e);
            // Only the original message is kept, and the stat failure itself is only logged.
            throw new DiskIOException(exception.getMessage());
        }

        // Example: 10000 free, an 8192 margin and a 4096-byte write give 10000 < 12288, so the
        // failure is reported as disk full.
        final boolean exceptionCausedBySpace = freeBytes < (safetyMarginBytes + cachedSize);
        if (exceptionCausedBySpace) {
            // Throw the exception as a disk full IO exception
            throw new DiskFullIOException(cachedSize, freeBytes, exception.getMessage());
        }
        // .. else throw the exception as a generic IO exception
        throw new DiskIOException(exception.getMessage());
    }

    /**
     * Deletes a file - if that file is a directory, does a recursive deletion.
     *
     * @param fileToDelete File to delete
     * @param deletionProgressListener {@link Optional} {@link DeletionProgressListener} for monitoring progress
     * @return <code>true</code> if all entries in the requested tree under fileToDelete were deleted, <code>false</code> otherwise
     * @throws SecurityException when recursively deleting a directory
     */
    public static boolean deleteFile(@Nonnull final File fileToDelete, @Nonnull final Optional<DeletionProgressListener> deletionProgressListener) {
        return delete(fileToDelete, deletionProgressListener, SHOULD_DELETE_ROOT);
    }

    /**
     * Deletes a file - if that file is a directory, does a recursive deletion.
     *
     * @param fileToDelete File to delete
     * @return <code>true</code> if all entries in the requested tree under fileToDelete were deleted, <code>false</code> otherwise
     * @throws SecurityException when recursively deleting a directory
     */
    public static boolean deleteFile(final File fileToDelete) {
        return deleteFile(fileToDelete, (Optional.<DeletionProgressListener>absent()));
    }

    /**
     * Deletes all files in the directory tree. This does not delete the root directory!
     *
     * @param rootToDeleteUnder File under which to delete
     * @return <code>true</code> if all entries in the requested tree under fileToDelete were deleted, <code>false</code> otherwise
     * @throws SecurityException when recursively deleting a directory
     */
    public static boolean deleteContents(final File rootToDeleteUnder) {
        // When the root is a plain file, nothing is deleted and true is returned.
        return delete(rootToDeleteUnder, Optional.<DeletionProgressListener>absent(), !SHOULD_DELETE_ROOT);
    }

    /**
     * Gets the most accurate size in bytes of the given file or directory and its entire recursive file tree.
     *
     * Note: While File.length() is file-system specific and returns different results on different file systems,
     * directories' length cannot be determined from Java. As such, each directory is counted as one block and each
     * file's length is rounded up to a whole number of blocks of the underlying file system.
     *
     * @param file Target {@link File} to get the aggregate byte size of.
     * @return Total size of the target and all its files, in bytes
     */
    public static long getSizeRecursiveInBytes(final File file) {
        final StatFs fileStat = new StatFs(file.getAbsolutePath());
        long blockSize = fileStat.getBlockSize();
        // A block size of zero is not replaced here.
        if (blockSize < 0) {
            blockSize = DEFAULT_BLOCK_SIZE_IN_BYTES;
        }

        long size = 0;
        // The traversal includes the root itself. Each directory counts as exactly one block.
        for (final File child : Files.fileTraverser().breadthFirst(file)) {
            long fileLength;
            if (child.isDirectory()) {
                fileLength = blockSize;
            } else {
                fileLength = child.length();
                // Example: with 4096-byte blocks, a 5000-byte file has remainder 904 and counts as
                // 8192 bytes. An empty file counts as 0.
                final long remainder = fileLength % blockSize;
                if (remainder != 0) {
                    fileLength += blockSize - remainder;
                }
            }
            size += fileLength;
        }

        return size;
    }

    private static boolean delete(@Nonnull final File fileToDelete,
                                  @Nonnull final Optional<DeletionProgressListener> deletionProgressListener,
                                  final boolean shouldDeleteRoot) {
        // A missing path, or a non-directory when the root is kept, skips deletion and reports
        // success.
        final boolean fileOrChildIsDeletable = fileToDelete.exists() && (shouldDeleteRoot || fileToDelete.isDirectory());
        if (fileOrChildIsDeletable) {
            boolean success;
            if (shouldDeleteRoot) {
                final Deque<File> filesToDelete = Lists.newLinkedList();
                filesToDelete.add(fileToDelete);

                success = DiskUtils.innerDelete(filesToDelete, deletionProgressListener);
            } else {
                final File[] containedFiles = fileToDelete.listFiles();
                // A null listing counts as failure. An empty directory yields an empty queue,
                // which innerDelete treats as success.
                success = containedFiles != null && DiskUtils.innerDelete(Lists.newLinkedList(Arrays.asList(containedFiles)), deletionProgressListener);
            }

            if (!success) {
                // The path is passed through maskString before logging.
                DLog.warnf("Unable to delete: %s", DLog.maskString(fileToDelete.getAbsolutePath()));
                DLog.warnf("Permissions: %s, Parent Permissions: %s", getPermissionsForFile(fileToDelete),
                        fileToDelete.getParentFile() != null ? getPermissionsForFile(fileToDelete.getParentFile()) : null);
                DLog.warnf("If permissions are good, there is likely an open stream to the file somewhere...");
            }

            return success;
        }
        return true; // Deleting a file that doesn't exist is "successful"
    }

    /**
     * Stops at the first failure and returns false. Entries deleted before that point stay
     * deleted.
     */
    private static boolean innerDelete(@Nonnull final Deque<File> deletionQueue,
                                    @Nonnull final Optional<DeletionProgressListener> deletionProgressListener) {
        // Iterative depth-first deletion: a non-empty directory is pushed back onto the stack beneath its
        // contents, so it is deleted only once everything inside it has been removed.

        int deletionCount = 0;
        final DeletionProgressListener listener = deletionProgressListener.orNull();
        while (!deletionQueue.isEmpty()) {
            final File fileToDelete = deletionQueue.pop();

            if (fileToDelete.isDirectory()) {
                final File[] containedFiles = fileToDelete.listFiles();
                // Returns at once, leaving the rest of the queue untouched.
                if (containedFiles == null) {
                    // Unable to list contents of a directory
                    return false;
                }

                // Because the queue is used as a stack, the directory pushed here is popped only
                // after all its children. A child that cannot be deleted ends the method, so a
                // directory is never requeued forever.
                if (containedFiles.length > 0) {
                    // Re-add the non-empty directory for second-pass deletion
                    deletionQueue.push(fileToDelete);

                    // Add in all of the directory's content files - if any are directories, they will be dealt with later
                    for (final File containedFile : containedFiles) {
                        deletionQueue.push(containedFile);
                    }

                    continue;
                }
            }

            // Reached only for plain files and directories that are now empty.
            boolean deletionSucceeded = fileToDelete.delete();
            if (!deletionSucceeded) {
                return false;
            }

            deletionCount++;
            if (listener != null) {
                // The listener receives the running total, not the increment.
                listener.onProgress(deletionCount);
            }
        }

        return true;
    }

    /**
     * Produces a three-character string in rwx order, for example "rw-" for a readable, writable,
     * non-executable file.
     */
    private static String getPermissionsForFile(final File file) {
        final char readPermission = file.canRead() ? 'r' : '-';
        final char writePermission = file.canWrite() ? 'w' : '-';
        final char executePermission = file.canExecute() ? 'x' : '-';

        return String.format("%c%c%c", readPermission, writePermission, executePermission);
    }
}
