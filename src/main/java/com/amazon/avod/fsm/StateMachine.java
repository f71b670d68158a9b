package com.amazon.avod.fsm;

import com.amazon.avod.fsm.internal.StateModel;
import com.amazon.avod.fsm.internal.Transition;
import com.amazon.avod.fsm.internal.TransitionTable;
import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A hierarchical state machine. States and their transitions are declared with
 * {@link #setupState(State)} / {@link #setupState(State, State)} before {@link #start(State)}.
 * A trigger is looked up on the current state first, then on its ancestors, so a transition
 * registered on a parent applies to all of its children; a trigger with no transition is ignored.
 * A transition exits states from the current one up to (not including) the common ancestor and
 * enters states from below the common ancestor down to the target.
 * <p>
 * A trigger raised from within an enter/exit callback is queued and handled after the current
 * transition has completed.
 */
public abstract class StateMachine<S, T> {
    private final StateModel<S, T> mStateModel = new StateModel<>();
    private final TransitionTable<S, T> mTransitionTable = new TransitionTable<>();
    private final Queue<Trigger<T>> mPendingTriggers = new ArrayDeque<>();
    private final String mName;
    private State<S, T> mCurrentState;
    private boolean mIsTransitioning;
    private boolean mIsShutdown;

    protected StateMachine(@Nonnull final String name) {
        mName = Preconditions.checkNotNull(name, "name");
    }

    /**
     * For machines whose callers give no name (the content restriction machine): named after the class.
     */
    protected StateMachine() {
        mName = getClass().getSimpleName();
    }

    /**
     * Declares a top-level state.
     */
    @Nonnull
    protected StateSetup setupState(@Nonnull final State<S, T> state) {
        mStateModel.addState(Preconditions.checkNotNull(state, "state"));
        return new StateSetup(state);
    }

    /**
     * Declares a state as a child of an already declared parent state.
     */
    @Nonnull
    protected StateSetup setupState(@Nonnull final State<S, T> state, @Nonnull final State<S, T> parentState) {
        mStateModel.addState(parentState, Preconditions.checkNotNull(state, "state"));
        return new StateSetup(state);
    }

    /**
     * Enters the initial state (and its ancestors, outermost first).
     */
    protected void start(@Nonnull final State<S, T> initialState) {
        Preconditions.checkNotNull(initialState, "initialState");
        Preconditions.checkState(mCurrentState == null, "%s already started", mName);
        transition(null, initialState, null);
        Trigger<T> next;
        while (!mIsShutdown && (next = mPendingTriggers.poll()) != null) {
            handleTrigger(next);
        }
    }

    /**
     * Applies the trigger to the current state.
     *
     * @return true when this trigger ran a transition; false when no transition is registered for
     * it, the machine is shut down, or it was queued behind the running transition
     */
    public boolean doTrigger(@Nonnull final Trigger<T> trigger) {
        Preconditions.checkNotNull(trigger, "trigger");
        if (mIsShutdown) {
            return false;
        }
        if (mIsTransitioning) {
            mPendingTriggers.add(trigger);
            return false;
        }
        final boolean transitioned = handleTrigger(trigger);
        Trigger<T> next;
        while (!mIsShutdown && (next = mPendingTriggers.poll()) != null) {
            handleTrigger(next);
        }
        return transitioned;
    }

    /**
     * Stops the machine: queued triggers are dropped and later triggers are ignored.
     */
    public void shutdown() {
        mIsShutdown = true;
        mPendingTriggers.clear();
    }

    @Nullable
    public State<S, T> getCurrentState() {
        return mCurrentState;
    }

    @Nonnull
    public String getName() {
        return mName;
    }

    /**
     * @return whether every trigger and transition is logged
     */
    public boolean doVerboseLogging() {
        return false;
    }

    private boolean handleTrigger(@Nonnull final Trigger<T> trigger) {
        Preconditions.checkState(mCurrentState != null, "%s has not been started", mName);
        Transition<S, T> transition = mTransitionTable.getTransition(mCurrentState, trigger.getType());
        if (transition == null) {
            for (final State<S, T> ancestor : mStateModel.getAncestors(mCurrentState)) {
                transition = mTransitionTable.getTransition(ancestor, trigger.getType());
                if (transition != null) {
                    break;
                }
            }
        }
        if (transition == null) {
            if (doVerboseLogging()) {
                DLog.logf("%s: %s ignored in %s", mName, trigger, mCurrentState);
            }
            return false;
        }
        transition(mCurrentState, transition.getToState(), trigger);
        return true;
    }

    private void transition(@Nullable final State<S, T> from, @Nonnull final State<S, T> to, @Nullable final Trigger<T> trigger) {
        final List<State<S, T>> exits = new ArrayList<>();
        final List<State<S, T>> enters = new ArrayList<>();
        mStateModel.getTransitionPath(from, to, exits, enters);
        if (doVerboseLogging()) {
            DLog.logf("%s: %s moves %s -> %s", mName, trigger, from, to);
        }
        mIsTransitioning = true;
        try {
            for (final State<S, T> state : exits) {
                state.exit(trigger);
            }
            mCurrentState = to;
            for (final State<S, T> state : enters) {
                state.enter(trigger);
            }
        } finally {
            mIsTransitioning = false;
        }
    }

    /**
     * Registers the transitions out of one state.
     */
    public final class StateSetup {
        private final State<S, T> mState;

        StateSetup(@Nonnull final State<S, T> state) {
            mState = state;
        }

        @Nonnull
        public StateSetup registerTransition(@Nonnull final T trigger, @Nonnull final State<S, T> toState) {
            mTransitionTable.addTransition(mState, toState, trigger);
            return this;
        }
    }
}
