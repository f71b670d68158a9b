package com.amazon.avod.media.events;

/**
 * Told when the media event dispatcher has made a new batch of events.
 */
public interface BatchDispatcher {
    void onNewBatchCreated();
}
