package com.amazon.avod.media.contentcache.internal.queueing;

import com.amazon.avod.media.contentcache.CacheRequest;
import com.amazon.avod.media.contentcache.internal.CacheConfig;

import javax.annotation.Nonnull;

/**
 * Queues every request, except requests for content the requestor is not entitled to watch while
 * the config blocks caching of unowned content.
 */
public class DefaultQueueingPolicy implements QueueingPolicy {
    private final CacheConfig mConfig;

    public DefaultQueueingPolicy(@Nonnull final CacheConfig config) {
        mConfig = config;
    }

    @Override
    public boolean canQueue(final CacheRequest request) {
        return request.isEntitledToWatch() || !mConfig.shouldBlockCachingOfUnownedContent();
    }
}
