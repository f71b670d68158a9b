package com.amazon.avod.media.framework.storage;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.fileio.DiskFullIOException;
import com.amazon.avod.fileio.DiskIOException;
import com.amazon.avod.fileio.DiskSpaceAwareFileOutputStream;
import com.amazon.avod.fileio.DiskUtils;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.framework.memory.ByteBufferOutputStream;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleCounterMetric;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A component for interacting with data on disk.
 */
public class DiskStorage {

    /**
     * The size of the buffer used by streams returned from this framework.
     */
    public static final int STREAM_BUFFER_SIZE_BYTES = 128 * 1024;

    /**
     * Manages thread access and tasks for storing to and retrieving from disk.
     */
    private final StorageHelper mStorageHelper;

    /**
     * Uses the shared StorageHelper instance for file sharing.
     */
    public DiskStorage() {
        this(StorageHelper.getInstance());
    }

    /**
     * Package-private so a different StorageHelper can be supplied.
     */
    DiskStorage(final StorageHelper storageHelper) {
        mStorageHelper = storageHelper;
    }

    /**
     * Store a byte array, of a specified length, to disk. If it exists, the file will be replaced.
     * Behavior is undefined if newer data is put to the storage location before existing
     * data put to the same location has been cleared from the lower layers.
     *
     * @param path The path the data should be saved to.
     * @param data The byte array data to store.
     * @param length The length of the data. The length may be less than data.length or the
     *               whole byte array may not be stored.
     */
    public void putByteArray(@Nonnull final String path, @Nonnull final byte[] data, final int length)
            throws DiskIOException, DiskFullIOException, IOException {
        // The limit stops the copy at length bytes. If data holds fewer bytes, the copy comes up
        // short and the put fails. For example, 10 bytes with a length of 16 copies 10 and throws.
        final ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(data);
        final InputStream stream = ByteStreams.limit(byteArrayStream, length);
        putInputStream(path, stream, length);
    }

    /**
     * Store an InputStream to disk. If the item exists, it will be replaced. Behavior is undefined
     * if newer data is put to the storage location before existing
     * data put to the same location has been cleared from the lower layers.
     *
     * @param path The path the data should be saved to.
     * @param data The stream to get data from, from its start position to its limit.
     * @param length The length of the data to put, such that the full data may not be stored.
     */
    public void putInputStream(@Nonnull final String path, @Nonnull final InputStream data,
            final int length) throws DiskIOException, DiskFullIOException, IOException {
        final File file = new File(path);
        final File directoryFile = file.getParentFile();

        // getParentFile is null for a bare file name, so no directory is created in that case.
        if (null != directoryFile && !directoryFile.exists()) {
            if (directoryFile.mkdirs()) {
                // Only the deepest directory is passed to shareFile, not any intermediate ones
                // mkdirs also created.
                mStorageHelper.shareFile(directoryFile);
            } else {
                // A failed mkdirs is split into disk-full and other failures so callers can tell
                // them apart by exception type.
                if (!freeSpaceExists(directoryFile)) {
                    throw new DiskFullIOException(String.format(
                            "Can not create path to file because Disk is Full: %s",
                            directoryFile.getAbsolutePath()));
                } else {
                    throw new DiskIOException(String.format("Can not create path to file: %s",
                            directoryFile.getAbsolutePath()));
                }
            }
        }

        // Don't write on top of existing files
        if (file.exists()) {
            // The new data always goes into a fresh file and never lands on top of old contents.
            DiskUtils.deleteFile(file);
        }

        OutputStream output = null;
        try {
            output =
                    new DiskSpaceAwareFileOutputStream(new OptimizedFileOutputStream(file), file.getAbsolutePath());
            // The file is shared as soon as it is created, before any data is written.
            mStorageHelper.shareFile(file);
            // length must equal the exact number of bytes the stream yields. A stream that is
            // longer or shorter both cause the file to be deleted and an IOException.
            int total_length = (int) ByteStreams.copy(data, output);
            if (total_length != length) {
                throw new IOException(String.format(Locale.US,
                                         "Could not copy entire stream to disk, input length: %d bytes copied: %d",
                                         length,
                                         total_length));
            }
            output.close();
        } catch (final IOException e) {
            // Remove the partially written file and rethrow
            DiskUtils.deleteFile(file);
            // Rethrown unchanged, so callers see the original exception type.
            throw e;
        } finally {
            // Close errors are swallowed here so they cannot hide an exception from the try block.
            // A null output, left when the constructor threw, is accepted.
            Closeables.close(output, true);
        }
    }

    /**
     * Checks whether the closest existing ancestor of the given directory has free space. A free
     * space of 0 means the disk is full.
     */
    private boolean freeSpaceExists(@Nonnull final File directoryFile) {
        // mkdirs failed, so the directory itself may not exist. Walk up to the nearest existing
        // ancestor to find the volume.
        File freeSpaceFile = directoryFile;
        while (null != freeSpaceFile) {
            if (freeSpaceFile.exists()) {
                // Only exactly zero free bytes counts as full. Any other mkdirs failure becomes a
                // plain DiskIOException.
                return freeSpaceFile.getFreeSpace() != 0;
            }
            freeSpaceFile = freeSpaceFile.getParentFile();
        }
        final String message = String.format(Locale.US, "No existing ancestor directories found: %s",
                directoryFile.getAbsolutePath());
        // With no existing ancestor at all, the failure is treated as disk full.
        Profiler.reportCounterMetric(new SimpleCounterMetric("DiskFullCheck-NoExistingAncestorDirectory",
                ImmutableList.of("Counter", message)));
        DLog.errorf(message);
        return false;
    }

