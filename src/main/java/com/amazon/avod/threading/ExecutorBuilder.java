package com.amazon.avod.threading;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.threading.internal.NamedThreadFactory;
import com.amazon.avod.threading.internal.ProfiledThreadPoolExecutor;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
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
 * Fluent builder in which each with* method changes this builder and returns it. build() reads the
 * current settings each time, so calling it twice gives two separate executors.
 */
public class ExecutorBuilder {
    /**
     * The name of this thread pool, used for naming worker threads and profiling.
     */
    private final String mName;

    /**
     * A hook to run before and after executing each runnable in the executor.  See {@link ExecutorHook}
     * for an explanation of why this will be useful.
     */
    private ExecutorHook mExecutorHook;
    
    /**
     * The level at which the executor will be profiled.
     */
    private Profiler.TraceLevel mTraceLevel = Profiler.TraceLevel.INFO;
    
    /**
     * The type of worker queue to be used for the executor.
     */
    private WorkerQueueType mWorkerQueueType = WorkerQueueType.FIFO;

    /**
     * The size of the pool that will be used by the executor.
     */
    private int mThreadPoolSize = 1;

    /**
     * If true, then core threads will be allowed to time out after some idle period. If false,
     * they will stay alive permanently.
     */
    private boolean mAllowCoreThreadExpiry = false;

    /**
     * The amount of time that core threads will be allowed to remain idle before exiting.
     */
    private long mCoreThreadExpiryTime = 0;

    /**
     * The unit by which the keep alive time will be measured.
     */
    private TimeUnit mCoreThreadExpiryTimeUnit = TimeUnit.SECONDS;

    /**
     * If true, then task submissions and completions will be logged. By default, this is quiet.
     */
    private boolean mIsVerboseTaskLoggingEnabled = false;
    
    /**
     * If true, then each non-empty name of each Runnable will be used as sub-trace level tag to profiler.
     */
    private boolean mTraceRunnableNames = false;

    /**
     * If true, then the executor will be profiled.
     */
    private boolean mShouldPerformTracing = true;

    /**
     * The maximum capacity of the queue. Only used if {@link #mIncludeQueueCapacity} is true.
     */
    private int mQueueCapacity = 0;

    /**
     * If true, then the queue allocated for the executor will have a fixed size. If false, it will
     * be unlimited.
     */
    private boolean mIncludeQueueCapacity = false;
    
    /**
     * A handler that will be used to handle tasks that can not be submitted.
     */
    private RejectedExecutionHandler mRejectedExecutionHandler = new ThreadPoolExecutor.AbortPolicy();

    /**
     * If true, then the executor will be synchronous. This is useful for tests, to ensure that
     * tasks submitted to an executor are run synchronously.
     */
    private static boolean sShouldRunSynchronously = false;
    
