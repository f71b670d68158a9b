package com.amazon.avod.playback.threading;

import com.amazon.avod.playback.perf.Profiler;
import com.amazon.avod.playback.threading.internal.NamedThreadFactory;
import com.amazon.avod.playback.threading.internal.ProfiledThreadPoolExecutor;
import com.amazon.avod.playback.util.Preconditions2;
import com.google.common.base.Preconditions;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This class allows you to build up a custom Executor, created from
 * a {@link ThreadPoolExecutor}.
 * 
 * This Builder also comes with common defaults that you can override
 * by setting certain fields before beginning the build.
 */
public class ExecutorBuilder {

    //Required data
    private final String mName;

    //Optional data with defaults
    private Profiler.TraceLevel mTraceLevel = Profiler.TraceLevel.INFO;
    private WorkerQueueType mWorkerQueueType = WorkerQueueType.FIFO;
    /**
     * Used as both core and maximum size, so the pool has exactly this many threads.
     */
    private int mThreadPoolSize = 1;
    private boolean mAllowCoreThreadExpiry = false;
    private long mCoreThreadExpiryTime = 0L;
    private TimeUnit mCoreThreadExpiryTimeUnit = TimeUnit.SECONDS;
    private boolean mIsVerboseTaskLoggingEnabled = false;
    private boolean mTraceRunnableNames = false;
    private boolean mShouldPerformTracing = true;
    /**
     * Only used when mIncludeQueueCapacity is set; otherwise the queue is created with no bound.
     */
    private int mQueueCapacity = 0;
    private boolean mIncludeQueueCapacity = false;
    /**
     * AbortPolicy throws RejectedExecutionException for tasks that cannot be accepted.
     */
    private RejectedExecutionHandler mRejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();
    /**
     * Stays null unless withExecutorHook is called, and is passed to the executor as-is.
     */
    private ExecutorHook mExecutorHook;

    /**
     * @param name This will get propagated to the threads in the
     *        thread pool via a thread name.
     */
    private ExecutorBuilder(@Nonnull final String name) {
        Preconditions.checkNotNull(name, "name");
        mName = name;
    }

    /**
     * @param name This will get propagated to the threads in the
     *        thread pool via a thread name.
     * @param nameParts Each part is concatenated and ':' delineated
     */
    public static ExecutorBuilder newBuilder(@Nonnull final String name,
                                             @Nullable final String... nameParts) {
        Preconditions.checkNotNull(name, "name");
        // No parts leaves the name unchanged; otherwise newBuilder("Player", "Sye", "Stats")
        // yields "Player:Sye:Stats". A null part is appended as "null".
        if (nameParts == null || nameParts.length == 0) {
            return new ExecutorBuilder(name);
        }

        final StringBuilder stringBuilder = new StringBuilder(name);
        for (final String namePart : nameParts) {
            stringBuilder.append(":");
            stringBuilder.append(namePart);
        }

        final String fullName = stringBuilder.toString();

        return new ExecutorBuilder(fullName);
    }

    /**
     * @param object Simple name will be used. If a Class is passed in,
     *        that simple name is used, otherwise the clazz for the
     *        object will be used.
     * @param nameParts Each part is concatenated and ':' delineated
     */
    public static ExecutorBuilder newBuilderFor(@Nonnull final Object object,
                                                @Nullable final String... nameParts) {
        Preconditions.checkNotNull(object, "object");
        final String simpleName;
        // A Class argument names the builder after that class itself rather than after Class.
        if (object instanceof Class) {
            simpleName = ((Class)object).getSimpleName();
        } else {
            simpleName = object.getClass().getSimpleName();
        }
        return newBuilder(simpleName, nameParts);
    }

    /**
     * Provide the {@link Profiler.TraceLevel} with which to trace the
     * tasks run by the executor. The default is INFO.
     * 
     * @param traceLevel @Nonnull
     */
    public ExecutorBuilder withProfilerTraceLevel(@Nonnull final Profiler.TraceLevel traceLevel) {
        mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");
        return this;
    }

