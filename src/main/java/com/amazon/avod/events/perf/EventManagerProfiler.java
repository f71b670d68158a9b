package com.amazon.avod.events.perf;

import com.amazon.avod.events.EventType;
import com.amazon.avod.perf.DelayedCountersTracker;
import com.amazon.avod.util.DLog;
import com.google.common.collect.ImmutableList;

import javax.annotation.Nonnull;

/**
 * The EventManagerProfiler provides counters/visibility into events being sent
 * and processed by the {@code EventManager}.
 */
public class EventManagerProfiler {

    // Top-level counters
    private static final String PREFIX = "EventManager-";
    private static final String DB_WRITE = "EventManager-DbWrite";
    private static final String DB_READ = "EventManager-DbRead";
    private static final String QUEUED_EVENT_PREFIX = "EventManager-Queued-";
    private static final String PROCESSED_EVENT_PREFIX = "EventManager-Processed-";

    // Second-level counters
    private static final String SUCCESS = "Success";
    private static final String FAILURE = "Failure";
    private static final String FAILURE_ATTEMPT_PREFIX = "FailureAttempt-";
    private static final String SUCCESS_ATTEMPT_PREFIX = "SuccessAttempt-";
    
    /** Singleton */
    private static class Holder {
        /**
         * Created on the first getInstance() call. JVM class initialisation guarantees a single
         * instance.
         */
        private static EventManagerProfiler INSTANCE = new EventManagerProfiler();
    }
    
    /**
     * Shared immutable lists avoid building a new list for every queued event.
     */
    private static final ImmutableList<String> SUCCESS_TYPES = ImmutableList.of(SUCCESS);
    private static final ImmutableList<String> FAILURE_TYPES = ImmutableList.of(FAILURE);

    private final DelayedCountersTracker mTracker = new DelayedCountersTracker();

    @Nonnull
    public static EventManagerProfiler getInstance() {
        return Holder.INSTANCE;
    }
    
    private EventManagerProfiler() {
        
    }
    
    /**
     * Increments metrics when an event is "queued" (submitted to EventManager).
     */
    public void onEventQueued(@Nonnull final EventType type, final boolean success) {
        // A failed queue attempt is logged at warn level. A successful one goes to the dev log.
        incrementAndLog(QUEUED_EVENT_PREFIX + type.name(), getResultCounterTypes(success), 1, !success);
    }
    
    /**
     * Increments metrics when an event is processed successfully (by the Service).
     * @param attemptCount the attempt number.
     */
    public void onEventSuccess(@Nonnull final EventType type, final int attemptCount, final int eventCount) {
        // Every type is incremented by eventCount. For example, attemptCount 2 gives "Success" and
        // "SuccessAttempt-2".
        incrementAndLog(PROCESSED_EVENT_PREFIX + type.name(),
                ImmutableList.of(SUCCESS, SUCCESS_ATTEMPT_PREFIX + attemptCount), eventCount, false);
    }
    
    /**
     * Increments metrics when an event fails to be processed (by the Service).
     * @param delegateType the delegate where the failure occurred.
     * @param attemptCount the attempt number.
     */
    public void onEventFailure(@Nonnull final EventType type, @Nonnull final String delegateType, final int attemptCount, final int eventCount) {
        // For example, delegate "D" on attempt 3 increments "Failure", "Failure-D" and
        // "FailureAttempt-3", each by eventCount.
        incrementAndLog(PROCESSED_EVENT_PREFIX + type.name(),
                ImmutableList.of(FAILURE, FAILURE + "-" + delegateType, FAILURE_ATTEMPT_PREFIX + attemptCount),
                eventCount,
                true);
    }
    
    private void incrementAndLog(@Nonnull final String name, @Nonnull final ImmutableList<String> types, final int value, final boolean error) {
        mTracker.incrementCounter(name, types, value);

        if (error) {
            DLog.warnf("%s %s", name, types);
        } else {
            DLog.devf("%s %s", name, types);
        }

    }
    
    /**
     * Counters gathered by the on* methods are handed on only when this is called.
     */
    public void submit() {
        mTracker.submit();
    }
    
    private static ImmutableList<String> getResultCounterTypes(boolean success) {
        return success ? SUCCESS_TYPES : FAILURE_TYPES;
    }
    
}
