package com.amazon.avod.userdownload.internal;

import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.core.AsinResolver;
import com.amazon.avod.download.DownloadLicenseManager;
import com.amazon.avod.drm.db.DrmPersistenceInfo;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.media.download.error.DownloadExecutionErrorCode;
import com.amazon.avod.media.download.internal.DownloadQueueConfig;
import com.amazon.avod.media.framework.error.LicenseQueryException;
import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.readynow.ReadyNowFacilitator;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadType;
import com.amazon.avod.userdownload.filter.UserDownloadFilter;
import com.amazon.avod.userdownload.reporting.LicenseOperationCause;
import com.amazon.avod.userdownload.reporting.RightsOperationCause;
import com.amazon.avod.userdownload.rights.RightsManager;
import com.amazon.avod.util.DLog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides internal logic for refreshing licenses, cleaning them up, and consuming external
 * downloading rights.
 */
public class UserDownloadLicenseHelper {
    private final DownloadQueueConfig mConfig;
    private final UserDownloadEventReporter mDownloadEventReporter;
    private final DownloadLicenseManager mDownloadLicenseManager;
    private final RightsManager mRightsManager;
    private final ReadyNowFacilitator mReadyNowFacilitator;

    /**
     * Holds the dependencies shared by all helpers it creates.
     */
    public static class Factory {
        private final DownloadQueueConfig mConfig;
        private final UserDownloadEventReporter mDownloadEventReporter;
        private final ReadyNowFacilitator mReadyNowFacilitator;

        Factory(@Nonnull final DownloadQueueConfig config,
                @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
                @Nonnull final ReadyNowFacilitator readyNowFacilitator) {
            mConfig = Preconditions.checkNotNull(config, "config");
            mDownloadEventReporter =
                    Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
            mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
        }

        /**
         * Creates a {@link UserDownloadLicenseHelper} instance using this factory's data.
         *
         * @param downloadLicenseManager May differ from instance to instance.
         * @param rightsManager          May differ from instance to instance.
         */
        @Nonnull
        public UserDownloadLicenseHelper createHelper(@Nonnull final DownloadLicenseManager
                                                              downloadLicenseManager,
                                                      @Nonnull final RightsManager rightsManager) {

            // Config, reporter and ReadyNow facilitator are shared by all helpers; each helper
            // gets its own license manager and rights manager.
            return new UserDownloadLicenseHelper(
                    mConfig, downloadLicenseManager, mDownloadEventReporter, rightsManager,
                    mReadyNowFacilitator);
        }
    }

    UserDownloadLicenseHelper(
            @Nonnull final DownloadQueueConfig config,
            @Nonnull final DownloadLicenseManager downloadLicenseManager,
            @Nonnull final UserDownloadEventReporter userDownloadEventReporter,
            @Nonnull final RightsManager rightsManager,
            @Nonnull final ReadyNowFacilitator readyNowFacilitator) {
        mConfig = Preconditions.checkNotNull(config, "config");
        mDownloadEventReporter =
                Preconditions.checkNotNull(userDownloadEventReporter, "userDownloadEventReporter");
        mDownloadLicenseManager =
                Preconditions.checkNotNull(downloadLicenseManager, "downloadLicenseManager");
        mRightsManager = Preconditions.checkNotNull(rightsManager, "rightsManager");
        mReadyNowFacilitator = Preconditions.checkNotNull(readyNowFacilitator, "readyNowFacilitator");
    }

    public boolean isLicensingEnabled() {
        return mDownloadLicenseManager.isLicensingEnabled();
    }

    public Optional<DrmStoredRights> getLicenseState(final String drmAssetId) throws LicenseQueryException {
        return mDownloadLicenseManager.getLicenseState(drmAssetId);
    }

    public boolean isFreeReadyNowDownload(@Nonnull final UserDownload userDownload) {
        Preconditions.checkNotNull(userDownload, "userDownload");
        final UserDownloadType downloadType = getAdjustedUserDownloadType(userDownload);
        // Both must hold: a ReadyNow download whose adjusted type is FREE. Under fake FVOD
        // detection that includes purchases with expirable rights.
        return mReadyNowFacilitator.isReadyNowDownload(userDownload) && downloadType == UserDownloadType.FREE;
    }

