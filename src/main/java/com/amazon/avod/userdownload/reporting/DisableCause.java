/*
 * Holds the single reason the download queue is disabled, SDK_DISABLE, reported as
 * DownloadQueueDisable:Sdk:Disable under the subtype DownloadQueueDisable.
 */
package com.amazon.avod.userdownload.reporting;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/* Enumeration of reasons that we would disable the download queue. */
public enum DisableCause implements Cause {
    SDK_DISABLE("Sdk:Disable");

    private static final String OPERATION_NAME = "DownloadQueueDisable";
    private final String mCauseMessage;

    private DisableCause(@Nonnull final String causeMessage) {
        Preconditions.checkNotNull(causeMessage, "causeMessage");
        mCauseMessage = String.format("%s:%s", DisableCause.OPERATION_NAME, causeMessage);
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
        // Returns the same message as getCauseMessage, so the metric parameter and the QoS note
        // carry identical text.
        return getCauseMessage();
    }
}
