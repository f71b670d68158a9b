/*
 * Preloads a pre-roll break when pre-init ad preloading is enabled in AdsConfig and playback
 * starts at zero. The first break in the ad plan starting at zero is preloaded from position zero,
 * and the loop stops after it. The call passes the content session's consumption id, or null when
 * there is no session, and a persistent-cache flag. shouldStoreInPersistentCache computes that
 * flag from the break's position type and whether the plan is Draper.
 */
package com.amazon.avod.playback.session.workflow.tasks;

import com.amazon.avod.content.ContentSession;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.ads.AdPositionType;
import com.amazon.avod.media.ads.internal.config.AdsConfig;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.session.PlaybackSessionContext;
import com.google.common.base.Preconditions;
import com.google.common.eventbus.EventBus;

import javax.annotation.Nonnull;

/**
 * Use this task to trigger preloading of pre-roll breaks should the playback start at the very beginning of the video.
 */
public class PreloadPrerollBreaks extends SimpleTask {

    private final PlaybackSessionContext mPlaybackSessionContext;
    private final AdsConfig mAdsConfig;

    public PreloadPrerollBreaks(@Nonnull final EventBus eventBus,
                                @Nonnull final ExceptionCallback exceptionCallback,
                                @Nonnull final PlaybackSessionContext playbackSessionContext) {
        this(eventBus, exceptionCallback, playbackSessionContext, AdsConfig.getInstance());
    }

    PreloadPrerollBreaks(@Nonnull final EventBus eventBus,
                         @Nonnull final ExceptionCallback exceptionCallback,
                         @Nonnull final PlaybackSessionContext playbackSessionContext,
                         @Nonnull final AdsConfig adsConfig) {
        super(eventBus, exceptionCallback);
        mPlaybackSessionContext = Preconditions.checkNotNull(playbackSessionContext, "playbackSessionContext");
        mAdsConfig = Preconditions.checkNotNull(adsConfig, "adsConfig");
    }

    @Override
    protected void execute() throws MediaException {
        // Throws NullPointerException when the context has no video spec, even if preloading is
        // disabled, because the spec is read before the config check.
        final TimeSpan startPosition = Preconditions.checkNotNull(mPlaybackSessionContext.getVideoSpec(), "videoSpec").getStartTime();

        //Only load pre roll breaks when playback starts at the beginning of the video
        if (mAdsConfig.getPreInitAdPreloadingEnabled() && startPosition.isZero()) {
            final AdPlan adPlan = mPlaybackSessionContext.getAdPlan();
            final ContentSession contentSession = mPlaybackSessionContext.getContentSession();
            final String consumptionId = contentSession != null ? contentSession.getConsumptionId() : null;

            // Breaks are visited in the plan's order, and only the first one starting at zero is
            // preloaded.
            for (final AdBreak adBreak : adPlan.getBreaks()) {
                if (adBreak.getStartTime().isZero()) {
                    adBreak.preload(startPosition,
                            shouldStoreInPersistentCache(adBreak.getAdPositionType(), adPlan.isDraper(),
                                    mAdsConfig.isPersistentCacheForDraperPreRollsEnabled(),
                                    mAdsConfig.isPersistentCacheForAvodPreRollsEnabled()),
                            consumptionId);
                    break;
                }
            }
        }
    }

    /**
     * Example: PRE_ROLL in a Draper plan uses the Draper flag. PRE_ROLL in a non-Draper plan uses
     * the AVOD flag. Any other position type gives false, whatever the flags are.
     */
    private boolean shouldStoreInPersistentCache(@Nonnull final AdPositionType adPositionType,
                                                 final boolean isDraperPlayback,
                                                 final boolean persistentCacheForDraperPreRollsEnabled,
                                                 final boolean persistentCacheForAvodPreRollsEnabled) {
        return adPositionType == AdPositionType.PRE_ROLL
                && (isDraperPlayback ? persistentCacheForDraperPreRollsEnabled : persistentCacheForAvodPreRollsEnabled);
    }

}