    @Nonnull
    private UserDownloadType getAdjustedUserDownloadType(@Nonnull final UserDownload download) {
        if (mConfig.shouldUseFakeFvodDetection()) {
            // A purchase with expirable rights is treated as free.
            if (download.getType() == UserDownloadType.PURCHASE &&
                    download.getDrmStoredRights().isPresent() &&
                    download.getDrmStoredRights().get().isExpirable()) {
                return UserDownloadType.FREE;
            }
        }
        // If no adjustment needed (no matter which shouldUseFakeFvodDetection() is true/false), just return download's type
        return download.getType();
    }

    /**
     * @return {@code true} if a request was made to refresh the license of the {@link UserDownload}.
     */
    public boolean refreshLicenseIfAllowed(@Nonnull final UserDownload download,
            @Nonnull final LicenseOperationCause licenseOperationCause) throws LicenseQueryException {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(licenseOperationCause, "licenseOperationCause");
        final TraceKey traceKey =
                Profiler.beginTrace(Profiler.TraceLevel.INFO, getTraceName("refreshLicenseIfAllowed"));
        // The trace is ended in finally, so it closes on early returns and when a
        // LicenseQueryException or any other exception escapes.
        try {
            if (!hasRefreshLicensePrerequisites(download)) {
                return false;
            }
            // Free ReadyNow downloads never get a license refresh here, even when all
            // prerequisites hold.
            if (isFreeReadyNowDownload(download)) {
                DLog.devf("DWNLD Skipping %s - special case - isFreeReadyNowDownload", download);
                return false;
            }
            DLog.devf("DWNLD Acquiring license for %s", download);
            final DrmPersistenceInfo info = convertToDrmPersistenceInfo(download);
            // An empty session ID is passed when the download has none.
            mDownloadLicenseManager.refreshLicense(info, download.getSessionId().or(""));
            // true is returned only after both the refresh and the report complete without
            // throwing.
            mDownloadEventReporter.reportOperationWithCause(download, licenseOperationCause);
        } finally {
            Profiler.endTrace(traceKey);
        }
        return true;
    }

    /**
     * @return {@code true} if a request was made to refresh the license of the {@link UserDownload}.
     */
    public boolean refreshLicenseIfMissing(@Nonnull final UserDownload download,
            @Nonnull final LicenseOperationCause licenseOperationCause) throws LicenseQueryException {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(licenseOperationCause, "licenseOperationCause");
        final TraceKey traceKey =
                Profiler.beginTrace(Profiler.TraceLevel.INFO, getTraceName("refreshLicenseIfMissing"));
        try {
            if (!hasRefreshLicensePrerequisites(download)) {
                return false;
            }
            // get() cannot fail here, because the prerequisites check above returns false when the
            // asset ID is absent. An absent license state counts as missing and leads to a
            // refresh.
            final Optional<DrmStoredRights> rights = mDownloadLicenseManager.getLicenseState(download.getDrmAssetId().get());
            //If the download already has a healthy/active license, there is no need to attempt to queue a new license
            if (rights.isPresent() && !rights.get().isMissing()) {
                DLog.devf("DWNLD Skipping %s - already healthy", download);
                return false;
            }
            DLog.devf("DWNLD Acquiring license for %s", download);
            final DrmPersistenceInfo info = convertToDrmPersistenceInfo(download);
            // An empty session ID is passed when the download has none.
            mDownloadLicenseManager.refreshLicense(info, download.getSessionId().or(""));
            mDownloadEventReporter.reportOperationWithCause(download, licenseOperationCause);
        } finally {
            Profiler.endTrace(traceKey);
        }
        return true;
    }

    /**
     * @return {@code true} if the {@link UserDownload} has a valid license
     */
    public static boolean hasValidLicense(@Nonnull final UserDownload download) {
        // A download with no DRM record never has a valid license.
        return download.getDrmRecord().isPresent()
                && !download.getDrmRecord().get().getDrmStoredRights().isMissing();
    }

    /**
     * Checks the {@link UserDownload} for all the prerequisites to initiate a license refresh.
     *
     * @return {@code true} if the {@link UserDownload} is ready for a license refresh
     */
    public static boolean hasRefreshLicensePrerequisites(@Nonnull final UserDownload download) {
        return checkRefreshLicensePrerequisites(download) == null;
    }

