/*
 * Turns the device's user downloads into OnDeviceDownload records and sends them in a Charon Sync
 * request. getOnDeviceDownloads derives each record's download state, title state, viewing end
 * time, last refresh time and owner app from the download and its stored DRM record, plus the
 * watched flag when auto downloads are enabled. getSyncResponse then builds the request for the
 * download owner's account, attaches download settings under the same auto downloads switch,
 * executes it through the ServiceClient and records a success or failure metric. The auto
 * downloads config therefore governs both the per-title watched flag and the request-level
 * settings.
 */
package com.amazon.avod.service.charon;

import static com.google.common.base.Preconditions.checkNotNull;

import com.amazon.av.clientdownloadservice.DownloadState;
import com.amazon.av.clientdownloadservice.DownloadsSettings;
import com.amazon.av.clientdownloadservice.OnDeviceDownload;
import com.amazon.av.clientdownloadservice.OwnerApplicationType;
import com.amazon.av.clientdownloadservice.TitleState;
import com.amazon.avod.drm.db.DrmRecord;
import com.amazon.avod.drm.db.DrmStoredRights;
import com.amazon.avod.http.RequestBuildException;
import com.amazon.avod.http.ServiceClient;
import com.amazon.avod.identity.User;
import com.amazon.avod.media.download.error.PurchaseErrorCode;
import com.amazon.avod.media.error.StandardErrorCode;
import com.amazon.avod.metrics.CharonSyncErrorType;
import com.amazon.avod.service.charon.CharonSyncServiceClient.RequestBuilder;
import com.amazon.avod.service.charon.CharonSyncServiceClient.SyncResponse;
import com.amazon.avod.userdownload.DownloadsInsightsEventReporter;
import com.amazon.avod.userdownload.ProgressMilestone;
import com.amazon.avod.userdownload.UserDownload;
import com.amazon.avod.userdownload.UserDownloadEventReporter;
import com.amazon.avod.userdownload.UserDownloadState;
import com.amazon.avod.userdownload.autodownloads.AutoDownloadsConfig;
import com.amazon.avod.util.DLog;
import com.amazon.bolthttp.BoltException;
import com.amazon.bolthttp.Request;
import com.amazon.bolthttp.Response;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for building a request to CharonService#Sync
 */
public class CharonSyncHelper {
    private final User mCurrentUser;
    private final ServiceClient mServiceClient;
    private final AutoDownloadsConfig mAutoDownloadsConfig;

    public CharonSyncHelper(@Nonnull final User user, @Nonnull final ServiceClient serviceClient) {
        // Production constructor, reading the auto downloads config from its shared instance.
        this(user, serviceClient, AutoDownloadsConfig.getInstance());
    }

    @VisibleForTesting
    public CharonSyncHelper(@Nonnull final User user,
            @Nonnull final ServiceClient serviceClient,
            @Nonnull final AutoDownloadsConfig autoDownloadsConfig) {
        this.mCurrentUser = checkNotNull(user, "user");
        this.mServiceClient = checkNotNull(serviceClient, "serviceClient");
        this.mAutoDownloadsConfig = checkNotNull(autoDownloadsConfig, "autoDownloadsConfig");
    }

