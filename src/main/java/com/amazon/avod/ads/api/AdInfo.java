package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.api.internal.AdInfoNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.VastVmapParser;
import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastExtensionSkipOffset;
import com.amazon.avod.ads.parser.vast.VastExtensionType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.net.URI;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An ad of an ad break. It is either a VAST ad (inline, or a wrapper whose wrapped ads become its children once
 * resolved) or the pod of an ad break, whose children are the sequenced ads in sequence order.
 */
public class AdInfo extends AdInfoNode {
    /**
     * Wrappers followed before the resolution gives up.
     */
    private static final int MAX_WRAPPER_DEPTH = 5;

    private final AdHttpClient mHttpClient;
    private final VastAd mVastAd;
    private final AdCreativeHolderNode mCreativeHolder;
    private List<AdInfo> mChildren;
    private boolean mIsResolved;

    AdInfo(@Nullable final AdInfoNode parent, @Nonnull final AdHttpClient httpClient, @Nonnull final VastAd vastAd) {
        super(parent);
        mHttpClient = Preconditions.checkNotNull(httpClient, "httpClient");
        mVastAd = Preconditions.checkNotNull(vastAd, "vastAd");
        mCreativeHolder = new AdCreativeHolderNode(this, vastAd, httpClient);
        mChildren = ImmutableList.of();
        mIsResolved = !vastAd.isWrapper();
    }

    /**
     * Creates the pod of the given sequenced ads.
     */
    AdInfo(@Nonnull final AdHttpClient httpClient, @Nonnull final List<VastAd> podAds) {
        super(null);
        mHttpClient = Preconditions.checkNotNull(httpClient, "httpClient");
        mVastAd = null;
        mCreativeHolder = null;
        mChildren = newChildren(podAds);
        mIsResolved = true;
    }

    private List<AdInfo> newChildren(final List<VastAd> vastAds) {
        final List<VastAd> sorted = Lists.newArrayList(vastAds);
        Collections.sort(sorted, new Comparator<VastAd>() {
            @Override
            public int compare(final VastAd lhs, final VastAd rhs) {
                return Integer.compare(lhs.getSequence() == null ? 0 : lhs.getSequence(),
                        rhs.getSequence() == null ? 0 : rhs.getSequence());
            }
        });
        final ImmutableList.Builder<AdInfo> children = ImmutableList.builder();
        for (final VastAd vastAd : sorted) {
            children.add(new AdInfo(this, mHttpClient, vastAd));
        }
        return children.build();
    }

    @Nullable
    @Override
    public AdCreativeHolderNode getCreativeHolder() {
        return mCreativeHolder;
    }

    /**
     * @return the VAST id of the ad, null for a pod.
     */
    @Nullable
    public String getAdId() {
        return mVastAd == null ? null : mVastAd.getId();
    }

    /**
     * @return the AdSystem of the ad, null for a pod.
     */
    @Nullable
    public String getAdServer() {
        return mVastAd == null ? null : mVastAd.getAdSystem();
    }

