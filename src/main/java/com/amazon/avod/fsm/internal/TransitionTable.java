package com.amazon.avod.fsm.internal;

import com.amazon.avod.fsm.State;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Container for all possible {@link com.amazon.avod.fsm.internal.Transition} managed by an individual {@link com.amazon.avod.fsm.StateMachine}.
 * <br/>
 * Any possible transition must be declared before execution. A tuple of from-state and trigger is used to look up the to-state in the table. This
 * implicitly means that multiple triggers may lead to the same state.
 *
 * @param <S> The sub-type of {@link State}
 * @param <T> The sub-type of {@link com.amazon.avod.fsm.Trigger}
 */
public class TransitionTable<S, T> {

    /**
     * Holds one transition per pair of from-state and trigger. The same to-state may be reached
     * from many pairs.
     */
    private final Map<Key, Transition<S, T>> mTransitions;

    /**
     * Construct non-specific transition table.
     */
    public TransitionTable() {
        this.mTransitions = Maps.newHashMap();
    }

    /**
     * Declare a specific transition before machine starts, while keeping type-erasure and hierarchical information.
     *
     * @param fromState State to declare transition from
     * @param toState State to declare transition to
     * @param trigger Trigger that must be used to transition from {@code fromState} to {@code toState}
     */
    public void addTransition(@Nonnull final State<S, T> fromState,
                              @Nonnull final State<S, T> toState,
                              @Nonnull final T trigger) {
        Preconditions.checkNotNull(fromState, "fromState");
        Preconditions.checkNotNull(toState, "toState");
        Preconditions.checkNotNull(trigger, "trigger");

        final Key key = new Key(fromState, trigger);
        // A second transition for the same state and trigger throws IllegalStateException instead
        // of replacing the first, so a lookup always has at most one answer.
        Preconditions.checkState(!mTransitions.containsKey(key), String.format("Transition already exists for %s", key));

        final Transition<S, T> transition = new Transition<S, T>(fromState, toState, trigger);
        mTransitions.put(key, transition);

    }

    /**
     * Lookup a transition, given a source state and trigger.
     *
     * @param fromState State to transition from
     * @param trigger Trigger that must be used to transition out of {@code fromState}
     *
     * @return {@link Transition} representing {@code fromState} and {@code trigger}, null if no applicable transition is found
     */
    public Transition<S, T> getTransition(@Nonnull final State<S, T> fromState,
                                          @Nonnull final T trigger) {
        Preconditions.checkNotNull(fromState, "fromState");
        Preconditions.checkNotNull(trigger, "trigger");

        final Key key = new Key(fromState, trigger);

        // Returns null when nothing was declared for this pair. Only the exact state is matched,
        // not its ancestors.
        return mTransitions.get(key);
    }

    /**
     * Lookup key made of a from-state and a trigger.
     */
    private final class Key {
        private final State<S, T> mState;
        private final T mTrigger;

        public Key(@Nonnull final State<S, T> state, @Nonnull final T trigger) {
            this.mState = state;
            this.mTrigger = trigger;
        }

        @Override
        public int hashCode() {
            // The fields are hashed in a different order than equals compares them, which is
            // harmless because both use the same two fields.
            return Objects.hashCode(mTrigger, mState);
        }

        @Override
        public boolean equals(final Object obj) {
            boolean isEqual = false;

            if (obj == null) {
                isEqual = false;
            } else if (obj == this) {
                isEqual = true;
            } else {
                // Keys are compared by exact runtime class, so only Key instances can be equal.
                if (obj.getClass() != getClass()) {
                    isEqual = false;
                } else {
                    final Key rhs = (Key) obj;
                    // State equality uses the State's own equals, so for SimpleState a lookup
                    // matches only the same instance.
                    isEqual = Objects.equal(this.mState, rhs.mState)
                            && Objects.equal(this.mTrigger, rhs.mTrigger);
                }
            }

            return isEqual;
        }

        @Override
        public String toString() {
            return String.format("[State:%s, Trigger:%s]", this.mState, this.mTrigger);
        }
    }
}
