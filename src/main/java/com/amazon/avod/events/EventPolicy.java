package com.amazon.avod.events;

import javax.annotation.Nonnull;

/**
 * Decides what becomes of an event after it has been processed (removal, retry ...).
 */
public interface EventPolicy {
    void onResponse(@Nonnull EventResponse response, @Nonnull Event event, @Nonnull EventPersistance persistance);
}
