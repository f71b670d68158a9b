package com.amazon.avod.util.sequence;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Runs the given sequences one after the other: each is used until it returns its max, then the next one takes
 * over. The last one keeps going (and stays at its max).
 */
public class CompositeIntSequence extends AbstractIntSequence {
    private final List<AbstractIntSequence> mSequences;
    private int mIndex = 0;

    public CompositeIntSequence(@Nonnull final List<AbstractIntSequence> sequences) {
        super(first(sequences).peekNextValue(), sequences.get(sequences.size() - 1).getMaxValue());
        mSequences = ImmutableList.copyOf(sequences);
    }

    private static AbstractIntSequence first(final List<AbstractIntSequence> sequences) {
        Preconditions.checkArgument(!Preconditions.checkNotNull(sequences, "sequences").isEmpty(), "no sequences");
        return sequences.get(0);
    }

    @Override
    public synchronized int peekNextValue() {
        return mSequences.get(mIndex).peekNextValue();
    }

    @Override
    public synchronized int getNextValue() {
        final AbstractIntSequence current = mSequences.get(mIndex);
        final int value = current.getNextValue();
        if (value == current.getMaxValue() && mIndex < mSequences.size() - 1) {
            mIndex++;
        }
        return value;
    }

    @Override
    public synchronized void reset() {
        for (final AbstractIntSequence sequence : mSequences) {
            sequence.reset();
        }
        mIndex = 0;
    }

    /**
     * The value after {@code currentValue} is the one the sequence in use gives next.
     */
    @Override
    protected int computeNextValue(final int currentValue) {
        return mSequences.get(mIndex).peekNextValue();
    }
}
