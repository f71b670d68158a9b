/*
 * Holds the click-through URI of an icon and the URIs to ping on an icon click. The click-through
 * may be null, and the tracking list is kept as it was passed.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The IconClicks element of an Icon.
 */
public class VastIconClicks {
    private final URI mIconClickThrough;
    private final List<URI> mIconClickTracking;

    public VastIconClicks(@Nullable final URI iconClickThrough, @Nonnull final List<URI> iconClickTracking) {
        mIconClickThrough = iconClickThrough;
        mIconClickTracking = iconClickTracking;
    }

    @Nullable
    public URI getIconClickThrough() {
        return mIconClickThrough;
    }

    @Nonnull
    public List<URI> getIconClickTracking() {
        return mIconClickTracking;
    }
}
