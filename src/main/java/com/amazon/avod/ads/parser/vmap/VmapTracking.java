/*
 * Pairs a break-level event type (break start, break end or error) with the URI to ping. Either
 * may be null, since nothing here checks them.
 */
package com.amazon.avod.ads.parser.vmap;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * A VMAP Tracking element of an ad break.
 */
public class VmapTracking {
    private final VmapTrackingEventType mEventType;
    private final URI mUri;

    public VmapTracking(@Nullable final VmapTrackingEventType eventType, @Nullable final URI uri) {
        mEventType = eventType;
        mUri = uri;
    }

    @Nullable
    public VmapTrackingEventType getEventType() {
        return mEventType;
    }

    @Nullable
    public URI getUri() {
        return mUri;
    }
}