    private ExecutorBuilder(@Nonnull final String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    /**
     * Ensures that, for the remainder of this process, every executor created using
     * {@link #buildTestFriendly()} will be synchronous. This is useful to make tests more deterministic.
     *
     * Warning: this is really only intended to be used for testing. It obviously should never be
     * used in production.
     */
    public static void forceSynchronousExecution() {
        // Static and never reset in this class, so it affects every later buildTestFriendly() call
        // in the process; build() ignores it.
        sShouldRunSynchronously = true;
    }

    /**
     * To prevent the creation of makeshift thread pools, thread pools should have a specificly
     * defined context that they are run in.
     *
     * @param name
     *            The name of the thread pool. It can not be null. Additional parts may optionally be
     *            appended after the first via the second argument.
     * @param additionalNameParts
     *            Allows the name to be generated from multiple parts, joined with ':'.
     * @return a new executor builder. The executor can be configured, and then built. This method
     *         exists to prevent the construction of anonymous threadpools.
     */
    public static ExecutorBuilder newBuilder(@Nonnull final String name,
                                             @Nullable final String ... additionalNameParts) {
        Preconditions.checkNotNull(name, "name");

        // Null or empty extra parts keep the name unchanged. Otherwise parts are joined with ':',
        // e.g. ("Sync", "a", "b") gives "Sync:a:b"; a null part is appended as the text "null".
        if (additionalNameParts == null || additionalNameParts.length == 0) {
            return new ExecutorBuilder(name);
        }

        final StringBuilder combinedName = new StringBuilder(name);
        for (final String namePart : additionalNameParts) {
            combinedName.append(":").append(namePart);
        }

        return new ExecutorBuilder(combinedName.toString());
    }

    /**
     * To prevent the creation of makeshift thread pools, thread pools should have a specifically
     * defined context that they are run in.
     *
     * @param groupId
     *            The class, or an object of the class, whose simple name is used as the name of
     *            the thread pool.
     * @param threadNameParts
     *            Optional name parts for the created thread pool name, which will be appended to the name
     *            after the classname to identify them in debuggers and use for tracing.
     */
    public static ExecutorBuilder newBuilderFor(@Nonnull final Object groupId,
                                                @Nullable final String ... threadNameParts) {
        Preconditions.checkNotNull(groupId, "object");

        final String name;
        // newBuilderFor(ATVAndroidAsyncTask.class) gives "ATVAndroidAsyncTask". Passing an
        // instance uses its runtime class, so a subclass instance gives the subclass's simple
        // name.
        if (groupId instanceof Class) {
            name = ((Class<?>)groupId).getSimpleName();
        } else {
            name = groupId.getClass().getSimpleName();
        }

        return newBuilder(name, threadNameParts);
    }

    /**
     * Sets the level of tracing that this executor will use and broadcast a notification at.
     * The default is info level, and this method should only be used in the rest of the cases.
     */
    public ExecutorBuilder withProfilerTraceLevel(@Nonnull final Profiler.TraceLevel traceLevel) {
        mTraceLevel = Preconditions.checkNotNull(traceLevel, "traceLevel");
        return this;
    }

    /**
     * Sets the number of worker threads that will be created for the thread pool. By default,
     * this is 1.
     * 
     * @param threadPoolSize
     *            The size of the thread pool. This must be greater than 0.
     */
    public ExecutorBuilder withFixedThreadPoolSize(@Nonnegative final int threadPoolSize) {
        // Only values of 1 or more pass. In build() the same value becomes both the core and the
        // maximum pool size.
        Preconditions.checkArgument(threadPoolSize > 0, "threadPoolSize <= 0 (%s)", threadPoolSize);
        mThreadPoolSize = threadPoolSize;
        return this;
    }

    /**
     * Allows core threads to expire after staying idle for 60 seconds.
     */
    public ExecutorBuilder allowCoreThreadExpiry() {
        return allowCoreThreadExpiry(60, TimeUnit.SECONDS);
    }

    /**
     * Indicates that core worker threads should be allowed to expire if they are idle for
     * some period of time. This is false by default.
     * 
     * @param time
     *            The amount of time, in units specified by the timeUnit param, after which worker
     *            threads will expire if they are idle. This must be nonnegative.
     * @param timeUnit
     *            The unit in which the 'time' parameter will be measured. Must not be null.
     */
    public ExecutorBuilder allowCoreThreadExpiry(@Nonnegative final long time, @Nonnull final TimeUnit timeUnit) {
        Preconditions.checkArgument(time >= 0, "time < 0 (%s)", time);
        Preconditions.checkNotNull(timeUnit, "timeUnit");

        mAllowCoreThreadExpiry = true;
        mCoreThreadExpiryTime = time;
        mCoreThreadExpiryTimeUnit = timeUnit;
        return this;
    }

    /**
     * Sets the type of worker queue that will be used for the executor. This
     * defaults to a FIFO queue.
     * 
     * @param workerQueueType
     *            The type of worker queue. Must not be null.
     * @see {@link WorkerQueueType}
     */
    public ExecutorBuilder withWorkerQueueType(@Nonnull final WorkerQueueType workerQueueType) {
        mWorkerQueueType = Preconditions.checkNotNull(workerQueueType, "workerQueueType");
        return this;
    }

    /**
     * Enables verbose task logging. By default, this is quiet. With verbose task logging enabled,
     * each task submission, task rejection and task completion will be logged.
     */
    public ExecutorBuilder withVerboseTaskLogging() {
        mIsVerboseTaskLoggingEnabled = true;
        return this;
    }

    /**
     * Sets each runnable with a non-empty name will be traced during profiling.
     */
    public ExecutorBuilder withRunnableNameTracing() {
        mTraceRunnableNames = true;
        return this;
    }
    
    /**
     * Disables profiling/tracing of the executor.
     */
    public ExecutorBuilder withoutTracing() {
        mShouldPerformTracing = false;
        return this;
    }

    /**
     * Sets the capacity of the queue. By default, this is unlimited. Using this method will cause
     * the queue to have a maximum size.
     * 
     * @param capacity
     *            The maximum number of items on the queue. Must be greater than 0.
     */
    public ExecutorBuilder withFixedQueueCapacity(final int capacity) {
        // The bound applies only together with mIncludeQueueCapacity. Without a call here, build()
        // creates a queue with no capacity argument.
        mQueueCapacity = Preconditions2.checkPositive(capacity, "queueCapacity");
        mIncludeQueueCapacity = true;
        return this;
    }

    /**
     * Sets a handler that tasks can use to capture the reason for their rejection, if they are
     * rejected. The default is the abort policy.
     * 
     * @param rejectedExecutionHandler
     *            The rejection handler. Must not be null.
     */
    public ExecutorBuilder withRejectedExecutionHandler(final @Nonnull RejectedExecutionHandler rejectedExecutionHandler) {        
        mRejectedExecutionHandler = Preconditions.checkNotNull(rejectedExecutionHandler, "rejectedExecutionHandler");
        return this;
    }

    /**
     * Sets up a hook to be run on each runnable created by the executor before and after they run.
     * See {@link ExecutorHook} for a description of why this will be useful.
     */
    public ExecutorBuilder withExecutorHook(@Nonnull final ExecutorHook executorHook) {
        mExecutorHook = Preconditions.checkNotNull(executorHook, "executorHook");
        return this;
    }

    /**
     * Builds a test-friendly executor. This is like build, but if the static boolean triggered by
     * {@link #forceSynchronousExecution} is true then direct nonthreaded execution will be used.
     * {@link #forceSynchronousExecution} should be called before building for all
     * newly created executors to run synchronously. In production, this is the same as build().
     *
     * @return an executor service that is configured as specified.
     */
    public ExecutorService buildTestFriendly() {
        if (sShouldRunSynchronously) {
            // Runs every task on the submitting thread and ignores all other settings: pool size,
            // queue, rejection handler, hook and tracing.
            return MoreExecutors.newDirectExecutorService();
        } else {
            return build();
        }
        
    }
    
    /**
     * Creates an executor with the specified properties of this builder. If no options were
     * specified, then it will be a profiled FIFO Thread pool of size 1.
     * 
     * @return a ThreadPoolExecutor that is configured as specified.
     */
    public ThreadPoolExecutor build() {
        final ThreadFactory threadFactory = NamedThreadFactory.newThreadFactory(mName);

        // For FIFO the capacity is a hard bound. PriorityBlockingQueue treats it only as an
        // initial capacity, so a PRIORITY_BASED_FIFO queue grows without limit either way.
        final BlockingQueue<Runnable> queue = (mIncludeQueueCapacity)
            ? mWorkerQueueType.newQueue(mQueueCapacity)
            : mWorkerQueueType.newQueue();

        // Core and maximum sizes are equal, so the pool never exceeds mThreadPoolSize, and the
        // zero keep-alive would only affect threads above core, of which there are none. A task is
        // rejected only when a bounded queue is full or after shutdown; the default AbortPolicy
        // then throws RejectedExecutionException.
        final ThreadPoolExecutor threadPoolExecutor = new ProfiledThreadPoolExecutor(
                    mThreadPoolSize, // core thread pool size
                    mThreadPoolSize, // max thread pool size
                    0,               // keep alive time
                    TimeUnit.MILLISECONDS,
                    queue,
                    threadFactory,
                    mRejectedExecutionHandler,
                    convertThreadNameToProfileTraceKey(mName),
                    mTraceLevel,
                    mIsVerboseTaskLoggingEnabled,
                    mShouldPerformTracing,
                    mTraceRunnableNames,
                    mExecutorHook);

        // Order matters. allowCoreThreadTimeOut(true) throws IllegalArgumentException while the
        // keep-alive is still the 0 given to the constructor, so the time is set first. With
        // allowCoreThreadExpiry(), idle core threads exit after 60 seconds.
        if (mAllowCoreThreadExpiry) {
            threadPoolExecutor.setKeepAliveTime(mCoreThreadExpiryTime, mCoreThreadExpiryTimeUnit);
            threadPoolExecutor.allowCoreThreadTimeOut(true);
        }
        
        return threadPoolExecutor;
    }

    /**
     * Builds the profiler trace key from the thread name: quotes are removed and underscores and
     * dashes are replaced with colons.
     */
    @Deprecated
    private static String convertThreadNameToProfileTraceKey(@Nonnull final String threadName) {
        // Example: "Sync_Pool-a" becomes "Sync:Pool:a", and a ':' added by newBuilder stays as it
        // is. trim() runs after the other replacements and removes only leading and trailing
        // whitespace.
        return threadName
                .replace("\"", "")
                .replace("_", ":")
                .replace("-", ":")
                .trim();
    }

    /**
     * Chooses the queue built for each executor. Both overloads return a new queue on every call,
     * so executors never share one.
     */
    public static enum WorkerQueueType {
        /**
         * Items are removed from the queue in the same order in which they were added.
         */
        FIFO {
            @Override
            @Nonnull
            BlockingQueue<Runnable> newQueue() {
                // Without a capacity, LinkedBlockingQueue is bounded only by Integer.MAX_VALUE, so
                // tasks are in practice never rejected for lack of space.
                return new LinkedBlockingQueue<Runnable>();
            }

            @Override
            @Nonnull
            BlockingQueue<Runnable> newQueue(int capacity) {
                return new LinkedBlockingQueue<Runnable>(capacity);
            }
        },

        /**
         * Items on the queue must implement {@link Comparable}. The first elements dequeued will be
         * the ones that return the smallest value in {@link Comparable#compareTo(Object)}
         */
        PRIORITY_BASED_FIFO {
            @Override
            @Nonnull
            BlockingQueue<Runnable> newQueue() {
                // Uses natural ordering, so each queued Runnable must implement Comparable;
                // inserting one that doesn't throws ClassCastException.
                return new PriorityBlockingQueue<Runnable>();
            }

            @Override
            @Nonnull
            BlockingQueue<Runnable> newQueue(int capacity) {
                return new PriorityBlockingQueue<Runnable>(capacity);
            }
        };
        
        @Nonnull
        abstract BlockingQueue<Runnable> newQueue();

        @Nonnull
        abstract BlockingQueue<Runnable> newQueue(final int capacity);
    }
}
