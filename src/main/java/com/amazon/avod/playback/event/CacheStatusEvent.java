/*
 * Pairs a video specification with the cache record, if any, that its playback starts from. Unlike
 * the position-stamped events, it carries no timestamp or session id.
 */
package com.amazon.avod.playback.event;

import com.amazon.avod.media.contentcache.CacheRecord;
import com.amazon.avod.media.playback.VideoSpecification;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tells which cache record, if any, a playback of the given specification starts from.
 */
public class CacheStatusEvent {
    @Nonnull private final VideoSpecification mVideoSpecification;
    @Nullable private final CacheRecord mCacheRecord;

    public CacheStatusEvent(@Nonnull final VideoSpecification videoSpecification, @Nullable final CacheRecord cacheRecord) {
        // A null specification throws NullPointerException here, so getVideoSpecification never
        // returns null; a null cache record is kept as is.
        mVideoSpecification = Preconditions.checkNotNull(videoSpecification, "videoSpecification");
        mCacheRecord = cacheRecord;
    }

    @Nonnull
    public VideoSpecification getVideoSpecification() {
        return mVideoSpecification;
    }

    @Nullable
    public CacheRecord getCacheRecord() {
        return mCacheRecord;
    }
}
