/*
 * Lists the reasons a download can be moved into the queued state, each pairing a report message
 * with an event subtype for reporting. The constructor builds both once, when the enum class
 * loads.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would move a UserDownload into the queued state.
 */
public enum QueueCause implements Cause {
    /* Download was queued by the user as part of a season.
     */
    SEASON_USER_QUEUE("User:Season", "SeasonUserQueue"),
    USER_QUEUE("User", "UserQueue"),
    SYNC_QUEUE("Sync:AutoDownloads", "SyncQueue"),
    SDK_QUEUE("Other:SDK", "SdkQueue"),
    QA_QUEUE("Other:QA", "QAQueue");

    private static final String OPERATION_NAME = "DownloadQueue";
    private final String mCauseMessage;
    private final String mEventSubType;
    
    private QueueCause(@Nonnull final String causeMessage,
            @Nonnull final String downloadSubtype) {
        // A null message or subtype throws NullPointerException while the enum class initializes,
        // so every constant must pass both.
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // Prefixes the operation name, so USER_QUEUE reports "DownloadQueue:User".
        mCauseMessage = String.format("%s:%s", QueueCause.OPERATION_NAME, causeMessage);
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
        // Reports the prefixed message rather than the constant's name.
        return getCauseMessage();
    }
}
