/*
 * Shares one config and one policy across every event it creates.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.DefaultEventPolicy;
import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventModelFactory;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.qos.internal.QOSEventConfig;

/**
 * Creates the QoS events that are sent at once ({@link QOSImmediateEvent}).
 */
public class QOSImmediateEventModelFactory implements EventModelFactory {
    private final QOSEventConfig mEventConfig = QOSEventConfig.INSTANCE;
    /**
     * Relies on the field above being set first, because initializers run in source order. The
     * retry count is read once, when the factory is built.
     */
    private final EventPolicy mEventPolicy = new DefaultEventPolicy(mEventConfig.getMaxRetries());

    @Override
    public QOSImmediateEvent createEvent(final EventData eventData) {
        return new QOSImmediateEvent(eventData, mEventPolicy, mEventConfig);
    }
}
