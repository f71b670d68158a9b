/*
 * Forwards each low performance report to every registered listener. onLowPerformance locks the
 * set from the base class and passes the same report object to each member in turn on the caller's
 * thread, returning once all have run.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackPerformanceEventListener;
import com.amazon.avod.playback.PlaybackPerformanceReport;

import java.util.Set;

/**
 * Collection of listeners that act as a single {@link PlaybackPerformanceEventListener}.
 * Calls on registered {@link PlaybackPerformanceEventListener}s are synchronous.
 */
public class PlaybackPerformanceEventListenerSet extends EventListenerSet<PlaybackPerformanceEventListener>
        implements PlaybackPerformanceEventListener {

    @Override
    public void onLowPerformance(final PlaybackPerformanceReport report) {
        final Set<PlaybackPerformanceEventListener> listeners = getListeners();
        synchronized (listeners) {
            for (final PlaybackPerformanceEventListener listener : listeners) {
                listener.onLowPerformance(report);
            }
        }
    }
}
