/*
 * Holds one report's app instance id, timestamp and event strings, all fixed at construction; only
 * the id and the list are checked, and the timestamp is stored as given.
 */
package com.amazon.avod.media.events.clientapi;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A batch of serialized media events sent to the media events service in one request.
 */
public class MediaReport {
    private final String mAppInstanceId;
    private final long mTimestamp;
    private final List<String> mEvents;

    public MediaReport(@Nonnull final String appInstanceId, final long timestamp, @Nonnull final List<String> events) {
        // Throws NullPointerException naming appInstanceId when the id is null.
        mAppInstanceId = Preconditions.checkNotNull(appInstanceId, "appInstanceId");
        mTimestamp = timestamp;
        // The copy keeps later changes to the caller's list out of this report and makes getEvents
        // read-only; a null list or a null element makes it throw.
        mEvents = ImmutableList.copyOf(events);
    }

    @Nonnull
    public String getAppInstanceId() {
        return mAppInstanceId;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    @Nonnull
    public List<String> getEvents() {
        return mEvents;
    }
}
