package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would flag a UserDownload as being in the error state.
 */
public enum MarkAsErroredCause implements Cause {
    /* Mark as errored because the user is responding to a notification
     * that the external medium has been lost. */
    MEDIA_EJECTED("User:MediaEjected", "UserMarkAsError"),
    /**
     * Every automatic cause below reports "AppMarkAsError", so only the cause message separates
     * them. Only MEDIA_EJECTED uses the user subtype.
     */
    AUTOMATIC_PURCHASE_CHARGE_FAILURE("Automatic:PurchaseChargeFailure", "AppMarkAsError"),
    APP_MARK_ERRORED_SYNC_WITH_DRM_STORE("Automatic:SyncDrmStatusWithStore", "AppMarkAsError"),
    APP_MARK_ERRORED_LICENSE_LOST("Automatic:LicenseLost", "AppMarkAsError"),
    PRS_RENDER_UNPLAYABLE("Automatic:PRS:RenderUnplayable", "AppMarkAsError"),
    APP_MARK_ERRORED_SERVER_ENTITLEMENTS_LOST("Automatic:CharonSync:DisableDownload", "AppMarkAsError"),
    /* Used to signify that the asset is not available because
     * user has moved to an incompatible (stricter) marketplace.*/
    APP_MARK_ERRORED_AV_MARKETPLACE_CHANGED("Automatic:AvMarketplaceChange", "AppMarkAsError"),
    /* Used to signify that we flagged an asset as errored to test the experience. */
    QA_MARK_ERRORED("Other:QA", "QAMarkAsError");

    /**
     * For example, QA_MARK_ERRORED reports "DownloadMarkAsErrored:Other:QA", which stays distinct
     * from the "Other:QA" causes in other enums.
     */
    private static final String OPERATION_NAME = "DownloadMarkAsErrored";
    private final String mCauseMessage;
    private final String mEventSubType;
    
    private MarkAsErroredCause(@Nonnull final String causeMessage, @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        mCauseMessage = String.format("%s:%s", MarkAsErroredCause.OPERATION_NAME, causeMessage);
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
        // This is the same value as getCauseMessage.
        return getCauseMessage();
    }
}
