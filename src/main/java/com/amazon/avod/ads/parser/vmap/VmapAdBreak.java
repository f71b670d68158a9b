package com.amazon.avod.ads.parser.vmap;

import com.amazon.avod.ads.parser.vast.VastDocument;
import com.amazon.avod.ads.parser.vast.VastOffset;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A VMAP AdBreak: where it goes in the content, its ad source (an embedded VAST document or the URI of one)
 * and its tracking events.
 */
public class VmapAdBreak {
    private final String mBreakId;
    private final String mBreakType;
    private final VastOffset mTimeOffset;
    private final String mAdSourceId;
    private final boolean mAllowMultipleAds;
    private final boolean mFollowRedirects;
    private final VastDocument mVastAdData;
    private final URI mAdTagUri;
    private final List<VmapTracking> mTrackingEvents;

    public VmapAdBreak(@Nullable final String breakId, @Nullable final String breakType, @Nonnull final VastOffset timeOffset,
            @Nullable final String adSourceId, final boolean allowMultipleAds, final boolean followRedirects,
            @Nullable final VastDocument vastAdData, @Nullable final URI adTagUri,
            @Nonnull final List<VmapTracking> trackingEvents) {
        mBreakId = breakId;
        mBreakType = breakType;
        mTimeOffset = timeOffset;
        mAdSourceId = adSourceId;
        mAllowMultipleAds = allowMultipleAds;
        mFollowRedirects = followRedirects;
        mVastAdData = vastAdData;
        mAdTagUri = adTagUri;
        mTrackingEvents = trackingEvents;
    }

    @Nullable
    public String getBreakId() {
        return mBreakId;
    }

    @Nonnull
    public VastOffset getTimeOffset() {
        return mTimeOffset;
    }

    public boolean allowMultipleAds() {
        return mAllowMultipleAds;
    }

    public boolean followRedirects() {
        return mFollowRedirects;
    }

    /**
     * @return the VAST document embedded in the break (VASTAdData), or null.
     */
    @Nullable
    public VastDocument getVastAdData() {
        return mVastAdData;
    }

    /**
     * @return the URI of the VAST document of the break (AdTagURI), or null.
     */
    @Nullable
    public URI getAdTagUri() {
        return mAdTagUri;
    }

    @Nonnull
    public List<VmapTracking> getTrackingEvents() {
        return mTrackingEvents;
    }
}
