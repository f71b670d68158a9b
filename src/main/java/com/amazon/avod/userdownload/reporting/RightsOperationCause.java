package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would invoke one of the DRM Rights operations
 * on a UserDownload.
 */
public enum RightsOperationCause implements Cause {
    /* Rights were released as a part of the Download being deleted */
    RIGHTS_RELEASED_DOWNLOAD_DELETED("AppRightsReleased:DownloadDeletion", "AppRightsReleased"),
    /* Rights were released since a directive from Prs indicated the user no longer have access */
    RIGHTS_RELEASED_PRS_DIRECTIVE("AppRightsReleased:PrsDirective", "AppRightsReleased"),
    /* Rights were released due to server-asserted entitlements directive. */
    RIGHTS_RELEASED_NO_SERVER_ENTITLEMENTS("AppRightsReleased:NoServerEntitlements", "AppRightsReleased"),
    /* Rights were released because the user moved to an incompatible (stricter) marketplace.   */
    RIGHTS_RELEASED_AV_MARKETPLACE_CHANGE("AppRightsReleased:AvMarketplaceChange", "AppLicenseRemoved");

    /**
     * This gives messages like "DownloadRightsOperation:AppRightsReleased:PrsDirective".
     * RIGHTS_RELEASED_AV_MARKETPLACE_CHANGE reports subtype "AppLicenseRemoved", the same as the
     * license removal causes, so the subtype alone does not separate it from those.
     */
    private static final String OPERATION_NAME = "DownloadRightsOperation";
    private final String mCauseMessage;
    private final String mEventSubType;
    
    /**
     * Arguments are checked once at enum load, and a null argument stops the class from
     * initializing.
     */
    private RightsOperationCause(@Nonnull final String causeMessage, 
            @Nonnull final String downloadSubtype) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        mCauseMessage = String.format("%s:%s", RightsOperationCause.OPERATION_NAME, causeMessage);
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
