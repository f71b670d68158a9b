package com.amazon.avod.media.framework.resources;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Provider;

/**
 * Provides the ability to return a resource of a given type; keeps and can return a fixed number of
 * pre-allocated instances. If more objects are requested, they will be created.
 *
 * Released objects are kept for reuse until the free count reaches the initial pool size; any
 * further released objects are left to garbage collection.
 *
 * @param <T> The type of resource that this pool creates
 */
public class SurgingResourcePool<T> implements ResourcePool<T> {
    private final Provider<T> mResourceProvider;
    private final List<T> mFreeResources;
    private final List<T> mClaimedResources;

    private final int mPoolSize;
    /**
     * Both lists are LinkedLists, which are not synchronized, so every access to them goes through
     * this lock.
     */
    private final Object mPoolMutex = new Object();

    /**
     * Initialize a new resource pool surging to objects created via the given resource provider.
     * @param initialCapacity The initial count of resources to create
     * @param resourceProvider A provider which can create a new resource
     */
    public SurgingResourcePool(final int initialCapacity, final Provider<T> resourceProvider) {
        // Zero is allowed. Nothing is preallocated, and since the free list can never be below 0,
        // released resources are then always dropped.
        Preconditions.checkState(initialCapacity >= 0, "initialCapacity cannot be negative");

        mResourceProvider = resourceProvider;

        mFreeResources = new LinkedList<>();
        mClaimedResources = new LinkedList<>();

        mPoolSize = initialCapacity;

        DLog.devf("Creating surging resource pool with initial capacity of %d objects.", mPoolSize);
        // The whole initial pool is created eagerly here, calling the provider once per slot.
        for (int i = 0; i < mPoolSize; i++) {
            mFreeResources.add(mResourceProvider.get());
        }
    }

    @Override
    public T requestResource() {
        synchronized (mPoolMutex) {
            if (mFreeResources.isEmpty()) {
                // No more available, make another!
                DLog.devf("All resources claimed (%s), adding another.", mClaimedResources.size());
                final T newResource = mResourceProvider.get();
                // The new resource goes through the free list so that the claim below is the
                // single path that records it as claimed.
                mFreeResources.add(newResource);
            }

            // Resources are taken from the head and returned to the tail, so reuse cycles through
            // the free list in order.
            final T resource = mFreeResources.remove(0);
            mClaimedResources.add(resource);
            return resource;
        }
    }

    @Override
    public void releaseResource(final T resource) {
        synchronized (mPoolMutex) {
            // Membership uses equals. A second release of the same resource, or one this pool
            // never handed out, throws.
            if (!mClaimedResources.contains(resource)) {
                throw new IllegalStateException("Tried to release an unclaimed resource.");
            }

            mClaimedResources.remove(resource);
            // The free list never grows past the initial pool size. Surplus resources are dropped
            // from tracking entirely.
            if (mFreeResources.size() < mPoolSize) {
                // Only return the resource until the total free capacity is equal to its original
                // pool size.
                mFreeResources.add(resource);
            } else {
                // Just de-allocate the resource; We already have enough in our pool.
                DLog.devf("Already have %d free resources, de-allocating one.", mPoolSize);
            }
        }
    }

    int getFreeCapacity() {
        synchronized (mPoolMutex) {
            return mFreeResources.size();
        }
    }

    int getClaimedCapacity() {
        synchronized (mPoolMutex) {
            return mClaimedResources.size();
        }
    }

    @Override
    public boolean hasFreeCapacity() {
        // This always returns true because an empty free list is refilled by creating a new
        // resource on request.
        return true;
    }
}
