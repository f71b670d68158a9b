package com.amazon.avod.fsm;

/**
 * A state of a {@link StateMachine}: S is the state type, T the trigger type.
 */
public interface State<S, T> {
    S getType();

    /**
     * Called when the machine enters this state; trigger is the one that caused the transition.
     */
    void enter(Trigger<T> trigger);

    /**
     * Called when the machine leaves this state; trigger is the one that caused the transition.
     */
    void exit(Trigger<T> trigger);
}