    /**
     * @return whether a wrapper at or below this ad still has to be fetched.
     */
    public boolean hasUnresolvedEntities() {
        if (!mIsResolved) {
            return true;
        }
        for (final AdInfo child : mChildren) {
            if (child.hasUnresolvedEntities()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches and parses the VAST documents of the wrappers at and below this ad.
     *
     * @throws AdNetworkException when a wrapped document cannot be fetched.
     * @throws AdParsingException when a wrapped document cannot be parsed.
     * @throws AdResolutionException when wrappers nest too deep or a wrapped document has no ads.
     */
    public void resolveExternalEntities() throws AdException {
        if (!mIsResolved) {
            int depth = 0;
            for (AdInfoNode node = getParentNode(); node != null; node = node.getParentNode()) {
                depth++;
            }
            if (depth >= MAX_WRAPPER_DEPTH) {
                throw new AdResolutionException(String.format("Wrapper limit of %d reached for ad %s", MAX_WRAPPER_DEPTH, getAdId()));
            }
            final String document = mHttpClient.processRequest(mVastAd.getVastAdTagUri());
            if (document == null) {
                throw new AdNetworkException("No VAST document at " + mVastAd.getVastAdTagUri());
            }
            final List<VastAd> wrappedAds;
            try {
                wrappedAds = VastVmapParser.loadVastDocument(document).getAds();
            } catch (final Exception e) {
                throw new AdParsingException(e);
            }
            if (wrappedAds.isEmpty()) {
                throw new AdResolutionException("No ads after following wrapper " + getAdId());
            }
            mChildren = newChildren(wrappedAds);
            mIsResolved = true;
        }
        for (final AdInfo child : mChildren) {
            child.resolveExternalEntities();
        }
    }

    /**
     * @return the inline ads at or below this ad, in play order.
     */
    @Nonnull
    public List<AdInfo> getDisplayableAds() {
        if (mVastAd != null && !mVastAd.isWrapper()) {
            return ImmutableList.of(this);
        }
        final ImmutableList.Builder<AdInfo> ads = ImmutableList.builder();
        for (final AdInfo child : mChildren) {
            ads.addAll(child.getDisplayableAds());
        }
        return ads.build();
    }

    /**
     * @return the creatives of this ad that can be shown.
     */
    @Nonnull
    public List<Creative> getDisplayableCreatives() {
        final ImmutableList.Builder<Creative> creatives = ImmutableList.builder();
        if (mCreativeHolder != null) {
            for (final Creative creative : mCreativeHolder.getCreatives()) {
                if (creative.isDisplayable()) {
                    creatives.add(creative);
                }
            }
        }
        return creatives.build();
    }

    /**
     * @return the skip information of the nearest wrapper above this ad with a skippable extension, or null.
     */
    @Nullable
    public AdSkipInfo getParentSkipInfo() {
        for (AdInfoNode node = getParentNode(); node != null; node = node.getParentNode()) {
            if (node.getCreativeHolder() == null) {
                continue;
            }
            for (final VastExtension extension : node.getCreativeHolder().getVastExtensions()) {
                if (VastExtensionType.SKIPPABLE.equals(extension.getExtensionType())) {
                    final VastExtensionSkipOffset skipOffset = extension.getSkipOffset();
                    return new AdSkipInfo(skipOffset != null && skipOffset.getShowTimer(),
                            skipOffset != null ? skipOffset.getOffsetVal().getTotalMilliseconds() : 0,
                            extension.getMinAdLength() != null ? extension.getMinAdLength().getTotalMilliseconds() : 0);
                }
            }
        }
        return null;
    }

    /**
     * Sends the impression URIs of this ad and of the wrappers above it.
     */
    public void sendImpression(@Nullable final Duration playHead, @Nullable final URI assetUri) throws AdNetworkException {
        callOnParentsAndThrow(new ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(final AdInfoNode node) throws AdNetworkException {
                final VastAd vastAd = ((AdInfo) node).mVastAd;
                if (vastAd != null) {
                    mHttpClient.sendVastBeacon(vastAd.getImpressions(), playHead, assetUri);
                }
            }
        });
    }

    /**
     * Sends the error URIs of this ad and of the wrappers above it with the given error code. For a pod, the
     * error is sent for each ad of the pod.
     */
    public void sendError(@Nonnull final AdInfoErrorCode errorCode, @Nullable final Duration playHead,
            @Nullable final URI assetUri) throws AdNetworkException {
        if (mVastAd == null) {
            for (final AdInfo child : mChildren) {
                child.sendError(errorCode, playHead, assetUri);
            }
            return;
        }
        callOnParentsAndThrow(new ThrowingParentCaller<AdNetworkException>() {
            @Override
            public void call(final AdInfoNode node) throws AdNetworkException {
                final VastAd vastAd = ((AdInfo) node).mVastAd;
                if (vastAd != null) {
                    mHttpClient.sendVastBeacon(vastAd.getErrors(), playHead, assetUri, errorCode);
                }
            }
        });
    }
}
