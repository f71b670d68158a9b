package com.amazon.avod.config;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Class for helping keep track of {@link OnConfigChangeListener}.
 */
public class OnConfigChangeUpdater implements OnConfigChangeListener {
    private final Object mListenerLock = new Object();
    /**
     * The set is backed by a WeakHashMap, so listeners are held weakly. A listener with no other
     * strong reference can drop out without being deregistered. Duplicate registrations collapse
     * to one entry.
     */
    private final Set<OnConfigChangeListener> mOnConfigChangeListeners =
            Collections.newSetFromMap(new WeakHashMap<OnConfigChangeListener, Boolean>());

    /**
     * Adding a listener to receive config change events.
     * @param listener Listener to receive the config change events
     */
    public void registerOnConfigChangeListener(final OnConfigChangeListener listener) {
        if (null == listener) {
            return;
        }

        synchronized (mListenerLock) {
            mOnConfigChangeListeners.add(listener);
        }
    }

    /**
     * Removing a listener to stop receiving config change events.
     * @param listener Listener to remove
     */
    public void deregisterOnConfigChangeListener(final OnConfigChangeListener listener) {
        if (null == listener) {
            return;
        }

        synchronized (mListenerLock) {
            mOnConfigChangeListeners.remove(listener);
        }
    }

    @Override
    public void onConfigChanged() {
        final Set<OnConfigChangeListener> onConfigChangeListeners;
        synchronized (mListenerLock) {
            // Dispatch iterates a snapshot taken under the lock, so callbacks run without holding
            // it. Listeners may register or deregister during dispatch without disturbing the
            // loop.
            onConfigChangeListeners = Sets.newHashSet(mOnConfigChangeListeners);
        }

        for (final OnConfigChangeListener listener : onConfigChangeListeners) {
            listener.onConfigChanged();
        }
    }
}
