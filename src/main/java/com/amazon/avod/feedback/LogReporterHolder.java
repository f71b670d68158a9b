package com.amazon.avod.feedback;

import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Application-scoped holder for the LogReporter.
 * <br/>
 * The {@link com.amazon.avod.feedback.LogReporter} is global to the whole app.
 */
public class LogReporterHolder {
    private LogReporter mLogReporter;

    /**
     * The instance is created when SingletonHolder is first initialized, and the JVM makes that
     * class initialization thread-safe.
     */
    public static LogReporterHolder getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private LogReporterHolder() {
    }

    /**
     * Sets the {@link com.amazon.avod.feedback.LogReporter} for the entire app.
     *
     * @param logReporter LogReporter for this app.
     */
    public void initialize(@Nonnull final LogReporter logReporter) {
        // Each call replaces any reporter set earlier.
        this.mLogReporter = Preconditions.checkNotNull(logReporter, "logReporter");
    }

    /**
     * @return LogReporter for the entire Application
     */
    @Nullable
    public LogReporter getLogReporter() {
        // Null until initialize has been called.
        return this.mLogReporter;
    }

    private static class SingletonHolder {
        private static final LogReporterHolder INSTANCE = new LogReporterHolder();
    }
}
