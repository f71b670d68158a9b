package com.amazon.avod.cache;

import com.amazon.avod.metrics.pmet.MetricParameter;
import com.amazon.avod.util.json.NamedEnum;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The cache update policy defines 3 ways in which cache can be updated, in reaction to a single
 * {@link TriggerableExpiryEvent}.
 * */
public enum CacheUpdatePolicy implements NamedEnum, MetricParameter {

    /**
     * Serve stale content from disk, then fresh data from network.
     */
    StaleWhileRefresh(1),

    /**
     * Serve stale content from disk on error.
     */
    StaleIfError(2),

    /**
     * Content can never go stale and should be handled outside of caching mechanism. For example, if you know for sure that
     * a request key's value decides that 1} the content can never go stale AND that 2} caching will handle that object as opposed to other standard cache
     * population schemes
     */
    NeverStale(3);

    /**
     * Priority of the cache policy.
     */
    private final int mPriority;

    /**
     * Constructs a constant of type {@link CacheUpdatePolicy}.
     *
     * @param priority priority of the cache policy. Higher the value, more restrictive the policy.
     */
    CacheUpdatePolicy(final int priority) {
        // Priorities are persisted through getDbPersistenceValue and read back by fromInteger, so
        // changing a number changes how stored values are read. They must stay unique for
        // fromInteger and for determineCachePolicyToUse.
        mPriority = priority;
    }

    /**
     * A cacheUpdatePolicy with a higher priority overrides lower priority policies. In other
     * words, {@link CacheUpdatePolicy#NeverStale} can only be overridden with another
     * {@link CacheUpdatePolicy#NeverStale} and {@link CacheUpdatePolicy#StaleWhileRefresh}
     * can be overriden by any policy.
     */
    @Nonnull
    public static CacheUpdatePolicy determineCachePolicyToUse(@Nonnull final CacheUpdatePolicy existingPolicy, @Nonnull final CacheUpdatePolicy newPolicy) {
        // Example: an existing StaleIfError (2) and a new StaleWhileRefresh (1) keep StaleIfError.
        // Since priorities are distinct, a tie happens only for the same constant.
        return (existingPolicy.mPriority > newPolicy.mPriority) ? existingPolicy : newPolicy;
    }

    @Nonnull
    public static Optional<CacheUpdatePolicy> fromString(@Nullable final String value) {
        for (final CacheUpdatePolicy cacheUpdatePolicy : CacheUpdatePolicy.values()) {
            // Matches the constant name without regard to case, so "neverstale" gives NeverStale.
            // Null or an unknown name gives absent.
            if (cacheUpdatePolicy.name().equalsIgnoreCase(value)) {
                return Optional.of(cacheUpdatePolicy);
            }
        }
        return Optional.absent();
    }

    @Nonnull
    public static Optional<CacheUpdatePolicy> fromInteger(final int value) {
        for (final CacheUpdatePolicy cacheUpdatePolicy : CacheUpdatePolicy.values()) {
            // Values outside 1 to 3 give absent.
            if(cacheUpdatePolicy.mPriority == value){
                return Optional.of(cacheUpdatePolicy);
            }
        }
        return Optional.absent();
    }

    @Override
    @JsonValue
    @Nonnull
    public String getValue() {
        // JSON uses the constant name, so renaming a constant changes the serialized form.
        return name();
    }

    @Nonnull
    @Override
    public String toReportableString() {
        return name();
    }

    /**
     * @return priority of the cache policy.
     */
    public int getDbPersistenceValue(){
        return mPriority;
    }
}
