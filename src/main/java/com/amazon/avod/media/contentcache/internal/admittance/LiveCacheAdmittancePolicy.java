package com.amazon.avod.media.contentcache.internal.admittance;

import com.amazon.avod.content.ContentSessionType;
import com.amazon.avod.media.contentcache.internal.LiveCache;
import com.amazon.avod.media.contentcache.internal.WritableCacheRecord;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Denies a live record whose title already has a session in the {@link LiveCache} or is being
 * prepared for playback; other records pass.
 */
public class LiveCacheAdmittancePolicy implements AdmittancePolicy {
    private final LiveCache mLiveCache;

    public LiveCacheAdmittancePolicy(@Nonnull final LiveCache liveCache) {
        mLiveCache = Preconditions.checkNotNull(liveCache, "liveCache");
    }

    @Override
    public AdmittancePolicyResult canAdmit(final WritableCacheRecord record) {
        if (record.getSessionType() == ContentSessionType.LIVE_CACHE
                && mLiveCache.isTitleCachedOrPrepared(record.getSpecification().getTitleId())) {
            return AdmittancePolicyResult.DENIED_LIVE_CACHE;
        }
        return AdmittancePolicyResult.ALLOWED;
    }
}
