package com.amazon.avod.cache.room;

import com.amazon.avod.cache.CacheOwner;
import com.amazon.avod.cache.CacheUpdatePolicy;
import com.google.common.base.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Column conversions for {@link ResponseManifest}: an owner is stored as its directory name (the
 * names the version 2 migration writes), an update policy as its persistence value, with 0 for no
 * policy.
 */
final class Converters {
    private static final int NO_POLICY = 0;

    private Converters() {
    }

    @Nullable
    static String cacheOwnerToString(@Nullable final CacheOwner owner) {
        return owner == null ? null : owner.getDirectoryName();
    }

    /** A name no owner has reads as DEFAULT; null stays null. */
    @Nullable
    static CacheOwner stringToCacheOwner(@Nullable final String value) {
        if (value == null) {
            return null;
        }
        for (final CacheOwner owner : CacheOwner.values()) {
            if (owner.getDirectoryName().equals(value)) {
                return owner;
            }
        }
        return CacheOwner.DEFAULT;
    }

    static int cacheUpdatePolicyToInt(@Nonnull final Optional<CacheUpdatePolicy> policy) {
        return policy.isPresent() ? policy.get().getDbPersistenceValue() : NO_POLICY;
    }

    static int cacheUpdatePolicyToInt(@Nonnull final CacheUpdatePolicy policy) {
        return policy.getDbPersistenceValue();
    }

    @Nonnull
    static Optional<CacheUpdatePolicy> fromUpdatePolicyAsOptional(final int value) {
        return CacheUpdatePolicy.fromInteger(value);
    }
}
