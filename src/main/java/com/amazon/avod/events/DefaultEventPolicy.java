package com.amazon.avod.events;

import com.amazon.avod.events.perf.EventManagerProfiler;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Removes an event once it succeeded or failed for good. A retriable failure keeps it stored, with
 * its retry count raised, until it has been retried {@code maxRetries} times. A skipped event is
 * left as it is.
 */
public class DefaultEventPolicy implements EventPolicy {
    private static final int DEFAULT_MAX_RETRIES = 3;

    private final int mMaxRetries;
    private final EventManagerProfiler mProfiler;

    public DefaultEventPolicy() {
        this(DEFAULT_MAX_RETRIES);
    }

    public DefaultEventPolicy(final int maxRetries) {
        Preconditions.checkArgument(maxRetries >= 0, "maxRetries < 0 (%s)", maxRetries);
        mMaxRetries = maxRetries;
        mProfiler = EventManagerProfiler.getInstance();
    }

    @Override
    public void onResponse(@Nonnull final EventResponse response, @Nonnull final Event event,
            @Nonnull final EventPersistance persistance) {
        if (response.isSkipped()) {
            return;
        }

        final int attempt = event.getRetryCount() + 1;
        if (response.isSuccess()) {
            mProfiler.onEventSuccess(event.getType(), attempt, 1);
            persistance.deleteEvent(event);
            return;
        }

        mProfiler.onEventFailure(event.getType(), response.getFailureCategory(), attempt, 1);
        if (response.getFailureType() == EventResponse.FailureType.RETRIABLE && event.getRetryCount() < mMaxRetries) {
            event.incrementRetryCount();
            persistance.persistEvent(event);
        } else {
            persistance.deleteEvent(event);
        }
    }
}
