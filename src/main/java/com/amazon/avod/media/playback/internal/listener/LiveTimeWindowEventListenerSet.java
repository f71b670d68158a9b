package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.LiveTimeWindowEventListener;

import java.util.Set;

/**
 * Collection of listeners that act as a single {@link LiveTimeWindowEventListener}.
 * Calls on registered {@link LiveTimeWindowEventListener}s are synchronous.
 */
public class LiveTimeWindowEventListenerSet extends EventListenerSet<LiveTimeWindowEventListener>
        implements LiveTimeWindowEventListener {

    @Override
    public void onTimeWindowRestricted(final long dvrWindowOffset) {
        final Set<LiveTimeWindowEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final LiveTimeWindowEventListener listener : listeners) {
                listener.onTimeWindowRestricted(dvrWindowOffset);
            }
        }
    }
}
