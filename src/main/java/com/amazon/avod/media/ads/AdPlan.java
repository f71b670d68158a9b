package com.amazon.avod.media.ads;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The ad breaks of a title's playback, in play order.
 */
public interface AdPlan {
    /**
     * @return the breaks of the plan ordered by start time; never null.
     */
    @Nonnull
    List<AdBreak> getBreaks();

    /**
     * @return whether the ads are pre-rolls on an offer that is not ad-supported.
     */
    boolean isDraper();

    /**
     * @return whether any break holds a clip that can be played.
     */
    boolean hasPlayableAds();

    /**
     * @return whether a countdown timer is shown while the ads play.
     */
    boolean showCountdownTimer();
}
