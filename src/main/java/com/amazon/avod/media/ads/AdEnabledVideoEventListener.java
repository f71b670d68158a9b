package com.amazon.avod.media.ads;

import javax.annotation.Nonnull;

/**
 * Notified as the ad breaks and clips of an ad-enabled playback begin, end or fail.
 */
public interface AdEnabledVideoEventListener {
    void onBeginAdBreak(@Nonnull AdBreak adBreak);

    void onEndAdBreak(@Nonnull AdBreak adBreak);

    void onAdBreakError(@Nonnull AdBreak adBreak, @Nonnull AdError error);

    void onBeginAdClip(@Nonnull AdClip adClip);

    void onEndAdClip(@Nonnull AdClip adClip);

    void onAdClipError(@Nonnull AdClip adClip, @Nonnull AdError error);
}
