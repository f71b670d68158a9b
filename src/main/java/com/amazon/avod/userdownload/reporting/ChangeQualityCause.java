/*
 * Defines the one reason a download's quality changes. Its cause message, event subtype and
 * reportable string all derive from DownloadChangeQuality, so USER_CHANGE_QUALITY reports
 * DownloadChangeQuality:User.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would change the quality of a UserDownload. */
public enum ChangeQualityCause implements Cause {
    USER_CHANGE_QUALITY("User");

    private static final String OPERATION_NAME = "DownloadChangeQuality";
    private final String mCauseMessage;

    private ChangeQualityCause(@Nonnull final String causeMessage) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // Formatted once at construction, so every getter returns the same string without
        // rebuilding it.
        mCauseMessage = String.format("%s:%s", ChangeQualityCause.OPERATION_NAME, causeMessage);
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
