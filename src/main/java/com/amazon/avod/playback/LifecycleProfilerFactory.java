package com.amazon.avod.playback;

import javax.annotation.Nonnull;

/**
 * Creates the lifecycle profilers of playback sessions.
 */
public final class LifecycleProfilerFactory {
    private LifecycleProfilerFactory() {
    }

    @Nonnull
    public static LifecycleProfiler createLifecycleProfiler() {
        return createLifecycleProfiler(true);
    }

    /**
     * @param isEnabled false gives a profiler that times and reports nothing, for sessions whose
     *                  lifecycle timings are not wanted.
     */
    @Nonnull
    public static LifecycleProfiler createLifecycleProfiler(final boolean isEnabled) {
        return isEnabled ? new LifecycleProfilerImpl() : new NoOpLifecycleProfiler();
    }

    private static final class NoOpLifecycleProfiler implements LifecycleProfiler {
        @Override
        public void initialize(@Nonnull final PlaybackEventReporter playbackEventReporter) {
        }

        @Override
        public void start(final String timerName) {
        }

        @Override
        public void end(final String timerName) {
        }

        @Override
        public void reportMetric() {
        }
    }
}
