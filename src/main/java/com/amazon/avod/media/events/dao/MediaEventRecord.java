/*
 * Immutable value object for one stored event: sequence, optional app instance id, timestamp, type
 * and payload, matching the five columns of MediaEventTable.
 */
package com.amazon.avod.media.events.dao;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A row of the media event table.
 */
public class MediaEventRecord {
    private final long mSequence;
    /**
     * May be null; it maps to appInstanceId, the one column of MediaEventTable without NOT NULL.
     */
    private final String mAppInstanceId;
    private final long mTimeStamp;
    private final String mType;
    private final String mPayload;

    public MediaEventRecord(final long sequence, @Nullable final String appInstanceId, final long timeStamp,
            @Nonnull final String type, @Nonnull final String payload) {
        mSequence = sequence;
        mAppInstanceId = appInstanceId;
        mTimeStamp = timeStamp;
        mType = type;
        mPayload = payload;
    }

    public long getSequence() {
        return mSequence;
    }

    @Nullable
    public String getAppInstanceId() {
        return mAppInstanceId;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    @Nonnull
    public String getType() {
        return mType;
    }

    @Nonnull
    public String getPayload() {
        return mPayload;
    }
}
