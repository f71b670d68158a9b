package com.amazon.avod.events.proxy;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Holds actions back until its condition is met: then runs the held actions in the order they
 * came, and from then on runs each action at once.
 */
class ConditionalRunnableQueue {
    private final List<Runnable> mPending = new ArrayList<>();
    private boolean mIsConditionMet = false;

    void addAction(@Nonnull final Runnable action) {
        synchronized (this) {
            if (!mIsConditionMet) {
                mPending.add(action);
                return;
            }
        }
        action.run();
    }

    void setConditionMet() {
        final List<Runnable> pending;
        synchronized (this) {
            if (mIsConditionMet) {
                return;
            }
            mIsConditionMet = true;
            pending = new ArrayList<>(mPending);
            mPending.clear();
        }
        for (final Runnable action : pending) {
            action.run();
        }
    }
}
