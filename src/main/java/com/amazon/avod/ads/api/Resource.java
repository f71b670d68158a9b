package com.amazon.avod.ads.api;

import com.amazon.avod.ads.parser.vast.VastResource;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * The resource (image, iframe or HTML) an icon or non-linear ad shows.
 */
public class Resource {
    private final VastResource mResource;

    public Resource(@Nonnull final VastResource resource) {
        mResource = Preconditions.checkNotNull(resource, "resource");
    }

    @Override
    public String toString() {
        return mResource.toString();
    }
}
