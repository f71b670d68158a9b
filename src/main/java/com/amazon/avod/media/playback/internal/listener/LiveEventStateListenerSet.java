package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.LiveEventStateListener;

import java.util.Set;

/**
 * Collection of listeners that act as a single {@link LiveEventStateListener}.
 * Calls on registered {@link LiveEventStateListener}s are synchronous.
 */
public class LiveEventStateListenerSet extends EventListenerSet<LiveEventStateListener>
        implements LiveEventStateListener {

    @Override
    public void onEventEnd() {
        final Set<LiveEventStateListener> listeners = getListeners();
        synchronized (listeners) {
            for (final LiveEventStateListener listener : listeners) {
                listener.onEventEnd();
            }
        }
    }
}
