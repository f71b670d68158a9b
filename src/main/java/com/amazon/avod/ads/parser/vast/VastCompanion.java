/*
 * An immutable holder for one parsed Companion: its size attributes, the resource it displays, and
 * its tracking, click and ad-parameter data. The constructor only stores what it is given. No
 * getters are defined, so the fields are read only inside this class.
 */
package com.amazon.avod.ads.parser.vast;

import java.net.URI;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A Companion element.
 */
public class VastCompanion {
    private final String mId;
    /**
     * The required width and height are primitive ints. The asset and expanded sizes below are
     * Integers, so an absent attribute can stay null.
     */
    private final int mWidth;
    private final int mHeight;
    private final Integer mAssetWidth;
    private final Integer mAssetHeight;
    private final Integer mExpandedWidth;
    private final Integer mExpandedHeight;
    private final String mApiFramework;
    private final String mAdSlotId;
    /**
     * A single resource. VastError.COMPANION_MULTIPLE_CHILD_TAGS names the rule that a Companion
     * holds exactly one of the three resource kinds.
     */
    private final VastResource mResource;
    private final List<VastTracking> mTrackingEvents;
    private final URI mClickThrough;
    /**
     * Each click-tracking link keeps its id alongside the URI, in the form
     * VastCompanionClickTrackingParser produces.
     */
    private final List<VastVideoClickLink> mClickTracking;
    private final String mAltText;
    private final VastAdParameters mAdParameters;

    public VastCompanion(@Nullable final String id, final int width, final int height, @Nullable final Integer assetWidth,
            @Nullable final Integer assetHeight, @Nullable final Integer expandedWidth, @Nullable final Integer expandedHeight,
            @Nullable final String apiFramework, @Nullable final String adSlotId, final VastResource resource,
            @Nullable final List<VastTracking> trackingEvents, @Nullable final URI clickThrough,
            final List<VastVideoClickLink> clickTracking, @Nullable final String altText,
            @Nullable final VastAdParameters adParameters) {
        mId = id;
        mWidth = width;
        mHeight = height;
        mAssetWidth = assetWidth;
        mAssetHeight = assetHeight;
        mExpandedWidth = expandedWidth;
        mExpandedHeight = expandedHeight;
        mApiFramework = apiFramework;
        mAdSlotId = adSlotId;
        mResource = resource;
        mTrackingEvents = trackingEvents;
        mClickThrough = clickThrough;
        mClickTracking = clickTracking;
        mAltText = altText;
        mAdParameters = adParameters;
    }
}
