/*
 * Immutable pair of an interaction Type and its Source, neither of which may be null. getType is
 * the value the state machine's registered transitions are looked up by. toString renders both as
 * "Trigger:<type> from <source>".
 */
package com.amazon.avod.media.playback.reporting.aloysius.state;

import com.amazon.avod.fsm.Trigger;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter.Source;
import com.amazon.avod.media.playback.reporting.aloysius.AloysiusInteractionReporter.Type;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;

/**
 * A user interaction offered to the {@link InteractionEventStateMachine}: the interaction type and
 * the place it came from.
 */
public class InteractionEventTrigger implements Trigger<Type> {
    private final Type mType;
    private final Source mSource;

    public InteractionEventTrigger(@Nonnull final Type type, @Nonnull final Source source) {
        // Null arguments fail here with a NullPointerException naming the parameter, so neither
        // getter ever returns null.
        mType = Preconditions.checkNotNull(type, "type");
        mSource = Preconditions.checkNotNull(source, "source");
    }

    @Override
    public Type getType() {
        return mType;
    }

    @Nonnull
    public Source getSource() {
        return mSource;
    }

    @Override
    public String toString() {
        return String.format("Trigger:%s from %s", mType, mSource);
    }
}
