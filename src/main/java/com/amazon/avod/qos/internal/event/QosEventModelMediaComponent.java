/*
 * Makes the event manager build QoS events: types QOS, QOS_BATCHED and QOS_IMMEDIATE are each
 * mapped to their own factory. The injected no-argument constructor uses the manager singleton and
 * new factories. The other constructor takes these objects directly. Nothing is registered until
 * initialize runs.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.EventManager;
import com.amazon.avod.events.EventType;
import com.amazon.avod.media.framework.MediaComponent;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QosEventModelMediaComponent implements MediaComponent {
    private final EventManager mEventManager;
    private final QOSBatchedEventModelFactory mBatchedFactory;
    private final QOSImmediateEventModelFactory mImmediateFactory;
    private final QOSEventModelFactory mModelFactory;

    @Inject
    public QosEventModelMediaComponent() {
        // Building the batched factory here reads the retry count from configuration at this
        // point.
        this(EventManager.getInstance(), new QOSBatchedEventModelFactory(), new QOSImmediateEventModelFactory(),
                new QOSEventModelFactory());
    }

    public QosEventModelMediaComponent(final EventManager eventManager, final QOSBatchedEventModelFactory batchedModelFactory,
                                       final QOSImmediateEventModelFactory immediateModelFactory, final QOSEventModelFactory modelFactory) {
        mEventManager = eventManager;
        mBatchedFactory = batchedModelFactory;
        mImmediateFactory = immediateModelFactory;
        mModelFactory = modelFactory;
    }

    @Override
    public void initialize() {
        // Each call maps one event type to the factory the manager uses to create its events.
        mEventManager.registerEventType(EventType.QOS, mModelFactory);
        mEventManager.registerEventType(EventType.QOS_BATCHED, mBatchedFactory);
        mEventManager.registerEventType(EventType.QOS_IMMEDIATE, mImmediateFactory);
    }
}
