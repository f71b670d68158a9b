package com.amazon.avod.media.ads;

import javax.annotation.Nonnull;

/**
 * Notified when the ad plan of a playback changes.
 */
public interface AdPlanUpdateListener {
    void onPlanUpdated(@Nonnull AdPlan adPlan);
}
