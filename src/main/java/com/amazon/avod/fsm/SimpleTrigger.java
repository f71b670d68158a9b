package com.amazon.avod.fsm;

import com.google.common.base.Preconditions;

/**
 * SimpleTrigger will only ever hold a declared type. If custom trigger-specific behavior is required
 * then multiple instances of this SimpleTrigger may be declared, or a custom sub-class can be (easily)
 * created. SimpleTriggers are useful when the state machine holds a series of ordinal triggers.
 *
 * @param <T> The Trigger-wrapped type.
 */
public final class SimpleTrigger<T> implements Trigger<T> {

    private final T mType;

    /**
     * A constructor that will internally wrap non-null, non-absent trigger types.
     * @param type The type to wrap in trigger.
     */
    public SimpleTrigger(final T type) {
        // A null type throws NullPointerException here, so toString can call mType.toString
        // without a check.
        this.mType = Preconditions.checkNotNull(type);
    }

    /** {@inheritDoc} */
    @Override
    public T getType() {
        return this.mType;
    }

    @Override
    public String toString() {
        // Unlike the state format, this one has no surrounding brackets.
        return String.format("Trigger:%s", mType.toString());
    }
}
