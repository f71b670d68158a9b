package com.amazon.avod.playback.player;

import com.amazon.avod.media.playback.support.RendererScheme;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.renderer.RendererSchemeType;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * Inspects renderer activity over an extended period and check how long has the renderer's 
 * playback timestamp remained flat
 */
public class RendererActivityWatchdog {    
    /**
     * Callers should call reset before the first validate call. With both fields at zero, a first
     * timestamp of 0 measures elapsed time from the epoch and throws at once.
     */
    private long mLastRenderedTimestampInNanos;
    private long mLastSystemClockTimestampInNanos;
    private final RendererSchemeType mSelectedRendererSchemeType;
    private final boolean mIsRendererActivityWatchdogEnabled;
    private final long mRendererInactivityThresholdInNanos;

    RendererActivityWatchdog(@Nonnull final RendererSchemeType selectedRendererSchemeType,
            final boolean isRendererActivityWatchdogEnabled,
            final long rendererInactivityThresholdInNanos) {
        mLastRenderedTimestampInNanos = 0;
        mLastSystemClockTimestampInNanos = 0;
        
        mSelectedRendererSchemeType = Preconditions.checkNotNull(selectedRendererSchemeType,
                "selectedRendererSchemeType");
        mIsRendererActivityWatchdogEnabled = isRendererActivityWatchdogEnabled;
        mRendererInactivityThresholdInNanos = rendererInactivityThresholdInNanos;
    }
    
    public RendererActivityWatchdog(@Nonnull final PlaybackConfig playbackConfig, 
                                    @Nonnull final RendererScheme rendererScheme) {
        this(rendererScheme.getSchemeType(),
             playbackConfig.isRendererActivityWatchdogEnabled(),
             playbackConfig.getRendererInactivityThreshold().getTotalNanoSeconds());
    }
    
    public void reset(final long currentPlaybackTime) {
        mLastRenderedTimestampInNanos = currentPlaybackTime;
        // Wall-clock milliseconds converted to nanos, so the resolution is 1 ms.
        mLastSystemClockTimestampInNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
    }
    
    public void validateRendererTimestamp(final long rendererTimestampInNanos) throws PlaybackException {
        // return if the renderer watchdog feature is disabled per config value
        if (!mIsRendererActivityWatchdogEnabled) {
            return;
        }
        
        /*
         * First check if the renderer playback timestamp has changed. If so, simply reset the last
         * timestamp values for both renderer and system clock.
         */
        if (Math.abs(rendererTimestampInNanos - mLastRenderedTimestampInNanos) > 0L) {
            reset(rendererTimestampInNanos);
        
        /*
         * If the renderer playback timestamp has not changed (the renderer is stuck), then
         * validate how long the renderer has been stuck based on system lapse time.
         */
        } else {
            final long systemClockTimestampInNanos = TimeUnit.MILLISECONDS
                    .toNanos(System.currentTimeMillis());
            
            // Taken as an absolute value, so a clock that moves backwards still counts as elapsed.
            // For example, a 5 s threshold is 5,000,000,000 ns; an unchanged timestamp over 5,001
            // ms of clock time throws.
            final long systemTimeElapsedInNanos =
                    Math.abs(mLastSystemClockTimestampInNanos - systemClockTimestampInNanos);
            
            /*
             * If the time since the renderer has last made some progress exceeds the threshold,
             * then raise an exception to initiate a player restart.
             */
            if (systemTimeElapsedInNanos > mRendererInactivityThresholdInNanos) {
                final String exceptionMessage =
                        String.format("RendererActivityWatchdog triggering player restart: "
                                        + "System time elapsed since last renderer activity %d ms, "
                                        + "Inactivity threshold %s ms, "
                                        + "lastRenderedTimeInMs: %s",
                                        TimeUnit.NANOSECONDS.toMillis(systemTimeElapsedInNanos),
                                        TimeUnit.NANOSECONDS
                                            .toMillis(mRendererInactivityThresholdInNanos),
                                        TimeUnit.NANOSECONDS
                                            .toMillis(rendererTimestampInNanos));
                DLog.errorf(exceptionMessage);

                // Nothing is reset before throwing, so every later call throws again until the
                // timestamp changes or reset is called. The state machine turns this code into a
                // decoder-stalled restart event.
                throw new PlaybackException(PlaybackException.PlaybackError.RENDERER_DECODER_STALLED, 
                                            exceptionMessage);
            }
        }
    }
}
