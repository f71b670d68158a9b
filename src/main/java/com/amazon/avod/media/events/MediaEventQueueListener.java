package com.amazon.avod.media.events;

import com.amazon.avod.media.events.MediaEventQueue.PersistentMediaEvent;

import javax.annotation.Nonnull;

/**
 * Told of each event that the media event queue has stored.
 */
public interface MediaEventQueueListener {
    void newEvent(@Nonnull PersistentMediaEvent event);
}
