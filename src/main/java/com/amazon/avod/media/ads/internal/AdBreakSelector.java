package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Iterator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the ability to select an ad break from a provided {@link AdPlan} based on the specificed time span.
 */
public class AdBreakSelector {
    /**
     * Creates an {@link AdBreakSelector}.
     */
    public AdBreakSelector() {
        // Reads the process-wide AdsConfig instance.
        this(AdsConfig.getInstance());
    }

    /**
     * Creates an {@link AdBreakSelector}.
     */
    public AdBreakSelector(final @Nonnull AdsConfig adsConfig){

        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
        // The selection window is read once here, so later config changes do not affect an
        // existing selector.
        mAdSelectionTimeSpan = adsConfig.getAdSelectionTimeSpan();
    }

    /**
     * Selects the next {@link AdBreak} within the given {@link AdPlan} with respect
     * to the provided offset.
     *
     * @param adPlan The ad plan to search within.
     * @param primaryContentTimeOffset A time representing the offset within the primary content.
     *
     * @return The first eligible ad break for the specified offset, or {@code null} if there is none.
     */
    public AdBreak selectNextBreak(final @Nonnull AdPlan adPlan, final @Nonnull TimeSpan primaryContentTimeOffset) {
        Preconditions.checkNotNull(adPlan, "plan");
        Preconditions.checkNotNull(primaryContentTimeOffset, "primaryContentTime");

        // Breaks are checked in plan order and the first eligible one wins, so the order of
        // getBreaks() decides the result.
        for (final AdBreak adBreak : adPlan.getBreaks()) {
            DLog.devf("checking the relevant ad for adBreakId %s, adtime %d, primarycontenttime %d", String.valueOf(adBreak.getId()), adBreak.getStartTime().getTotalMilliseconds(), primaryContentTimeOffset.getTotalMilliseconds());

            if (isAdBreakEligible(adBreak, primaryContentTimeOffset)) {
                DLog.devf("found adbreak : %s", adBreak.getId());
                return adBreak;
            }
        }

        DLog.devf("found no ad break for primarycontenttime %d", primaryContentTimeOffset.getTotalMilliseconds());
        return null;
    }

    /**
     * Played breaks are never eligible. Non-draper breaks also match slightly before the current
     * time. Example: a 2000 ms window and a 10000 ms offset accept a break at 8500 ms. Draper
     * breaks must start at or after the offset.
     */
    private boolean isAdBreakEligible(@Nonnull final AdBreak adBreak, @Nonnull final TimeSpan primaryContentTimeOffset) {
        if (adBreak.isPlayed()) {
            return false;
        }
        // non-draper ad break within the selection threshold of the current time
        if (!mAdsConfig.isAdBreakDraper(adBreak) &&
                isWithInThresholdOfAdSelectionTimeSpan(adBreak.getStartTime(), primaryContentTimeOffset)) {
            DLog.devf("adBreak = %s is eligible adtime = %d, primarytime = %d", adBreak.getId(), adBreak.getStartTime().getTotalMilliseconds(),primaryContentTimeOffset.getTotalMilliseconds());
            return true;
        }
        // ad break at or after the current time
        else if (adBreak.getStartTime().greaterThanEquals(primaryContentTimeOffset)) {
            return true;
        }
        return false;
    }

    /**
     * @param adPlan The ad plan to search within.
     * @param seekTargetTime A time represents the offset for seeking.
     * @param currentPrimaryContentTime A time represents the offset for current content time;
     * @return AdBreak before the seek point and have not been played yet
     */
    public @Nullable AdBreak selectPriorBreakIfUnPlayed(
            final @Nonnull AdPlan adPlan,
            final @Nonnull TimeSpan seekTargetTime,
            final @Nonnull TimeSpan currentPrimaryContentTime) {
        // An empty plan returns null before the other arguments are null-checked.
        if (Preconditions.checkNotNull(adPlan, "AdPlan").getBreaks().size() == 0) {
            return null;
        }

        Preconditions.checkNotNull(seekTargetTime, "seekTargetTime");
        Preconditions.checkNotNull(currentPrimaryContentTime, "CurrentPrimaryContentTime");

        AdBreak relevantAdBreakAtSeekTargetTime = getPriorBreakIfUnPlayed(adPlan, seekTargetTime);
        AdBreak relevantAdBreakAtCurrentPrimaryContentTime = getPriorBreakIfUnPlayed(adPlan, currentPrimaryContentTime);

        // Returns the break before the seek target only if it differs from the break before the
        // current position, so seeking within the same segment does not replay a break. Ids are
        // compared as strings ignoring case; null ids compare as "null".
        if (relevantAdBreakAtCurrentPrimaryContentTime == null) {
            return relevantAdBreakAtSeekTargetTime;
        } else if (relevantAdBreakAtSeekTargetTime != null &&
                !String.valueOf(relevantAdBreakAtSeekTargetTime.getId()).equalsIgnoreCase(String.valueOf(relevantAdBreakAtCurrentPrimaryContentTime.getId()))) {
            return relevantAdBreakAtSeekTargetTime;
        } else {
            return null;
        }
    }

    private @Nullable AdBreak getPriorBreakIfUnPlayed(final AdPlan adPlan, final TimeSpan time) {
        // Walks from the last break backwards and stops at the first one starting at or before the
        // time. Only that nearest break is considered: if it was played, null is returned even
        // when an earlier break is unplayed.
        final Iterator<AdBreak> iter = Lists.reverse(adPlan.getBreaks()).iterator();

        AdBreak adBreak;
        while (iter.hasNext()) {
            adBreak = iter.next();
            if (adBreak.getStartTime().lessThanEquals(time)) {
                return adBreak.isPlayed() ? null : adBreak;
            }
        }

        return null;
    }

    /**
     * Requires an exact start-time match. Neither argument is null-checked, and the first unplayed
     * match in plan order is returned.
     */
    public AdBreak selectExactBreak(final AdPlan adPlan, final TimeSpan time)
    {
        for (final AdBreak adBreak : adPlan.getBreaks()) {
            if (!adBreak.isPlayed() && adBreak.getStartTime().equals(time)) {
                return adBreak;
            }
        }
        return null;
    }

    private boolean isWithInThresholdOfAdSelectionTimeSpan(final TimeSpan adBreakStartTime,
                                                           final TimeSpan primaryContentTimeOffset) {
        // Uses the absolute difference, so the window applies equally before and after the offset.
        // The bound is inclusive.
        return Math.abs(adBreakStartTime.getTotalMilliseconds() - primaryContentTimeOffset.getTotalMilliseconds())
                <= mAdSelectionTimeSpan.getTotalMilliseconds();
    }

    private final AdsConfig mAdsConfig;
    private final TimeSpan mAdSelectionTimeSpan;
}
