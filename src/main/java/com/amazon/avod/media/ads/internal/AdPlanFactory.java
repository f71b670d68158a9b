package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.ads.AdPlan;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackEventReporter;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.playbackresource.PlaybackResources;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A factory that creates {@link AdPlan}s.
 */
public interface AdPlanFactory {
    /**
     * Creates a new AdPlan.
     */
    AdPlan newAdPlan(@Nonnull final String titleId, @Nonnull final String playerEntitlementType,
                     @Nonnull final PlaybackEventReporter playbackMetricsReporter,
                     @Nullable final TimeSpan contentDuration,
                     final boolean isPremiumContent,
                     @Nullable final String consumptionId,
                     @Nullable final PlaybackResources playbackResources,
                     @Nullable final RendererSchemeType schemeType)
            throws MediaException;
}
