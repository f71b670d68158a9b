/*
 * Stands in for an AdEnabledVideoEventListener while none is set. Every callback does nothing, so
 * callers can notify without checking for null.
 */
package com.amazon.avod.media.ads.internal;

import com.amazon.avod.media.ads.AdBreak;
import com.amazon.avod.media.ads.AdClip;
import com.amazon.avod.media.ads.AdEnabledVideoEventListener;
import com.amazon.avod.media.ads.AdError;

import javax.annotation.Nonnull;

/**
 * An {@link AdEnabledVideoEventListener} that ignores every event; used while no listener is set.
 */
public final class NoopAdEnabledVideoEventListener implements AdEnabledVideoEventListener {
    /**
     * It has no state, so this one shared instance serves every caller, and the private
     * constructor keeps it the only instance.
     */
    public static final NoopAdEnabledVideoEventListener INSTANCE = new NoopAdEnabledVideoEventListener();

    private NoopAdEnabledVideoEventListener() {
    }

    @Override
    public void onBeginAdBreak(@Nonnull final AdBreak adBreak) {
    }

    @Override
    public void onEndAdBreak(@Nonnull final AdBreak adBreak) {
    }

    @Override
    public void onAdBreakError(@Nonnull final AdBreak adBreak, @Nonnull final AdError error) {
    }

    @Override
    public void onBeginAdClip(@Nonnull final AdClip adClip) {
    }

    @Override
    public void onEndAdClip(@Nonnull final AdClip adClip) {
    }

    @Override
    public void onAdClipError(@Nonnull final AdClip adClip, @Nonnull final AdError error) {
    }
}
