package com.amazon.avod.content.downloading.progressive;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.ContentException.ContentError;
import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.config.SmoothStreamingPlaybackConfig;
import com.amazon.avod.content.downloading.ContentAccessorBase;
import com.amazon.avod.content.downloading.DefaultDownloadAvailabilityController;
import com.amazon.avod.content.event.ContentEventDownloaded;
import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.event.FatalContentEventError;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.amazon.avod.content.smoothstream.downloading.DownloadTaskFactory;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.media.downloadservice.DownloadService;
import com.amazon.avod.media.framework.platform.FileSystem;
import com.amazon.avod.util.DLog;
import com.amazon.avod.util.DataUnit;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Content accessor for progressive downloads. Checks the available disk space before
 * downloading and reports when the content has been fully downloaded.
 */
public class DownloadContentAccessor extends ContentAccessorBase {
    /**
     * Download errors that allow for a retry of progressive downloading the content.
     */
    private static final ImmutableSet<ContentError> RETRIABLE_ERRORS = ImmutableSet.of(
            ContentError.CDN_ERROR,
            ContentError.NETWORK_ERROR,
            ContentError.SERVICE_ERROR,
            ContentError.UNKNOWN_ERROR,
            ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR,
            ContentError.INVALID_CONTENT_LENGTH);

    private final SmoothStreamingPlaybackConfig mConfig;
    private final FileSystem mFileSystem;

    /**
     * Create a new DownloadContentAccessor
     */
    public DownloadContentAccessor(final ContentManagementEventBus contentManagementEventBus, final DownloadTaskFactory downloadTaskFactory, final FileSystem fileSystem,
            final SmoothStreamingPlaybackConfig config, final DownloadService downloadService, final ContentUrlSelector urlSelector) {
        super(new DefaultDownloadAvailabilityController(), contentManagementEventBus, downloadTaskFactory, downloadService, urlSelector);
        mConfig = config;
        mFileSystem = fileSystem;
    }

    @Override
    public void start(final ContentSessionContext context) throws ContentException {
        // Runs the base start first; the space check after it reads mSessionContext for the
        // storage path and title, and a disk-full failure is thrown only after the base start has
        // run.
        super.start(context);
        ensureNecessarySpaceToCompleteDownload();
    }

    /**
     * Verify that there's enough space on the disk to fully download the contents. If not, ask the
     * platform to free up some space. If the platform cannot free up space, report a download error
     * and fail.
     *
     * @throws ContentException Exception if there is not enough disk space and the platform cannot provide it
     */
    protected void ensureNecessarySpaceToCompleteDownload() throws ContentException {
        // Zero means everything is already on disk, so free space is not read and no storage is
        // requested.
        final long remainingSizeInBytes = getRemainingNeededSizeInBytes();
        if (remainingSizeInBytes == 0) {
            DLog.logf("Content fully available on disk.");
            return;
        }
        DLog.logf("Estimated remaining content size on disk is %s MB", DataUnit.BYTES.toMegaBytes(remainingSizeInBytes));

        final long remainingDiskSpace = mFileSystem.getRemainingDiskSpaceInBytes(mSessionContext.getStoragePath());
        // The configured overhead is added to the remaining size. For example, 300 MB still to
        // download with a 50 MB overhead needs 350 MB free.
        final long diskSpaceOverhead = DataUnit.MEGABYTES.toBytes(mConfig.getDiskSpaceOverheadMegs());
        final long diskSpaceNeeded = diskSpaceOverhead + remainingSizeInBytes;

        DLog.logf("Free disk space is %s MB, disk space overhead is %s MB", DataUnit.BYTES.toMegaBytes(remainingDiskSpace), DataUnit.BYTES.toMegaBytes((float) diskSpaceOverhead));

        // If there is not enough space on the disk to complete this download...
        if (remainingDiskSpace < diskSpaceNeeded) {
            // The same text is logged and used as the DISK_FULL exception message.
            final String exceptionMessage = String.format(
                    "Disk is too full before starting download for %s (Disk space remaining : %s MB)",
                    mSessionContext.getContent().getTitleId(), DataUnit.BYTES.toMegaBytes((float) remainingDiskSpace));
            DLog.logf(exceptionMessage);

            // Attempt to request available storage.
            if (!mFileSystem.requestStorage(diskSpaceNeeded, mSessionContext.getStoragePath())) {
                // The platform cannot make the space available, so report the error and fail.
                final ContentException thrownException = new ContentException(ContentException.ContentError.DISK_FULL, exceptionMessage);
                // Calls the base handler directly, so the retry and fatal rules in this class's
                // onDownloadError are not applied. There is no URL, fragment or headers, and the
                // try count is 0.
                super.onDownloadError(null, null, thrownException, 0, null);
                // Thrown after reporting, so start fails and the caller sees the DISK_FULL error.
                throw thrownException;
            }

            // requestStorage returned true, so the download proceeds even though free space is
            // still below the computed need.
            DLog.logf("Platform has indicated storage will be made available by OS, " +
                            "starting download %s despite lack of space", mSessionContext.getContent().getTitleId());
        }
    }

    @Override
    public void onBufferFilled() {
        // Checking from position 0 means the downloaded event is posted only when the whole
        // content is on disk, not just the buffered part.
        if (mDownloadTask.isFullyDownloadedFromNanos(0L)) {
            postEvent(new ContentEventDownloaded(mSessionContext.getContent(), mSessionContext.getSessionType()));
        }
    }

    /**
     * exception must not be null because its error code is read first. A retriable error within
     * the retry limit goes to the base handler and raises no fatal event. So does
     * INVALID_CONTENT_LENGTH at any try count.
     */
    @Override
    public void onDownloadError(final ContentUrl contentUrl,
            final SmoothStreamingURI fragment,
            final ContentException exception,
            final int tryCount,
            @Nullable final Map<String, List<String>> headers) {

        // If we have hit a retriable error and have not exceeded the retry limit, attempt a retry
        final ContentError errorCode = exception.getErrorCode();
        final boolean isRetriable = RETRIABLE_ERRORS.contains(errorCode);
        final int maxRetries = mConfig.getNumberOfRetriesBeforeEndingProgressiveDownload();
        // && binds tighter than ||, so INVALID_CONTENT_LENGTH goes to the base handler whatever
        // the try count. With a limit of 3, other retriable errors are passed on for try counts up
        // to and including 3.
        if ( isRetriable && tryCount <= maxRetries || exception.getErrorCode() == ContentError.INVALID_CONTENT_LENGTH) {
            // Dont trigger a fatal error if we have retries left
            super.onDownloadError(contentUrl, fragment, exception, tryCount, headers);
        } else {
            /*
             * We return here if this is a download session and
             * exception.getErrorCode == DATA_CONNECTION_UNAVAILABLE_ERROR.
             * In this case no fatal error is messaged.
             */
            if (mSessionContext.isDownload() && exception.getErrorCode() == ContentError.DATA_CONNECTION_UNAVAILABLE_ERROR) {
                // A download session that loses its data connection ends here without a fatal
                // event.
                return;
            }

            DLog.logf("Messaging fatal error: %s (isRetriable = %s, tryCount = %d/%d)", errorCode, isRetriable, tryCount, maxRetries);

            // The fatal event carries the headers and consumption ID but no URL or fragment.
            super.postEvent(new FatalContentEventError(mSessionContext.getContent(), mSessionContext.getSessionType(),
                    exception, null, null, headers, getConsumptionId()));
        }
    }
}
