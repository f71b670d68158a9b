/*
 * Implements ReadyNowCommunicator as a stub. Every void method returns at once without using its
 * arguments, and every query answers with a fixed value. No state is held, so calls may come in
 * any order, and initialize need not come first.
 */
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
 * Used where ReadyNow is not supported: nothing is sent, ReadyNow counts as disabled and no storage
 * or license is ever released.
 */
public class NoOpReadyNowCommunicator implements ReadyNowCommunicator {
    @Override
    public void initialize(@Nonnull final UserDownloadEventReporter userDownloadEventReporter) {
    }

    @Override
    public void save(@Nonnull final UserDownload userDownload) {
    }

    @Override
    public void delete(@Nonnull final UserDownload userDownload, @Nonnull final DeletionCause deletionCause) {
    }

    @Override
    public void reportStatus(@Nonnull final UserDownload userDownload, @Nonnull final ReportState reportState) {
    }

    @Override
    public void reportEnqueueFailed(@Nonnull final String errorMessage) {
    }

    @Override
    public void reportDownloadCounts(@Nonnull final Map<UserDownloadType, Integer> downloadCounts, @Nonnull final User user) {
    }

    @Override
    public boolean isReadyNowEnabled() {
        // Callers always see ReadyNow as off, and setReadyNowEnabled below does not change this
        // answer.
        return false;
    }

    @Override
    public void setReadyNowEnabled(final boolean isReadyNowEnabled) {
    }

    @Override
    public boolean isSecondaryAccountSupported(final boolean isChild) {
        return false;
    }

    @Override
    public boolean requestStorage(final long minFreeSpaceBytes, @Nonnull final StorageHelper.StorageLocation storageLocation,
                                  @Nonnull final Optional<StorageCleanupCallback> callback) {
        // False means the request was not accepted, and the given callback is never told of a
        // cleanup, neither completion nor failure.
        return false;
    }

    /**
     * Neither method of the given callback is called here, whatever the count.
     */
    @Override
    public void releaseReadyNowDownloadLicenses(final int count, @Nonnull final ReleaseLicenseCallback callback) {
    }

    @Override
    public void registerDeleteBroadcastReceiver() {
    }

    @Override
    public void unregisterDeleteBroadcastReceiver() {
    }

    @Override
    public long getLastCacheUpdateTime() {
        // Long.MIN_VALUE is the smallest long, so this time is never later than any time a caller
        // compares it with.
        return Long.MIN_VALUE;
    }

    @Override
    public void checkForDownloadsRemovedByReadyNow() {
    }
}
