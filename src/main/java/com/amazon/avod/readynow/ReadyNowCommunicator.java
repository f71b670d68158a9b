package com.amazon.avod.readynow;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.User;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.reporting.DeletionCause;
import com.google.common.base.Optional;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The channel to the ReadyNow app: downloads it owns, their status, storage and licenses.
 */
public interface ReadyNowCommunicator {
    void initialize(@Nonnull UserDownloadEventReporter userDownloadEventReporter);

    void save(@Nonnull UserDownload userDownload);

    void delete(@Nonnull UserDownload userDownload, @Nonnull DeletionCause deletionCause);

    void reportStatus(@Nonnull UserDownload userDownload, @Nonnull ReportState reportState);

    void reportEnqueueFailed(@Nonnull String errorMessage);

    void reportDownloadCounts(@Nonnull Map<UserDownloadType, Integer> downloadCounts, @Nonnull User user);

    boolean isReadyNowEnabled();

    void setReadyNowEnabled(boolean isReadyNowEnabled);

    boolean isSecondaryAccountSupported(boolean isChild);

    /**
     * Asks ReadyNow to free space at the location.
     *
     * @return true if the request was accepted.
     */
    boolean requestStorage(long minFreeSpaceBytes, @Nonnull StorageHelper.StorageLocation storageLocation,
                           @Nonnull Optional<StorageCleanupCallback> callback);

    void releaseReadyNowDownloadLicenses(int count, @Nonnull ReleaseLicenseCallback callback);

    void registerDeleteBroadcastReceiver();

    void unregisterDeleteBroadcastReceiver();

    /**
     * @return when ReadyNow last changed its cache, in epoch millis.
     */
    long getLastCacheUpdateTime();

    void checkForDownloadsRemovedByReadyNow();
}
