/*
 * Runs a looper thread inside a single profiler trace named after the thread, opened when the
 * thread starts and closed when its loop ends.
 */
package com.amazon.avod.threading;

import android.os.HandlerThread;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A {@link HandlerThread} whose whole run is traced, like {@link ProfiledThread}.
 */
public class ProfiledHandlerThread extends HandlerThread {
    private final Profiler.TraceLevel mTraceLevel;

    public ProfiledHandlerThread(@Nonnull final String name, @Nonnull final Profiler.TraceLevel traceLevel) {
        super(name);
        mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");
    }

    @Override
    public void run() {
        final TraceKey traceKey = Profiler.beginTrace(mTraceLevel, getName());
        // The finally block closes the trace even if the looper exits with an exception, so begin
        // and end stay paired.
        try {
            super.run();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }
}
