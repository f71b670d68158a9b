/*
 * Keeps every fragment no matter where the play head is. A stream state using it therefore never
 * trims anything and never declines a request.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nonnull;

/**
 * Retains every fragment, wherever the play head is.
 */
public class InfiniteCachePolicy implements RetentionPolicy {
    @Override
    public boolean shouldRetain(final SmoothStreamingURI targetFragment, final long playHeadInNanoseconds,
                                @Nonnull final ContentSessionContext contentSessionContext) {
        return true;
    }
}
