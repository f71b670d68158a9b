package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.playback.VideoOptions;

import org.robolectric.annotation.Config;

/**
 * The same pre-roll on the player-lifecycle path: an offer type and no client id, so the ad state
 * machine of media/ads/internal/state drives a player-lifecycle session. The SDK loads once per
 * sandbox, so this runs in a sandbox of its own (one more instrumented package).
 */
@Config(instrumentedPackages = {"com.amazon.avod.media.ads.internal.state"})
public class AdPreRollPlayerLifecycleTest extends AdPreRollPlaybackTest {
    @Override
    VideoOptions videoOptions() {
        return VideoOptions.newBuilder().setAdTreatment("AVOD", "customer").build();
    }
}
