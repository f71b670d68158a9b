package com.amazon.avod.media.ads.internal;

import dagger.Module;
import dagger.Provides;

/**
 * Dagger module binding the ad plan factory and the player used for ad-enabled playback.
 */
@Module
public class AdEnabledVideoModule_Dagger {
    @Provides
    AdPlanFactory provideAdPlanFactory(final AdManagerBasedAdPlanFactory adPlanFactory) {
        return adPlanFactory;
    }

    // Unscoped: each presentation gets a new player, which it initializes with its own primary
    // player and playback manager.
    @Provides
    @SuppressWarnings("deprecation")
    AdEnabledVideoPlayer provideAdEnabledVideoPlayer() {
        return new AdEnabledVideoPlayer();
    }
}
