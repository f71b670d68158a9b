/*
 * Holds one tracking ping: its event type, an optional offset and the URI to call. Every field may
 * be null, and toString prints all three for logging.
 */
package com.amazon.avod.ads.parser.vast;

import com.google.common.base.MoreObjects;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * A VAST Tracking element: an event type, an optional offset and the URI to ping.
 */
public class VastTracking {
    private final VastTrackingEventType mEventType;
    private final VastOffset mOffset;
    private final URI mUri;

    /**
     * Arguments are stored without checks, so the caller of each getter must handle null.
     */
    public VastTracking(@Nullable final VastTrackingEventType eventType, @Nullable final VastOffset offset,
            @Nullable final URI uri) {
        mEventType = eventType;
        mOffset = offset;
        mUri = uri;
    }

    @Nullable
    public VastTrackingEventType getEventType() {
        return mEventType;
    }

    @Nullable
    public VastOffset getOffset() {
        return mOffset;
    }

    @Nullable
    public URI getUri() {
        return mUri;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("event", mEventType).add("offset", mOffset).add("uri", mUri).toString();
    }
}
