package com.amazon.avod.media.download.plugin.action;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.download.plugin.DownloadData;
import com.amazon.avod.media.downloadservice.BasicDownloadRequest;
import com.amazon.avod.media.downloadservice.BlockingDownloadAdapter;
import com.amazon.avod.media.downloadservice.DownloadRequestPriority;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.downloadservice.DownloadStatistics;
import com.amazon.avod.media.downloadservice.PriorityTier;
import com.amazon.avod.media.downloadservice.SaveCallback;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.media.framework.error.GenericMediaException;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.media.framework.storage.DiskStorage;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared abstract base class for plugin actions that fetch data from an endpoint and
 * write it to disk or buffer it in memory.
 */
public abstract class ContentPluginActionGetFileFromURL extends ContentFetcherPluginActionBase {

    /**
     * This flag is not read anywhere in this class; per-request compression is set by the
     * shouldDisableCompression argument instead.
     */
    private static final boolean DISABLE_GZIP_COMPRESSION = true;

    private final BlockingDownloadAdapter mBlockingDownloadAdapter;
    private final DiskStorage mDiskStorage;


    /**
     * Constructor for creating a wrapped request
     *
     * @param downloadService the {@link DownloadService} to request data from an endpoint.
     */
    public ContentPluginActionGetFileFromURL(@Nonnull final DownloadService downloadService) {
        // Each instance gets its own BlockingDownloadAdapter and DiskStorage. The package-private
        // constructor below lets tests inject both.
        this(new BlockingDownloadAdapter(downloadService), new DiskStorage());
    }

    ContentPluginActionGetFileFromURL(@Nonnull final BlockingDownloadAdapter blockingDownloadAdapter,
                                      @Nonnull final DiskStorage diskStorage) {
        mBlockingDownloadAdapter = blockingDownloadAdapter;
        mDiskStorage = diskStorage;
    }

    /**
     * Attempts to download a file from endpoint and write it to disk at the given location.
     *
     * @param localPath the location to write the file to
     * @param urlHttpAddress the endpoint url to download from
     * @param timeout the maximum length of time to wait for a download to complete
     * @param priority the highest allowed priority that the request can be enqueued with
     * @return the resultant file or null if unsuccessful download.
     * @deprecated Use {@link #downloadFileDataFromURL(File, String, TimeSpan, int)}
     */
    @Deprecated
    @Nullable
    protected File downloadFromURL(@Nullable final File localPath, final String urlHttpAddress,
            final TimeSpan timeout, final int priority) {
        // Delegates with compression enabled and the AUXILIARY tier. Returns the written file, or
        // null when the download fails.
        return this.downloadFileDataFromURL(localPath, urlHttpAddress, timeout, priority, false
                , PriorityTier.AUXILIARY).getDownloadData();
    }

    /**
     * Uses the defaults of compression enabled and the AUXILIARY tier. RetriablePluginDownloader
     * overrides this overload to add retries, so callers of the other overloads get a single
     * attempt.
     */
    @Nonnull
    protected DownloadData<File> downloadFileDataFromURL(@Nullable final File localPath,
                                                         final String urlHttpAddress,
                                                         final TimeSpan timeout,
                                                         final int priority) {
        return this.downloadFileDataFromURL(localPath, urlHttpAddress, timeout,
                priority, false, PriorityTier.AUXILIARY);
    }

    /**
     * Keeps compression enabled but lets the caller choose the priority tier.
     */
    @Nonnull
    protected DownloadData<File> downloadFileDataFromURL(@Nullable final File localPath,
                                                         final String urlHttpAddress,
                                                         final TimeSpan timeout,
                                                         final int priority,
                                                         final PriorityTier priorityTier) {
        return this.downloadFileDataFromURL(localPath, urlHttpAddress, timeout, priority, false, priorityTier);
    }

    /**
     * This overload is the one every other file overload ends in. It is not overridden here, so
     * calling it always makes exactly one attempt.
     */
    @Nonnull
    protected DownloadData<File> downloadFileDataFromURL(@Nonnull final File localPath,
                                                         final String urlHttpAddress,
                                                         final TimeSpan timeout,
                                                         final int priority,
                                                         final boolean shouldDisableCompression,
                                                         final PriorityTier priorityTier) {
        // A null localPath fails here with a NullPointerException, before any request is built.
        Preconditions.checkNotNull(localPath, "localPath");
        // The callback writes through saveDownload(), so a subclass that overrides saveDownload
        // changes how the body reaches disk.
        final BlockingDownloadAdapter.BlockingDownloadResult blockingDownloadResult =
                performDownload(new PluginFileSaveCallback(localPath), urlHttpAddress,
                        timeout, priority, shouldDisableCompression, priorityTier);

        if (blockingDownloadResult.isSuccess()) {
            DLog.logf("Completed the download of %s for %s", getPluginContext().getTitleId(), this);
            // Success returns the requested path itself. The download time is -1 when no
            // statistics were recorded.
            return new DownloadData<>(localPath, getDownloadTime(blockingDownloadResult));
        } else {
            DLog.errorf("Failed to download %s for %s due to %s", getPluginContext().getTitleId(),
                    this, blockingDownloadResult.getException());
            // A failure still reports the elapsed time, so callers can tell a slow failure from an
            // immediate one.
            return new DownloadData<>(null, getDownloadTime(blockingDownloadResult));
        }
    }

