package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides which downloaded fragments a content session keeps around the play head.
 */
public interface RetentionPolicy {
    /**
     * @return whether the fragment must be kept even when no acquisition task refers to it
     */
    boolean shouldRetain(@Nullable SmoothStreamingURI targetFragment, long playHeadInNanoseconds,
            @Nonnull ContentSessionContext contentSessionContext);
}
