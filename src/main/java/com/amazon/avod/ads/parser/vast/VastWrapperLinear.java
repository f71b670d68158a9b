/*
 * Holds the tracking events, optional video clicks and icons of a linear creative.
 * VastInlineLinear extends it with duration, skip offset and media files, so both kinds share
 * these getters.
 */
package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Linear element of a Wrapper ad: tracking, clicks and icons, but no media.
 */
public class VastWrapperLinear {
    private final List<VastTracking> mTrackingEvents;
    private final VastVideoClicks mVideoClicks;
    private final List<VastIcon> mIcons;

    public VastWrapperLinear(@Nonnull final List<VastTracking> trackingEvents, @Nullable final VastVideoClicks videoClicks,
            @Nonnull final List<VastIcon> icons) {
        mTrackingEvents = trackingEvents;
        mVideoClicks = videoClicks;
        mIcons = icons;
    }

    @Nonnull
    public List<VastTracking> getTrackingEvents() {
        return mTrackingEvents;
    }

    /**
     * Null when the creative has no VideoClicks, so callers need a null check before looking up
     * add-to-watchlist clicks.
     */
    @Nullable
    public VastVideoClicks getVideoClicks() {
        return mVideoClicks;
    }

    @Nonnull
    public List<VastIcon> getIcons() {
        return mIcons;
    }
}
