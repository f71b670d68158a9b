package com.amazon.avod.util;

import com.google.common.collect.ImmutableCollection;

/**
 * Gathers additions and removals to a collection of items and applies them on {@link #commit()},
 * reporting which items were added and removed.
 *
 * @param <T> the item type
 */
public interface CollectionChangeManager<T> {
    void add(T item);

    void remove(T item);

    /**
     * Applies the pending changes.
     */
    CommitResult<T> commit();

    ImmutableCollection<T> getCurrentItems();

    /**
     * Removes all items and drops the pending changes.
     */
    void clear();
}
