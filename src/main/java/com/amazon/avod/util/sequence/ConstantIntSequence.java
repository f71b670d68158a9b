package com.amazon.avod.util.sequence;

/**
 * A sequence that always returns the same value.
 */
public class ConstantIntSequence extends AbstractIntSequence {
    public ConstantIntSequence(final int value) {
        super(value, value);
    }

    @Override
    protected int computeNextValue(final int currentValue) {
        return currentValue;
    }
}
