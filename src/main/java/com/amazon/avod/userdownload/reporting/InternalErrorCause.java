/*
 * Names the internal errors hit while managing a download. Each is reported under the subtype
 * DownloadInternalError with a message such as DownloadInternalError:SdCardReadOnly for
 * SD_CARD_READ_ONLY.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of internal errors met while managing a UserDownload. */
public enum InternalErrorCause implements Cause {
    ILLEGAL_STATE_TRANSITION("IllegalStateTransition"),
    DUPLICATE_QUEUE_REQUEST("DuplicateQueueRequest"),
    UNEXPECTED_DOWNLOAD_PROGRESS("UnexpectedDownloadProgress"),
    UNEXPECTED_DELETION_PROGRESS("UnexpectedDeletionProgress"),
    SD_CARD_READ_ONLY("SdCardReadOnly");

    private static final String OPERATION_NAME = "DownloadInternalError";
    private final String mCauseMessage;

    private InternalErrorCause(@Nonnull final String causeMessage) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        // The message is fixed per constant once the enum is initialized, so reporting the same
        // constant repeatedly yields identical strings.
        mCauseMessage = String.format("%s:%s", InternalErrorCause.OPERATION_NAME, causeMessage);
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
