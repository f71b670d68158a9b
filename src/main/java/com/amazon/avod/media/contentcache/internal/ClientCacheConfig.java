package com.amazon.avod.media.contentcache.internal;

/**
 * Cache settings that the client application overrides at run time. A value of zero or less means
 * no override: the {@link CacheConfig} value applies.
 */
public class ClientCacheConfig {
    private volatile long mMaxCacheSizeInKb = 0;

    public long getMaxCacheSizeInKb() {
        return mMaxCacheSizeInKb;
    }

    public void setMaxCacheSizeInKb(final long maxCacheSizeInKb) {
        mMaxCacheSizeInKb = maxCacheSizeInKb;
    }
}
