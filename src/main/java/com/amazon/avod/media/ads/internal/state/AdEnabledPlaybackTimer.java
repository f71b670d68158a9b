package com.amazon.avod.media.ads.internal.state;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;

/**
 * Runs one task once its timeout has passed, unless stopped before. A timer can be started again after a stop.
 */
public class AdEnabledPlaybackTimer {
    private final TimeSpan mTimeout;
    private Timer mTimer;

    public AdEnabledPlaybackTimer(@Nonnull final TimeSpan timeout) {
        mTimeout = Preconditions.checkNotNull(timeout, "timeout");
    }

    @Nonnull
    public TimeSpan getTimeout() {
        return mTimeout;
    }

    public synchronized void start(@Nonnull final TimerTask task) {
        Preconditions.checkNotNull(task, "task");
        stop();
        mTimer = new Timer("AdEnabledPlaybackTimer", true);
        mTimer.schedule(task, Math.max(0, mTimeout.getTotalMilliseconds()));
    }

    public synchronized void stop() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }
}
