/*
 * Marks the end of a content session with only the content and session type of the base event,
 * which rejects null for either.
 */
package com.amazon.avod.content.event;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.content.PlayableContent;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

/**
 * Posted when a content session ends.
 */
public class ContentEventSessionEnding extends ContentEventBase {
    public ContentEventSessionEnding(@Nonnull final PlayableContent content, @Nonnull final ContentSessionType sessionType) {
        super(content, sessionType);
    }
}