    @Nonnull
    public ImmutableList<OnDeviceDownload> getOnDeviceDownloads(@Nonnull final ImmutableSet<UserDownload> userDownloads) {
        checkNotNull(userDownloads, "userDownloads");

        // The set's iteration order decides the list order, and downloads skipped below leave no
        // entry.
        final ImmutableList.Builder<OnDeviceDownload> onDeviceDownloadBuilders = ImmutableList.builder();

        for (final UserDownload userDownload : userDownloads) {
            final OnDeviceDownload.Builder userDownloadStateBuilder = new OnDeviceDownload.Builder();
            userDownloadStateBuilder.downloadState = getDownloadState(userDownload);
            // getTitleState checks in order: no usable DRM gives INVALID_LICENSE, an ERROR
            // download gives DISABLED, a fixed-period license gives PLAYED_SINCE_LAST_REFRESH, and
            // anything else READY_TO_PLAY.
            userDownloadStateBuilder.titleState = getTitleState(userDownload, userDownloadStateBuilder.downloadState);

            // Refines DISABLED by error code: a charge error drops the download, ejected media
            // reports INCOMPLETE with no title state, a missing asset id, DRM record or URL gives
            // INVALID_LICENSE, and any other error stays DISABLED.
            if (userDownloadStateBuilder.titleState != null && userDownloadStateBuilder.titleState.equals(TitleState.DISABLED)) {
                if (userDownload.getErrorCode().isPresent()) {
                    // Downloads that failed with a charge error are not reported to Charon.
                    if (userDownload.getErrorCode().get().equals(PurchaseErrorCode.PURCHASE_CHARGE_ERROR)) {
                        continue;
                    }

                    // If the card is ejected, the download is reported as INCOMPLETE instead of DISABLED.
                    if (userDownload.getErrorCode().get().equals(StandardErrorCode.MEDIA_EJECTED)) {
                        userDownloadStateBuilder.downloadState = DownloadState.INCOMPLETE;
                        // Clearing the title state leaves only the INCOMPLETE download state,
                        // which overrides COMPLETE even for a download that had finished before
                        // the media was ejected.
                        userDownloadStateBuilder.titleState = null;
                    } else if (!userDownload.getDrmAssetId().isPresent() || !userDownload.getDrmRecord().isPresent() || !userDownload.getUrl().isPresent()) {
                        userDownloadStateBuilder.titleState = TitleState.INVALID_LICENSE;
                    }
                } else {
                    // An ERROR download that carries no error code is reported as an invalid
                    // license.
                    userDownloadStateBuilder.titleState = TitleState.INVALID_LICENSE;
                }
            }

            // These fields are filled for every record that was not skipped, including ones whose
            // states were rewritten above.
            userDownloadStateBuilder.viewingEndTime = getViewingEndTime(userDownload);
            userDownloadStateBuilder.titleId = userDownload.getAsin();
            userDownloadStateBuilder.lastRefreshTime = getLastRefreshTime(userDownload);
            userDownloadStateBuilder.ownerApplication = getOwnerApplication(userDownload);

            if (this.mAutoDownloadsConfig.isAutoDownloadsEnabled()) {
                // Set only when auto downloads are enabled; otherwise the builder leaves the field
                // unset.
                userDownloadStateBuilder.watched = userDownload.getIsFullyWatched();
            }

            onDeviceDownloadBuilders.add(userDownloadStateBuilder.build());
        }

        return onDeviceDownloadBuilders.build();
    }

    @Nullable
    private Long getLastRefreshTime(@Nonnull final UserDownload userDownload) {
        final Optional<DrmRecord> optionalDrmRecord = userDownload.getDrmRecord();
        if (!optionalDrmRecord.isPresent()) {
            return null;
        }
        final DrmRecord drmRecord = optionalDrmRecord.get();
        // Returns the record's value as is; this method itself yields null only when there is no
        // DRM record.
        return drmRecord.getLastLicenseRefreshSecs();
    }

    @Nullable
    private Long getViewingEndTime(@Nonnull final UserDownload output) {
        final DrmStoredRights drmStoredRights = getDrmStoredRights(output);
        // No rights, MISSING and ETERNAL licenses all give no end time; only other license types
        // report their expiry in seconds.
        if (drmStoredRights == null || drmStoredRights.getLicenseType().equals(DrmStoredRights.LicenseType.MISSING)) {
            return null;
        }
        // Titles with eternal rights have no viewing end time.
        if (drmStoredRights.getLicenseType().equals(DrmStoredRights.LicenseType.ETERNAL)) {
            return null;
        }
        return drmStoredRights.getExpiryTimeInSeconds();
    }

    @Nonnull
    private DownloadState getDownloadState(@Nonnull final UserDownload output) {
        // Only a download whose furthest milestone is COMPLETED counts as COMPLETE; anything
        // earlier, including a failed download, is INCOMPLETE.
        return output.getFurthestMilestone().equals(ProgressMilestone.COMPLETED)
                ? DownloadState.COMPLETE
                : DownloadState.INCOMPLETE;
    }

    @Nullable
    private TitleState getTitleState(@Nonnull final UserDownload output, @Nonnull final DownloadState downloadState) {
        final DrmStoredRights drmStoredRights = getDrmStoredRights(output);

        // If we don't have drm, or it's expired, the license is invalid
        if (drmStoredRights == null || drmStoredRights.isMissing() || drmStoredRights.isExpired()) {
            return TitleState.INVALID_LICENSE;
        }

        if (output.getState().equals(UserDownloadState.ERROR)) {
            return TitleState.DISABLED;
        }

        // Only the license type is read here, so every fixed-period license reports
        // PLAYED_SINCE_LAST_REFRESH whether or not it was played.
        if (drmStoredRights.getLicenseType().equals(DrmStoredRights.LicenseType.FIXED_PERIOD)) {
            return TitleState.PLAYED_SINCE_LAST_REFRESH;
        }

        return TitleState.READY_TO_PLAY;
    }

