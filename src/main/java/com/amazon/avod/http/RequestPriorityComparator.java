/*
 * Orders request priorities by a fixed integer rank, with NOTIFICATION (0) before BACKGROUND (1)
 * before CRITICAL (2) in ascending order.
 */
package com.amazon.avod.http;

import com.amazon.avod.util.Preconditions2;
import com.google.common.collect.ImmutableMap;

import java.util.Comparator;

import javax.annotation.Nonnull;

/**
 * Used to compare request priorities and determine which should be processed sooner and later.
 */
public class RequestPriorityComparator implements Comparator<RequestPriority> {
    /**
     * Ranks are compared numerically, so a higher rank sorts later in an ascending sort.
     */
    private static final ImmutableMap<RequestPriority, Integer> REQUEST_PRIORITY_ORDER = Preconditions2.checkFullKeyMapping(RequestPriority.class, new ImmutableMap.Builder<RequestPriority, Integer>()
            .put(RequestPriority.CRITICAL, 2)
            .put(RequestPriority.BACKGROUND, 1)
            .put(RequestPriority.NOTIFICATION, 0).build());

    @Override
    public int compare(@Nonnull final RequestPriority first, @Nonnull final RequestPriority second) {
        // For example, compare(CRITICAL, BACKGROUND) gives 2 compareTo 1, which is positive; equal
        // priorities give 0.
        return REQUEST_PRIORITY_ORDER.get(first).compareTo(REQUEST_PRIORITY_ORDER.get(second));
    }
}
