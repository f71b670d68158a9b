package com.amazon.avod.threading;

import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.internal.NamedThreadFactory;
import com.amazon.avod.util.ReflectionUtils;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * {@link SystemMonitor} polls the runtime for possible "Stop The World" GCs and for the states of system threads.
 * It polls at a fixed interval.
 */
public class SystemMonitor {
    /**
     * Set once by initialize, so later calls return without starting a second set of pollers.
     */
    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);
    private ScheduledExecutorService mPollForStopTheWorldGCsExecutor;
    private ScheduledExecutorService mPollThreadStateExecutor;

    /**
     * Container class
     */
    static class SingletonHolder {
        /**
         * Holder-class idiom: the instance is created on the first getInstance call, and JVM class
         * initialization makes that creation thread-safe.
         */
        static final SystemMonitor INSTANCE = new SystemMonitor();
    }

    /**
     * @return singleton instance
     */
    @Nonnull
    public static SystemMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Runnable which will poll for Garbage Collector "Stop The World" GCs
     */
    private static class PollForStopTheWorldGCs implements Runnable {

        /**
         * The number of milliseconds the thread can be 'late' before we consider it to have been interrupted
         * for GC.
         */
        private static final long ALLOWED_DELTA = 15;
        private static final long UNSET = -1;

        /**
         * UNSET until the first run, then the clock value taken at the end of the previous run.
         */
        private long mLastExecutionTime = UNSET;
        private TraceKey mPendingKey;

        @Override
        public void run() {
            long currentTime = SystemClock.elapsedRealtime();
            // With a 10 ms period, a run counts as delayed only when more than 15 ms have passed
            // since the previous one, e.g. previous end at 1000 and now 1016. The ended trace then
            // spans the whole gap, so its length approximates the pause.
            if (mLastExecutionTime != UNSET && currentTime - mLastExecutionTime > ALLOWED_DELTA) {
                /*
                 * We have determined that this thread was rescheduled due to a Stop The World GC because
                 *   1) this is not our first time being scheduled
                 *   2) The delta of time between now and the last execution time was greater than ALLOWED_DELTA
                 */
                Profiler.endTrace(mPendingKey);
            } else {
                /*
                 * We are here because
                 *   1) This is our first time being scheduled
                 *   2) Our last execution happened in close proximity to now
                 */
                Profiler.cancelTrace(mPendingKey);
            }

            // Read again after the profiler calls so their cost is not counted against the next
            // interval. These fields need no locking because fixed-rate runs of one task never
            // overlap.
            mLastExecutionTime = SystemClock.elapsedRealtime();
            mPendingKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:PossibleGC",
                    SystemMonitor.class.getSimpleName());
        }
    }

    private static class PollActiveSystemThreadStates implements Runnable {
        /**
         * We use {@link ReflectionUtils} to grab a handle to the root {@link Thread} {@link ThreadGroup}.
         *
         * <br>
         *     The field is named either "mSystem" (ICS and lower) or "systemThreadGroup" (newer versions).
         */
        private static final boolean ICS_OR_LOWER = Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
        @SuppressWarnings("ConstantConditions")
        private static final ReflectionUtils.FieldWrapper<ThreadGroup> SYSTEM_THREAD_GROUP = new ReflectionUtils.FieldWrapper<ThreadGroup>(ThreadGroup.class, null, ICS_OR_LOWER ? "mSystem" : "systemThreadGroup", true);

        private final Map<Thread, Thread.State> mThreadState = Maps.newHashMap();
        private final Map<Thread, TraceKey> mThreadTraceKey = Maps.newHashMap();
        private final Thread mMainThread = Looper.getMainLooper().getThread();
        /** Which states should we profile {@link Thread}s for. */
        private final Thread.State[] PROFILED_STATES = {Thread.State.BLOCKED, Thread.State.RUNNABLE};
        /**
         * Reused between runs to avoid allocating on every poll, and grown in getActiveThreads.
         */
        private Thread[] mDummyBackingArray = new Thread[100];

        @Override
        public void run() {
            Set<Thread> activeThreads = getActiveThreads();
            Set<Thread> namedThreads = NamedThreadFactory.getAllNamedThreads();
            for (Thread thread : activeThreads) {
                // Excluded threads never enter mThreadState, so no trace is started for them here.
                if (thread == mMainThread) {
                    // The main/UI thread -- Don't profile.
                } else if (thread instanceof ProfiledThread) {
                    // A ProfiledThread -- We have our own profiling as well.
                } else if (thread instanceof ProfiledHandlerThread) {
                    // A ProfiledHandlerThread -- We have our own profiling as well.
                } else if (namedThreads.contains(thread)) {
                    // A thread from NamedThreadFactory -- Don't profile.
                } else {
                    handleStateTransition(thread);
                }
            }

            // Clean up terminated thread states and endTrace
            for (Thread thread: ImmutableSet.copyOf(Sets.difference(mThreadState.keySet(), activeThreads))) {
                mThreadState.remove(thread);
                Profiler.endTrace(mThreadTraceKey.remove(thread));
            }
        }

        private void handleStateTransition(@Nonnull final Thread thread) {
            Thread.State after = thread.getState();
            // put returns null for a thread seen for the first time, so a thread already BLOCKED
            // or RUNNABLE when first seen starts a trace.
            Thread.State before = mThreadState.put(thread, after);
            for (Thread.State state : PROFILED_STATES) {
                final boolean wasState = before == state;
                final boolean isState = after == state;
                if (wasState && !isState) {
                    Profiler.endTrace(mThreadTraceKey.remove(thread));
                }
            }
            for (Thread.State state : PROFILED_STATES) {
                final boolean wasState = before == state;
                final boolean isState = after == state;
                if (!wasState && isState) {
                    mThreadTraceKey.put(thread,
                            Profiler.beginTrace(Profiler.TraceLevel.VERBOSE, thread, "Thread:%s", state.name()));
                }
            }
        }

        private Set<Thread> getActiveThreads() {
            final ThreadGroup rootThreadGroup = SYSTEM_THREAD_GROUP.get();
            // When the reflected field yields no group, the poll sees no threads and every tracked
            // thread is treated as gone.
            if (rootThreadGroup == null) {
                return new HashSet<>();
            }
            final long minimumArraySize = rootThreadGroup.activeCount();
            // Give some slack as the number of active threads can grow between this and the enumeration below
            final long idealArraySize = minimumArraySize + minimumArraySize / 2;
            // Example: 80 active threads give an ideal of 120, so the 100-slot array grows to
            // max(120, 200) = 200. Growth at least doubles, so resizes stay rare.
            if (mDummyBackingArray.length < idealArraySize) {
                mDummyBackingArray = new Thread[(int) Math.max(idealArraySize, mDummyBackingArray.length * 2)];
            }

            // enumerate silently drops threads that do not fit, which is why the slack above
            // matters.
            final int actualArraySize = rootThreadGroup.enumerate(mDummyBackingArray);
            // Copied before the slots are cleared below.
            final ImmutableSet<Thread> result = FluentIterable.from(Arrays.asList(mDummyBackingArray))
                    .limit(actualArraySize)
                    .toSet();
            // Clearing stops the reused array from holding references to threads that later
            // terminate.
            for (int i = 0; i < actualArraySize; i++) {
                mDummyBackingArray[i] = null;
            }
            return result;
        }
    }

    /**
     * Private constructor to enforce a singleton class.
     */
    private SystemMonitor() { }

    /**
     * Initializes this system monitor.  This method must be called first (and should be called once).
     */
    public void initialize() {
        if (!mIsInitialized.compareAndSet(false, true)) {
            return;
        }

        // Each poller starts only if its profiler level is enabled at initialization. Enabling a
        // level later starts nothing.
        if (Profiler.isTraceLevelEnabled(Profiler.TraceLevel.INFO)) {
            startPollingForStopTheWorldGCs();
        }

        if (Profiler.isTraceLevelEnabled(Profiler.TraceLevel.VERBOSE)) {
            startPollingActiveSystemThreadStates();
        }
    }

    /**
     * Starts polling for possible "Stop The World" GCs.
     */
    private synchronized void startPollingForStopTheWorldGCs() {
        // Replaces any previous executor, so only one poller schedules this task.
        if (mPollForStopTheWorldGCsExecutor != null) {
            mPollForStopTheWorldGCsExecutor.shutdownNow();
            mPollForStopTheWorldGCsExecutor = null;
        }

        mPollForStopTheWorldGCsExecutor = ScheduledExecutorBuilder.newBuilderFor(this, "PollForGCs")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.TMI)
                .build();

        // Initial delay 0: the first run only sets the baseline, because mLastExecutionTime is
        // still UNSET.
        mPollForStopTheWorldGCsExecutor.scheduleAtFixedRate(new PollForStopTheWorldGCs(), 0, CHECK_FREQUENCY, TimeUnit.MILLISECONDS);
    }

    /**
     * Occasionally grab the {@link Thread.State} of each {@link java.lang.Thread} in this process as tracing entries
     */
    private synchronized void startPollingActiveSystemThreadStates() {
        if (mPollThreadStateExecutor != null) {
            mPollThreadStateExecutor.shutdownNow();
            mPollThreadStateExecutor = null;
        }

        mPollThreadStateExecutor = ScheduledExecutorBuilder.newBuilderFor(this, "PollThreadState")
                .withFixedThreadPoolSize(1)
                .withProfilerTraceLevel(Profiler.TraceLevel.TMI)
                .build();

        mPollThreadStateExecutor.scheduleAtFixedRate(new PollActiveSystemThreadStates(), 0, CHECK_FREQUENCY, TimeUnit.MILLISECONDS);
    }

    private static final long CHECK_FREQUENCY = /*milliseconds*/ 10;
    private static final long SLOP = 5;
}
