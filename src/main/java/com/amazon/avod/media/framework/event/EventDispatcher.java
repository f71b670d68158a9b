package com.amazon.avod.media.framework.event;

import javax.annotation.Nonnull;

/**
 * Hands posted events to the handlers registered on it (their subscriber methods).
 */
public interface EventDispatcher {
    void postEvent(@Nonnull Object event);

    void registerEventBusHandler(@Nonnull Object handler);

    void unregisterEventBusHandler(@Nonnull Object handler);
}
