package com.amazon.avod.threading;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.internal.NamedThreadFactory;
import com.amazon.avod.threading.internal.ProfiledScheduledThreadPoolExecutor;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class allows you to build up a custom ScheduledExecutor, created from
 * a {@link ScheduledThreadPoolExecutor}.
 * 
 * This Builder also comes with common defaults that you can override
 * by setting certain fields before beginning the build.
 * 
 * This class aims to make it easier to add scheduled tasks to a thread pool.
 */
public class ScheduledExecutorBuilder {

    /**
     * Required data
     */
    private final String mName;

    /**
     * Optional data with defaults
     */
    private Profiler.TraceLevel mTraceLevel = Profiler.TraceLevel.INFO;
    private boolean mAllowCoreThreadExpiry = false;
    private long mCoreThreadExpiryTimeQuantity = 0L;
    private TimeUnit mCoreThreadExpiryTimeUnit = TimeUnit.SECONDS;
    private int mThreadPoolSize = 1;
    /**
     * Null means build() keeps the executor's own default handler.
     */
    private RejectedExecutionHandler mRejectedExecutionHandler;
    /**
     * Thread.NORM_PRIORITY is 5.
     */
    private int mThreadPriority = Thread.NORM_PRIORITY;

    /**
     * @param name This will get propagated to the threads in the
     *        thread pool via a thread name.
     */
    private ScheduledExecutorBuilder(@Nonnull final String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    /**
     * @param name This will get propagated to the threads in the
     *        thread pool via a thread name.
     * @param nameParts Each part is concatenated and ':' delineated
     */
    public static ScheduledExecutorBuilder newBuilder(@Nonnull final String name,
                                             @Nullable final String... nameParts) {
        // Same naming rule as ExecutorBuilder: newBuilder("Player", "Sye") yields "Player:Sye".
        Preconditions.checkNotNull(name, "name");
        if (nameParts == null || nameParts.length == 0) {
            return new ScheduledExecutorBuilder(name);
        }

        final StringBuilder stringBuilder = new StringBuilder(name);
        for (final String namePart : nameParts) {
            stringBuilder.append(":");
            stringBuilder.append(namePart);
        }

        final String fullName = stringBuilder.toString();

        return new ScheduledExecutorBuilder(fullName);
    }

    /**
     * @param object Simple name will be used. If a Class is passed in,
     *        that simple name is used, otherwise the clazz for the
     *        object will be used.
     * @param nameParts Each part is concatenated and ':' delineated
     */
    public static ScheduledExecutorBuilder newBuilderFor(@Nonnull final Object object,
                                                @Nullable final String... nameParts) {
        Preconditions.checkNotNull(object, "object");
        final String simpleName;
        if (object instanceof Class) {
            simpleName = ((Class)object).getSimpleName();
        } else {
            simpleName = object.getClass().getSimpleName();
        }
        return newBuilder(simpleName, nameParts);
    }

    /**
     * Assigns a fixedPoolSize
     *
     * @param threadPoolSize greater than 0
     */
    public ScheduledExecutorBuilder withFixedThreadPoolSize(@Nonnegative final int threadPoolSize) {
        Preconditions.checkArgument(threadPoolSize > 0, "threadPoolSize <= 0 (%s)", threadPoolSize);
        mThreadPoolSize = threadPoolSize;
        return this;
    }

    /**
     * Assigns the priority of the threads in the pool.
     * The default value is 5.
     * @param threadPriority greater than 0
     */
    public ScheduledExecutorBuilder withThreadPriority(final int threadPriority) {
        // Only the lower bound is checked here; this builder does not reject values above
        // Thread.MAX_PRIORITY (10).
        Preconditions.checkArgument(threadPriority > 0, "threadPriority <=0 (%s)", threadPriority);
        mThreadPriority = threadPriority;
        return this;
    }

    /**
     * Provide the {@link Profiler.TraceLevel} with which to trace the
     * tasks run by the executor. The default is INFO.
     * 
     * @param traceLevel @Nonnull
     */
    public ScheduledExecutorBuilder withProfilerTraceLevel(@Nonnull final Profiler.TraceLevel traceLevel) {
        mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");
        return this;
    }

    /**
     * Sets the rejected execution handler for this executor. If no
     * execution handler is set, the default of {@link ScheduledThreadPoolExecutor}
     * is used, which is a {@link java.util.concurrent.ThreadPoolExecutor.AbortPolicy}.
     */
    public ScheduledExecutorBuilder withRejectedExecutionHandler(@Nonnull final RejectedExecutionHandler rejectedExecutionHandler) {
        this.mRejectedExecutionHandler = Preconditions.checkNotNull(rejectedExecutionHandler, "traceLevel");
        return this;
    }

    /**
     * Allows the core threads to time out, after the given amount of
     * time passes.
     */
    public ScheduledExecutorBuilder allowCoreThreadExpiry(@Nonnegative final long time, @Nonnull final TimeUnit timeUnit) {
        // Zero passes this check, but build() then throws, because the executor refuses core
        // thread timeout with a zero keep-alive.
        this.mCoreThreadExpiryTimeQuantity = Preconditions2.checkNonNegative(time, "time");
        this.mCoreThreadExpiryTimeUnit = Preconditions.checkNotNull(timeUnit, "timeUnit");
        this.mAllowCoreThreadExpiry = true;
        return this;
    }

    /**
     * @return a new {@link ScheduledThreadPoolExecutor} configured by
     *         this builder
     */
    public ScheduledThreadPoolExecutor build() {
        // The priority is handed to the thread factory.
        final ThreadFactory threadFactory = NamedThreadFactory.newThreadFactory(mName, mThreadPriority);

        final ScheduledThreadPoolExecutor
            scheduledExecutorService =
            new ProfiledScheduledThreadPoolExecutor(mThreadPoolSize, threadFactory, mName, mTraceLevel);

        if (mAllowCoreThreadExpiry) {
            // The keep-alive must be set before enabling core timeout, since the executor rejects
            // enabling it while no positive keep-alive is set.
            scheduledExecutorService.setKeepAliveTime(mCoreThreadExpiryTimeQuantity, mCoreThreadExpiryTimeUnit);
            scheduledExecutorService.allowCoreThreadTimeOut(true);
        }

        // Only overrides the handler when one was given; otherwise the executor's AbortPolicy
        // stays.
        if (mRejectedExecutionHandler != null) {
            scheduledExecutorService.setRejectedExecutionHandler(mRejectedExecutionHandler);
        }
        return scheduledExecutorService;
    }

    /**
     * Builds a ScheduledThreadPoolExecutor using MoreExecutors scheduled executor decorator to
     * get a ListenableScheduledFuture when we schedule a new Runnable.
     * @return a {@link ListeningScheduledThreadPoolExecutor} wrapping the decorated executor
     */
    public ListeningScheduledThreadPoolExecutor buildListeningExecutor() {
        // Each call builds a new underlying executor with its own threads.
        return new ListeningScheduledThreadPoolExecutor(MoreExecutors.listeningDecorator(build()));
    }
}
