package com.amazon.avod.ads.api;

import com.amazon.avod.ads.api.internal.AdCreativeHolderNode;
import com.amazon.avod.ads.http.AdHttpClient;
import com.amazon.avod.ads.parser.vast.VastNonLinearAds;
import com.amazon.avod.ads.parser.vast.VastWrapperNonLinear;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creative with child NonLinearAds element: a group of non-linear ads sharing tracking events.
 */
public class CreativeNonLinearAds extends Creative {
    private final List<CreativeNonLinear> mNonLinearAds;

    public CreativeNonLinearAds(@Nonnull final AdCreativeHolderNode parent, @Nonnull final AdHttpClient httpClient,
            @Nonnull final VastNonLinearAds nonLinearAds, @Nullable final String creativeId) {
        super(parent, httpClient, nonLinearAds.getTrackingEvents(), creativeId);
        final ImmutableList.Builder<CreativeNonLinear> ads = ImmutableList.builder();
        for (final VastWrapperNonLinear nonLinear : nonLinearAds.getNonLinears()) {
            ads.add(new CreativeNonLinear(httpClient, this, nonLinear));
        }
        mNonLinearAds = ads.build();
    }

    @Nonnull
    @Override
    public CreativeType getCreativeType() {
        return CreativeType.nonLinear;
    }

    @Override
    public boolean isDisplayable() {
        for (final CreativeNonLinear ad : mNonLinearAds) {
            if (ad.isDisplayable()) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    public List<CreativeNonLinear> getNonLinearAds() {
        return mNonLinearAds;
    }
}
