package com.amazon.avod.content.smoothstream.quality.timeout;

import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Times out the first tries of a fragment as the wrapped selector says; from the given try on the
 * fragment may take as long as it needs (there is no lower quality to fall back to).
 */
public class RetryCountingFragmentTimeoutSelector implements FragmentTimeoutSelector {
    private final FragmentTimeoutSelector mSelector;
    private final int mTriesBeforeRemovingTimeout;

    public RetryCountingFragmentTimeoutSelector(@Nonnull final FragmentTimeoutSelector selector,
                                                final int triesBeforeRemovingTimeout) {
        mSelector = Preconditions.checkNotNull(selector, "selector");
        mTriesBeforeRemovingTimeout = triesBeforeRemovingTimeout;
    }

    @Override
    public long getTimeoutInNanos(final SmoothStreamingURI uri, final int tryNumber, final long bufferSizeInNanos) {
        if (tryNumber >= mTriesBeforeRemovingTimeout) {
            return NO_TIMEOUT;
        }
        return mSelector.getTimeoutInNanos(uri, tryNumber, bufferSizeInNanos);
    }
}
