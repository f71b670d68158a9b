package com.amazon.avod.util;

import android.os.SystemClock;

import com.amazon.avod.perf.Profiler;
import com.amazon.avod.perf.SimpleTimerMetric;
import com.amazon.avod.perf.TraceKey;
import com.amazon.avod.threading.Watchdog;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;

/**
 * InitializationLatch is a synchronization primitive similar to
 * {@link java.util.concurrent.CountDownLatch} but with some changes necessary
 * for use in managing an initialization process:<br>
 * <ul>
 * <li>Throws exceptions to enforce program correctness - initialization cannot be
 * started or completed more than once</li>
 * <li>Allows threads waiting on initialization to be notified of the progress
 * of that initialization - sub-components can use {@link #toString()}
 * to provide information about the specific initialization step in
 * progress</li>
 * <li>Instances are intended for use with the very lightweight {@link Watchdog}
 * system if there is any chance of not using try/finally to actually complete
 * initialize</li>
 * <li>Initialization is flagged as explicitly beginning and ending on the same
 * thread so that it is safe to have initialize guarding access to non-volatile
 * member elements</li>
 * </ul>
 * <br>
 * Since initialization operations are generally systemic, InitializationLatch
 * also provides automatic profiling of the overall initialization time.
 */
public class InitializationLatch {

    /**
     * The watchdog timeout is never shorter than this; start raises any smaller timeout to 30
     * seconds.
     */
    private static final long MINIMUM_TIMEOUT = 30;
    private static final TimeUnit MINIMUM_TIMEOUT_UNITS = TimeUnit.SECONDS;

    private enum State {
        NotInitialized,
        Initializing,
        Initialized
    }

    private final @Nonnull String mComponentName;
    private final @Nonnull Watchdog mWatchdog;
    /**
     * Compare-and-set moves the state NotInitialized, then Initializing, then Initialized, each
     * once. A second start or complete throws IllegalStateException.
     */
    private final AtomicReference<State> mInitializationState = new AtomicReference<State>(State.NotInitialized);
    /**
     * A count of one, so the single countDown in complete releases every waiter at once.
     */
    private final CountDownLatch mInitializationLatch = new CountDownLatch(1);
    /**
     * Volatile so that toString called from other threads sees the latest step.
     */
    private volatile Optional<String> mProgress = Optional.absent();
    /**
     * Set in start and compared by checkInitializationThread, so complete and updateProgress must
     * run on the thread that called start.
     */
    private volatile long mInitializationThreadId;

    /**
     * Trace that covers the entire initialization
     */
    private TraceKey mInitializeKey = null;
    /**
     * Trace that covers the current step of the initialization
     */
    private TraceKey mProgressKey = null;
    /**
     * Created in start. Complete only succeeds after a start, so it is set by then.
     */
    private InitializationLatchPromise mInitializationPromise;

    /**
     * @param componentName The class name of the component whose initialization
     *            is being tracked
     * @param watchdog The watchdog to use to ensure that initialization
     *            completes in a reasonable amount of time
     */
    InitializationLatch(@Nonnull final String componentName, @Nonnull final Watchdog watchdog) {
        mComponentName = Preconditions.checkNotNull(componentName, "componentName");
        mWatchdog = Preconditions.checkNotNull(watchdog, "watchdog");
    }

    /**
     * @param componentName The name of the component whose initialization is
     *            being tracked
     */
    public InitializationLatch(@Nonnull final String componentName) {
        this(componentName, Watchdog.getInstance());
    }

    /**
     * @param initializationObject Object being initialized - the class name of
     *            this object will be used as the name of the component for
     *            tracking and logging purposes
     */
    public InitializationLatch(@Nonnull final Object initializationObject) {
        this(initializationObject.getClass().getSimpleName(), Watchdog.getInstance());
    }

    /**
     * Begin tracking initialization of a component.
     * <p>
     * Begins a trace at the {@link Profiler.TraceLevel#INFO} level to capture initialization time. Note
     * that due to the practical need to use try/finally to properly handle all exceptions that can
     * occur between the beginning and end of initialization, overly advanced {@link Profiler.TraceLevel}
     * settings may not capture any metrics at all.
     * <p>
     * Begins a watch by the {@link Watchdog} that is fulfilled by a corresponding call to {@link #complete()}.
     * @param timeout The minimum amount of time between initialization completing and the watcher
     *            getting upset. However it is guaranteed not to fire before 30s. Must not be negative
     * @param timeoutUnits When coupled with timeout tells us how long it's okay to go before the
     *            initializing thread is deemed as locked
     * @throws IllegalArgumentException If timeout is negative
     * @throws IllegalStateException If initialization has already been started
     */
    public void start(@Nonnegative final long timeout, @Nonnull final TimeUnit timeoutUnits) {
        start(timeout, timeoutUnits, Profiler.TraceLevel.INFO);
    }

