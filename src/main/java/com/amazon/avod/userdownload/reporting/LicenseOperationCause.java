package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would invoke one of the DRM License operations
 * on a UserDownload.
 */
public enum LicenseOperationCause implements Cause {
    /* A license was removed as a part of the Download being deleted */
    LICENSE_REMOVED_DOWNLOAD_DELETED("AppLicenseRemoved:DownloadDeletion", "AppLicenseRemoved"),
    /* A license was removed since a directive from Prs indicating the user no longer has access */
    LICENSE_REMOVED_PRS_DIRECTIVE("AppLicenseRemoved:PrsDirective", "AppLicenseRemoved"),
    /* A license was removed because the server-asserted entitlements indicate the user no longer
     * has access to the content*/
    LICENSE_REMOVED_NO_SERVER_ENTITLEMENTS("AppLicenseRemoved:NoServerEntitlements", "AppLicenseRemoved"),
    /* A license was removed because the user moved to an incompatible (stricter) marketplace.*/
    LICENSE_REMOVED_AV_MARKETPLACE_CHANGE("AppLicenseRemoved:AvMarketplaceChange", "AppLicenseRemoved"),
    /*
     * An expirable license was refreshed by the automatic sync
     */
    AUTOMATIC_SYNC_REFRESH_EXPIRABLE_LICENSE("AutomaticSync:LicenseAcquired:Refresh", "SyncServiceLicenseRefresh"),
    /* During a user download we discovered that by downloading the asset we will
     * grant ourselves keep ready now rights. */
    USER_KEEP_READY_NOW_DOWNLOAD("User:KeepReadyNowDownload", "SyncServiceLicenseRefresh"),    
    /*
     * A missing license was acquired by the automatic sync
     */
    AUTOMATIC_SYNC_ACQUIRE_MISSING_LICENSE("AutomaticSync:LicenseAcquired:Missing", "SyncServiceAcquiredMissingLicense"),
    /* We are in the process of doing a catch-all reset of all our download's DRM
     * licenses to comply with what DRM store has. */
    AUTOMATIC_LICENSE_SYNC_ACTION("AutomaticSync:LicenseSyncAction", "SyncWithDrmStore"),
    /* In the case where we are checking for offline user validation, it is possible that
     * the rights will be updated in this case.*/
    AUTOMATIC_OFFLINE_VALIDATOR("AutomaticSync:OfflineValidator", "SyncWithDrmStore"),
    /* In the case of an error invoked by the player, we check the state of the offline
     * licenses to see if anything needs to be changed. */
    PLAYER_LICENSE_ERROR("Player:LicenseError", "SyncWithDrmStore");

    /**
     * Prefix added to every cause message, so the same reason text stays distinct across the cause
     * enums. For example, LICENSE_REMOVED_PRS_DIRECTIVE reports
     * "DownloadLicenseOperation:AppLicenseRemoved:PrsDirective".
     */
    private static final String OPERATION_NAME = "DownloadLicenseOperation";
    private final String mCauseMessage;
    /**
     * This is coarser than the cause message, because several constants share one subtype. All
     * four removal causes report "AppLicenseRemoved", and three sync causes report
     * "SyncWithDrmStore".
     */
    private final String mEventSubType;
    
    /**
     * This runs once per constant when the enum first loads, so a null argument fails class
     * initialization instead of a later call.
     */
    private LicenseOperationCause(@Nonnull final String causeMessage, 
            @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        mCauseMessage = String.format("%s:%s", LicenseOperationCause.OPERATION_NAME, causeMessage);
        mEventSubType = Preconditions.checkNotNull(downloadSubtype, "downloadSubtype");
    }

    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }
    
    @Override
    public String getEventSubType() {
        return mEventSubType;
    }
    
    @Nonnull
    @Override
    public String toReportableString() {
        // This returns the same value as getCauseMessage, the prefixed string built at
        // construction.
        return getCauseMessage();
    }
}
