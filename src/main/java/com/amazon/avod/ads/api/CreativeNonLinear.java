package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdInfoNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastInlineNonLinear;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinear;
import com.google.common.base.Preconditions;

import java.net.URI;

import javax.annotation.Nullable;

/**
 * Creative with child NonLinearCreative element.  This contains information for display
 * of a non linear ad.
 */
public class CreativeNonLinear {
    /**
     * This class is not a Creative subclass, so traversal and AdInfo lookup go through this
     * parent.
     */
    private final CreativeNonLinearAds mParent;
    private final AdHttpClient mHttpClient;
    private final VastWrapperNonLinear mWrapperNonLinear;
    private final VastInlineNonLinear mInlineNonLinear;
    private final Resource mResource;

    /**
     * @param parent Parent creative node that defines strategy for how ads should be displayed as well as tracking.
     * @param httpClient The inner networking client for sending http requests.
     * @param wrapperNonLinear The associated non linear data from the set of non linear ad objects.
     */
    public CreativeNonLinear(final AdHttpClient httpClient,
            final CreativeNonLinearAds parent,
            final VastWrapperNonLinear wrapperNonLinear) {
        // All three arguments are required. The HTTP client comes first here, unlike in Creative.
        mParent = Preconditions.checkNotNull(parent);
        mHttpClient = Preconditions.checkNotNull(httpClient);
        mWrapperNonLinear = Preconditions.checkNotNull(wrapperNonLinear);

        // Only inline data carries a resource. For a wrapper both fields stay null and
        // isDisplayable() is false.
        if (mWrapperNonLinear instanceof VastInlineNonLinear) {
            mInlineNonLinear = (VastInlineNonLinear) mWrapperNonLinear;
            mResource = new Resource(mInlineNonLinear.getResource());
        } else {
            mInlineNonLinear = null;
            mResource = null;
        }
    }

    /**
     * @return Whether or not this creative is able to be displayed.
     */
    public boolean isDisplayable() {
        return mInlineNonLinear != null;
    }

    /**
     * @return As defined by the VAST spec.
     */
    @Nullable
    public Integer getWidth() {
        return mWrapperNonLinear.getWidth();
    }

    /**
     * @return As defined by the VAST spec.
     */
    @Nullable
    public Integer getHeight() {
        return mWrapperNonLinear.getHeight();
    }

    /**
     * @return As defined by the VAST spec.
     */
    @Nullable
    public Integer getExpandedWidth() {
        return mWrapperNonLinear.getExpandedWidth();
    }

    /**
     * @return As defined by the VAST spec.
     */
    @Nullable
    public Integer getExpandedHeight() {
        return mWrapperNonLinear.getExpandedHeight();
    }

    /**
     * @return As defined by the VAST spec.
     */
    @Nullable
    public Boolean isScalable() {
        return mWrapperNonLinear.isScalable();
    }

    /**
     * @return As defined by the VAST spec.
     */
    @Nullable
    public Boolean isMaintainAspectRatio() {
        return mWrapperNonLinear.isMaintainAspectRatio();
    }

    /**
     * @return As defined by the VAST spec.
     */
    @Nullable
    public Duration getMinimumSuggestedDuration() {
        if (mWrapperNonLinear.getMinSuggestedDuration() == null) {
            return null;
        } else {
            // A new Duration is built on each call from the VAST value.
            return new Duration(mWrapperNonLinear.getMinSuggestedDuration());
        }
    }

    /**
     * @return As defined by the VAST spec.
     */
    @Nullable
    public URI getClickThroughUri() {
        // Throws NullPointerException for a wrapper-only creative, so check isDisplayable() first.
        // The same holds for getResource().
        Preconditions.checkNotNull(mInlineNonLinear);
        return mInlineNonLinear.getNonLinearClickThrough();
    }

    /**
     * @return As defined by the VAST spec.
     */
    @Nullable
    public Resource getResource() {
        Preconditions.checkNotNull(mInlineNonLinear);
        return mResource;
    }

    /**
     * Send all click tracking events to the associated hosts specified in the VAST file.  This includes
     * click tracking entries scoped to any associated Creative or AdInfo instances that are parents to
     * this creatieve.
     */
    public void sendClickThroughEvent(final Duration offset, final URI contentUrl) throws AdNetworkException {
        // This creative's own click tracking goes first, and an exception here stops the parent
        // walk.
        internalSendClickThroughEvent(offset, contentUrl);

        /* Traverse the parents and child nodes do get all the click through auxiliary entries present. */
        final AdInfoNode.ThrowingParentCaller<AdNetworkException> caller = new AdInfoNode.ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(final AdInfoNode node) throws AdNetworkException {
                // Nothing more is sent on this creative's own AdInfo node, so sibling non-linear
                // creatives there do not fire. On other nodes, every non-linear creative of every
                // group fires.
                if (node == mParent.getAdInfo()) {
                    return;
                }

                if (node.getCreativeHolder() == null) {
                    return;
                }

                for (final CreativeNonLinearAds creativeParent : node.getCreativeHolder().getNonLinearCreatives()) {
                    for (final CreativeNonLinear creative : creativeParent.getNonLinearAds()) {
                        creative.internalSendClickThroughEvent(offset, contentUrl);
                    }
                }
            }
        };

        mParent.getAdInfoNode().callOnParentsAndThrow(caller);
    }

    private void internalSendClickThroughEvent(final Duration offset, final URI contentUrl) throws AdNetworkException {
        // Without a click-tracking list, nothing is sent.
        if (mWrapperNonLinear.getNonLinearClickTracking() == null) {
            return;
        }

        for (final URI clickUri : mWrapperNonLinear.getNonLinearClickTracking()) {
            mHttpClient.sendVastBeacon(clickUri, offset, contentUrl);
        }
    }
}