    /**
     * Begin tracking initialization of a component.
     * @param timeout The minimum amount of time between initialization completing and the watcher
     *            getting upset. However it is guaranteed not to fire before 30s. Must not be negative
     * @param timeoutUnits When coupled with timeout tells us how long it's okay to go before the
     *            initializing thread is deemed as locked
     * @param traceLevel The level of the trace covering the entire initialization
     * @throws IllegalArgumentException If timeout is negative
     * @throws IllegalStateException If initialization has already been started
     */
    public void start(@Nonnegative final long timeout, @Nonnull final TimeUnit timeoutUnits, @Nonnull final Profiler.TraceLevel traceLevel) {
        Preconditions2.checkNonNegative(timeout, "timeout");
        Preconditions.checkNotNull(timeoutUnits, "timeoutUnits");
        Preconditions.checkNotNull(traceLevel, "traceLevel");

        // The message reads the state after the failed compare-and-set, so it names the state that
        // blocked the start.
        Preconditions.checkState(mInitializationState.compareAndSet(State.NotInitialized, State.Initializing),
                String.format("Initialization of %s cannot be started from %s state", mComponentName, mInitializationState.get()));

        // Recorded before any step can be checked against it.
        mInitializationThreadId = Thread.currentThread().getId();
        DLog.logf("Entered initialize for %s", mComponentName);

        mInitializeKey = Profiler.beginTrace(traceLevel, "%s:Initialization", mComponentName);

        // toSeconds truncates, so 1500 milliseconds counts as 1 second here.
        long timeoutInSeconds = timeoutUnits.toSeconds(timeout);
        long minimumTimeoutInSeconds = MINIMUM_TIMEOUT_UNITS.toSeconds(MINIMUM_TIMEOUT);

        long watchTimeout = timeout;
        TimeUnit watchTimeoutUnits = timeoutUnits;
        // Example: 10 seconds or 500 milliseconds become 30 seconds; exactly 30 seconds is also
        // replaced; 2 minutes is kept as given.
        if (timeoutInSeconds <= minimumTimeoutInSeconds) {
            watchTimeout = MINIMUM_TIMEOUT;
            watchTimeoutUnits = MINIMUM_TIMEOUT_UNITS;
        }

        // The promise constructor rejects a latch still in NotInitialized, so this must follow the
        // state change above.
        mInitializationPromise = new InitializationLatchPromise(this, watchTimeout, watchTimeoutUnits);
        mWatchdog.watch(mInitializationPromise);
    }

    /**
     * Complete tracking initialization of a component.
     * <p>
     * Mark the completion of the initialization which fulfills the watchdog promise.
     * @throws IllegalStateException If initialization is not running yet or has already completed
     */
    public void complete() {
        // The thread is checked before the state changes, so a call from the wrong thread leaves
        // the latch Initializing.
        checkInitializationThread("complete");
        Preconditions.checkState(mInitializationState.compareAndSet(State.Initializing, State.Initialized),
                String.format("Initialization of %s cannot be completed from %s state", mComponentName, mInitializationState.get()));
        DLog.logf("Completed initialize for %s", mComponentName);

        // The current step trace ends before the overall trace that contains it.
        Profiler.endTrace(mProgressKey);
        Profiler.endTrace(mInitializeKey);

        // Progress is cleared before waiters are released, so afterwards toString returns only the
        // component name.
        mProgress = Optional.absent();
        mInitializationLatch.countDown();
        // Runs after countDown, so waiters are released before a late completion is reported.
        mInitializationPromise.logMetricsIfPromiseIsBroken();
    }

    /**
     * Update the progress of a component that is being initialized.
     * @param currentProgress What is being progress being made on now
     */
    public void updateProgress(@Nonnull final String currentProgress) {
        Preconditions.checkNotNull(currentProgress, "currentProgress");
        checkInitializationThread("updateProgress");
        Preconditions.checkState(mInitializationState.get() == State.Initializing,
                "Can only update progress while in initialization is running (between start and complete");
        // The previous step's trace ends before the next begins, so step traces never overlap.
        Profiler.endTrace(mProgressKey);
        mProgressKey = Profiler.beginTrace(Profiler.TraceLevel.INFO, "%s:Initialization:%s", mComponentName, currentProgress);
        DLog.devf("%s:Initialization:%s", mComponentName, currentProgress);

        mProgress = Optional.of(currentProgress);
        // The watchdog is told about the same promise on every step.
        mWatchdog.update(mInitializationPromise);
    }

    private void checkInitializationThread(@Nonnull final String methodName) {
        Preconditions.checkNotNull(methodName, "methodName");
        final long currentThreadId = Thread.currentThread().getId();
        Preconditions.checkState(mInitializationThreadId == currentThreadId,
                "%s: %s must be invoked on thread %s must be invoked the same thread as start (%s)", mComponentName,
                methodName, currentThreadId, mInitializationThreadId);
    }

    /**
     * @throws IllegalStateException If a component is not initialized
     */
    public void checkInitialized() {
        Preconditions.checkState(isInitialized(), "%s must be initialized prior to use", mComponentName);
    }

    /**
     * @throws IllegalStateException If initialization of a component has not started
     */
    public void checkStarted() {
        Preconditions.checkState(mInitializationState.get() != State.NotInitialized,
                "%s cannot be called before initialization has started", mComponentName);
    }

