/*
 * Holds how long a cached response stays valid, in milliseconds, plus the CacheUpdatePolicy to
 * apply once that time has passed. It is built either by Jackson from JSON or from a TimeToLive.
 * Both fields are final, are set once by a constructor and are only read back through the getters.
 */
package com.amazon.avod.cache;

import com.amazon.atv.discovery.TimeToLive;
import com.amazon.avod.util.Preconditions2;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * A data object that captures information about an expiry event: its TTL and the
 * {@link CacheUpdatePolicy} to apply.
 *
 * @see CacheUpdatePolicy
 */
public class TTLExpiryEvent implements Serializable {
    private final long mTTLMillis;
    private final CacheUpdatePolicy mCacheUpdatePolicy;

    /**
     * Jackson maps the "maxAgeMillis" and "updatePolicy" JSON properties onto these parameters. A
     * null policy fails checkNotNull with a NullPointerException instead of being stored.
     */
    @JsonCreator
    public TTLExpiryEvent(@JsonProperty("maxAgeMillis") @Nonnegative final long ttlMillis,
                          @JsonProperty("updatePolicy") @Nonnull final CacheUpdatePolicy cacheUpdatePolicy) {
        this.mTTLMillis = Preconditions2.checkNonNegative(ttlMillis, "ttlMillis");
        this.mCacheUpdatePolicy = Preconditions.checkNotNull(cacheUpdatePolicy, "cacheUpdatePolicy");
    }

    public TTLExpiryEvent(@Nonnull final TimeToLive discoveryTTL) {
        Preconditions.checkNotNull(discoveryTTL, "discoveryTTL");

        // The TimeToLive gives its age in seconds, and TimeUnit scales that by 1000: 300 seconds
        // becomes 300000 ms. Values too large for a long clamp to Long.MAX_VALUE instead of
        // wrapping.
        this.mTTLMillis = TimeUnit.SECONDS.toMillis(discoveryTTL.maxAgeSeconds);
        // Unknown update policies fall back to StaleIfError
        this.mCacheUpdatePolicy = CacheUpdatePolicy.fromString(discoveryTTL.updatePolicy.getValue()).or(CacheUpdatePolicy.StaleIfError);
    }

    @Nonnegative
    public long getTTLMillis() {
        return mTTLMillis;
    }

    @Nonnull
    public CacheUpdatePolicy getUpdatePolicy() {
        return mCacheUpdatePolicy;
    }
}
