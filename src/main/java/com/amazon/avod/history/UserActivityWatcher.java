package com.amazon.avod.history;

import com.amazon.avod.cms.LauncherItem;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UserActivityWatcher {

    /**
     * The holder class is initialised on the first getInstance call, so the instance is created
     * lazily and exactly once.
     */
    private static final class SingletonHolder {
        public static final UserActivityWatcher INSTANCE = new UserActivityWatcher();
    }

    /**
     * A set, so adding the same listener twice registers it once.
     */
    private Set<UserActivityListener> mListeners = Collections.synchronizedSet(new HashSet<UserActivityListener>());

    /**
     * Returns the singleton instance of {@link UserActivityWatcher}.
     */
    public static final UserActivityWatcher getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public interface UserActivityListener {

        /**
         * Called when user activity is seen.
         * @param item LauncherItem containing details of the item user interacted with. Not {@code null}.
         */
        public void onItemAdded(@Nonnull LauncherItem item, @Nullable final String userId);
    }

    /**
     * Adds the provided {@link UserActivityListener} to the set of listeners who will be called.
     */
    public void addListener(@Nonnull final UserActivityListener listener) {
        Preconditions.checkNotNull(listener);
        mListeners.add(listener);
    }

    /**
     * Removes the provided {@link UserActivityListener} from the set of listeners who will be called.
     */
    public void removeListener(@Nonnull final UserActivityListener listener) {
        Preconditions.checkNotNull(listener);
        mListeners.remove(listener);
    }

    /**
     * Reports are serialised on this instance. Listeners run on the reporting thread, and one that
     * is added during a report waits for the next one.
     */
    synchronized void reportItemAdded(@Nonnull final LauncherItem launcherItem, @Nullable final String userId) {
        Preconditions.checkNotNull(launcherItem);
        final ImmutableSet<UserActivityListener> listeners;

        // Iterating a synchronized set needs its own lock; copying under that lock avoids
        // concurrent modification by add or remove.
        synchronized (mListeners) {
            // Copy so listeners are notified without holding the set's lock.
            listeners = ImmutableSet.copyOf(mListeners);
        }

        for (final UserActivityListener listener : listeners) {
            listener.onItemAdded(launcherItem, userId);
        }

    }
}
