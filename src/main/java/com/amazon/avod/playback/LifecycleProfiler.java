package com.amazon.avod.playback;

import javax.annotation.Nonnull;

/**
 * Times the named steps of a playback session's life and reports them once.
 */
public interface LifecycleProfiler {
    void initialize(@Nonnull PlaybackEventReporter playbackEventReporter);

    void start(String timerName);

    void end(String timerName);

    void reportMetric();
}
