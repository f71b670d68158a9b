package com.amazon.avod.util;

import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Class which makes it easy to add and remove items from a given {@link Set} and know on a post-commit basis which
 * items had been added and removed.
 *
 * @param <T> The item type which the underlying {@link Set} contains
 */
public class SetChangeManager<T> implements CollectionChangeManager<T> {
    /**
     * Invariant: pending adds are never current items, pending removes always are, and no item is
     * in both pending sets. The linked sets keep insertion order in the reported results.
     */
    private final Set<T> mCurrentItems = Sets.newLinkedHashSet();
    private final Set<T> mPendingItemsToRemove = Sets.newLinkedHashSet();
    private final Set<T> mPendingItemsToAdd = Sets.newLinkedHashSet();

    public static <T> SetChangeManager<T> newInstance() {
        return new SetChangeManager<T>();
    }

    @Override
    public void add(@Nonnull final T item) {
        // Adding an item that is already current only cancels a pending removal of it.
        if (!mCurrentItems.contains(item)) {
            mPendingItemsToAdd.add(item);
        }

        mPendingItemsToRemove.remove(item);
    }

    @Override
    public void remove(@Nonnull final T item) {
        // Removing an uncommitted add cancels it, so the item is never reported.
        mPendingItemsToAdd.remove(item);

        if (mCurrentItems.contains(item)) {
            mPendingItemsToRemove.add(item);
        }
    }

    /**
     * Replaces all the current items with the given {@link Set} of items. The items removed and added will be reported
     *   by calling {@link #commit}.
     */
    public CommitResult<T> replaceAndCommit(@Nonnull final Set<T> items) {
        // These are live views over mCurrentItems. They are copied into the pending sets before
        // commit changes it, and earlier pending changes are discarded. For example, current {a,
        // b} replaced by {b, c} reports c added and a removed.
        final Sets.SetView<T> pendingToAdd = Sets.difference(items, mCurrentItems);
        final Sets.SetView<T> pendingToRemove = Sets.difference(mCurrentItems, items);

        mPendingItemsToAdd.clear();
        mPendingItemsToAdd.addAll(pendingToAdd);

        mPendingItemsToRemove.clear();
        mPendingItemsToRemove.addAll(pendingToRemove);

        return commit();
    }

    /**
     * Commits all the changes which have been made.
     *
     * @return A {@link CommitResult} containing the set of items which were removed and added
     */
    @Override
    public CommitResult<T> commit() {
        // Copies are taken before the pending sets are cleared, so the returned result stays
        // intact.
        @Nonnull final LinkedHashSet<T> removedItems = Sets.newLinkedHashSet(mPendingItemsToRemove);
        @Nonnull final LinkedHashSet<T> addedItems = Sets.newLinkedHashSet(mPendingItemsToAdd);

        mCurrentItems.removeAll(mPendingItemsToRemove);
        mCurrentItems.addAll(mPendingItemsToAdd);

        mPendingItemsToRemove.clear();
        mPendingItemsToAdd.clear();

        return new CommitResult<>(removedItems, addedItems);
    }

    /**
     * Gets an {@link ImmutableSet} containing the current items in the storage
     *
     * @return The current items in the storage
     */
    @Override
    public ImmutableSet<T> getCurrentItems() {
        return ImmutableSet.copyOf(mCurrentItems);
    }

    /**
     * Clear all items from the underlying storage
     *
     * <p>Note: previously made changes are not committed.
     */
    @Override
    public void clear() {
        // Pending changes are dropped as well, so a following commit reports nothing.
        mCurrentItems.clear();
        mPendingItemsToAdd.clear();
        mPendingItemsToRemove.clear();
    }
}