    /**
     * Checks the {@link UserDownload} for all the prerequisites to initiate a license refresh.
     *
     * @return null if no problems, otherwise the corresponding preventing {@code DownloadExecutionErrorCode}
     */
    @Nullable
    public static DownloadExecutionErrorCode checkRefreshLicensePrerequisites(@Nonnull final UserDownload download) {
        // Checks run in the order asset ID, DRM record, manifest URL, and only the first failing
        // one is returned.
        if (!download.getDrmAssetId().isPresent()) {
            DLog.devf("DWNLD Can't refresh license for %s - no DRM asset ID", download);
            return DownloadExecutionErrorCode.MISSING_ASSET_ID;
        }
        if (!download.getDrmRecord().isPresent()) {
            DLog.devf("DWNLD Can't refresh license for %s - no DRM record", download);
            return DownloadExecutionErrorCode.MISSING_DRM_RECORD;
        }
        if (!download.getUrl().isPresent()) {
            // without the URL it can't be determined whether the download is DASH
            DLog.devf("DWNLD Can't refresh license for %s - no manifest URL; can't determine isDash", download);
            return DownloadExecutionErrorCode.MISSING_DASH_METADATA;
        }
        return null; // when downloads have no errors, we return null
    }

    /**
     * Releases the rights of the download and removes its license, unless another download
     * shares the same DRM asset ID.
     */
    public void releaseRights(@Nonnull final UserDownload download,
                              @Nonnull final ImmutableSet<UserDownload> allDownloads,
            @Nonnull final LicenseOperationCause licenseOperationCause,
            @Nonnull final RightsOperationCause rightsOperationCause) {
        Preconditions.checkNotNull(download, "download");
        Preconditions.checkNotNull(allDownloads, "allDownloads");

        // Rights are released and reported before the DRM record is examined. They are therefore
        // released even for downloads without a record, and even if the state check below throws.
        mRightsManager.releaseRights(download.getAsin(), download.getOwningAppPackageName(), download.getOwnerId());
        mDownloadEventReporter.reportOperationWithCause(download, rightsOperationCause);

        final DrmRecord drmRecord = download.getDrmRecord().orNull();
        if (drmRecord == null) {
            return;
        }
        final String drmAssetId = download.getDrmAssetId().orNull();
        // A DRM record without an asset ID throws IllegalStateException, after the rights were
        // already released.
        Preconditions.checkState(drmAssetId != null,
                "Inconsistent state - UserDownload had drmRecord, but w/o drmAssetId");

        final ImmutableSet<DrmPersistenceInfo> infosForAssetId = convertToDrmPersistenceInfo(allDownloads, drmAssetId);
        // Counts distinct entries in allDownloads with this asset ID, including this download when
        // it is in the set. Two matches mean another download still uses the license, so it is
        // kept; a single match means it is removed.
        final boolean otherFormatsExist = (infosForAssetId.size() > 1);

        if (!otherFormatsExist) {
            mDownloadLicenseManager.removeLicense(drmAssetId, drmRecord.getOfflineKeyId(),
                    drmRecord.getDrmScheme(), drmRecord.getRendererSchemeType());
            mDownloadEventReporter.reportOperationWithCause(download, licenseOperationCause);
        }
    }

    public void consumeRightIfNeeded(@Nonnull final UserDownload userDownload) {
        // Only downloads with expirable stored rights consume a download right; all others are
        // left alone.
        if (userDownload.getDrmStoredRights().isPresent() && userDownload.getDrmStoredRights().get().isExpirable()) {
            final String titleId = getTitleId(userDownload);
            mRightsManager.consumeDownloadRight(titleId);
        }
    }

    /**
     * Converts a {@code UserDownload} to an equivalent {@code DrmPersistenceInfo}.
     */
    @Nonnull
    private DrmPersistenceInfo convertToDrmPersistenceInfo(@Nonnull final UserDownload userDownload) {
        final String drmAssetId = userDownload.getDrmAssetId().orNull();
        // A download without an asset ID throws IllegalArgumentException. The collection overload
        // filters such downloads out before calling this.
        Preconditions.checkArgument(drmAssetId != null,
                "Can't convert download without a drmAssetId to a DrmPersistenceInfo object");
        // The DASH flag is absent when the download has no URL, and the last argument is always
        // null.
        return new DrmPersistenceInfo(
                userDownload.getAsin(), userDownload.getOwnerId(),
                isUrlDash(userDownload.getUrl()), drmAssetId, userDownload.getDrmRecord(), null);
    }

