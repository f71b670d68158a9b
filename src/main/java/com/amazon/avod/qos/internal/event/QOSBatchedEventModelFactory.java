/*
 * Builds QOSBatchedEvent objects from stored event data. Every event it creates shares one policy,
 * one helper and the config singleton, all created with the factory. The retry count is read once,
 * when the factory is constructed, so a later configuration change does not reach this policy.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventType;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.events.batch.BatchedEventPolicy;
import com.amazon.avod.qos.internal.QOSEventConfig;

/**
 * Creates batched qos events.
 */
public class QOSBatchedEventModelFactory implements EventModelFactory {

    /** Global-config for qos-module. */
    private final QOSEventConfig mEventConfig = QOSEventConfig.INSTANCE;
    /** Batched policy using the configured retry count. */
    private final BatchedEventPolicy mEventPolicy =
            new BatchedEventPolicy(EventType.QOS, mEventConfig.getMaxRetries());
    /** Helper for batched qos events. */
    private final BatchedEventHelper mBatchedEventHelper = new BatchedEventHelper(mEventConfig);

    @Override
    public QOSBatchedEvent createEvent(final EventData eventData) {
        // Each call returns a new event, but all events share the same policy and helper objects.
        return new QOSBatchedEvent(eventData, mEventPolicy, mBatchedEventHelper, mEventConfig);
    }
}
