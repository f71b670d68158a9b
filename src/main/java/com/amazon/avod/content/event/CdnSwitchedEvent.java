/*
 * An immutable record of one CDN switch: the constructor requires both content URLs, the time
 * stamp, the failover type and the failover mode, and keeps the failure cause and rule id exactly
 * as given, either of which may be null. Getters expose the two URLs, the time stamp and the rule
 * id, while within this class the cause, type and mode are read only by toString.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.content.urlvending.FailoverMode;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.media.TimeSpan;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Posted when a content session switches from one content URL (CDN) to another after a failure.
 */
public class CdnSwitchedEvent {
    private final ContentUrl mOldContentUrl;
    private final ContentUrl mNewContentUrl;
    private final TimeSpan mEventTimeStamp;
    private final ContentException mFailureCause;
    private final FailoverType mFailoverType;
    private final FailoverMode mFailoverMode;
    private final String mFailoverRuleId;

    /**
     * Each required argument fails fast with a NullPointerException that names it, so a half-built
     * event cannot be posted; failureCause and failoverRuleId are simply null when the caller
     * passes none.
     */
    public CdnSwitchedEvent(@Nonnull final ContentUrl oldContentUrl, @Nonnull final ContentUrl newContentUrl,
            @Nonnull final TimeSpan eventTimeStamp, @Nullable final ContentException failureCause,
            @Nonnull final FailoverType failoverType, @Nonnull final FailoverMode failoverMode,
            @Nullable final String failoverRuleId) {
        mOldContentUrl = Preconditions.checkNotNull(oldContentUrl, "oldContentUrl");
        mNewContentUrl = Preconditions.checkNotNull(newContentUrl, "newContentUrl");
        mEventTimeStamp = Preconditions.checkNotNull(eventTimeStamp, "eventTimeStamp");
        mFailureCause = failureCause;
        mFailoverType = Preconditions.checkNotNull(failoverType, "failoverType");
        mFailoverMode = Preconditions.checkNotNull(failoverMode, "failoverMode");
        mFailoverRuleId = failoverRuleId;
    }

    @Nonnull
    public ContentUrl getOldContentUrl() {
        return mOldContentUrl;
    }

    @Nonnull
    public ContentUrl getNewContentUrl() {
        return mNewContentUrl;
    }

    @Nonnull
    public TimeSpan getEventTimeStamp() {
        return mEventTimeStamp;
    }

    /**
     * Null when the event was built without a rule id.
     */
    @Nullable
    public String getFailoverRuleId() {
        return mFailoverRuleId;
    }

    /**
     * Lists all seven fields, including the three that have no getter, so a logged event shows the
     * whole failover; null fields print as null.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("oldContentUrl", mOldContentUrl)
                .add("newContentUrl", mNewContentUrl)
                .add("eventTimeStamp", mEventTimeStamp)
                .add("failureCause", mFailureCause)
                .add("failoverType", mFailoverType)
                .add("failoverMode", mFailoverMode)
                .add("failoverRuleId", mFailoverRuleId)
                .toString();
    }
}
