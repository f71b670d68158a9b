package com.amazon.avod.fsm;

import com.google.common.base.Preconditions;

/**
 * StateBase will always contain an owning state machine. The purpose of this class version of state is that
 * most sub-class actions will have knowledge of the host state machine and may produce a trigger to facilitate
 * a transition away from the current state. If triggers will not be forwarded to the state machine, then
 * {@link com.amazon.avod.fsm.SimpleState} should be used instead.
 *
 * @param <S> The State-wrapped type.
 * @param <T> The Trigger-wrapped type.
 */
public abstract class StateBase<S, T> implements State<S, T> {

    /**
     * Set once in the constructor and never null afterwards.
     */
    private final StateMachine<S, T> mOwingStateMachine;

    /**
     * Constructor which binds a state to a state-machine. The state machine generic parameters S and
     * T should be identical to those declared in this state.
     *
     * @param owningStateMachine The {@link com.amazon.avod.fsm.StateMachine} which owns this State
     */
    public StateBase(final StateMachine<S, T> owningStateMachine) {
        // A null machine throws NullPointerException here.
        this.mOwingStateMachine = Preconditions.checkNotNull(owningStateMachine);
    }

    /**
     * Wrapper around sending a trigger to the owning state machine.
     *
     * @param trigger The {@link com.amazon.avod.fsm.Trigger} to send.
     */
    protected void doTrigger(final Trigger<T> trigger) {
        // How a trigger with no declared transition is handled is decided by the owning machine.
        this.mOwingStateMachine.doTrigger(trigger);
    }

    /** {@inheritDoc} */
    @Override
    public void enter(final Trigger<T> trigger) { }

    /** {@inheritDoc} */
    @Override
    public void exit(final Trigger<T> trigger) { }

    @Override
    public String toString() {
        // getType comes from the subclass, so it must not depend on subclass fields that are still
        // unset during construction if toString can run then.
        return String.format("[State: %s]", this.getType());
    }
}
