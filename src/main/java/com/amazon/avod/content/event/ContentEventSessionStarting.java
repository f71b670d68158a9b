/*
 * Reports the start of a session: the content and session type are taken from the given context,
 * and the event keeps the context, the protocol, which may be null, and the starting content URL.
 * Only the context has a getter.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.urlvending.ContentUrl;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Posted when a content session starts, with its context, its protocol and the content URL it
 * starts on.
 */
public class ContentEventSessionStarting extends ContentEventBase {
    private final ContentSessionContext mContext;
    private final PlaybackSessionProtocol mProtocol;
    private final ContentUrl mContentUrl;

    public ContentEventSessionStarting(@Nonnull final ContentSessionContext context,
            @Nullable final PlaybackSessionProtocol protocol, @Nonnull final ContentUrl contentUrl) {
        // The base constructor must run first, so the content and session type are read from the
        // context before any field here is set.
        super(context.getContent(), context.getSessionType());
        mContext = Preconditions.checkNotNull(context, "context");
        mProtocol = protocol;
        mContentUrl = Preconditions.checkNotNull(contentUrl, "contentUrl");
    }

    @Nonnull
    public ContentSessionContext getContext() {
        return mContext;
    }
}
