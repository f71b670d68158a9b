package com.amazon.avod.fsm;

/**
 * An event fed to a {@link StateMachine}; transitions are registered per trigger type T.
 */
public interface Trigger<T> {
    T getType();
}
