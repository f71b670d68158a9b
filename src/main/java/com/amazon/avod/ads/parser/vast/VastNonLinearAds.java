package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A NonLinearAds element: the non-linear ads of a creative and their shared tracking events.
 */
public class VastNonLinearAds {
    private final List<VastTracking> mTrackingEvents;
    private final List<VastWrapperNonLinear> mNonLinears;

    public VastNonLinearAds(@Nonnull final List<VastTracking> trackingEvents, @Nonnull final List<VastWrapperNonLinear> nonLinears) {
        mTrackingEvents = trackingEvents;
        mNonLinears = nonLinears;
    }

    @Nonnull
    public List<VastTracking> getTrackingEvents() {
        return mTrackingEvents;
    }

    @Nonnull
    public List<VastWrapperNonLinear> getNonLinears() {
        return mNonLinears;
    }
}
