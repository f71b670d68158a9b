/*
 * Names the one fragment the player consumed by its Smooth Streaming URI, alongside the content
 * and session type of the base event; the constructor rejects a null URI, so getURI never returns
 * null.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Posted when the player has consumed a downloaded fragment.
 */
public class ContentEventFragmentConsumed extends ContentEventBase {
    private final SmoothStreamingURI mUri;

    public ContentEventFragmentConsumed(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType,
            @Nonnull final SmoothStreamingURI uri) {
        super(content, sessionType);
        mUri = Preconditions.checkNotNull(uri, "uri");
    }

    @Nonnull
    public SmoothStreamingURI getURI() {
        return mUri;
    }
}
