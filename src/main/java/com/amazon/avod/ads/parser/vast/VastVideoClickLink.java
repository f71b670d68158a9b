package com.amazon.avod.ads.parser.vast;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * A click element (ClickThrough, ClickTracking, CustomClick, CompanionClickTracking): an optional id and a URI.
 */
public class VastVideoClickLink {
    private final String mId;
    private final URI mUri;

    public VastVideoClickLink(@Nullable final String id, @Nullable final URI uri) {
        mId = id;
        mUri = uri;
    }

    @Nullable
    public String getId() {
        return mId;
    }

    @Nullable
    public URI getUri() {
        return mUri;
    }
}
