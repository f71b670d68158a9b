package com.amazon.avod.threading;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;

/**
 * A reentrant lock whose holds are traced in the {@link Profiler}, each under the name its
 * caller gives, so slow or contended sections show up by name.
 */
public final class ProfiledLock {

    /**
     * The threads the lock may be taken on.
     */
    public enum ThreadUsage {
        ANY,
        /** Holders may block for long, so the main thread must never wait on it. */
        BACKGROUND_THREAD_ONLY
    }

    /**
     * One hold of the lock; give it back to {@link #unlock(Key)}.
     */
    public static final class Key {
        private final TraceKey mTraceKey;

        private Key(@Nonnull final TraceKey traceKey) {
            mTraceKey = traceKey;
        }
    }

    private final ReentrantLock mLock = new ReentrantLock();
    private final String mOwnerName;
    private final ThreadUsage mThreadUsage;

    public ProfiledLock(@Nonnull final Object owner, @Nonnull final ThreadUsage threadUsage) {
        mOwnerName = Preconditions.checkNotNull(owner, "owner").getClass().getSimpleName();
        mThreadUsage = Preconditions.checkNotNull(threadUsage, "threadUsage");
    }

    /**
     * Takes the lock, waiting as long as needed; the trace covers the wait and the hold.
     */
    @Nonnull
    public Key lock(@Nonnull final String name) {
        if (mThreadUsage == ThreadUsage.BACKGROUND_THREAD_ONLY) {
            Preconditions2.checkNotMainThreadWeakly();
        }
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:lock:%s", mOwnerName, name);
        mLock.lock();
        return new Key(traceKey);
    }

    /**
     * Flags a caller that should hold the lock but does not.
     */
    public void checkLocked(@Nonnull final String name) {
        Preconditions2.checkStateWeakly(mLock.isHeldByCurrentThread(), "%s:%s must hold the lock", mOwnerName, name);
    }

    /**
     * Flags a caller that must not hold the lock (it is about to do slow work) but does.
     */
    public void checkNotLocked(@Nonnull final String name) {
        Preconditions2.checkStateWeakly(!mLock.isHeldByCurrentThread(), "%s:%s must not hold the lock", mOwnerName, name);
    }

    public void unlock(@Nonnull final Key key) {
        Preconditions.checkNotNull(key, "key");
        mLock.unlock();
        Profiler.endTrace(key.mTraceKey);
    }
}
