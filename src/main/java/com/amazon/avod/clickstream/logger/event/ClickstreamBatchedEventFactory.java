/*
 * Builds a ClickstreamBatchedEvent for each EventData the EventManager hands over. The
 * ClickstreamConfig is taken once from the shared instance at construction, and every event gets
 * the same BatchedEventConfig. A force-process flag set on that config therefore applies to every
 * batch this factory creates.
 */
package com.amazon.avod.clickstream.logger.event;

import com.amazon.avod.clickstream.config.ClickstreamConfig;
import com.amazon.avod.events.Event;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventConfig;
import com.amazon.avod.events.batch.BatchedEventPolicy;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * Used by the EventManager to create {@link ClickstreamBatchedEvent} instances.
 */
public class ClickstreamBatchedEventFactory implements EventModelFactory {

    private final ClickstreamConfig mClickstreamConfig;
    private final BatchedEventConfig mBatchedEventConfig;

    public ClickstreamBatchedEventFactory(@Nonnull final BatchedEventConfig batchedEventConfig) {
        mBatchedEventConfig = Preconditions.checkNotNull(batchedEventConfig, "batchedEventConfig");
        mClickstreamConfig = ClickstreamConfig.getInstance();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Event createEvent(final EventData eventData) {
        // A new policy is made for each event, and the retry limit is read at that moment, so a
        // change to max retries only affects events created afterwards.
        final BatchedEventPolicy policy = new BatchedEventPolicy(EventType.CLSM, mClickstreamConfig.getMaxRetries());
        return new ClickstreamBatchedEvent(eventData, policy, mClickstreamConfig, mBatchedEventConfig);
    }

}
