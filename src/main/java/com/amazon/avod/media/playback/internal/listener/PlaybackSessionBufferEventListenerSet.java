/*
 * Turns a group of buffer listeners into one PlaybackSessionBufferEventListener: each buffer
 * callback is forwarded unchanged to every listener in the inherited set, on the caller's thread,
 * while the caller holds that set's lock.
 */
package com.amazon.avod.media.playback.internal.listener;

import com.amazon.avod.media.framework.event.EventListenerSet;
import com.amazon.avod.playback.PlaybackBufferEventType;
import com.amazon.avod.playback.PlaybackEventContext;
import com.amazon.avod.playback.PlaybackSessionBufferEventListener;

import java.util.Set;

import javax.annotation.Nullable;

/**
 * {@link EventListenerSet} implementation of {@link PlaybackSessionBufferEventListener}.
 */
public class PlaybackSessionBufferEventListenerSet extends EventListenerSet<PlaybackSessionBufferEventListener> implements PlaybackSessionBufferEventListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBufferStart(final PlaybackBufferEventType eventType,
            final PlaybackEventContext context,
            @Nullable final String message) {
        final Set<PlaybackSessionBufferEventListener> listeners = this.getListeners();
        // Iterating inside the set's monitor keeps this walk from interleaving with other code
        // that locks the same set; listeners run while the lock is held, so a slow one delays the
        // rest.
        synchronized (listeners) {
            for (final PlaybackSessionBufferEventListener listener : listeners) {
                // No exception is caught here, so a listener that throws stops delivery to the
                // listeners after it. The nullable message is passed on as received.
                listener.onBufferStart(eventType, context, message);
            }
        }
    }

    @Deprecated
    @Override
    public void onBufferProgress(final float progress) {
        final Set<PlaybackSessionBufferEventListener> listeners = this.getListeners();
        synchronized (listeners) {
            for (final PlaybackSessionBufferEventListener listener : listeners) {
                listener.onBufferProgress(progress);
            }
        }
    }

    @Override
    public void onBufferEnd(final PlaybackBufferEventType eventType,
            final PlaybackEventContext context) {
        final Set<PlaybackSessionBufferEventListener> listeners = this.getListeners();
        synchronized (listeners) {
            for (final PlaybackSessionBufferEventListener listener : listeners) {
                listener.onBufferEnd(eventType, context);
            }
        }
    }

}
