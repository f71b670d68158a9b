/*
 * Carries the media exception that requires playback to end. A null cause throws
 * NullPointerException at construction, so getCause never returns null.
 */
package com.amazon.avod.playback.event.playback;

import com.amazon.avod.media.framework.error.MediaException;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

public class PlaybackNeedsTerminationEvent {
    @Nonnull private final MediaException mCause;

    public PlaybackNeedsTerminationEvent(@Nonnull final MediaException cause) {
        mCause = Preconditions.checkNotNull(cause, "cause");
    }

    @Nonnull
    public MediaException getCause() {
        return mCause;
    }
}
