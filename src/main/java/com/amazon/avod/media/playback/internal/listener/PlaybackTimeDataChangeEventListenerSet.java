package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackTimeDataEventListener;

import java.util.Set;

/**
 * Collection of listeners that act as a single {@link PlaybackTimeDataEventListener}.
 * Calls on registered {@link PlaybackTimeDataEventListener}s are synchronous.
 */
public class PlaybackTimeDataChangeEventListenerSet extends EventListenerSet<PlaybackTimeDataEventListener>
        implements PlaybackTimeDataEventListener {

    @Override
    public void onTimeDataChange(final long timeData) {
        final Set<PlaybackTimeDataEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackTimeDataEventListener listener : listeners) {
                listener.onTimeDataChange(timeData);
            }
        }
    }
}
