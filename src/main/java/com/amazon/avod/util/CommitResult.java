package com.amazon.avod.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The items a {@link CollectionChangeManager} commit removed and added, in the order they came.
 *
 * @param <T> the item type
 */
public class CommitResult<T> {
    private final ImmutableSet<T> mRemovedItems;
    private final ImmutableSet<T> mAddedItems;

    public CommitResult(@Nonnull final Set<T> removedItems, @Nonnull final Set<T> addedItems) {
        mRemovedItems = ImmutableSet.copyOf(Preconditions.checkNotNull(removedItems, "removedItems"));
        mAddedItems = ImmutableSet.copyOf(Preconditions.checkNotNull(addedItems, "addedItems"));
    }

    @Nonnull
    public ImmutableSet<T> getRemovedItems() {
        return mRemovedItems;
    }

    @Nonnull
    public ImmutableSet<T> getAddedItems() {
        return mAddedItems;
    }
}
