package com.amazon.avod.media.ads.internal.adplaybackstatemachine;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.internal.AdBreakSelector;
import com.amazon.avod.media.ads.internal.AdPlaybackStateMachineContext;
import com.amazon.avod.media.ads.internal.state.AdBreakTrigger;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlaybackState;
import com.amazon.avod.media.ads.internal.state.AdEnabledPlayerStateType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggerType;
import com.amazon.avod.media.playback.state.trigger.PlayerTriggers;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The {@link CheckPrerollState} acts as an entry state to the state machine.
 *
 * It passes control over to the configurable {@link AdBreakSelector} to find an {@link AdBreak}.
 * If a playable preroll {@link AdBreak} is available, an {@link AdBreakTrigger} for it is fired.
 * Otherwise the state machine is triggered to play the primary content.
 * 
 * See {@link AdBreakSelector} for more details on the specifics of selecting preroll ads.
 *
 */
public class CheckPrerollState extends AdEnabledPlaybackState {
    private final AdBreakSelector mBreakSelector;


    /**
     * Enumeration of possible outcomes when checking whether an ad is available to play at
     * preroll time.
     */
    enum PrerollStatus {
        /**
         * Indicates the ad is cached and ready to be played.
         */
        CACHED(true, "cached"),

        /**
         * Indicates the ad is not cached, but caching is required so the ad should be played.
         */
        NOT_CACHED_REQUIRED(true, "not_cached_required"),

        /**
         * Indicates the ad is not cached and caching is not required, so the ad shouldn't be played.
         */
        NOT_CACHED_NOT_REQUIRED(false, "not_cached_not_required"),

        /**
         * Indicates there is not an ad available for preroll.
         */
        NOT_AVAILABLE(false, "not_available"),

        /**
         * Indicates an ad is not available because the playback is resuming mid-stream instead of
         * at preroll.
         */
        RESUME_POINT(false, "resume_point");

        /**
         * enter() fires an AdBreakTrigger only when this is true; otherwise primary content
         * starts.
         */
        private final boolean mIsPlayable;
        /**
         * This string is what gets logged and sent as the AdPreroll metric.
         */
        private final String mReportingName;

        private PrerollStatus(final boolean isPlayable, final String reportingName) {
            this.mIsPlayable = isPlayable;
            this.mReportingName = reportingName;
        }

        /**
         * @return true if the status indicates that an ad can be played for preroll.
         */
        public boolean isAvailableForPlayback() {
            return mIsPlayable;
        }

        public String getReportingName() {
            return mReportingName;
        }
    }


    /**
     * Create a preroll manager which will determine the ad break to play.
     */
    public CheckPrerollState(@Nonnull final AdPlaybackStateMachineContext context,
                             @Nonnull final AdBreakSelector breakSelector) {
        super(AdEnabledPlayerStateType.CHECK_PREROLL, context);
        this.mBreakSelector = Preconditions.checkNotNull(breakSelector, "breakSelector");
    }

    /**
     * Check for a preroll ad.  Based on this status, transition to preroll
     * playback state or start content playback.
     */
    @Override
    public void enter(final Trigger<PlayerTriggerType> inputTrigger) {
        // A non-zero start time means playback is resuming, and then no preroll plays.
        final TimeSpan offsetFromStart = this.getContext().getVideoSpecification().getStartTime();
        // The selector may return null or a break that does not start at zero; checkPrerollStatus
        // handles both cases.
        final AdBreak adBreak = mBreakSelector.selectNextBreak(this.getContext().getPlan(),
                offsetFromStart);

        final PrerollStatus prerollStatus = this.checkPrerollStatus(offsetFromStart, adBreak);
        // Exactly one trigger fires: the break when it is playable, otherwise PLAY for primary
        // content.
        if (prerollStatus.isAvailableForPlayback()) {
            doTrigger(new AdBreakTrigger(adBreak));
        } else {
            doTrigger(PlayerTriggers.PLAY);
        }
        // The status is reported after the trigger has fired, in both branches.
        this.reportPrerollStatus(prerollStatus);
    }

    /**
     * The checks run in order: resume point, then a break starting at zero, then clip caching. For
     * example, a start at 30s with a fully cached preroll still gives RESUME_POINT.
     */
    PrerollStatus checkPrerollStatus(@Nonnull final TimeSpan startTimeOffset, @Nullable final AdBreak prerollAdBreak) {
        // Check resuming playback
        if (!startTimeOffset.isZero()) {
            return PrerollStatus.RESUME_POINT;
        }

        // Check valid preroll break exists
        if (prerollAdBreak == null || !prerollAdBreak.getStartTime().equals(TimeSpan.ZERO)) {
            return PrerollStatus.NOT_AVAILABLE;
        }


        // Check whether ads have been preloaded
        final List<AdClip> adClips = prerollAdBreak.getClips();
        if (adClips.isEmpty()) {
            // A break without clips is not treated as a failure; playback simply starts.
            DLog.logf("CheckPrerollState - Ad services are vending manifests with an AdBreak and no clip. This is probably a bug.");
            return PrerollStatus.NOT_AVAILABLE;
        }
        final AdPlaybackStateMachineContext context = this.getContext();
        final String offerType = context.getOfferType();
        // The first clip that is not preloaded decides the result, and CACHED needs every clip
        // preloaded. Whether an uncached preroll still plays depends on the config for this offer
        // type.
        for (final AdClip clip : adClips) {
            if (!clip.isPreloaded()) {
                if (context.getAdsConfig()
                           .shouldSkipAdIfNotReady(offerType)) {
                    return PrerollStatus.NOT_CACHED_NOT_REQUIRED;
                }

                return PrerollStatus.NOT_CACHED_REQUIRED;
            }
        }

        return PrerollStatus.CACHED;
    }

    /**
     * Report preroll ad availability status.
     *
     * @param status information about preroll availability status.
     */
    private void reportPrerollStatus(@Nonnull final PrerollStatus status) {
        DLog.logf("CheckPrerollState - Preroll: %s", status.getReportingName());
        // Only the reporting name is sent; the other metric fields are null.
        getContext().getPrimaryEventReporter().reportMetric(
                "AdEvent",
                "AdPreroll",
                null,
                status.getReportingName(),
                null
        );
    }
}
