package com.amazon.avod.util.sequence;

/**
 * A sequence whose every value is the previous one times a factor, up to a max: for example start 15, factor 2,
 * max 300 gives 15, 30, 60, 120, 240, 300, 300, ...
 */
public class ExponentialSequence extends AbstractIntSequence {
    private final int mFactor;

    public ExponentialSequence(final int startValue, final int factor, final int maxValue) {
        super(startValue, maxValue);
        mFactor = factor;
    }

    @Override
    protected int computeNextValue(final int currentValue) {
        return Math.multiplyExact(currentValue, mFactor);
    }
}
