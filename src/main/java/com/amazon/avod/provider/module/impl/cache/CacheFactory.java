package com.amazon.avod.provider.module.impl.cache;

import com.amazon.avod.config.MemoryCacheConfig;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import javax.annotation.Nonnull;

/**
 * Builds in-memory caches sized and expired as a {@link MemoryCacheConfig} says.
 */
public final class CacheFactory {
    private CacheFactory() {
    }

    /**
     * @param config the size limit, time to live after writing and concurrency level, not null.
     * @param loader loads the value of a missing key, not null.
     * @return a new loading cache.
     */
    @Nonnull
    public static <K, V> LoadingCache<K, V> generateMemoryCache(@Nonnull final MemoryCacheConfig config,
                                                               @Nonnull final CacheLoader<K, V> loader) {
        Preconditions.checkNotNull(config, "config");
        Preconditions.checkNotNull(loader, "loader");
        return CacheBuilder.newBuilder()
                .maximumSize(config.getCacheLimit())
                .expireAfterWrite(config.getTimeBeforeExpiring(), config.getTimeUnit())
                .concurrencyLevel(config.getConcurrencyLevel())
                .build(loader);
    }
}
