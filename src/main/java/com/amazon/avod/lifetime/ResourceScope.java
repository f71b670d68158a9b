package com.amazon.avod.lifetime;

import javax.annotation.Nonnull;

/**
 * A scope (an activity, a service...) to whose lifetime resources can be bound; the scope releases
 * what is still bound when it ends. See {@link ResourceScopeTracker}.
 */
public interface ResourceScope {

    /**
     * Binds a resource to the lifetime of this scope.
     */
    void acquireResource(@Nonnull Object resource);

    /**
     * Unbinds a resource from this scope.
     */
    void releaseResource(@Nonnull Object resource);
}
