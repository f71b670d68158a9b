/*
 * Decides, from a download's owner, type, storage location, state, progress and the availability
 * cache, whether a user may open a download and whether its files can be reached. isSharingAllowed
 * looks the owner up in the household registry and applies the owner, child and rental rules.
 * isDownloadAccessible and isDownloadOnDetachedSDCard both consult the same availability cache,
 * and the first uses the second to tell an SD-card download whose card is gone apart from one that
 * is still reachable. shareFile passes the file straight to the storage helper.
 */
package com.amazon.avod.userdownload.internal;

import com.amazon.avod.acos.StorageHelper;
import com.amazon.avod.identity.AndroidIdentity;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadLocation;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.UserDownloadType;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Logic based off equality and attributes of User and UserDownload
 * to determine when a User is allowed to access a download
 */
public class DownloadSharing {
    private final UserDownloadAvailabilityCache mUserDownloadAvailabilityCache;
    private final AndroidIdentity mIdentity;
    private final StorageHelper mStorageHelper;

    DownloadSharing(
            @Nonnull final UserDownloadAvailabilityCache userDownloadAvailabilityCache,
            @Nonnull final AndroidIdentity identity,
            @Nonnull final StorageHelper storageHelper) {
        mUserDownloadAvailabilityCache = Preconditions.checkNotNull(userDownloadAvailabilityCache, "userDownloadAvailabilityCache");
        mIdentity = Preconditions.checkNotNull(identity, "identity");
        mStorageHelper = Preconditions.checkNotNull(storageHelper, "storageHelper");
    }

    /**
     * Whether the accessor can access the download
     * @param accessor The User attempting to access a download
     * @param download The UserDownload being accessed
     * @return True if the accessor can access the download
     */
    public boolean isSharingAllowed(@Nonnull final User accessor, @Nonnull final UserDownload download) {
        Preconditions.checkNotNull(accessor, "accessor");
        Preconditions.checkNotNull(download, "download");

        final String downloadOwnerId = download.getOwnerId();

        // The owner always has access. Objects.equal also counts two nulls as equal.
        if (Objects.equal(accessor.getAccountId(), downloadOwnerId)) {
            return true;
        }

        // A non-owner can only be granted access when the owner is registered in the household; an
        // unregistered owner means access is denied.
        Optional<User> ownerOptional = mIdentity.getHouseholdInfo().getRegisteredUser(downloadOwnerId);
        if (!ownerOptional.isPresent()) {
            return false;
        }

        final User owner = ownerOptional.get();
        boolean isChild = accessor.isChild();
        boolean isAdult = owner.isAdult();
        boolean isRental = (download.getType() == UserDownloadType.RENTAL);

        // This is the only way a non-owner gets access. A child viewing an adult's purchase
        // returns true, the same title as a rental returns false, and an adult viewing another
        // adult's download returns false.
        if (isChild && isAdult && !isRental) {
            return true;
        }

        return false;
    }

    /**
     * Whether the download is accessible to the User
     *
     * @param download The UserDownload
     * @return True if the download is Accessible. False if not or not present.
     */
    public boolean isDownloadAccessible(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");

        final UserDownloadLocation downloadLocation = download.getUserDownloadLocation();
        final float percentage = download.getPercentage();
        // Downloads on internal storage, and downloads with zero progress, count as accessible
        // without asking the cache.
        if (downloadLocation == UserDownloadLocation.INTERNAL_STORAGE || percentage == 0f) {
            return true;
        }

        if (download.getState() == UserDownloadState.DELETED) {
            return true;
        }

        // On a detached SD card, the download counts as accessible only when its error code is
        // already MEDIA_EJECTED. With any other error code, or none, it is reported as
        // inaccessible.
        if (isDownloadOnDetachedSDCard(download)) {
            return download.getErrorCode().equals(Optional.of(StandardErrorCode.MEDIA_EJECTED));
        }
        // Any remaining case, an SD-card download with progress that is not deleted and not
        // detached, is decided by the cache.
        return mUserDownloadAvailabilityCache.isDownloadAvailable(download);
    }

    public boolean isDownloadOnDetachedSDCard(@Nonnull final UserDownload userDownload) {
        final UserDownloadState userDownloadState = userDownload.getState();
        final boolean isDownloadStoredOnSDCard = (userDownload.getUserDownloadLocation() == UserDownloadLocation.SD_CARD);
        final boolean isDownloadPending = (userDownloadState == UserDownloadState.QUEUED
                || userDownloadState == UserDownloadState.PAUSED || userDownloadState == UserDownloadState.WAITING);
        final boolean isDownloadInProgress = userDownload.getPercentage() != 0f;
        // Pending means QUEUED, PAUSED or WAITING with exactly zero progress. For example, PAUSED
        // at 0% is pending, but PAUSED at 40% is not.
        final boolean isPendingDownload = isDownloadPending && !isDownloadInProgress;

        final boolean isAvailable = mUserDownloadAvailabilityCache.isDownloadAvailable(userDownload);

        // A download is detached only when all four tests pass. For example, an SD-card download
        // PAUSED at 40% with the cache reporting it unavailable returns true, but the same
        // download at 0%, or in the QUEUEING state, returns false.
        return isDownloadStoredOnSDCard &&
               !isPendingDownload &&
               (!userDownloadState.equals(UserDownloadState.QUEUEING)) &&
               !isAvailable;
    }

    public void shareFile(@Nonnull final File file) {
        mStorageHelper.shareFile(file);
    }
}
