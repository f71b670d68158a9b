package com.amazon.avod.config;

import java.util.concurrent.TimeUnit;

/**
 * Sizing and expiry of an in-memory cache.
 */
public interface MemoryCacheConfig {

    /**
     * @return the most entries the cache holds.
     */
    int getCacheLimit();

    /**
     * @return how long an entry lives, in {@link #getTimeUnit()}.
     */
    long getTimeBeforeExpiring();

    TimeUnit getTimeUnit();

    /**
     * @return the number of threads expected to update the cache at once.
     */
    int getConcurrencyLevel();
}