    @Nullable
    private DrmStoredRights getDrmStoredRights(@Nonnull final UserDownload output) {
        // Shared by the title state and viewing end time lookups; null when the download has no
        // DRM record.
        final Optional<DrmRecord> optionalDrmRecord = output.getDrmRecord();
        if (!optionalDrmRecord.isPresent()) {
            return null;
        }
        final DrmRecord drmRecord = optionalDrmRecord.get();
        return drmRecord.getDrmStoredRights();
    }

    @Nonnull
    private OwnerApplicationType getOwnerApplication(@Nonnull final UserDownload output) {
        final String owningAppPackageName = output.getOwningAppPackageName();
        // If no package name is provided, just set it as the default android app.
        return Strings.isNullOrEmpty(owningAppPackageName)
                ? OwnerApplicationType.DEFAULT_ANDROID
                : CharonTypes.toOwnerApplication(owningAppPackageName);

    }

    @Nonnull
    public Optional<SyncResponse> getSyncResponse(@Nonnull final ImmutableSet<UserDownload> userDownloads,
            @Nonnull final User downloadOwner) {
        checkNotNull(userDownloads, "userDownloads");
        checkNotNull(downloadOwner, "downloadOwner");
        // Convenience overload that converts the downloads first, so charge-error downloads are
        // already dropped before the request is built.
        return getSyncResponse(getOnDeviceDownloads(userDownloads), downloadOwner);
    }

    @Nonnull
    public Optional<SyncResponse> getSyncResponse(@Nonnull final ImmutableList<OnDeviceDownload> userDownloadStates,
            @Nonnull final User downloadOwner) {
        checkNotNull(userDownloadStates, "onDeviceDownloads");
        checkNotNull(downloadOwner, "downloadOwner");

        final RequestBuilder requestBuilder = getRequestBuilder();
        // The download owner's account may differ from the current user's account that seeded the
        // builder in getRequestBuilder.
        requestBuilder.setAccountId(downloadOwner.getAccountId());
        if (this.mAutoDownloadsConfig.isAutoDownloadsEnabled()) {
            final DownloadsSettings.Builder settings = new DownloadsSettings.Builder();
            settings.autoDownloads = this.mAutoDownloadsConfig.isAutoDownloadsToggleOn();
            settings.autoDownloadsCount = this.mAutoDownloadsConfig.getNextEpisodesToDownload();
            settings.deleteWatchedDownloads = this.mAutoDownloadsConfig.isDeleteWatchedDownloadsToggleOn();
            requestBuilder.setDownloadsSettings(settings.build());
            // The settings event is reported whenever settings are attached, even if building or
            // executing the request fails afterwards.
            DownloadsInsightsEventReporter.getInstance().reportAutoDownloadsSettings();
        }

        for (final OnDeviceDownload userDownloadState : userDownloadStates) {
            // Titles are added in list order; an empty list still produces a request carrying only
            // the account and any settings.
            requestBuilder.addTitle(userDownloadState);
        }
        try {
            final Request<SyncResponse> request = requestBuilder.build();
            final Response<SyncResponse> syncResponse = this.mServiceClient.executeSync(request);

            @Nullable final BoltException syncException = syncResponse.getException();
            // A failed call is logged and counted but not surfaced as an error: the method still
            // falls through to return whatever value the response holds.
            if (syncException != null) {
                UserDownloadEventReporter.reportCharonSyncServiceFailurePmet(CharonSyncErrorType.CHARON_SYNC_RESPONSE_ERROR);
                DLog.exceptionf(syncException, "Error executing Charon Sync request: %s", syncException.getCause());
            } else {
                UserDownloadEventReporter.reportCharonSyncServiceSuccessPmet();
            }

            // fromNullable turns a response without a value into absent, so callers cannot tell a
            // failed call from an empty one by the return alone.
            return Optional.fromNullable(syncResponse.getValue());
        } catch (final RequestBuildException e) {
            DLog.exceptionf(e, "DWNLD Charon Sync Request failed : %s", e.getCause());
            // A request that cannot be built is logged and returns absent without reporting a
            // failure metric.
            return Optional.absent();
        }
    }

    @VisibleForTesting
    @Nonnull
    RequestBuilder getRequestBuilder() {
        // Seeds the builder with the current user's account id, which getSyncResponse then
        // replaces with the owner's.
        return CharonSyncServiceClient.requestBuilder(this.mCurrentUser.getAccountId());
    }
}