    /**
     * @throws IllegalStateException If initialization of a component has started
     */
    public void checkNotStarted() {
        Preconditions.checkState(mInitializationState.get() == State.NotInitialized,
                "%s cannot be called after initialization has started", mComponentName);
    }

    /**
     * @return True if the initialization has been completed
     */
    public boolean isInitialized() {
        return mInitializationState.get() == State.Initialized;
    }

    /**
     * Cause this thread to wait for the completion of the initialization.
     * @throws InterruptedException if interrupted while waiting
     */
    public void waitOnInitialization() throws InterruptedException {
        // Fast path: no log or trace when already complete. Calling this before start waits until
        // another thread starts and completes.
        final State currentState = mInitializationState.get();
        if (currentState == State.Initialized) {
            return;
        }
        DLog.logf("Waiting for %s to initialize, current state %s", mComponentName, currentState);
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:WaitOnInitialization", mComponentName);
        try {
            mInitializationLatch.await();
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Cause this thread to wait for the completion of the initialization - does not allow
     * interruption of the wait.
     */
    public void waitOnInitializationUninterruptibly() {
        final State currentState = mInitializationState.get();
        if (currentState == State.Initialized) {
            return;
        }
        DLog.logf("Waiting for %s to initialize, current state %s", mComponentName, currentState);
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.VERBOSE, "%s:WaitOnInitializationUninterruptibly", mComponentName);
        try {
            Uninterruptibles.awaitUninterruptibly(mInitializationLatch);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * Cause this thread to wait for the completion of the initialization, up
     * to the specified amount of time.
     * @param timeOut - the max time to wait for initialization.
     * @param timeUnit - unit to use when interpreting timeOut.
     * @return True if the initialization has been completed
     * @throws InterruptedException if interrupted while waiting
     */
    public boolean waitOnInitialization(final long timeOut, final TimeUnit timeUnit) throws InterruptedException {
        final State currentState = mInitializationState.get();
        if (currentState == State.Initialized) {
            return true;
        }
        DLog.logf("Waiting for %s to initialize, current state %s, timeOut = %s, timeUnit = %s", mComponentName, currentState, timeOut, timeUnit);
        final TraceKey traceKey = Profiler.beginTrace(Profiler.TraceLevel.DEBUG, "%s:WaitOnInitialization", mComponentName);
        try {
            // False if the time runs out before complete is called.
            return mInitializationLatch.await(timeOut, timeUnit);
        } finally {
            Profiler.endTrace(traceKey);
        }
    }

    /**
     * @return The name of the component being managed by this instance for
     *         logging and reporting purposes
     */
    @Nonnull
    public String getComponentName() {
        return mComponentName;
    }

    /**
     * @return A string showing what progress has been made on this task in the
     *         form Manager:Progress or just Manager if initialize has not
     *         started or completed yet
     */
    @Override
    public String toString() {
        // The volatile field is read once so that isPresent and get see the same value.
        final Optional<String> progress = mProgress;
        if (progress.isPresent()) {
            return String.format("%s:%s", mComponentName, progress.get());
        } else {
            return mComponentName;
        }
    }

    private static class InitializationLatchPromise extends Watchdog.Promise<InitializationLatch> {
        private final long mStartTimeMillis;

        InitializationLatchPromise(@Nonnull final InitializationLatch latch, @Nonnegative final long timeout, @Nonnull final TimeUnit timeoutUnits) {
            super(latch, timeout, timeoutUnits);
            Preconditions.checkState(latch.mInitializationState.get() != State.NotInitialized,
                    "You must start initialization of the latch before you watch it or watch may throw false positives");
            // elapsedRealtime keeps counting through sleep and is not affected by wall-clock
            // changes.
            mStartTimeMillis = SystemClock.elapsedRealtime();
        }

        @Override
        public boolean isFulfilled(@Nonnull final InitializationLatch latch) {
            return latch.isInitialized();
        }

        public void logMetricsIfPromiseIsBroken() {
            final long timeoutMilliseconds = mTimeoutUnits.toMillis(mTimeout);
            final long endTimeMillis = SystemClock.elapsedRealtime();

            // Broken when more than the timeout has passed since start. Example: 30 second timeout
            // and completion after 45 seconds reports a 45000 ms timer, the whole time since
            // start, not just the overrun.
            if (endTimeMillis - timeoutMilliseconds > mStartTimeMillis) {
                final long elapsedMillisSinceTimeout = endTimeMillis - mStartTimeMillis;

                String metricName = "InitializationLatchPromiseBroken";
                // When the latch can no longer be obtained, the generic metric name without a
                // component is used.
                final InitializationLatch initializationLatch = mPromisor.get();
                if (initializationLatch != null) {
                    metricName = String.format("InitializationLatchPromiseBroken:%s", initializationLatch.getComponentName());
                }
                final SimpleTimerMetric timerMetric = new SimpleTimerMetric(metricName, mStartTimeMillis, elapsedMillisSinceTimeout);
                Profiler.reportTimerMetric(timerMetric);
            }
        }
    }
}