    /**
     * Delete an item from storage at a specified path. If this function is called for a path where
     * no file exists, this should still succeed. If the path is a directory, this function will
     * remove this directory and all children of this directory recursively from the lower layers.
     *
     * @param path The path to the item that should be deleted from disk.
     * @param deletionListener Optional listener to report deletion progress to.
     */
    public void delete(@Nonnull final String path,
            @Nonnull final Optional<DiskUtils.DeletionProgressListener> deletionListener)
            throws DiskIOException {
        final File file = new File(path);
        if (!DiskUtils.deleteFile(file, deletionListener)) {
            failWithDiskIOException(String.format(Locale.US, "Delete failed for %s", file.getAbsolutePath()),
                                    null);
        }
    }

    public void delete(@Nonnull final String path) throws DiskIOException {
        delete(path, Optional.<DiskUtils.DeletionProgressListener>absent());
    }

    /**
     * Retrieve the contents of the file at a specified path.
     *
     * @param path The path of the item that should be retrieved.
     * @return A byte array with the data from the file.
     */
    public byte[] getByteArray(@Nonnull final String path) throws DiskIOException {
        // The stream is opened before sizing, so a missing file fails here with an open-stream
        // error.
        final InputStream stream = getInputStream(path);
        // The array is sized from the file length at this moment. If the file shrinks before the
        // read finishes, readFully throws. If it grows, the extra bytes are not read.
        final byte[] data = new byte[getSizeOf(path)];

        try {
            ByteStreams.readFully(stream, data);
        } catch (final IOException e) {
            failWithDiskIOException(String.format(Locale.US, "Could not copy to byte array for file %s",
                                                         path),
                                    e);
        } finally {
            Closeables.closeQuietly(stream);
        }

        return data;
    }

    /**
     * Copies the whole file into data and returns the number of bytes copied. Any read failure
     * becomes a DiskIOException.
     */
    public int loadToBuffer(@Nonnull final String path, final ByteBuffer data) throws DiskIOException {
        final InputStream stream = getInputStream(path);
        final OutputStream output = new ByteBufferOutputStream(data);
        int length = 0;
        try {
            length = (int) ByteStreams.copy(stream, output);
        } catch (final IOException e) {
            failWithDiskIOException(String.format(Locale.US, "Could not copy to byte array for file %s",
                                                         path),
                                    e);
        } finally {
            Closeables.closeQuietly(stream);
        }
        return length;
    }

    /**
     * Capped at Integer.MAX_VALUE because callers size int-indexed byte arrays from this value.
     */
    public int getSizeOf(@Nonnull final String path) throws DiskIOException {
        final File file = new File(path);
        if (!file.exists()) {
            failWithDiskIOException(String.format(Locale.US, "Requested size for non-existent file %s",
                                                         path),
                                    null);
        }
        final long length = file.length();
        if (length > Integer.MAX_VALUE) {
            failWithDiskIOException(String.format(Locale.US,
                                                         "File length larger than Integer.MAX_VALUE %s (size: %d)",
                                                         path,
                                                         length),
                                    null);
        }
        return (int) length;
    }

    /**
     * Check if an item exists at a specified path.
     *
     * @param path The path of the item that should be retrieved.
     * @return true if an item was found at the provided path, otherwise false.
     */
    public boolean contains(@Nonnull final String path) {
        return new File(path).exists();
    }

    /**
     * listFiles returns null when the path is not a directory or cannot be read, and that case
     * yields an empty list. The empty list cannot be modified; a non-empty result is a fresh copy.
     */
    public List<File> getChildrenOf(@Nonnull final String path) {
        final File directory = new File(path);
        final File[] children = directory.listFiles();
        if (null != children) {
            return Lists.newArrayList(children);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Updates last modified time of a file.
     *
     * @param path The path of the item that will be touched.
     */
    public void touch(@Nonnull final String path) {
        Preconditions.checkNotNull(path);
        final File file = new File(path);
        // A missing file is silently ignored.
        if (!file.exists()) {
            return;
        }
        // The new timestamp drives last-modified ordering, which PersistentUriProxy uses for
        // eviction.
        if(!file.setLastModified(TimeSpan.now().getTotalMilliseconds())) {
            //This is used for cache eviction so we should report this scenario rather than quietly ignore it
            DLog.errorf("Could not set last modification time to file %s", file);
        }
    }

    /**
     * Create a stream connected to the {@link File} indicated by the argument {@code path}.
     */
    private InputStream getInputStream(@Nonnull final String path) throws DiskIOException {
        InputStream stream = null;
        try {
            final File file = new File(path);
            // Reads are buffered in STREAM_BUFFER_SIZE_BYTES (128 KiB) chunks.
            stream = new BufferedInputStream(new FileInputStream(file), STREAM_BUFFER_SIZE_BYTES);
        } catch (final IOException e) {
            failWithDiskIOException(String.format(Locale.US, "Could not open stream for file %s",
                                                         path),
                                    e);
        }
        // Never null here, because failWithDiskIOException always throws.
        return stream;
    }

    /**
     * Always fails and throws a DiskIOException with the passed descriptionPattern and exception.
     */
    private void failWithDiskIOException(@Nonnull final String descriptionPattern,
                                         @Nullable final IOException exception)
            throws DiskIOException {
        // If the cause has no message, its class name is used instead, e.g. "Could not open stream
        // for file x (FileNotFoundException)".
        String detailedDescription = descriptionPattern;
        if (null != exception) {
            String message = exception.getMessage();
            if (null == message) {
                message = exception.getClass().getSimpleName();
            }
            detailedDescription = String.format(Locale.US, "%s (%s)", descriptionPattern, message);
        }
        // Declared void, but always throws. Callers depend on this to never continue past a
        // failure.
        throw new DiskIOException(detailedDescription, exception);
    }
}
