/*
 * Gives every QOSEvent it creates the same policy and batch helper, both built once per factory.
 * The helper reads the shared QOSEventConfig.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.events.batch.BatchedEventHelper;
import com.amazon.avod.qos.internal.QOSEventConfig;

/**
 * Creates the QoS events that join a batch ({@link QOSEvent}).
 */
public class QOSEventModelFactory implements EventModelFactory {
    /**
     * Built with 0 where the immediate factory passes the configured maximum retries.
     */
    private final EventPolicy mEventPolicy = new DefaultEventPolicy(0);
    private final BatchedEventHelper mBatchedEventHelper = new BatchedEventHelper(QOSEventConfig.INSTANCE);

    @Override
    public QOSEvent createEvent(final EventData eventData) {
        return new QOSEvent(eventData, mEventPolicy, mBatchedEventHelper);
    }
}
