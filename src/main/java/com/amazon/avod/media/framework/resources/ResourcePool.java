package com.amazon.avod.media.framework.resources;

/**
 * Hands out reusable resources and takes them back.
 *
 * @param <T> the type of resource
 */
public interface ResourcePool<T> {
    /**
     * @return a resource, now claimed by the caller.
     */
    T requestResource();

    /**
     * Gives back a resource obtained from {@link #requestResource()}.
     */
    void releaseResource(T resource);

    /**
     * @return whether {@link #requestResource()} can hand out a resource now.
     */
    boolean hasFreeCapacity();
}
