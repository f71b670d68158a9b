/*
 * Turns one parsed VAST ad into the creative objects of the ad API and keeps the ad's extensions
 * beside them. The constructor walks the ad's creative entries once and wraps each as a linear or
 * non-linear creative that points back to this holder. The getters then filter that single fixed
 * list by reported type or by class, building a new immutable list on each call.
 */
package com.amazon.avod.ads.api.internal;

import com.amazon.avod.ads.api.AdInfo;
import com.amazon.avod.ads.api.Creative;
import com.amazon.avod.ads.api.CreativeLinear;
import com.amazon.avod.ads.api.CreativeNonLinearAds;
import com.amazon.avod.ads.api.CreativeType;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastAd;
import com.amazon.avod.ads.parser.vast.VastExtension;
import com.amazon.avod.ads.parser.vast.VastInlineCreative;
import com.amazon.avod.ads.parser.vast.VastNonLinearAds;
import com.amazon.avod.ads.parser.vast.VastWrapperLinear;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The creatives and extensions of one VAST ad (inline or wrapper). Companion creatives are not kept.
 */
public class AdCreativeHolderNode {
    private final AdInfo mParent;
    private final List<VastExtension> mExtensions;
    private final List<Creative> mCreatives;

    public AdCreativeHolderNode(@Nonnull final AdInfo parent, @Nonnull final VastAd vastAd,
            @Nonnull final AdHttpClient httpClient) {
        mParent = Preconditions.checkNotNull(parent, "parent");
        // Set before the creatives are built: linear creatives read the skip extension while being built.
        mExtensions = vastAd.getExtensions();
        final ImmutableList.Builder<Creative> creatives = ImmutableList.builder();
        // Results keep the order of the VAST entries, and each entry's id is handed to the
        // creative it becomes.
        for (final VastInlineCreative creative : vastAd.getCreatives()) {
            final Object content = creative.getCreative();
            // The creative kind is chosen by the runtime class of the content object; content of
            // any other class produces no creative and no error.
            if (content instanceof VastWrapperLinear) {
                creatives.add(CreativeLinear.create(this, httpClient, (VastWrapperLinear) content, creative.getId()));
            } else if (content instanceof VastNonLinearAds) {
                creatives.add(new CreativeNonLinearAds(this, httpClient, (VastNonLinearAds) content, creative.getId()));
            }
        }
        // Built once in the constructor; getCreatives() then returns this immutable list directly.
        mCreatives = creatives.build();
    }

    @Nonnull
    public AdInfo getParent() {
        return mParent;
    }

    @Nonnull
    public List<VastExtension> getVastExtensions() {
        return mExtensions;
    }

    @Nonnull
    public List<Creative> getCreatives() {
        return mCreatives;
    }

    /**
     * Matches on the type each creative reports, so the result can differ from filtering by class;
     * when nothing matches, the list is empty.
     */
    @Nonnull
    public List<Creative> getCreatives(@Nonnull final CreativeType type) {
        final ImmutableList.Builder<Creative> creatives = ImmutableList.builder();
        for (final Creative creative : mCreatives) {
            if (creative.getCreativeType() == type) {
                creatives.add(creative);
            }
        }
        return creatives.build();
    }

    /**
     * Filters by the class the constructor created, not by getCreativeType, so only CreativeLinear
     * instances are returned.
     */
    @Nonnull
    public List<CreativeLinear> getLinearCreatives() {
        final ImmutableList.Builder<CreativeLinear> creatives = ImmutableList.builder();
        for (final Creative creative : mCreatives) {
            if (creative instanceof CreativeLinear) {
                creatives.add((CreativeLinear) creative);
            }
        }
        return creatives.build();
    }

    /**
     * Uses the same class-based filter as getLinearCreatives, here for CreativeNonLinearAds.
     */
    @Nonnull
    public List<CreativeNonLinearAds> getNonLinearCreatives() {
        final ImmutableList.Builder<CreativeNonLinearAds> creatives = ImmutableList.builder();
        for (final Creative creative : mCreatives) {
            if (creative instanceof CreativeNonLinearAds) {
                creatives.add((CreativeNonLinearAds) creative);
            }
        }
        return creatives.build();
    }
}
