package com.amazon.avod.media.events.dao;

import javax.annotation.Nonnull;

/**
 * A row of the media report table: a report waiting to be sent, with the id the table gave it.
 */
public class MediaReportRecord {
    private static final long NO_ID = -1;

    private final long mId;
    private final String mAppInstanceId;
    private final String mPayload;

    public MediaReportRecord(@Nonnull final String appInstanceId, @Nonnull final String payload) {
        this(NO_ID, appInstanceId, payload);
    }

    public MediaReportRecord(final long id, @Nonnull final String appInstanceId, @Nonnull final String payload) {
        mId = id;
        mAppInstanceId = appInstanceId;
        mPayload = payload;
    }

    public long getId() {
        return mId;
    }

    @Nonnull
    public String getAppInstanceId() {
        return mAppInstanceId;
    }

    @Nonnull
    public String getPayload() {
        return mPayload;
    }
}
