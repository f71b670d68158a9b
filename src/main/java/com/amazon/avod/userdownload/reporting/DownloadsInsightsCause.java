/*
 * Lists why a download is reported to insights. Each message prefixes the reason with
 * DownloadsInsights, e.g. DOWNLOAD_BECAME_FULLY_WATCHED gives
 * DownloadsInsights:DownloadBecameFullyWatched, and all three constants share the subtype
 * DownloadsInsights.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would report a UserDownload to insights. */
public enum DownloadsInsightsCause implements Cause {
    DOWNLOAD_STATE_CHANGED("DownloadStateChanged"),
    DOWNLOAD_BECAME_FULLY_WATCHED("DownloadBecameFullyWatched"),
    DELETE_DOWNLOAD_SYNC_ACTION("DeleteDownloadSyncAction");

    private static final String OPERATION_NAME = "DownloadsInsights";
    private final String mCauseMessage;

    private DownloadsInsightsCause(@Nonnull final String causeMessage) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        mCauseMessage = String.format("%s:%s", DownloadsInsightsCause.OPERATION_NAME, causeMessage);
    }

    @Nonnull
    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }

    @Nonnull
    @Override
    public String getEventSubType() {
        // The subtype is per operation, not per constant, so the three causes can be told apart
        // only through the cause message.
        return OPERATION_NAME;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return getCauseMessage();
    }
}
