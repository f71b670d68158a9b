/*
 * Adds, to the wrapper non-linear's size, scaling, minimum-duration and click-tracking attributes,
 * the resource to show and an optional click-through URI.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A NonLinear element of an InLine ad: a wrapper non-linear plus its resource and click-through.
 */
public class VastInlineNonLinear extends VastWrapperNonLinear {
    private final VastResource mResource;
    /**
     * Null when the non-linear gives no click-through, so callers check before following it.
     */
    private final URI mNonLinearClickThrough;

    public VastInlineNonLinear(@Nullable final Integer width, @Nullable final Integer height,
            @Nullable final Integer expandedWidth, @Nullable final Integer expandedHeight,
            @Nullable final Boolean scalable, @Nullable final Boolean maintainAspectRatio,
            @Nullable final VastTimeSpan minSuggestedDuration, @Nonnull final List<URI> nonLinearClickTracking,
            @Nonnull final VastResource resource, @Nullable final URI nonLinearClickThrough) {
        // The first eight arguments pass through unchanged in the superclass's order, width before
        // height; swapping two of them here would swap what every inherited getter returns.
        super(width, height, expandedWidth, expandedHeight, scalable, maintainAspectRatio, minSuggestedDuration,
                nonLinearClickTracking);
        mResource = resource;
        mNonLinearClickThrough = nonLinearClickThrough;
    }

    @Nonnull
    public VastResource getResource() {
        return mResource;
    }

    @Nullable
    public URI getNonLinearClickThrough() {
        return mNonLinearClickThrough;
    }
}
