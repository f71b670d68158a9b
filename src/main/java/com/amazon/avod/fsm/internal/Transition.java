package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.google.common.base.Preconditions;

/**
 * Transition represents the physical act of transitioning from one state to another, upon receiving a trigger.
 *
 * @param <S> The sub-{@link com.amazon.avod.fsm.State} type
 * @param <T> The sub-{@link com.amazon.avod.fsm.Trigger} type
 */
public class Transition<S, T> {

    private final State<S, T> mFromState;
    private final State<S, T> mToState;
    private final T mTrigger;

    /**
     * Standard constructor with non-null parameters.
     *
     * @param fromState The state to transition from
     * @param toState The state to transition to
     * @param trigger The trigger that activates this transition
     */
    public Transition(final State<S, T> fromState, final State<S, T> toState, final T trigger) {
        // Each argument is checked for null in order, so the first null one throws
        // NullPointerException.
        this.mFromState = Preconditions.checkNotNull(fromState);
        this.mToState = Preconditions.checkNotNull(toState);
        this.mTrigger = Preconditions.checkNotNull(trigger);
    }

    /**
     * The from-state
     * @return {@link com.amazon.avod.fsm.State}
     */
    public State<S, T> getFromState() {
        return this.mFromState;
    }

    /**
     * The to-state
     * @return {@link com.amazon.avod.fsm.State}
     */
    public State<S, T> getToState() {
        return this.mToState;
    }

    /**
     * The trigger that causes this {@link com.amazon.avod.fsm.internal.Transition}
     * @return the trigger type
     */
    public T getTrigger() {
        return this.mTrigger;
    }

    @Override
    public String toString() {
        // Example: "[from:[State: X], to:[State: Y], trigger:T]" when both states use the default
        // state format.
        return String.format("[from:%s, to:%s, trigger:%s]", this.getFromState(), this.getToState(), this.getTrigger());
    }
}
