package com.amazon.avod.util;

import com.google.common.base.Preconditions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * A named event that occurs once every trigger bound to it (through an {@link EventTracker}) has
 * happened and every event it must follow has occurred; then its {@link EventObserver}s are told.
 * It occurs at most once until it is reset.
 */
public class Event {

    /**
     * Told when an {@link Event} occurs.
     */
    public interface EventObserver {
        void onEvent();
    }

    private final String mName;
    private final List<EventObserver> mObservers = new CopyOnWriteArrayList<>();
    /** Events that must occur before this one. */
    private final Set<Event> mPrerequisites = new HashSet<>();
    /** Events that must wait for this one. */
    private final Event[] mFollowingEvents;
    private final Set<String> mBoundTriggers = new HashSet<>();
    private final Set<String> mHappenedTriggers = new HashSet<>();
    private boolean mHasOccurred = false;

    /**
     * @param name the event's name
     * @param followingEvents events that can only occur after this one
     */
    public Event(@Nonnull final String name, @Nonnull final Event... followingEvents) {
        mName = Preconditions.checkNotNull(name, "name");
        mFollowingEvents = Preconditions.checkNotNull(followingEvents, "followingEvents");
        for (final Event following : followingEvents) {
            following.mPrerequisites.add(this);
        }
    }

    public void addObserver(@Nonnull final EventObserver observer) {
        mObservers.add(Preconditions.checkNotNull(observer, "observer"));
    }

    public void removeObserver(@Nonnull final EventObserver observer) {
        mObservers.remove(observer);
    }

    synchronized boolean hasOccurred() {
        return mHasOccurred;
    }

    synchronized void bindTrigger(@Nonnull final String triggerName) {
        mBoundTriggers.add(triggerName);
    }

    void onTrigger(@Nonnull final String triggerName) {
        synchronized (this) {
            mHappenedTriggers.add(triggerName);
        }
        occurIfReady();
    }

    synchronized void reset() {
        mHappenedTriggers.clear();
        mHasOccurred = false;
    }

    private void occurIfReady() {
        synchronized (this) {
            if (mHasOccurred || mBoundTriggers.isEmpty() || !mHappenedTriggers.containsAll(mBoundTriggers)) {
                return;
            }
            for (final Event prerequisite : mPrerequisites) {
                if (!prerequisite.hasOccurred()) {
                    return;
                }
            }
            mHasOccurred = true;
        }
        DLog.devf("Event %s occurred", mName);
        for (final EventObserver observer : mObservers) {
            observer.onEvent();
        }
        // a following event may have been waiting only for this one
        for (final Event following : mFollowingEvents) {
            following.occurIfReady();
        }
    }

    @Override
    public String toString() {
        return mName;
    }
}
