package com.amazon.avod.cache;

import amazon.android.config.ConfigBase;
import amazon.android.config.ConfigType;
import amazon.android.config.ConfigurationValue;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * A large and unbounded number of caches may be needed in memory that needs to be distributed and retrieved based on different keys.
 * {@link CacheVender} is one such objects that allows fast accesses to caches based on given keys.
 */
public abstract class CacheVender<Key, Cache> {

    /**
     * Keeps only a bounded subset of the caches in memory, but this doesn't mean that the disk caches (if specified)
     * will be removed.
     */
    private final LoadingCache<Key, Cache> mCachesCache;

    /**
     * Configurations for a cache vender.
     */
    private final CacheConfig mCacheConfig;

    /**
     * Constructs a cache vending utility instance from the cache loader and cache config.
     *
     * @param cacheLoader Provides a cache loader that knows how to create each instance of {@link Cache} given the relevant {@link Key}
     *                    The cache retriever logic shouldn't fail
     * @param cacheConfig Configuration of the vending caches (i.e. # of caches to keep in memory)
     */
    public CacheVender(@Nonnull final CacheLoader<Key, Cache> cacheLoader, @Nonnull final CacheConfig cacheConfig) {
        // The size limit is read only once, here, so later config changes don't resize this cache.
        // Guava tends to evict entries not used recently as the limit nears. A limit of 0 evicts
        // each loaded cache at once, so every get runs the loader.
        mCachesCache = CacheBuilder.newBuilder()
                .maximumSize(cacheConfig.getMaxNumberOfCachesToKeepInMemory())
                .build(cacheLoader);
        mCacheConfig = cacheConfig;
    }

    /**
     * Retrieve the cache for the given key, loading it with the cache loader if it isn't in memory.
     *
     * @return Instance of the {@link Cache} object given the relevant {@link Key}
     */
    @Nonnull
    public Cache get(@Nonnull final Key key) {
        try {
            // Only checked loader exceptions arrive as ExecutionException. Unchecked ones surface
            // as Guava's UncheckedExecutionException and pass through uncaught here.
            return mCachesCache.get(key);
        } catch (ExecutionException exception) {
            throw new IllegalStateException("CacheVender should be provided with a cache loader that never throws exceptions", exception);
        }
    }

    /**
     * Get all in memory instances of {@link Cache}.
     */
    @Nonnull
    protected Map<Key, Cache> getAll() {
        // This is a live view: it reflects later loads, puts and evictions, and holds only the
        // caches currently in memory.
        return mCachesCache.asMap();
    }

    /**
     * Store the cache in the cache vender, overwriting any existing cache with the same identifier.
     */
    protected void put(final Key key, final Cache cache) {
        // Bypasses the loader. The entry still counts toward the size limit and may be evicted.
        mCachesCache.put(key, cache);
    }

    protected void invalidate(@Nonnull final Key key) {
        // Drops only the in-memory instance, so the next get for this key runs the loader again.
        mCachesCache.invalidate(key);
    }

    /**
     * Invalidate all currently present caches.
     */
    protected void invalidateAll() {
        mCachesCache.invalidateAll();
    }

    @Nonnull
    public CacheConfig getCacheConfig() {
        return mCacheConfig;
    }

    /**
     * Configuration of {@link CacheVender} that are retrievable from the config service.
     */
    public static class CacheConfig extends ConfigBase {
        /**
         * The number of caches to keep in memory.
         */
        private final ConfigurationValue<Long> mMaxNumberOfCachesToKeepInMemory;

        private CacheConfig(@Nonnull final Builder builder) {
            super(builder.mCacheNamespace);
            // Registered as a server config value under the builder's key, with the builder's
            // value as the default.
            mMaxNumberOfCachesToKeepInMemory = newLongConfigValue(builder.mCachesToKeepInMemoryKey, builder.mCachesToKeepInMemoryValue, ConfigType.SERVER);
        }

        @Nonnegative
        public long getMaxNumberOfCachesToKeepInMemory() {
            // Read on every call, but the vender's size limit uses only the value seen at its
            // construction.
            return mMaxNumberOfCachesToKeepInMemory.getValue();
        }

        /** Builder class for caches creation */
        public static class Builder {

            /**
             * Stay null and 0 until withCachesToKeepInMemory is called.
             */
            private String mCachesToKeepInMemoryKey;
            private long mCachesToKeepInMemoryValue;

            /** the config namespace, allowing separate configurations for each concrete cache implementation of {@link CacheVender} */
            @Nonnull
            private final String mCacheNamespace;

            public Builder(@Nonnull final String cacheNamespace) {
                mCacheNamespace = Preconditions.checkNotNull(cacheNamespace, "cacheNamespace");
            }

            /** Sets the maximum cache limit to keep in memory */
            @Nonnull
            public Builder withCachesToKeepInMemory(@Nonnull final String key, @Nonnegative final long value) {
                mCachesToKeepInMemoryKey = Preconditions.checkNotNull(key, "key");
                // Guava's maximumSize rejects negative sizes, so this check fails here instead of
                // at vender construction.
                mCachesToKeepInMemoryValue = Preconditions2.checkNonNegative(value, "value must be nonnegative");
                return this;
            }

            @Nonnull
            public CacheConfig build() {
                return new CacheConfig(this);
            }
        }
    }
}
