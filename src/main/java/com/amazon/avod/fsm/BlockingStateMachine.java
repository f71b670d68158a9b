package com.amazon.avod.fsm;

import javax.annotation.Nonnull;

/**
 * A {@link StateMachine} that may be triggered from several threads: a caller of
 * {@link #doTrigger(Trigger)} blocks until any transition running on another thread has completed,
 * and returns once its own trigger (and those raised while handling it) has been handled.
 */
public abstract class BlockingStateMachine<S, T> extends StateMachine<S, T> {
    private final Object mLock = new Object();

    protected BlockingStateMachine(@Nonnull final String name) {
        super(name);
    }

    protected BlockingStateMachine() {
        super();
    }

    @Override
    protected void start(@Nonnull final State<S, T> initialState) {
        synchronized (mLock) {
            super.start(initialState);
        }
    }

    @Override
    public boolean doTrigger(@Nonnull final Trigger<T> trigger) {
        synchronized (mLock) {
            return super.doTrigger(trigger);
        }
    }

    @Override
    public void shutdown() {
        synchronized (mLock) {
            super.shutdown();
        }
    }
}
