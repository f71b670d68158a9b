package com.amazon.avod.playback.sye.resources;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * One CDN a live channel can be played from: its front end and credential, the channel on it and
 * the time window it serves. Times are in milliseconds; -1 marks one that is not known.
 */
public class SyeCdn {
    private final String mUrl;
    private final String mCredential;
    private final String mCdnName;
    private final String mChannelId;
    private final String mUrlSetId;
    private final int mDvrDurationMillis;
    private final long mStartUtcMillis;
    private final long mDurationMillis;

    public SyeCdn(@Nonnull final String url, @Nonnull final String credential, @Nonnull final String cdnName,
            @Nonnull final String channelId, @Nonnull final String urlSetId, final int dvrDurationMillis,
            final long startUtcMillis, final long durationMillis) {
        mUrl = Preconditions.checkNotNull(url, "url");
        mCredential = Preconditions.checkNotNull(credential, "credential");
        mCdnName = Preconditions.checkNotNull(cdnName, "cdnName");
        mChannelId = Preconditions.checkNotNull(channelId, "channelId");
        mUrlSetId = Preconditions.checkNotNull(urlSetId, "urlSetId");
        mDvrDurationMillis = dvrDurationMillis;
        mStartUtcMillis = startUtcMillis;
        mDurationMillis = durationMillis;
    }

    @Nonnull
    public String getUrl() {
        return mUrl;
    }

    @Nonnull
    public String getCredential() {
        return mCredential;
    }

    @Nonnull
    public String getCdnName() {
        return mCdnName;
    }

    @Nonnull
    public String getChannelId() {
        return mChannelId;
    }

    @Nonnull
    public String getUrlSetId() {
        return mUrlSetId;
    }

    /**
     * @return how far back from the live point the player may seek
     */
    public int getDvrDurationMillis() {
        return mDvrDurationMillis;
    }

    public long getStartUtcMillis() {
        return mStartUtcMillis;
    }

    public long getDurationMillis() {
        return mDurationMillis;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("cdnName", mCdnName).add("channelId", mChannelId)
                .add("urlSetId", mUrlSetId).toString();
    }
}
