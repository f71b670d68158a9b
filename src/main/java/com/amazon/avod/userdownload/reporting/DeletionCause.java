/*
 * Lists the reasons a download is deleted. Each constant's message joins DownloadDelete with its
 * reason, so SYNC_DELETE reports DownloadDelete:Automatic:SyncDelete, while the event subtype is
 * DownloadDelete for every constant.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would delete a UserDownload. */
public enum DeletionCause implements Cause {
    USER_DELETE("User"),
    SYNC_DELETE("Automatic:SyncDelete"),
    PRS_DELETE("Automatic:PrsDelete"),
    AUTOMATIC_MARKETPLACE_CHANGE("Automatic:MarketplaceChange"),
    AUTOMATIC_ORPHANED_USER("Automatic:OrphanedUser"),
    AUTOMATIC_RELEASE_LICENSE("Automatic:ReleaseLicense"),
    AUTOMATIC_SYNC_LICENSE_EXPIRY_READY_NOW_FVOD("Automatic:SyncLicenseExpiryReadyNowFvod");

    private static final String OPERATION_NAME = "DownloadDelete";
    private final String mCauseMessage;

    private DeletionCause(@Nonnull final String causeMessage) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // A reason may itself hold a colon, so the Automatic prefix separates system causes from
        // the user one within the single message string.
        mCauseMessage = String.format("%s:%s", DeletionCause.OPERATION_NAME, causeMessage);
    }

    @Nonnull
    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }

    @Nonnull
    @Override
    public String getEventSubType() {
        return OPERATION_NAME;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return getCauseMessage();
    }
}
