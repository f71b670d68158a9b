package com.amazon.avod.util;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link CommitResult} of an ordered collection: when the order of the kept items changed, the
 * removed/added items do not describe the new list, and the whole list is to be rebuilt.
 *
 * @param <T> the item type
 */
public class OrderedCommitResult<T> extends CommitResult<T> {
    private final boolean mShouldRefreshList;

    public OrderedCommitResult(@Nonnull final Set<T> removedItems, @Nonnull final Set<T> addedItems,
            final boolean shouldRefreshList) {
        super(removedItems, addedItems);
        mShouldRefreshList = shouldRefreshList;
    }

    /**
     * @return true if the whole list is to be rebuilt rather than the changes applied.
     */
    public boolean shouldRefreshList() {
        return mShouldRefreshList;
    }
}
