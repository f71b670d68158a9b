package com.amazon.avod.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>
 *  Implementation of {@link CollectionChangeManager} that ensures items are unique.
 * </p>
 *
 * <p>
 *  Uses {@link LinkedHashSet} to preserve insertion order.
 * </p>
 */
public class UniqueListChangeManager<T> implements CollectionChangeManager<T> {

    /**
     * The insertion order of this set is the list order. Re-adding an item already present does
     * not move it.
     */
    private final LinkedHashSet<T> mCurrentItems = Sets.newLinkedHashSet();
    private final Set<T> mPendingItemsToRemove = Sets.newLinkedHashSet();
    private final Set<T> mPendingItemsToAdd = Sets.newLinkedHashSet();

    public static <T> UniqueListChangeManager<T> newInstance() {
        return new UniqueListChangeManager<T>();
    }

    /**
     * An item already current is not re-added, so its position stays the same.
     */
    @Override
    public void add(final T item) {
        // Remove from the list of pending removals (just in case remove had been called earlier)
        mPendingItemsToRemove.remove(item);

        // Only track additions that don't already exist (if an item was removed and then added before commit,
        // then do nothing)
        if (!mCurrentItems.contains(item)) {
            // Nothing changes in mCurrentItems until commit.
            mPendingItemsToAdd.add(item);
        }
    }

    @Override
    public void remove(final T item) {
        // Remove from the list of pending additions (just in case add had been called earlier)
        mPendingItemsToAdd.remove(item);

        // Only track deletions that exist (if an item was added and then removed before commit,
        // then do nothing)
        if (mCurrentItems.contains(item)) {
            mPendingItemsToRemove.add(item);
        }
    }

    /**
     * Duplicates in items collapse to their first occurrence. Any pending add/remove calls are
     * discarded, not applied.
     */
    public OrderedCommitResult<T> replaceAndCommit(final List<T> items) {
        // Determine exactly which items need to be removed and added (these sets may be empty)
        Set<T> newItems = ImmutableSet.copyOf(items);
        // The differences are copied because Sets.difference returns live views, which would
        // change as mCurrentItems is modified below.
        Set<T> itemsToBeRemoved = ImmutableSet.copyOf(Sets.difference(mCurrentItems, newItems));
        Set<T> itemsToBeAdded = ImmutableSet.copyOf(Sets.difference(newItems, mCurrentItems));
        // This must run before mCurrentItems is modified.
        boolean refreshList = checkIfInsertionsNeededToUpdate(newItems);

        if (refreshList) {
            mCurrentItems.clear();
            mCurrentItems.addAll(items);
        } else {
            mCurrentItems.removeAll(itemsToBeRemoved);
            // New items are appended at the end. This only matches the requested order when
            // refreshList found no mismatch. For example, current [A,X,B] and new [A,B,C] give
            // [A,B,C], while new [C,A,B] forces a refresh.
            mCurrentItems.addAll(itemsToBeAdded);
        }

        // Nothing is pending any longer
        mPendingItemsToRemove.clear();
        mPendingItemsToAdd.clear();

        // refreshList tells the consumer to rebuild the whole list rather than apply the
        // removed/added sets.
        return new OrderedCommitResult<T>(itemsToBeRemoved, itemsToBeAdded, refreshList);
    }

    /**
     * Determines whether the list should be refreshed: walks the items shared with the current list in current
     * order alongside the new items in their order, and reports a mismatch.
     */
    private boolean checkIfInsertionsNeededToUpdate(Set<T> pendingItemsToAdd) {
        //Intersect the non disjoint elements of each list and iterate caching to check for differences
        Set<T> intersectionResults = Sets.intersection(mCurrentItems, pendingItemsToAdd);
        // The new items are walked from the start, including ones not yet current, so the new list
        // must begin with the shared items in their current order. This iterator cannot run out,
        // because the intersection is never larger than the new set.
        Iterator<T> pendingIterator = pendingItemsToAdd.iterator();
        for (T intersectionItem : intersectionResults) {
            //Once a difference of items is found we know to commit
            if (!pendingIterator.next().equals(intersectionItem)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void clear() {
        mCurrentItems.clear();
        mPendingItemsToRemove.clear();
        mPendingItemsToAdd.clear();
    }

    @Override
    public ImmutableList<T> getCurrentItems() {
        return ImmutableList.copyOf(mCurrentItems);
    }

    @Override
    public CommitResult<T> commit() {
        // Copies are needed because the pending sets are cleared below.
        Set<T> itemsToBeRemoved = Sets.newLinkedHashSet(mPendingItemsToRemove);
        Set<T> itemsToBeAdded = Sets.newLinkedHashSet(mPendingItemsToAdd);

        // Commit the changes
        mCurrentItems.removeAll(mPendingItemsToRemove);
        // add and remove keep the two pending sets disjoint, so the order of removal and addition
        // does not matter. Added items go to the end.
        mCurrentItems.addAll(mPendingItemsToAdd);
        mPendingItemsToRemove.clear();
        mPendingItemsToAdd.clear();

        return new CommitResult<T>(itemsToBeRemoved, itemsToBeAdded);
    }
}
