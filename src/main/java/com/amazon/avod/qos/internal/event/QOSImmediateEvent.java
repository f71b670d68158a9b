/*
 * Builds the request params straight from its own stored body. There is one param per top-level
 * JSON key, nested values are sent as JSON text, and the map is empty when the body is missing or
 * not a JSON object.
 */
package com.amazon.avod.qos.internal.event;

import com.amazon.avod.events.EventData;
import com.amazon.avod.events.EventPersistance;
import com.amazon.avod.events.EventPolicy;
import com.amazon.avod.qos.internal.QOSEventConfig;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A QoS event that is sent by itself, as soon as it is processed.
 */
public class QOSImmediateEvent extends QOSBaseEvent {
    public QOSImmediateEvent(@Nonnull final EventData data, @Nonnull final EventPolicy policy,
            @Nonnull final QOSEventConfig eventConfig) {
        super(data, policy, eventConfig);
    }

    @Nonnull
    @Override
    protected Map<String, String> getFormParams(@Nonnull final EventPersistance persistance) {
        return QOSEventBodies.toFormParams(getBody());
    }
}
