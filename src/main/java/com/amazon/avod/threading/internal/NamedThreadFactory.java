package com.amazon.avod.threading.internal;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;

/**
 * A generic {@link ThreadFactory} implementation that provides some instrumentation around
 * created threads for use with thread pools.  Threads created will be named the user-specified
 * thread name followed by an incrementing integer and there is no thread limit.  Threads
 * have average priority by default, but this can be changed by passing a desired thread priority
 * when constructing the factory.
 * <p>
 * Created threads are tracked weakly and can be retrieved via {@link #getAllNamedThreads()}.
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * Weak keys let a thread drop out once nothing else references it. Keys compare by identity,
     * and the stored value is a placeholder that is never read.
     */
    private static final Cache<Thread, String> NAMED_THREADS_CACHE = CacheBuilder.newBuilder().weakKeys().build();

    /**
     * Counts per factory from 0, so a factory named "Net Worker" yields "NetWorker-0",
     * "NetWorker-1" and so on.
     */
    private final AtomicLong mThreadCount = new AtomicLong(0);

    private final ThreadFactory mThreadFactory;

    private final String mThreadName;

    private final int mThreadPriority;

    public static ThreadFactory newThreadFactory(@Nonnull final String threadName) {
        final String sanitizedName = removeUnsafeThreadChars(threadName);
        return new NamedThreadFactory(sanitizedName);
    }

    public static ThreadFactory newThreadFactory(@Nonnull final String threadName, final int threadPriority) {
        final String sanitizedName = removeUnsafeThreadChars(threadName);
        return new NamedThreadFactory(sanitizedName, threadPriority);
    }

    @Deprecated
    private static String removeUnsafeThreadChars(@Nonnull final String threadName) {
        // Strips double quotes and spaces only. Other characters pass through unchanged.
        return threadName.replace("\"", "").replace(" ", "");
    }

    NamedThreadFactory(@Nonnull final String threadName) {
        this(threadName, Executors.defaultThreadFactory(), Thread.NORM_PRIORITY);
    }

    NamedThreadFactory(@Nonnull final String threadName, final int threadPriority) {
        this(threadName, Executors.defaultThreadFactory(), threadPriority);
    }

    NamedThreadFactory(@Nonnull final String threadName,
                       @Nonnull final ThreadFactory threadFactory,
                       final int threadPriority) {
        this.mThreadName = Preconditions.checkNotNull(threadName, "threadName");
        // Only the lower bound is checked here. Thread.setPriority throws later if the value is
        // above Thread.MAX_PRIORITY.
        Preconditions.checkArgument(threadPriority > 0, "threadPriority <=0 (%s)", threadPriority);
        this.mThreadPriority = threadPriority;
        this.mThreadFactory = Preconditions.checkNotNull(threadFactory, "threadFactory");
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        final Thread thread = mThreadFactory.newThread(runnable);
        thread.setName(String.format("%s-%s", mThreadName, mThreadCount.getAndIncrement()));
        NAMED_THREADS_CACHE.put(thread, "NotNeeded");

        // Executors.defaultThreadFactory already sets normal priority, so the call is needed only
        // for other values.
        if (mThreadPriority != Thread.NORM_PRIORITY) {
            thread.setPriority(mThreadPriority);
        }

        return thread;
    }

    /**
     * @return a collection of all threads created by {@link NamedThreadFactory}s.
     */
    public static Set<Thread> getAllNamedThreads() {
        // Live view of the cache. Threads can vanish between reads as they are collected.
        return NAMED_THREADS_CACHE.asMap().keySet();
    }
}
