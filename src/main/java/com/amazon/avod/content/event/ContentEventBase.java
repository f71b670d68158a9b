/*
 * Holds the content and session type shared by every session event; subclasses pass both to this
 * constructor, which rejects null for either with a NullPointerException naming the argument, so
 * both getters never return null.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

/**
 * Base of the events a content session posts about the content it streams.
 */
public abstract class ContentEventBase {
    @Nonnull private final PlayableContent mContent;
    @Nonnull private final ContentSessionType mSessionType;

    public ContentEventBase(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType) {
        mContent = Preconditions.checkNotNull(content, "content");
        mSessionType = Preconditions.checkNotNull(sessionType, "sessionType");
    }

    @Nonnull
    public PlayableContent getContent() {
        return mContent;
    }

    @Nonnull
    public ContentSessionType getSessionType() {
        return mSessionType;
    }
}
