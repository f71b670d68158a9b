package com.amazon.avod.threading;

import android.os.Debug;
import android.os.SystemClock;

import com.amazon.avod.util.DLog;
import com.amazon.avod.util.Preconditions2;
import com.amazon.avod.util.Throwables2;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnegative;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Watchdog is designed to ensure that an action initiated somewhere else in code is performed within
 * set time bounds. It acts as a centralized location to register {@link Promise}s for enforcement of
 * these time bounds.
 * If the time bounds are exceeded, the broken promise is reported through
 * {@link Throwables2#propagateIfWeakMode}, together with the other promises that are still unfulfilled.
 * Only the first broken promise is reported.
 * Watchdog will also log the pending promises when it barks.
 */
public class Watchdog {
    private static final boolean INCLUDE_ELAPSED_TIME = true;

    private final AtomicBoolean mIsInitialized = new AtomicBoolean(false);
    /**
     * Never cleared, so after the first terminal initialization error no broken promise is
     * reported again.
     */
    private volatile boolean mHasTerminalInitializationErrorOccurred = false;
    private volatile boolean mHasActivityLaunched = false;
    /**
     * Allows a single report. Only the first onActivityCreation resets it.
     */
    private volatile boolean mHasReportedBark = false;

    private final Object mLock = new Object();
    private final ScheduledExecutorService mExecutor;

    /**  Keeps track of which promises are ascribed to which Object type. */
    private final BiMap<Promise, CommittedPromise> mWatchedPromises = HashBiMap.create();

    /**
     * Invariant under mLock: a promise has an entry here exactly when it has one in
     * mWatchedPromises. watch adds both, the timeout task removes both, and update only swaps the
     * future.
     */
    private final BiMap<Promise, ScheduledFuture<?>> mWatchedPromiseTimeouts = HashBiMap.create();

    private static class SingletonHolder {
        /**
         * Holder-class idiom: created lazily on the first getInstance call, thread-safe through
         * class initialization.
         */
        private static final Watchdog INSTANCE = new Watchdog();
    }

    @Nonnull
    public static Watchdog getInstance() {
        return SingletonHolder.INSTANCE;
    }

    Watchdog(@Nonnull final ScheduledExecutorService executor) {
        mExecutor = Preconditions.checkNotNull(executor, "executor");
    }

    Watchdog() {
        // A single thread runs every timeout check, so AssertPromiseFulfilled tasks and
        // onPromiseBroken never run concurrently.
        this(ScheduledExecutorBuilder.newBuilderFor(Watchdog.class)
                .withFixedThreadPoolSize(1)
                .build());
    }

    public void onActivityCreation() {
        if (!mHasActivityLaunched) {
            // Reset the reported barks on the first activity launch so that Watchdog can report again
            mHasReportedBark = false;
        }
        mHasActivityLaunched = true;
    }

    public void onTerminalInitializationError() {
        // Once set, broken promises are no longer reported
        mHasTerminalInitializationErrorOccurred = true;
    }

    public final void initialize() {
        // Until this runs, watch and update do nothing and return null.
        mIsInitialized.compareAndSet(false, true);
    }

    /**
     * Signal to Watchdog that someone else is responsible for calling update with the object parameter
     * to confirm the operation has completed.
     *
     * @param watchedObj the object that will be fulfilled later.
     */
    public void watch(@Nonnull final Promise watchedObj) {
        watchInner(watchedObj);
    }

    @Nullable
    ScheduledFuture<?> watchInner(@Nonnull final Promise watchedObj) {
        Preconditions.checkNotNull(watchedObj, "promise");

        // Nothing is tracked while a debugger is attached, matching the early return in
        // onPromiseBroken.
        if (!mIsInitialized.get() || Debug.isDebuggerConnected()) {
            return null;
        }

        synchronized (mLock) {
            // The start time and the allocation stack are captured here, at watch time, and are
            // kept if update later reschedules the check.
            final CommittedPromise committedPromise = new CommittedPromise(watchedObj);
            mWatchedPromises.put(watchedObj, committedPromise);
            return assertPromiseFulfilled(watchedObj, committedPromise);
        }
    }

    /**
     * Signal to Watchdog that this object has completed its operation.
     *
     * @param watchedObj the promise to be fulfilled.
     */
    public void update(@Nonnull final Promise watchedObj) {
        updateInner(watchedObj);
    }

    @Nullable
    ScheduledFuture<?> updateInner(@Nonnull final Promise watchedObj) {
        Preconditions.checkNotNull(watchedObj, "promise");

        if (!mIsInitialized.get() || Debug.isDebuggerConnected()) {
            return null;
        }

        synchronized (mLock) {
            final ScheduledFuture<?> future = mWatchedPromiseTimeouts.get(watchedObj);

            // If the future is null the timeout check has already run or the promise was never watched.
            if (future == null) {
                return null;
            }

            // update does not stop watching. It cancels the pending check and schedules a fresh
            // one a full timeout from now, reusing the original CommittedPromise. That later check
            // returns quietly if isFulfilledOrObsolete.
            future.cancel(true);
            // Non-null here because both maps gain and lose entries together under mLock.
            return assertPromiseFulfilled(watchedObj, mWatchedPromises.get(watchedObj));
        }
    }

    @Nonnull
    private ScheduledFuture<?> assertPromiseFulfilled(@Nonnull final Promise promise,
                                                      @Nonnull final CommittedPromise committedPromise) {
        // Must be called holding mLock because it writes mWatchedPromiseTimeouts. A zero timeout
        // schedules the check immediately.
        final ScheduledFuture<?> future = mExecutor.schedule(new AssertPromiseFulfilled(committedPromise),
                promise.mTimeout, promise.mTimeoutUnits);
        mWatchedPromiseTimeouts.put(promise, future);
        return future;
    }

    /**
     * This method is called when a promise is not fulfilled within the allowed time period.  Do not call this
     * directly, it is invoked by {@link AssertPromiseFulfilled}.
     *
     * Sub-classes can react differently to this event.
     *
     * @param brokenPromise The object that was not fulfilled within the allowed period of time.
     * @param otherPromises The other objects that were also not fulfilled within the allowed period of time.
     */
    protected void onPromiseBroken(@Nonnull final CommittedPromise brokenPromise,
                                   @Nonnull final ImmutableSet<CommittedPromise> otherPromises) {
        Preconditions.checkNotNull(brokenPromise, "brokenPromise");
        Preconditions.checkNotNull(otherPromises, "otherUnfulfilledPromises");

        if (Debug.isDebuggerConnected()) {
            // When running under the debugger, don't do anything here to cause an exception to be thrown or
            // reported.
            return;
        }

        // Logged on every broken promise, even when the report below is suppressed.
        logDetailedPromiseInformation(brokenPromise, otherPromises);
        final String errorMessage = getBrokenPromiseErrorMessage(brokenPromise, otherPromises);

        // if there's been a terminal initialization error or another Watchdog bark has already been reported,
        // silently drop this one on the floor.
        if (mHasTerminalInitializationErrorOccurred || mHasReportedBark) {
            return;
        }

        // Record that Watchdog has barked and reported
        mHasReportedBark = true;

        // The category depends on whether an activity has launched or not.
        final String category = mHasActivityLaunched
                ? "Watchdog:Foreground"
                : "Watchdog:Background";

        // The allocationSite record the initialization call stack of the Promise
        Throwables2.propagateIfWeakMode(false, category, errorMessage, brokenPromise.mAllocationSite);
    }

    /**
     * Prints all unfulfilled promises to the console with detailed information.
     */
    public void logUnfulfilledPromises() {
        final ImmutableSet<CommittedPromise> unfulfilledPromises = getUnfulfilledPromises();
        logDetailedPromiseInformation(null, unfulfilledPromises);
    }

    @SuppressWarnings("MissingFormatArgs")
    private void logDetailedPromiseInformation(@Nullable final CommittedPromise brokenPromise,
                                               @Nonnull final ImmutableSet<CommittedPromise> otherPromises) {
        if (brokenPromise != null) {
            DLog.warnf("Broken Promise: %s", brokenPromise.toString(INCLUDE_ELAPSED_TIME));
        }

        for (final CommittedPromise committedPromise : otherPromises) {
            DLog.warnf("Pending Promise: %s", committedPromise.toString(INCLUDE_ELAPSED_TIME));
        }
    }

    /**
     * Helper to generate a list of unfulfilled promises. The watched promises are copied under {@link #mLock}.
     *
     * @return List of all unfulfilled promises.
     */
    @Nonnull
    private ImmutableSet<CommittedPromise> getUnfulfilledPromises() {
        final ImmutableSet<CommittedPromise> committedPromises;
        synchronized (mLock) {
            committedPromises = ImmutableSet.copyOf(mWatchedPromises.values());
        }

        final ImmutableSet.Builder<CommittedPromise> result = ImmutableSet.builder();
        for (final CommittedPromise committedPromise : committedPromises) {
            // isFulfilledOrObsolete runs subclass code, so it is called outside mLock on the
            // copied set.
            if (!committedPromise.mPromise.isFulfilledOrObsolete()) {
                result.add(committedPromise);
            }
        }

        return result.build();
    }

    @Nonnull
    private String getBrokenPromiseErrorMessage(@Nonnull final CommittedPromise brokenPromise,
                                                @Nonnull final ImmutableSet<CommittedPromise> otherPromises) {
        final String errorMsg = String.format(Locale.US,
                "Promise %s was not fulfilled within allowed time window.", brokenPromise.toString(!INCLUDE_ELAPSED_TIME));

        if (otherPromises.isEmpty()) {
            return errorMsg;
        }

        final List<String> otherPromisesStr = Lists.newArrayList();
        for (final CommittedPromise otherPromise : otherPromises) {
            otherPromisesStr.add(otherPromise.toString(!INCLUDE_ELAPSED_TIME));
        }

        // Sorting makes the message independent of set iteration order.
        Collections.sort(otherPromisesStr, String.CASE_INSENSITIVE_ORDER);
        final String otherPromisesErrorMessage = Joiner.on(", ").join(otherPromisesStr);
        return String.format(
                Locale.US,
                "%s%n"
                + "The following promises pending on this watchdog have also not been fulfilled: %s",
                errorMsg,
                otherPromisesErrorMessage
        );
    }

    /**
     * Task to handle a specific {@link CommittedPromise}. When its time to assert that an preset promise has been
     * fulfilled we use this class.
     */
    private class AssertPromiseFulfilled implements Runnable {
        private final CommittedPromise mCommittedPromise;

        AssertPromiseFulfilled(@Nonnull final CommittedPromise committedPromise) {
            mCommittedPromise = Preconditions.checkNotNull(committedPromise, "promise");
        }

        @Override
        public void run() {
            synchronized (mLock) {
                // Removed first, under the lock, so a later update finds no future and returns
                // null, and this promise is not listed among the other pending ones.
                mWatchedPromises.remove(mCommittedPromise.mPromise);
                mWatchedPromiseTimeouts.remove(mCommittedPromise.mPromise);
            }

            // It is possible that the watched promise has been fulfilled but the consumer decided not
            // to call {#update}.
            if (mCommittedPromise.mPromise.isFulfilledOrObsolete()) {
                return;
            }

            // Ask for a new list of unfulfilled promises, the list may have changed while waiting
            // to acquire the {@link #mLock}
            final ImmutableSet<CommittedPromise> otherCommittedPromises = getUnfulfilledPromises();

            // A promise has been broken; notify the appropriate watchdog.
            onPromiseBroken(mCommittedPromise, otherCommittedPromises);
        }
    }

    /**
     * A marked type representing the exception that will be reported when a {@link
     * CommittedPromise} is not fulfilled.
     */
    private static class WatchdogTimeout extends RuntimeException {
        WatchdogTimeout(final String message) {
            super(message);
        }
    }

    /**
     * Object used to track how long a specific {@link Promise} has been outstanding.
     */
    private static class CommittedPromise {
        private final Promise mPromise;

        // The time at which the promise was committed
        private final long mStartTimeMillis;

        // The promise allocation site, which used for debugging
        private final Throwable mAllocationSite;

        CommittedPromise(@Nonnull final Promise promise) {
            mPromise = Preconditions.checkNotNull(promise);
            mStartTimeMillis = SystemClock.elapsedRealtime();
            // Created, not thrown: the constructor records the stack of whoever called watch, and
            // that stack is passed along when the promise is reported broken.
            mAllocationSite = new WatchdogTimeout(String.format("Initialization call stack for %s",
                    mPromise.mPromisorClazz.getSimpleName()));
        }

        /**
         * This toString method will compute the elapsed time to include in the toString method.
         */
        @Override
        public String toString() {
            return toString(INCLUDE_ELAPSED_TIME);
        }

        /**
         * @param includeElapsedTime If true, which means the method returns a string contains elapsed time
         *                           used for debugging.
         */
        @Nonnull
        public String toString(final boolean includeElapsedTime) {
            // Example: 2345 ms elapsed gives 2.345, which prints as 2.3.
            final float secondsElapsed = (float) ((SystemClock.elapsedRealtime() - mStartTimeMillis) / 1000.0);
            final float secondsTimeout = toFractionalSeconds(mPromise.mTimeout, mPromise.mTimeoutUnits);
            if (includeElapsedTime) {
                // Elapsed time, which used for debugging
                return String.format(Locale.US, "%s (at %.1f of %.1f second timeout)",
                        mPromise, secondsElapsed, secondsTimeout);
            } else {
                // Only the side of the timeout is shown, so the message text does not change with
                // the exact elapsed time.
                return String.format(Locale.US, "%s (%s %.1f second timeout)",
                        mPromise, secondsElapsed < secondsTimeout ? "BELOW" : "ABOVE", secondsTimeout);
            }
        }

        private float toFractionalSeconds(final long timeout, @Nonnull final TimeUnit timeoutUnits) {
            // TimeUnit constants run from NANOSECONDS to DAYS, so a positive compare means a finer
            // unit. Example: 1500 MILLISECONDS gives 1500 / 1000 = 1.5. For SECONDS or coarser,
            // e.g. 2 MINUTES, the result is a whole number, 120.
            if (TimeUnit.SECONDS.compareTo(timeoutUnits) > 0) {
                // timeoutUnits finer than SECONDS
                return (float) (timeout / (double) timeoutUnits.convert(1, TimeUnit.SECONDS));
            } else {
                // timeoutUnits SECONDS or coarser: no precision loss
                return timeoutUnits.toSeconds(timeout);
            }
        }
    }

    /**
     * Abstract class representing a watched promise.
     *
     * @param <T> The type of the object back stored by this promise.
     */
    public abstract static class Promise<T> {
        protected final WeakReference<T> mPromisor;
        private final Class<?> mPromisorClazz;
        protected final long mTimeout;
        protected final TimeUnit mTimeoutUnits;

        protected Promise(@Nonnull final T objectToWatch,
                          @Nonnegative final long timeout,
                          @Nonnull final TimeUnit timeoutUnits) {
            Preconditions.checkArgument(timeout >= 0, "timeout < 0 (%s)", timeout);

            // Weak so that watching does not keep the promisor alive. Once it is collected, the
            // promise counts as fulfilled.
            mPromisor = new WeakReference<>(Preconditions.checkNotNull(objectToWatch, "objectToWatch"));
            // Captured now so toString and the allocation message can still name the class after
            // the promisor is collected.
            mPromisorClazz = objectToWatch.getClass();
            mTimeoutUnits = Preconditions.checkNotNull(timeoutUnits, "timeoutUnits");
            mTimeout = Preconditions2.checkNonNegative(timeout, "timeout");
        }

        /**
         * @return whether the promise was fulfilled or if it's obsolete.
         */
        final boolean isFulfilledOrObsolete() {
            final T promisor = mPromisor.get();
            if (promisor == null) {
                // The promisor has been garbage collected
                return true;
            }

            return isFulfilled(promisor);
        }

        /**
         * @param promisor The object being observed.
         * @return Whether it fulfilled its operation or not.
         */
        public abstract boolean isFulfilled(@Nonnull T promisor);

        @Override
        public String toString() {
            final T promisor = mPromisor.get();
            final String promisorString = promisor == null ? "Obsolete" : promisor.toString();
            return String.format(Locale.US, "%s:%s", mPromisorClazz.getSimpleName(), promisorString);
        }
    }
}
