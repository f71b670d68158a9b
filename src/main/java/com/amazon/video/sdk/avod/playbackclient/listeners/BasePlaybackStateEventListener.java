/*
 * Gives each PlaybackStateEventListener callback shown here an empty body, so a subclass overrides
 * only the events it handles and inherits no-ops for the rest.
 */
package com.amazon.video.sdk.avod.playbackclient.listeners;

import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackStateEventListener;

import javax.annotation.Nonnull;

/**
 * Empty implementation of {@link PlaybackStateEventListener}, useful as a base class.
 */
public abstract class BasePlaybackStateEventListener implements PlaybackStateEventListener {

    /**
     * Each body ignores its arguments, so overriding methods need not call super.
     */
    @Override
    public void onStart(@Nonnull final PlaybackEventContext playbackEventContext) {
        // No-op
    }

    @Override
    public void onStop(@Nonnull final PlaybackEventContext playbackEventContext) {
        // No-op
    }

    @Override
    public void onResume(@Nonnull final PlaybackEventContext playbackEventContext) {
        // No-op
    }

    @Override
    public void onPause(@Nonnull final PlaybackEventContext playbackEventContext) {
        // No-op
    }

    /**
     * The extra TimeSpan argument is ignored here as well; subclasses that need it must override
     * this method.
     */
    @Override
    public void onSeekStart(@Nonnull final TimeSpan scrubFrom,
                            @Nonnull final PlaybackEventContext playbackEventContext) {
        // No-op
    }

    @Override
    public void onSeekEnd(@Nonnull final PlaybackEventContext playbackEventContext) {
        // No-op
    }
}
