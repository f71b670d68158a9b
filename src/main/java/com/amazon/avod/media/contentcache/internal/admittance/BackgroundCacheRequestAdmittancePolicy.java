package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.contentcache.internal.JitterCacheConfig;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Deferrable (background) records pass until the configured number of them has been admitted;
 * the next one is then deferred, and the cache manager schedules the next execution and resets the
 * count. Until that time comes, deferrable records stay deferred. Other records always pass.
 */
public class BackgroundCacheRequestAdmittancePolicy implements AdmittancePolicy {
    private final JitterCacheConfig mConfig;

    public BackgroundCacheRequestAdmittancePolicy(@Nonnull final JitterCacheConfig config) {
        mConfig = Preconditions.checkNotNull(config, "config");
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord record) {
        if (!record.isDeferrable()) {
            return AdmittancePolicyResult.ALLOWED;
        }
        if (TimeSpan.now().lessThan(mConfig.getNextScheduledExecution())) {
            return AdmittancePolicyResult.DENIED_DEFERRED;
        }
        final int count = mConfig.getBackgroundCacheRequestCount();
        if (count >= mConfig.getMaxBackgroundCacheRequestsBeforeDeferral()) {
            return AdmittancePolicyResult.DENIED_DEFERRED;
        }
        mConfig.setBackgroundCacheRequestCount(count + 1);
        return AdmittancePolicyResult.ALLOWED;
    }
}
