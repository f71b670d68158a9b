package com.amazon.avod.playback.perf;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * TraceKey is used as a unique key for tracing.
 */
public final class TraceKey {

    private final String mName;

    private final Object[] mNameArgs;

    private final long mThreadId;

    private final String mThreadName;

    /**
     * The calling thread is captured when the key is built, not when the trace is later read or
     * reported.
     */
    TraceKey(@Nonnull final String name, @Nullable final Object... nameArgs) {
        this(Thread.currentThread(), name, nameArgs);
    }

    TraceKey(@Nonnull final Thread thread, @Nonnull final String name,
             @Nullable final Object... nameArgs) {
        this(name, thread.getId(), thread.getName(), nameArgs);
    }

    TraceKey(@Nonnull final String name, final long threadId, @Nonnull final String threadName,
             @Nullable final Object... nameArgs) {
        mName = name;
        // The argument array is kept as given, and formatting waits until getName().
        mNameArgs = nameArgs;

        mThreadId = threadId;
        mThreadName = threadName;
    }

    /**
     * Get the name of the trace. Formatting (specification of {@link String#format(String, Object...)} arguments)
     * is deferred until this specific method is called.
     */
    @Nonnull
    public String getName() {
        // With no arguments the raw name is returned without passing through String.format, so '%'
        // characters stay literal.
        return mNameArgs == null || mNameArgs.length == 0 ? mName : String.format(mName, mNameArgs);
    }

    @Nonnull
    public long getThreadId() {
        return mThreadId;
    }

    @Nonnull
    public String getThreadName() {
        return mThreadName;
    }
    
    @Override
    @Nonnull
    public String toString() {
        // This shows the unformatted name pattern, not the result of getName().
        return String.format("TraceKey[name=%s, thread=%s %s]", mName, mThreadId, mThreadName);
    }

}
