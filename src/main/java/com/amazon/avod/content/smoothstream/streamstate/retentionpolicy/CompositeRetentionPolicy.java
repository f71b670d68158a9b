/*
 * Combines several retention policies with a logical OR, so a fragment is kept when at least one
 * of them would keep it.
 */
package com.amazon.avod.content.smoothstream.streamstate.retentionpolicy;

import com.amazon.avod.content.ContentSessionContext;
import com.amazon.avod.content.smoothstream.SmoothStreamingURI;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * Retains a fragment that any of its policies retains.
 */
public class CompositeRetentionPolicy implements RetentionPolicy {
    private final ImmutableList<RetentionPolicy> mPolicies;

    public CompositeRetentionPolicy(@Nonnull final RetentionPolicy... policies) {
        // ImmutableList.copyOf copies the array, so later changes to it have no effect. A null
        // element throws NullPointerException.
        mPolicies = ImmutableList.copyOf(policies);
    }

    @Override
    public boolean shouldRetain(final SmoothStreamingURI targetFragment, final long playHeadInNanoseconds,
                                @Nonnull final ContentSessionContext contentSessionContext) {
        // Evaluation stops at the first policy that retains the fragment. With no policies at all,
        // nothing is retained.
        for (final RetentionPolicy policy : mPolicies) {
            if (policy.shouldRetain(targetFragment, playHeadInNanoseconds, contentSessionContext)) {
                return true;
            }
        }
        return false;
    }
}