    /**
     * Assigns a fixedPoolSize
     *
     * @param threadPoolSize greater than 0
     */
    public ExecutorBuilder withFixedThreadPoolSize(@Nonnegative final int threadPoolSize) {
        // Zero or a negative size throws IllegalArgumentException, despite the @Nonnegative
        // annotation allowing zero.
        Preconditions.checkArgument(threadPoolSize > 0, "threadPoolSize <= 0 (%s)", threadPoolSize);
        mThreadPoolSize = threadPoolSize;
        return this;
    }

    /**
     * Makes the core threads time out after 60 seconds.
     * {@link java.util.concurrent.ThreadPoolExecutor#allowCoreThreadTimeOut(boolean)} to true
     */
    public ExecutorBuilder allowCoreThreadExpiry() {
        return allowCoreThreadExpiry(60, TimeUnit.SECONDS);
    }

    /**
     * Allows the core threads to time out, after the given amount of
     * time passes.
     */
    public ExecutorBuilder allowCoreThreadExpiry(@Nonnegative final long time, @Nonnull final TimeUnit timeUnit) {
        // Zero passes this check, but build() then throws, because ThreadPoolExecutor refuses core
        // thread timeout with a zero keep-alive.
        Preconditions.checkArgument(time >= 0, "time < 0 (%s)", time);
        Preconditions.checkNotNull(timeUnit, "timeUnit");
        mAllowCoreThreadExpiry = true;
        mCoreThreadExpiryTime = time;
        mCoreThreadExpiryTimeUnit = timeUnit;
        return this;
    }

    /**
     * @param workerQueueType {@link WorkerQueueType}. @Nonnull
     *        <p>
     *        The queueType allows you to explicitly change out
     *        the type of queue backing your thread pool executor.
     *        The default is backed by a {@link LinkedBlockingQueue}.
     */
    public ExecutorBuilder withWorkerQueueType(@Nonnull final WorkerQueueType workerQueueType) {
        mWorkerQueueType = Preconditions.checkNotNull(workerQueueType, "workerQueueType");
        return this;
    }

    /**
     * Enables verbose logging of the executed tasks.
     */
    public ExecutorBuilder withVerboseTaskLogging() {
        mIsVerboseTaskLoggingEnabled = true;
        return this;
    }

    /**
     * Enables tracing by the names of the executed runnables.
     */
    public ExecutorBuilder withRunnableNameTracing() {
        mTraceRunnableNames = true;
        return this;
    }

    /**
     * Turns off all tracing for this executor. Tracing is turned on by
     * default.
     */
    public ExecutorBuilder withoutTracing() {
        mShouldPerformTracing = false;
        return this;
    }

    /**
     * @param queueCapacity positive. Bounds the backing queue of the
     *        thread pool executor to this fixed size. Tasks that do not
     *        fit are handled by the rejected execution handler
     *        - see {@link #withRejectedExecutionHandler}.
     */
    public ExecutorBuilder withFixedQueueCapacity(final int queueCapacity) {
        mQueueCapacity = Preconditions2.checkPositive(queueCapacity, "queueCapacity");
        // Without this flag build() ignores mQueueCapacity.
        mIncludeQueueCapacity = true;
        return this;
    }

    /**
     * @param rejectedExecutionHandler @Nonnull
     *        <p>
     *        This allows you to specify a custom rejection handler
     *        for the thread pool executor. It is invoked when a
     *        submitted task cannot be accepted by the pool.
     *        The default is {@link ThreadPoolExecutor.AbortPolicy}.
     */
    public ExecutorBuilder withRejectedExecutionHandler(@Nonnull final RejectedExecutionHandler rejectedExecutionHandler) {
        mRejectedExecutionHandler = Preconditions.checkNotNull(rejectedExecutionHandler, "rejectedExecutionHandler");
        return this;
    }

    /**
     * @param executorHook This hook is invoked before and after every
     *            task run by the {@link ThreadPoolExecutor}. @Nonnull
     */
    public ExecutorBuilder withExecutorHook(@Nonnull final ExecutorHook executorHook) {
        mExecutorHook = Preconditions.checkNotNull(executorHook, "executorHook");
        return this;
    }

