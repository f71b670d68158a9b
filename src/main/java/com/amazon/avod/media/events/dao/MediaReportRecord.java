package com.amazon.avod.media.events.dao;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A row of the media report table: a report waiting to be sent, with the id the table gave it.
 */
public class MediaReportRecord {
    private final Long mId;
    private final String mAppInstanceId;
    private final String mPayload;

    public MediaReportRecord(@Nonnull final String appInstanceId, @Nonnull final String payload) {
        this(null, appInstanceId, payload);
    }

    public MediaReportRecord(@Nullable final Long id, @Nonnull final String appInstanceId, @Nonnull final String payload) {
        mId = id;
        mAppInstanceId = appInstanceId;
        mPayload = payload;
    }

    /**
     * @return the id the table gave this report, or null for a report not stored yet
     */
    @Nullable
    public Long getId() {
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
