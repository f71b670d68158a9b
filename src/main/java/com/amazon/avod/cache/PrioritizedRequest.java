package com.amazon.avod.cache;

import com.amazon.avod.http.RequestPriority;
import com.amazon.avod.http.internal.TokenKey;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A low-level request abstraction allowing for a client to prioritize requests.
 * Allows for a Request Priority on each request executed.
 */
public abstract class PrioritizedRequest implements Serializable {
    /*
     * The priority of the request.
     */
    protected final RequestPriority mRequestPriority;

    /*
     * The optional token key of the request; may be null.
     */
    @Nullable
    private final TokenKey mTokenKey;

    /**
     * Constructs a new instance with a specified request priority and a token key.
     *
     * @param requestPriority The request priority
     * @param tokenKey The optional token key
     */
    public PrioritizedRequest(@Nonnull final RequestPriority requestPriority, @Nullable final TokenKey tokenKey) {
        // Null priority fails here with NullPointerException. A null token key is allowed.
        mRequestPriority = Preconditions.checkNotNull(requestPriority, "requestPriority");
        this.mTokenKey = tokenKey;
    }

    /**
     * Returns the request priority that was specified at construction time.
     *
     * @return The request priority
     */
    @Nonnull
    public RequestPriority getRequestPriority() {
        return mRequestPriority;
    }

    /**
     * Returns the token key that was specified at construction time, or null if it was not specified.
     *
     * @return The token key, or null if not specified
     */
    @Nullable
    public TokenKey getTokenKeyOrNull() {
        return mTokenKey;
    }

    /**
     * Returns the token key that was specified at construction time.
     *
     * @return The token key
     * @throws IllegalStateException if the token key was not specified at construction time
     */
    @Nonnull
    public TokenKey getTokenKey() {
        // Callers that may lack a token key should use getTokenKeyOrNull instead.
        Preconditions.checkState(mTokenKey != null, "mTokenKey is null");
        return mTokenKey;
    }

    /**
     * This name is part of equals and hashCode, so it must stay stable for an instance's lifetime.
     */
    @Nonnull
    public abstract String getRequestName();

    /**
     * Returns a new instance of this request with the request priority replaced by {@code requestPriority}.
     *
     * @param requestPriority The new request priority
     * @return The new prioritized request
     */
    @Nonnull
    public abstract PrioritizedRequest recreateWithPriority(@Nonnull RequestPriority requestPriority);

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof PrioritizedRequest)) {
            return false;
        }

        final PrioritizedRequest other = (PrioritizedRequest) o;

        // Priority is left out of identity, so recreateWithPriority yields an equal object with
        // the same hash. Because the check is on PrioritizedRequest rather than the runtime class,
        // two different subclasses with the same name and token key are equal.
        return Objects.equal(getRequestName(), other.getRequestName()) && Objects.equal(mTokenKey, other.mTokenKey);
    }

    @Override
    public final int hashCode() {
        // Hashes the same fields equals compares, which keeps the two consistent for use as map
        // keys.
        return Objects.hashCode(getRequestName(), mTokenKey);
    }
}
