package com.amazon.avod.userdownload;

import com.amazon.avod.connectivity.NetworkConnectionManager;
import com.amazon.avod.media.error.DrmErrorCode;
import com.amazon.avod.media.error.MediaErrorCode;
import com.amazon.avod.media.error.ServiceErrorCode;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

// Selects the error code shown to the user for a download, using the network connection state
// and the download type to pick a more specific code where one exists.
public class UserDownloadErrorConverter {
    private final NetworkConnectionManager mNetworkConnectionManager;
    /**
     * Maps each base license-expiry code to its rental wording. The keys and values are also
     * exposed by the two getters below.
     */
    private static ImmutableMap<DrmErrorCode, DrmErrorCode> LICENSE_EXPIRY_FOR_RENTALS =
        ImmutableMap.<DrmErrorCode, DrmErrorCode>builder()
            .put(DrmErrorCode.LICENSE_EXPIRED, DrmErrorCode.LICENSE_EXPIRED_RENTAL)
            .put(DrmErrorCode.LICENSE_EXPIRED_LICENSE_CLOCK, DrmErrorCode.LICENSE_EXPIRED_RENTAL_LICENSE_CLOCK)
            .put(DrmErrorCode.LICENSE_EXPIRED_PLAYBACK_CLOCK, DrmErrorCode.LICENSE_EXPIRED_RENTAL_PLAYBACK_CLOCK)
            .build();

    public static ImmutableCollection<DrmErrorCode> getBaseLicenseExpiryCodes() {
        return LICENSE_EXPIRY_FOR_RENTALS.keySet();
    }

    public static ImmutableCollection<DrmErrorCode> getRentalLicenseExpiryCodes() {
        return LICENSE_EXPIRY_FOR_RENTALS.values();
    }

    public UserDownloadErrorConverter() {
        this(NetworkConnectionManager.getInstance());
    }


    public UserDownloadErrorConverter(@Nonnull final NetworkConnectionManager networkConnectionManager) {
        mNetworkConnectionManager = Preconditions.checkNotNull(networkConnectionManager, "networkConnectionManager");
    }

    @Nonnull
    public MediaErrorCode getDisplayErrorCode(@Nonnull final UserDownload download) {
        Preconditions.checkNotNull(download, "download");
        // A download without an error code throws IllegalArgumentException.
        Preconditions.checkArgument(download.getErrorCode().isPresent(), "Download %s has no error", download);

        return getDisplayErrorCode(download.getErrorCode().get(), download.getType());
    }

    /**
     * Translate a raw, lower level error code to a more descriptive and user friendly error code.
     */
    @Nonnull
    public MediaErrorCode getDisplayErrorCode(@Nonnull final MediaErrorCode errorCode,
                                              @Nonnull final UserDownloadType type) {
        Preconditions.checkNotNull(errorCode, "errorCode");
        Preconditions.checkNotNull(type, "type");

        // Branches are exclusive and tested in this order. Any code that matches none of them, or
        // an OFFLINE_LICENSE_MISSING without a data connection, falls through and is returned
        // unchanged.
        if (errorCode == DrmErrorCode.OFFLINE_LICENSE_MISSING) {
            // translate offline only error to online error if we have data connection so user likely fix online
            if (mNetworkConnectionManager.hasDataConnection()) {
                // With a data connection the missing offline license can be fetched online, so the
                // online variant is shown.
                return DrmErrorCode.ONLINE_LICENSE_MISSING;
            }
        } else if (LICENSE_EXPIRY_FOR_RENTALS.containsKey(errorCode) && UserDownloadType.isRental(type)) {
            // express license expiry error for rentals using different copy
            return LICENSE_EXPIRY_FOR_RENTALS.get(errorCode);
        } else if (errorCode == ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS) {
            // use a differently worded error for each download type
            if (UserDownloadType.isRental(type)) {
                // Rental is tested before purchase, so a type matching both gets the rental
                // wording. PRIME is the fallback for every other type.
                return ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_RENTAL;
            } else if (UserDownloadType.isPurchase(type)) {
                return ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PURCHASE;
            } else if (UserDownloadType.is3PSub(type) || UserDownloadType.isAmazonForKids(type)) {
                return ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_SUBSCRIPTION;
            } else {
                return ServiceErrorCode.NO_AVAILABLE_DOWNLOAD_RIGHTS_PRIME;
            }
        } else if (errorCode == ServiceErrorCode.DOWNLOAD_NOT_OWNED) {
            // use a differently worded error for rentals, purchases and everything else
            if (UserDownloadType.isRental(type)) {
                // Rental wins over purchase here as well. All remaining types share the NON_TVOD
                // wording.
                return ServiceErrorCode.DOWNLOAD_NOT_OWNED_RENTAL;
            } else if (UserDownloadType.isPurchase(type)) {
                return ServiceErrorCode.DOWNLOAD_NOT_OWNED_PURCHASE;
            } else {
                // neither rental nor purchase
                return ServiceErrorCode.DOWNLOAD_NOT_OWNED_NON_TVOD;
            }
        }
        // else, return the original error code
        return errorCode;
    }
}
