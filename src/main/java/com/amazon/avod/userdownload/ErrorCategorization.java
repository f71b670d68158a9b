/*
 * Maps a download error code and the milestone the download reached to an integer severity. Codes
 * in the fixed by-design set are always BY_DESIGN, licence-expiry codes are BY_DESIGN only at the
 * COMPLETED milestone, and every other code is UNEXPECTED.
 */
package com.amazon.avod.userdownload;

import com.amazon.avod.media.download.error.DownloadErrorCode;
import com.amazon.avod.media.download.error.PurchaseErrorCode;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

/**
 * Sorts download errors for the error KPI and QoS reports: severity {@link #BY_DESIGN} for errors
 * that are the expected outcome of the user's storage, entitlements or purchase, and
 * {@link #UNEXPECTED} for all others.
 */
final class ErrorCategorization {
    /**
     * The two severities are plain int constants returned by getErrorSeverity, so callers compare
     * them by value.
     */
    static final int UNEXPECTED = 2;
    static final int BY_DESIGN = 3;

    /**
     * Codes from several enums share one set and are matched by equality, so each code listed here
     * is BY_DESIGN at every milestone, ahead of the expiry check.
     */
    private static final ImmutableSet<MediaErrorCode> BY_DESIGN_ERRORS = ImmutableSet.<MediaErrorCode>of(
            DownloadErrorCode.AV_MARKETPLACE_CHANGE,
            DownloadErrorCode.DISK_FULL,
            DownloadErrorCode.EXTERNAL_DISK_FULL,
            DownloadErrorCode.INTERNAL_DISK_FULL,
            DownloadErrorCode.EXTERNAL_STORAGE_NOT_WRITABLE,
            DownloadErrorCode.INTERNAL_STORAGE_NOT_WRITABLE,
            DownloadErrorCode.NO_SERVER_ENTITLEMENTS,
            PurchaseErrorCode.PURCHASE_CHARGE_ERROR,
            StandardErrorCode.DISK_FULL,
            StandardErrorCode.MEDIA_EJECTED,
            StandardErrorCode.NOT_ENTITLED,
            ServiceErrorCode.DOWNLOAD_NOT_OWNED,
            ServiceErrorCode.DOWNLOAD_NOT_OWNED_RENTAL,
            ServiceErrorCode.DOWNLOAD_NOT_OWNED_PURCHASE,
            ServiceErrorCode.DOWNLOAD_NOT_OWNED_NON_TVOD,
            ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS,
            ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL,
            ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME,
            ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE,
            ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION,
            ServiceErrorCode.CONCURRENCY_OFFLINE_ERROR,
            ServiceErrorCode.INVALID_GEO_IP);

    /**
     * Licences that ran out: by design once the download is completed (the rental or licence
     * window closed), unexpected before, when the licence was just acquired.
     */
    private static final ImmutableSet<MediaErrorCode> EXPIRY_ERRORS = ImmutableSet.<MediaErrorCode>of(
            DrmErrorCode.LICENSE_EXPIRED,
            DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK,
            DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK,
            DrmErrorCode.LICENSE_EXPIRED_RENTAL,
            DrmErrorCode.LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK,
            DrmErrorCode.LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK);

    private ErrorCategorization() {
    }

    /**
     * Both arguments must be non-null. The by-design set is checked first, then expiry:
     * LICENSE_EXPIRED_RENTAL is BY_DESIGN at COMPLETED but UNEXPECTED at any other milestone,
     * while DISK_FULL is BY_DESIGN at any milestone.
     */
    static int getErrorSeverity(@Nonnull final ProgressMilestone milestone, @Nonnull final MediaErrorCode errorCode) {
        Preconditions.checkNotNull(milestone, "milestone");
        Preconditions.checkNotNull(errorCode, "errorCode");
        if (BY_DESIGN_ERRORS.contains(errorCode)) {
            return BY_DESIGN;
        }
        if (EXPIRY_ERRORS.contains(errorCode) && milestone == ProgressMilestone.COMPLETED) {
            return BY_DESIGN;
        }
        // Reached for every code in neither set, and for expiry codes at any milestone other than
        // COMPLETED.
        return UNEXPECTED;
    }
}
