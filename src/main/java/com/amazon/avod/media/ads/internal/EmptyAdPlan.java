/*
 * Provides one shared ad plan that has no breaks and answers false to every flag. Other code
 * compares a plan against INSTANCE by reference to tell that no real plan is set.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * An Ad {@link AdPlan} that resembles no Ad-Plan
 */
public class EmptyAdPlan implements AdPlan {

    /**
     * The reference instance.
     */
    public static final EmptyAdPlan INSTANCE = new EmptyAdPlan();

    /**
     * Private, so INSTANCE is the only instance and reference checks against it hold.
     */
    private EmptyAdPlan() {
    }

    @Nonnull
    @Override
    public List<AdBreak> getBreaks() {
        return Collections.emptyList();
    }

    @Override
    public boolean isDraper() {
        return false;
    }

    @Override
    public boolean showCountdownTimer() {
        return false;
    }

    @Override
    public boolean hasPlayableAds() {
        return false;
    }
}
