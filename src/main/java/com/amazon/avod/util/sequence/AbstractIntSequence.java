package com.amazon.avod.util.sequence;

/** Models an int sequence.  Once a sequence reaches its configured max, it will always return 
 * max. */
public abstract class AbstractIntSequence {
    private final int mMaxValue;
    private final int mStartValue;
    private int mCurrentValue;

    /**
     * Initializes a new instance of the {@link AbstractIntSequence} class.
     * 
     * @param startValue value to start the sequence at.
     * @param maxValue max value to return, once the sequence reaches this value, it will not return any higher
     *            values.  Callers must ensure that this value is greater than or equal to startValue.
     */
    public AbstractIntSequence(final int startValue, final int maxValue) {
        // The rule maxValue >= startValue is not checked here.
        mStartValue = startValue;
        mMaxValue = maxValue;
        mCurrentValue = startValue;
    }

    /**
     * Retrieve the max value this sequence will return.  Once the sequence returns this value,
     * it will always return it.
     * @return max value
     */
    public int getMaxValue() {
        return mMaxValue;
    }

    /**
     * Returns next value in sequence without incrementing sequence value.
     * @return the next value in this sequence, without incrementing.
     */
    public synchronized int peekNextValue() {
        // This is the value the next getNextValue call will return.
        return mCurrentValue;
    }

    /**
     * Returns the current value of the sequence and advances it.  If the computed value would exceed
     * the specified Max Value or is not positive, the sequence advances to that Max Value instead.
     * @return the next value in the sequence.
     */
    public synchronized int getNextValue() {
        // The value before advancing is returned, so the first call returns startValue.
        final int valueToReturn = mCurrentValue;
        try {
            int nextValue = computeNextValue(mCurrentValue);

            // A value of zero or below also maps to max, which covers int wrap-around. For
            // example, doubling 1,500,000,000 wraps negative and becomes max.
            if (nextValue > mMaxValue || nextValue <= 0) {
                nextValue = mMaxValue;
            }

            mCurrentValue = nextValue;
        } catch (ArithmeticException e) {
            // An ArithmeticException from computeNextValue, such as from Math.multiplyExact, pins
            // the sequence at max.
            mCurrentValue = mMaxValue;
        }

        return valueToReturn;
    }
    
    /**
     * Resets current value of sequence to starting value.
     */
    public synchronized void reset() {
        // The start value is restored as given, with no clamping to max.
        mCurrentValue = mStartValue;
    }

    /**
     * If deriving classes throw an {@link ArithmeticException}, then this method will 
     * set {@link #mCurrentValue} to {@link #mMaxValue}.
     */
    protected abstract int computeNextValue(int currentValue);
}
