package com.amazon.avod.media.contentcache.internal.retry;

import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;

/**
 * Decides whether an errored record is queued again.
 */
public interface RetryPolicy {
    boolean canRetry(WritableCacheRecord record);
}
