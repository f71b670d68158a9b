/*
 * Wraps another ActivityRunnable so that each run happens inside a profiler trace at a fixed
 * level, passing the activity through unchanged. The trace key from beginTrace is held locally and
 * given back to endTrace once the delegate returns.
 */
package com.amazon.avod.threading.activity;

import android.app.Activity;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link ActivityRunnable} implementation that wraps an {@link ActivityRunnable} instance
 * and is profiled.
 *
 * This could be used as a wrapper to an implementation of the {@link ActivityRunnable} when the code
 * run by the {@link ActivityRunnable#run(Activity)} method could use some profiling.
 */
public final class ProfiledActivityRunnable implements ActivityRunnable {

    private final ActivityRunnable mActivityRunnable;

    private final Profiler.TraceLevel mTraceLevel;

    private final String mTraceFormat;

    /**
     * Format arguments for the trace name. Null and empty are treated alike by run().
     */
    private final Object[] mTraceObjs;

    public ProfiledActivityRunnable(@Nonnull final ActivityRunnable activityRunnable,
                                    @Nonnull final Profiler.TraceLevel traceLevel,
                                    @Nullable final String traceFormat,
                                    @Nullable final Object... traceObjs) {
        this.mActivityRunnable = Preconditions.checkNotNull(activityRunnable, "runnable");
        this.mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");
        this.mTraceFormat = traceFormat;
        this.mTraceObjs = traceObjs;
    }

    @Override
    public void run(final Activity activity) {
        final TraceKey traceKey;
        // A null or empty argument array selects the beginTrace overload that takes no format
        // arguments.
        if (mTraceObjs != null && mTraceObjs.length != 0) {
            traceKey = Profiler.beginTrace(mTraceLevel, mTraceFormat, mTraceObjs);
        } else {
            traceKey = Profiler.beginTrace(mTraceLevel, mTraceFormat);
        }
        try {
            mActivityRunnable.run(activity);
        } finally {
            // Runs in finally, so a delegate that throws still closes its trace.
            Profiler.endTrace(traceKey);
        }
    }

    @Override
    public String toString() {
        // The runnable appears only by simple class name. The trace entry is null when no format
        // was given; otherwise it is the format filled with the stored arguments.
        return MoreObjects.toStringHelper(this)
                .add("runnable", mActivityRunnable.getClass().getSimpleName())
                .add("trace", mTraceFormat == null ? null : String.format(mTraceFormat, mTraceObjs))
                .toString();
    }
}
