/*
 * Keeps a tree of long allocation handles addressed by paths of int ids, where each id picks a
 * child one level deeper. put creates any missing nodes along a path and sets the handle on the
 * last one. get, contains and getChildren walk the same path without changing the tree. remove
 * detaches a subtree and reports every non-invalid handle in it. Intermediate nodes that put
 * creates keep INVALID_HANDLE, so for a path made only by a deeper put, contains is true while get
 * returns INVALID_HANDLE.
 */
package com.amazon.avod.content.smoothstream.storage;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;

import java.util.Collection;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AllocationInfo {
    /**
     * Marks a node that has no handle of its own and is returned by get for paths that are absent.
     */
    public static final long INVALID_HANDLE = 0L;

    /**
     * Root node; an empty id path addresses the root itself.
     */
    private final AllocationNode mAllocations = new AllocationNode();

    /**
     * Drops every child of the root but leaves any handle stored on the root unchanged, and
     * reports no handles.
     */
    public void clear() {
        mAllocations.clear();
    }

    /**
     * Removes the specified node and everything below it.
     * 
     * @param removeHandle Called with each valid handle that is removed.
     * @param allocationIds List of ids representing the tree depth.
     */
    public void remove(@Nullable final RemoveRunnable removeHandle, @Nonnull final int... allocationIds) {
        Preconditions.checkNotNull(allocationIds);

        AllocationNode prevNode = mAllocations;
        int removeId = 0;
        AllocationNode currentNode = mAllocations;

        // If any id along the path is missing, the method returns before anything is removed or
        // reported.
        for (final int id : allocationIds) {
            prevNode = currentNode;
            removeId = id;
            currentNode = currentNode.get(id);
            if (currentNode == null) {
                return;
            }
        }

        final Queue<AllocationNode> removeQueue = Queues.newLinkedBlockingQueue();
        // Detaching the node from its parent before the walk means the whole subtree is
        // unreachable through this tree, even while its handles are still being reported.
        final AllocationNode removedNode = prevNode.remove(removeId);
        removeQueue.add(removedNode);

        // Breadth-first search deleting handles.
        for (;;) {
            final AllocationNode node = removeQueue.poll();
            if (node == null) {
                break;
            }
            final Collection<AllocationNode> children = node.getChildNodes();

            if (children != null) {
                removeQueue.addAll(children);
            }

            if (removeHandle != null) {
                final long handle = node.getHandle();
                if (handle != INVALID_HANDLE) {
                    removeHandle.run(handle);
                }
            }
        }
    }

    public boolean contains(@Nonnull final int... allocationIds) {
        return getNode(allocationIds) != null;
    }

    /**
     * Returns a live key view of the node's child map, or null if the node is missing or never had
     * a child; after clear the root gives an empty set, not null.
     */
    @Nullable
    public Set<Integer> getChildren(@Nonnull final int... allocationIds) {
        final AllocationNode node = getNode(allocationIds);
        return node != null ? node.getChildItems() : null;
    }

    public long get(@Nonnull final int... allocationIds) {
        final AllocationNode node = getNode(allocationIds);
        return node != null ? node.getHandle() : INVALID_HANDLE;
    }

    /**
     * Replaces any handle already stored at the same path; passing INVALID_HANDLE leaves the node
     * in place with no handle.
     */
    public void put(final long allocHandle, @Nonnull final int... allocationIds) {
        Preconditions.checkNotNull(allocationIds);

        AllocationNode prevNode = mAllocations;
        AllocationNode currentNode = mAllocations;

        // An existing node is reused, so its children and handle survive, while a missing id gets
        // a fresh empty node.
        for (final int id : allocationIds) {
            currentNode = prevNode.get(id);
            if (currentNode == null) {
                prevNode = prevNode.put(id);
            } else {
                prevNode = currentNode;
            }
        }

        prevNode.setHandle(allocHandle);
    }

    @Nullable
    private AllocationNode getNode(@Nonnull final int... allocationIds) {
        Preconditions.checkNotNull(allocationIds);

        AllocationNode currentNode = mAllocations;

        for (final int id : allocationIds) {
            currentNode = currentNode.get(id);
            if (currentNode == null) {
                return null;
            }
        }

        return currentNode;
    }

    public interface RemoveRunnable {
        void run(long handle);
    }

    /**
     * The child map is created only when the first child is added, so a leaf carries no map at
     * all.
     */
    private static class AllocationNode {
        private Map<Integer, AllocationNode> mChildren;
        private long mHandle = INVALID_HANDLE;

        public void setHandle(final long handle) {
            mHandle = handle;
        }

        public long getHandle() {
            return mHandle;
        }

        @Nullable
        public Set<Integer> getChildItems() {
            return mChildren == null ? null : mChildren.keySet();
        }

        @Nullable
        public Collection<AllocationNode> getChildNodes() {
            return mChildren == null ? null : mChildren.values();
        }

        @Nullable
        public AllocationNode get(@Nonnull final Integer id) {
            if (mChildren == null) {
                return null;
            }

            return mChildren.get(id);
        }

        /**
         * Overwrites any child already stored under the id, so callers look it up first to keep
         * existing subtrees.
         */
        @Nonnull
        public AllocationNode put(@Nonnull final Integer id) {
            if (mChildren == null) {
                mChildren = Maps.newHashMap();
            }

            final AllocationNode allocNode = new AllocationNode();
            mChildren.put(id, allocNode);
            return allocNode;
        }

        @Nullable
        public AllocationNode remove(@Nonnull final Integer id) {
            if (mChildren == null) {
                return null;
            }

            return mChildren.remove(id);
        }

        public void clear() {
            if (mChildren != null) {
                mChildren.clear();
            }
        }
    }
}