    /** @return true if url is DASH, false otherwise, and absent when there is no url. */
    private static Optional<Boolean> isUrlDash(Optional<String> url) {
        // Three outcomes: true, false, or absent when there is no URL.
        return Optional.fromNullable((url.isPresent()) ? Boolean.valueOf(ContentUrl.isDashUrl(url.get())) : null);
    }

    /**
     * Convenience method for obtaining a parameterized trace name.
     */
    @Nonnull
    private static String getTraceName(@Nonnull final String methodName) {
        // For example, "refreshLicenseIfAllowed" gives
        // "UserDownloadLicenseHelper:refreshLicenseIfAllowed".
        return UserDownloadLicenseHelper.class.getSimpleName() + ":" + methodName;
    }

    /**
     * Helper method to return a titleID for the UserDownload
     */
    private static String getTitleId(@Nonnull final UserDownload userDownload) {
        String titleId = userDownload.getAsin();
        // Only an ASIN is swapped: the first non-ASIN alias in the alias set's iteration order is
        // used. If every alias is an ASIN, or the ID is not an ASIN, the ID is returned unchanged.
        if (AsinResolver.isAsin(titleId)) {
          // check the aliasids
          for (String altId : userDownload.getIdentifierAliasSet()) {
              if (!AsinResolver.isAsin(altId)) {
                  return altId; //First non asin alt id return
              }
          }
        }
        return titleId;
    }

    /**
     * Simple helper method to convert a collection of UserDownloads to a collection of
     * DrmPersistenceInfos.
     */
    @Nonnull
    public ImmutableSet<DrmPersistenceInfo> convertToDrmPersistenceInfo(
            @Nonnull final Iterable<UserDownload> allDownloads) {
        Preconditions.checkNotNull(allDownloads, "allDownloads");
        final ImmutableSet.Builder<DrmPersistenceInfo> builder = ImmutableSet.builder();
        for (final UserDownload download : allDownloads) {
            // Downloads without an asset ID are skipped, so they never reach the single-download
            // conversion, which would throw.
            if (download.getDrmAssetId().isPresent()) {
                final DrmPersistenceInfo persistenceInfo = convertToDrmPersistenceInfo(download);
                builder.add(persistenceInfo);
            }
        }
        return builder.build();
    }

    /**
     * Simple helper method to convert a collection of UserDownloads to a collection of
     * DrmPersistenceInfos. This version takes a Iterable of {@code UserDownload} and a String
     * representing {@code drmAssetId} value.  It then filters the {@code Iterable} of {@code
     * UserDownload} to return only the {@code UserDownload} elements whose {@code drmAssetId}
     * (provided via {@code UserDownload}'s {@code Optional<String> getDrmAssetId()} method) matches
     * the {@code String} you provided for this function.
     *
     * One possible use for this version of this method is to find out whether any {@code
     * UserDownload} exists for a given {@code drmAssetId} value.
     *
     * @param allDownloads - {@code Iterable} of {@code UserDownload} referenced by this helper
     * @param drmAssetId   - {@code drmAssetId} value, obtained via a {@code UserDownload}'s {@code
     *                     Optional<String> getDrmAssetId()} method.
     * @return returns an {@code ImmutableSet} of {@code DrmPersistenceInfo}. If no matches were
     * found, it returns an empty set.
     */
    @Nonnull
    public ImmutableSet<DrmPersistenceInfo> convertToDrmPersistenceInfo(
            @Nonnull final Iterable<UserDownload> allDownloads, @Nonnull final String drmAssetId) {
        Preconditions.checkNotNull(allDownloads, "allDownloads");
        // An empty result means no download in allDownloads uses this asset ID.
        return convertToDrmPersistenceInfo(
                Iterables.filter(allDownloads, UserDownloadFilter.newDrmAssetIdFilter(drmAssetId)));
    }
}