    /**
     * Attempts to download a file from endpoint and return the result as an inputstream.
     *
     * @param urlHttpAddress the endpoint url to download from
     * @param timeout the max wait time for a download
     * @param priority the highest allowed priority that the request can be enqueued with
     *
     * @return the data represented as an inputstream, with null data if unsuccessful download.
     */
    @Nullable
    protected DownloadData<InputStream> downloadFromURLAsStream(final String urlHttpAddress,
                                                                final TimeSpan timeout,
                                                                final int priority) {
        // A fresh callback is needed per call because it holds the buffered body for this one
        // download.
        final InMemorySaveCallback inMemorySaveCallback = new InMemorySaveCallback();
        final BlockingDownloadAdapter.BlockingDownloadResult downloadResult =
                performDownload(inMemorySaveCallback, urlHttpAddress, timeout, priority, false, PriorityTier.AUXILIARY);

        // The stream is null if the adapter reports success without calling save().
        if (downloadResult.isSuccess()) {
            DLog.logf("%s was buffered with sucess for %s.", getPluginContext().getTitleId(), this);
            return new DownloadData<>(inMemorySaveCallback.getInputStream(), getDownloadTime(downloadResult));
        } else {
            DLog.errorf("Failed to download %s for %s", getPluginContext().getTitleId(), this);
            return new DownloadData<>(null, getDownloadTime(downloadResult));
        }
    }

    /**
     * Returns -1 when the result carries no statistics. The conversion truncates, so 1,999,999 ns
     * becomes 1 ms.
     */
    private long getDownloadTime(@Nonnull final BlockingDownloadAdapter.BlockingDownloadResult blockingDownloadResult) {
        final DownloadStatistics downloadStatistics = blockingDownloadResult.getStatistics();
        long downloadTimeMillis = -1L;

        if (downloadStatistics != null) {
            downloadTimeMillis = TimeUnit.MILLISECONDS.convert(downloadStatistics.getTotalTimeInNanos(), TimeUnit.NANOSECONDS);
        }

        return downloadTimeMillis;
    }

    /**
     * Blocks the calling thread until the adapter reports the request finished or timed out. The
     * adapter is also passed as the request's listener, which lets it learn the outcome.
     */
    private BlockingDownloadAdapter.BlockingDownloadResult performDownload(@Nonnull final SaveCallback saveCallback,
                                                   final String urlHttpAddress,
                                                   final TimeSpan timeout,
                                                   final int priority,
                                                   final boolean shouldDisableCompression,
                                                   final PriorityTier priorityTier) {
        Preconditions.checkNotNull(urlHttpAddress);
        Preconditions.checkNotNull(timeout);
        // Priority must be at least 1; 0 or a negative value throws IllegalStateException.
        Preconditions.checkState(priority > 0);

        final DownloadRequestPriority requestPriority =
                new DownloadRequestPriority(priorityTier, priority, 0L);

        final BasicDownloadRequest downloadRequest =
                new BasicDownloadRequest(urlHttpAddress,
                        saveCallback,
                        mBlockingDownloadAdapter,
                        timeout.getTotalNanoSeconds(),
                        requestPriority,
                        shouldDisableCompression);

        return this.mBlockingDownloadAdapter.submitRequestAndBlock(downloadRequest,
                false);

    }

    /**
     * An IOException from disk is rethrown as a MediaException with DISK_IO_ERROR. contentLength
     * is passed through to DiskStorage unchanged.
     */
    protected void saveDownload(@Nonnull final File localPath, @Nonnull final InputStream inputStream,
                                final int contentLength) throws MediaException {
        Preconditions.checkNotNull(localPath);
        Preconditions.checkNotNull(inputStream);
        try {
            mDiskStorage.putInputStream(localPath.getAbsolutePath(), inputStream, contentLength);
        } catch (final IOException ioException) {
            throw GenericMediaException.wrapIfNeeded(ioException, StandardErrorCode.DISK_IO_ERROR);
        }
    }

    /**
     * Holds the entire response in memory, so it should only be used for small payloads.
     * getInputStream() returns null until save() has run.
     */
    static class InMemorySaveCallback implements SaveCallback {

        private InputStream mInputStream;

        @Override
        public void save(final InputStream inputStream, final int contentLength) throws MediaException {
            try {
                // Buffer the whole stream in memory so it can still be read after the download completes.
                mInputStream = new ByteArrayInputStream(ByteStreams.toByteArray(inputStream));
            } catch (final IOException e) {
                throw GenericMediaException.wrapIfNeeded(e, StandardErrorCode.DISK_IO_ERROR);
            }
        }

        @Nullable
        public InputStream getInputStream() {
            return mInputStream;
        }
    }

    /**
     * This is an inner (non-static) class so save() can call the enclosing instance's overridable
     * saveDownload().
     */
    class PluginFileSaveCallback implements SaveCallback {
        private final File mSavePath;

        public PluginFileSaveCallback(final File savePath) {
            mSavePath = savePath;
        }

        @Override
        public void save(final InputStream inputStream, final int contentLength) throws MediaException {
            saveDownload(mSavePath, inputStream, contentLength);
        }
    }
}
