package com.amazon.avod.fsm;

import com.google.common.base.Preconditions;

/**
 * SimpleState will only ever hold a declared type. If custom on-entrance behavior is required
 * then {@link com.amazon.avod.fsm.StateBase} should be used. SimpleState is useful when declaring
 * state-machine hierarchies which do not take action on state transitions, such as parent/composite
 * states.
 *
 * @param <S> The State-wrapped type.
 * @param <T> The Trigger-wrapped type.
 */
public final class SimpleState<S, T> implements State<S, T> {

    /**
     * equals is not overridden, so two SimpleState objects wrapping the same type are different
     * keys in StateModel and TransitionTable.
     */
    private final S mStateType;

    /**
     * A constructor that will internally wrap non-null, non-absent state types.
     * @param stateType The type to wrap in state.
     */
    public SimpleState(final S stateType) {
        // A null type throws NullPointerException here, so getType never returns null.
        mStateType = Preconditions.checkNotNull(stateType);
    }

    /** {@inheritDoc} */
    @Override
    public S getType() {
        return this.mStateType;
    }

    /** {@inheritDoc} */
    @Override
    public void enter(final Trigger<T> trigger) { }

    /** {@inheritDoc} */
    @Override
    public void exit(final Trigger<T> trigger) { }

    @Override
    public String toString() {
        // Same format as StateBase.toString, so logs do not distinguish the two kinds of state.
        return String.format("[State: %s]", getType());
    }
}
