/*
 * Holds a trace name pattern with optional format arguments, plus the id and name of a thread. The
 * thread is the current one unless a Thread or explicit id and name are passed. The readable name
 * is built by getName on every call.
 */
package com.amazon.avod.perf;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Identifies a trace by its name, the id of the thread that began the trace, and the name of that thread.
 */
public final class TraceKey {
    private final String mName;
    private final Object[] mNameArgs;
    private final long mThreadId;
    private final String mThreadName;

    TraceKey(@Nonnull final String name, @Nullable final Object... nameArgs) {
        this(Thread.currentThread(), name, nameArgs);
    }

    TraceKey(@Nonnull final Thread thread, @Nonnull final String name, @Nullable final Object... nameArgs) {
        this(name, thread.getId(), thread.getName(), nameArgs);
    }

    TraceKey(@Nonnull final String name, final long threadId, @Nonnull final String threadName, @Nullable final Object... nameArgs) {
        mName = name;
        mNameArgs = nameArgs;
        mThreadId = threadId;
        mThreadName = threadName;
    }

    @Nonnull
    public String getName() {
        // With no arguments the name is returned as is and is not treated as a format pattern.
        if (mNameArgs == null || mNameArgs.length == 0) {
            return mName;
        }
        // For example, pattern "load %s" with arguments {"home"} yields "load home".
        return String.format(mName, mNameArgs);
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
    public String toString() {
        // Prints the raw pattern, not the formatted name from getName.
        return String.format("TraceKey[name=%s, thread=%s %s]", mName, mThreadId, mThreadName);
    }
}
