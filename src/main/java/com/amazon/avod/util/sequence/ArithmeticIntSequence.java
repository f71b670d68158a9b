package com.amazon.avod.util.sequence;

/**
 * A sequence whose every value is the previous one plus an increment, up to a max: for example start 15, increment
 * 15 gives 15, 30, 45, ...
 */
public class ArithmeticIntSequence extends AbstractIntSequence {
    private final int mIncrement;

    public ArithmeticIntSequence(final int startValue, final int increment, final int maxValue) {
        super(startValue, maxValue);
        mIncrement = increment;
    }

    @Override
    protected int computeNextValue(final int currentValue) {
        return Math.addExact(currentValue, mIncrement);
    }
}
