/*
 * Wraps a runnable so that each call to run opens a profiler trace at the chosen level, runs the
 * wrapped task and closes the trace whether or not it throws. The trace name comes from a format
 * string and optional arguments.
 */
package com.amazon.avod.threading;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link Runnable} that wraps another and runs it inside a {@link Profiler} trace.
 */
public final class ProfiledRunnable implements Runnable {

    private final Runnable mRunnable;
    private final Profiler.TraceLevel mTraceLevel;
    private final String mTraceFormat;
    private final Object[] mTraceObjs;

    public ProfiledRunnable(@Nonnull final Runnable runnable,
                            @Nonnull final Profiler.TraceLevel traceLevel,
                            @Nullable final String traceFormat,
                            @Nullable final Object... traceObjs) {
        mRunnable = Preconditions.checkNotNull(runnable, "runnable");
        mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");
        mTraceFormat = traceFormat;
        mTraceObjs = traceObjs;
    }

    @Override
    public void run() {
        // With null or empty arguments the format-only overload of beginTrace is used instead of
        // the varargs one.
        final TraceKey traceKey = mTraceObjs != null && mTraceObjs.length != 0
                ? Profiler.beginTrace(mTraceLevel, mTraceFormat, mTraceObjs)
                : Profiler.beginTrace(mTraceLevel, mTraceFormat);
        // The finally block ends the trace even when the wrapped task throws, so the exception
        // still reaches the caller and no trace is left open.
        try {
            mRunnable.run();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public String toString() {
        // The trace name is formatted with String.format using the stored arguments; a null format
        // gives a null trace entry rather than formatting.
        return MoreObjects.toStringHelper(this)
                .add("runnable", mRunnable.getClass().getSimpleName())
                .add("trace", mTraceFormat == null ? null : String.format(mTraceFormat, mTraceObjs))
                .toString();
    }
}
