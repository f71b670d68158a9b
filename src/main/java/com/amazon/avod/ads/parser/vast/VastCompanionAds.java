/*
 * An immutable wrapper around the Companion list built by VastCompanionAdsParser. The list is in
 * document order and is empty when no Companion was present.
 */
package com.amazon.avod.ads.parser.vast;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A CompanionAds element.
 */
public class VastCompanionAds {
    private final List<VastCompanion> mCompanions;

    public VastCompanionAds(@Nonnull final List<VastCompanion> companions) {
        mCompanions = companions;
    }

    @Nonnull
    public List<VastCompanion> getCompanions() {
        return mCompanions;
    }
}
