package com.amazon.avod.threading;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;

/**
 * A thread-safe set that holds its elements weakly: an element no longer referenced elsewhere drops
 * out of the set once it is garbage collected.
 */
public final class WeakReferenceSet {
    private WeakReferenceSet() {
    }

    @Nonnull
    public static <T> Set<T> build() {
        return Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<T, Boolean>()));
    }
}
