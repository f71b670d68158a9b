package com.amazon.avod.ads.api.internal;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A node of the ad tree of an ad break: an ad, the pod holding sequenced ads, or an ad a wrapper resolved
 * to. Wrappers add their tracking, clicks and icons to the ads below them, so these are collected by walking
 * from a node up through its parents.
 */
public abstract class AdInfoNode {

    /**
     * Called for a node and each of its parents.
     */
    public interface ParentCaller {
        void call(AdInfoNode node);
    }

    /**
     * Called for a node and each of its parents; an exception stops the walk.
     */
    public interface ThrowingParentCaller<E extends Exception> {
        void call(AdInfoNode node) throws E;
    }

    private final AdInfoNode mParent;

    protected AdInfoNode(@Nullable final AdInfoNode parent) {
        mParent = parent;
    }

    @Nullable
    public AdInfoNode getParentNode() {
        return mParent;
    }

    /**
     * @return the creatives and extensions of this node's ad, or null for a node without one (a pod).
     */
    @Nullable
    public abstract AdCreativeHolderNode getCreativeHolder();

    /**
     * Calls {@code caller} on this node, then on its parent, and so on up to the root.
     */
    public void callOnParents(@Nonnull final ParentCaller caller) {
        for (AdInfoNode node = this; node != null; node = node.mParent) {
            caller.call(node);
        }
    }

    /**
     * Like {@link #callOnParents(ParentCaller)}; the first exception stops the walk and is thrown.
     */
    public <E extends Exception> void callOnParentsAndThrow(@Nonnull final ThrowingParentCaller<E> caller) throws E {
        for (AdInfoNode node = this; node != null; node = node.mParent) {
            caller.call(node);
        }
    }
}
