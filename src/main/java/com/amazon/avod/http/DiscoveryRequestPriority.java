/*
 * Maps each request priority to a fixed non-negative integer, given as an int or as its decimal
 * string; for example, DISCOVERY_FOREGROUND yields 2 and "2".
 */
package com.amazon.avod.http;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * The priority of a Discovery request.
 */
public enum DiscoveryRequestPriority {
    DISCOVERY_UNSPECIFIED(0),
    DISCOVERY_BACKGROUND(1),
    DISCOVERY_FOREGROUND(2);

    private final int mPriority;

    DiscoveryRequestPriority(@Nonnegative final int priority) {
        mPriority = priority;
    }

    public @Nonnull String getPriorityString() {
        return String.valueOf(mPriority);
    }

    public int getPriority() {
        return mPriority;
    }
}
