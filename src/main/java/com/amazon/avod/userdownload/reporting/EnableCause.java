/*
 * Lists the user actions that re-enable the download queue. Each message is DownloadQueueEnable
 * followed by the reason, so USER_RETRY gives DownloadQueueEnable:User:Retry.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would enable the download queue. */
public enum EnableCause implements Cause {
    USER_CHANGE_QUALITY("User:ChangeQuality"),
    USER_DOWNLOAD_QUEUE_EMPTY("User:DownloadQueueEmpty"),
    USER_MAKE_ACTIVE("User:MakeActive"),
    USER_REDOWNLOAD("User:Redownload"),
    USER_RETRY("User:Retry");

    private static final String OPERATION_NAME = "DownloadQueueEnable";
    private final String mCauseMessage;

    private EnableCause(@Nonnull final String causeMessage) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        mCauseMessage = String.format("%s:%s", EnableCause.OPERATION_NAME, causeMessage);
    }

    @Nonnull
    @Override
    public String getCauseMessage() {
        return mCauseMessage;
    }

    @Nonnull
    @Override
    public String getEventSubType() {
        // Every constant returns DownloadQueueEnable here; which user action triggered the enable
        // is carried only in the cause message.
        return OPERATION_NAME;
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return getCauseMessage();
    }
}
