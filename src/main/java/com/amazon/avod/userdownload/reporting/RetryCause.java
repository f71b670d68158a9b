package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would invoke an operation on a UserDownload that
 * was previously put in the error state.
 */
public enum RetryCause implements Cause {
    /* User retried a download that failed with a generic error */
    USER_RETRY_GENERIC_ERROR("User:GenericError", "UserRetry"),
    /**
     * The user retries all share the "UserRetry" subtype, and the message carries which error it
     * was, such as "DownloadRetry:User:DiskFullSDCard".
     */
    USER_RETRY_LICENSE_REPAIR("User:LicenseRepair", "UserRetry"),
    USER_RETRY_SD_CARD_FULL("User:DiskFullSDCard", "UserRetry"),
    USER_RETRY_INTERNAL_STORAGE_FULL("User:DiskFullInternal", "UserRetry"),
    /* We found out that our server-asserted entitlements do not mark this content as download-enabled.
     * Once the entitlement data is corrected, the download can be retried.*/
    CHARON_SYNC_RETRY_NO_SERVER_ENTITLEMENTS("CharonSync:NoServerEntitlements", "CharonSyncRetry"),
    /* A retry was invoked from the SDK. We don't know why. */
    SDK_RETRY("Other:SDK", "SDKRetry"),
    /* Used when an out of space error occurred, but then space was relinquished to complete the operation. */
    USER_RETRY_FREED_SPACE("Automatic:DiskFullFreedSpace", "AutomaticRetry"),
    /* Used when a previously errored UserDownload with no available download rights is retried
     * after a license was released. */
    NO_AVAILABLE_DOWNLOAD_RIGHTS_FOLLOWING_LICENSE_RELEASE("Automatic:NoAvailableDownloadRightsFollowingLicenseRelease", "AutomaticRetry"),
    /* Used to signify that we retried an asset to test the experience. */
    QA_RETRY("Other:QA", "QARetry");

    /**
     * Causes whose text starts with "Automatic:" map to "AutomaticRetry", and that includes
     * USER_RETRY_FREED_SPACE. SDK, QA and CharonSync retries each get their own subtype.
     */
    private static final String OPERATION_NAME = "DownloadRetry";
    private final String mCauseMessage;
    private final String mEventSubType;
    
    private RetryCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        mCauseMessage = String.format("%s:%s", RetryCause.OPERATION_NAME, causeMessage);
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
        return getCauseMessage();
    }
}