    /**
     * @return a new fixed size {@link ThreadPoolExecutor} configured
     *         by this builder
     */
    public ThreadPoolExecutor build() {
        final ThreadFactory namedThreadFactory = NamedThreadFactory.newThreadFactory(mName);

        final BlockingQueue<Runnable> blockingQueue;
        if (mIncludeQueueCapacity) {
            // For PRIORITY_BASED_FIFO the capacity is only an initial size; PriorityBlockingQueue
            // grows without bound, so the rejection handler is never reached because of a full
            // queue.
            blockingQueue  = mWorkerQueueType.newQueue(mQueueCapacity);
        } else {
            blockingQueue = mWorkerQueueType.newQueue();
        }

        // Core and maximum sizes are equal, so the pool never grows past mThreadPoolSize; the 0 ms
        // keep-alive is replaced below when core expiry is enabled.
        final ProfiledThreadPoolExecutor liveStreamingExecutor =
            new ProfiledThreadPoolExecutor(mThreadPoolSize,
                mThreadPoolSize, 0L, TimeUnit.MILLISECONDS, blockingQueue,
                namedThreadFactory, mRejectedExecutionHandler, convertThreadNameToProfileTraceKey(mName),
                mTraceLevel, mIsVerboseTaskLoggingEnabled, mShouldPerformTracing, mTraceRunnableNames, mExecutorHook);

        if (mAllowCoreThreadExpiry) {
            // The keep-alive must be set before enabling core timeout, since ThreadPoolExecutor
            // rejects enabling it while the keep-alive is still the zero given above.
            liveStreamingExecutor.setKeepAliveTime(mCoreThreadExpiryTime, mCoreThreadExpiryTimeUnit);
            liveStreamingExecutor.allowCoreThreadTimeOut(true);
        }
        return liveStreamingExecutor;
    }

    /**
     * @return trace key with quotation marks removed, underscores and
     *         dashes replaced by ':' and surrounding whitespace trimmed
     */
    @Deprecated
    private static String convertThreadNameToProfileTraceKey(@Nonnull final String threadName) {
        /*
         * Remove all quotation marks from all thread names,
         * as well as replacing underscores and dashes ('-')
         * with ':'.
         */
        final String partlyChangedThreadNameString = threadName.replace("\"", "");
        // For example "\"Player_Sye-Stats \"" becomes "Player:Sye:Stats".
        return partlyChangedThreadNameString.replace("_", ":").replace("-", ":").trim();
    }

    /**
     * Different queue types to back the thread pool executors. The
     * default is {@link WorkerQueueType#FIFO} but this gives
     * users the option to use a {@link PriorityBlockingQueue}
     */
    public enum WorkerQueueType {
        /**
         * Uses a {@link LinkedBlockingQueue} default constructor
         * and {@link LinkedBlockingQueue#LinkedBlockingQueue(int)}
         */
        FIFO {
            @Nonnull
            @Override
            BlockingQueue<Runnable> newQueue() {
                // The default capacity is Integer.MAX_VALUE, so in practice offers never fail.
                return new LinkedBlockingQueue<>();
            }

            @Nonnull
            @Override
            BlockingQueue<Runnable> newQueue(final int capacity) {
                // Capacity must be positive or LinkedBlockingQueue throws
                // IllegalArgumentException; withFixedQueueCapacity already ensures this.
                return new LinkedBlockingQueue<>(capacity);
            }

        },
        /**
         * Uses a {@link PriorityBlockingQueue} default constructor
         * and {@link PriorityBlockingQueue#PriorityBlockingQueue(int)}
         */
        PRIORITY_BASED_FIFO {
            @Nonnull
            @Override
            BlockingQueue<Runnable> newQueue() {
                // No comparator is given, so any runnable that gets queued must be Comparable or
                // the queue throws ClassCastException.
                return new PriorityBlockingQueue<>();
            }

            @Nonnull
            @Override
            BlockingQueue<Runnable> newQueue(final int capacity) {
                // This is an initial capacity, not a bound, and must be at least 1.
                return new PriorityBlockingQueue<>(capacity);
            }
        };

        @Nonnull
        abstract BlockingQueue<Runnable> newQueue();

        @Nonnull
        abstract BlockingQueue<Runnable> newQueue(int capacity);

    }
}
