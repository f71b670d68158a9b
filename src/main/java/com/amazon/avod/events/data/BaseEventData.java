/*
 * Holds one queued event's fields in memory, either freshly created or rebuilt from stored values.
 * The short constructor stamps the current wall-clock time and starts the event unstored (id -1),
 * with zero retries and not processed; the long constructor takes every stored value as given.
 * Type and priority must be non-null, and every other field may be null. Only the id, tag, body,
 * retry count and processed flag can change after construction; the age is worked out again from
 * the clock on each call.
 */
package com.amazon.avod.events.data;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPriority;
import com.amazon.avod.events.EventType;
import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Plain {@link EventData}: a new event, or one read back from the events table.
 */
public class BaseEventData implements EventData {
    /**
     * Id of an event that has not been stored yet; setId replaces it.
     */
    private static final long NOT_STORED_ID = -1L;

    /**
     * Starts as NOT_STORED_ID for new events and changes only through setId.
     */
    private long mId;
    private final EventType mType;
    private final String mName;
    private final String mSessionId;
    private final EventPriority mPriority;
    /**
     * Wall-clock milliseconds at creation for new events; getAgeMillis measures from this value.
     */
    private final long mTimestampMillis;
    private String mTag;
    private String mBody;
    /**
     * Raised one step at a time by incrementRetryCount and never lowered here.
     */
    private int mRetryCount;
    /**
     * Can only go from false to true, because setProcessed has no way to clear it.
     */
    private boolean mIsProcessed;
    private final TokenKey mTokenKey;

    /**
     * A new event, created now and not stored yet.
     */
    public BaseEventData(@Nonnull final EventType type, @Nullable final String name, @Nullable final String sessionId,
            @Nonnull final EventPriority priority, @Nullable final String tag, @Nullable final String body,
            @Nullable final TokenKey tokenKey) {
        // Uses the current wall-clock time as the timestamp, a retry count of 0 and processed set
        // to false.
        this(NOT_STORED_ID, type, name, sessionId, priority, System.currentTimeMillis(), tag, body, 0, false, tokenKey);
    }

    /**
     * An event as stored.
     */
    public BaseEventData(final long id, @Nonnull final EventType type, @Nullable final String name,
            @Nullable final String sessionId, @Nonnull final EventPriority priority, final long timestampMillis,
            @Nullable final String tag, @Nullable final String body, final int retryCount, final boolean isProcessed,
            @Nullable final TokenKey tokenKey) {
        mId = id;
        // A null type or priority throws NullPointerException here, naming the argument.
        mType = Preconditions.checkNotNull(type, "type");
        mName = name;
        mSessionId = sessionId;
        mPriority = Preconditions.checkNotNull(priority, "priority");
        mTimestampMillis = timestampMillis;
        mTag = tag;
        mBody = body;
        mRetryCount = retryCount;
        mIsProcessed = isProcessed;
        mTokenKey = tokenKey;
    }

    @Override
    public long getId() {
        return mId;
    }

    @Override
    public void setId(final long id) {
        mId = id;
    }

    @Nonnull
    @Override
    public EventType getType() {
        return mType;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getSessionId() {
        return mSessionId;
    }

    @Nonnull
    @Override
    public EventPriority getPriority() {
        return mPriority;
    }

    @Override
    public long getTimestampMillis() {
        return mTimestampMillis;
    }

    @Override
    public long getAgeMillis() {
        // Recomputed on every call, so the value grows over time; for example, a timestamp of
        // 1,000 with the clock at 6,000 gives 5,000. It is negative if the clock has moved back
        // before the timestamp.
        return System.currentTimeMillis() - mTimestampMillis;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    @Override
    public void setTag(@Nullable final String tag) {
        mTag = tag;
    }

    @Override
    public String getBody() {
        return mBody;
    }

    @Override
    public void setBody(@Nullable final String body) {
        mBody = body;
    }

    @Override
    public int getRetryCount() {
        return mRetryCount;
    }

    @Override
    public void incrementRetryCount() {
        mRetryCount++;
    }

    @Override
    public boolean isProcessed() {
        return mIsProcessed;
    }

    @Override
    public void setProcessed() {
        mIsProcessed = true;
    }

    @Override
    public TokenKey getTokenKey() {
        return mTokenKey;
    }

    @Override
    public String toString() {
        // Leaves out the session id, timestamp, body and token key.
        return MoreObjects.toStringHelper(this)
                .add("id", mId)
                .add("type", mType)
                .add("name", mName)
                .add("priority", mPriority)
                .add("tag", mTag)
                .add("retryCount", mRetryCount)
                .add("processed", mIsProcessed)
                .toString();
    }
}
