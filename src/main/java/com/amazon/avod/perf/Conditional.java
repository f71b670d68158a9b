/*
 * Builds composable predicates over the marker and extra most recently stored in Profiler's static
 * fields, and reports each check as one of the four Result values. The leaf conditions (is,
 * isExcept, notRunning) are stateless; and/or combine children in a single pass; Sequence and
 * Reset keep per-instance progress, so one instance should not be shared between unrelated
 * metrics. Callers are expected to call evaluate once per marker event and reset after a metric
 * has been reported.
 */
package com.amazon.avod.perf;

/**
 * A {@link Conditional} represents a transition to take place within a
 * state machine.
 *
 */
public abstract class Conditional {

    /**
     * The varargs array is kept as given, not copied, and must hold at least one item, since
     * evaluate reads index zero unconditionally.
     */
    public static final Conditional sequence(final Conditional... items) {
        return new Sequence(items);
    }

    public static final Conditional reset(final Conditional trigger, final Conditional resetOn) {
        return new Reset(trigger, resetOn);
    }

    public static final Conditional is(final Marker marker) {
        return new Conditional() {
            @Override
            public final Result evaluate() {
                // Markers are compared by identity, so a different Marker object with the same
                // name never matches.
                return Profiler.mCurrentMarker == marker
                        ? Result.FINISHED
                        : Result.PENDING;
            }

            @Override
            void reset() {

            }
        };
    }

    public static final Conditional is(final Marker marker, final Extra extra) {
        return new Conditional() {
            @Override
            public final Result evaluate() {
                return Profiler.mCurrentMarker == marker && Profiler.mCurrentExtra == extra
                        ? Result.FINISHED
                        : Result.PENDING;
            }

            @Override
            void reset() {

            }
        };
    }

    public static final Conditional isExcept(final Marker marker, final Extra extra) {
        return new Conditional() {
            @Override
            public final Result evaluate() {
                // Also matches when extra is non-null and no extra was given with the current
                // marker, because null differs from extra by identity.
                return Profiler.mCurrentMarker == marker && Profiler.mCurrentExtra != extra
                        ? Result.FINISHED
                        : Result.PENDING;
            }

            @Override
            void reset() {

            }
        };
    }

    public static final Conditional and(final Conditional... conditionals) {
        return new Conditional() {
            @Override
            public final Result evaluate() {
                // Children are checked in order and the first one that is not FINISHED stops the
                // loop, so later children are not evaluated; a PENDING child yields FAILED, and an
                // empty list yields FINISHED.
                for (Conditional conditional : conditionals) {
                    if (conditional.evaluate() != Result.FINISHED) {
                        return Result.FAILED;
                    }
                }
                return Result.FINISHED;
            }

            @Override
            void reset() {

            }
        };
    }

    public static final Conditional or(final Conditional... conditionals) {
        return new Conditional() {
            @Override
            public final Result evaluate() {
                // An empty list yields FAILED; evaluation stops at the first FINISHED child.
                for (Conditional conditional : conditionals) {
                    if (conditional.evaluate() == Result.FINISHED) {
                        return Result.FINISHED;
                    }
                }
                return Result.FAILED;
            }

            @Override
            void reset() {

            }
        };
    }

    /**
     * Evaluate whether the metric is not already running
     * @param metric to check if running
     * @return Result.FINISHED if timer is not running. Any other result implies still running.
     */
    public static final Conditional notRunning(final TimerMetric metric) {
        return new Conditional() {
            @Override
            public final Result evaluate() {
                // A negative start time is read as "not started"; zero or any positive value
                // counts as running.
                return metric.getStartTimeMillis() < 0 ? Result.FINISHED : Result.FAILED;
            }
            @Override
            void reset() {}
        };
    }

    abstract Result evaluate();
    abstract void reset();

    private static final class Sequence extends Conditional {
        private final Conditional[] mConditionals;
        /**
         * Index of the child awaiting its next evaluation; it only moves forward on FINISHED and
         * returns to zero on FAILED or reset.
         */
        private int mConditionalPos;

        private Sequence(final Conditional[] conditionals) {
            mConditionalPos = 0;
            mConditionals = conditionals;
        }

        @Override
        final Result evaluate() {
            final Conditional cur = mConditionals[mConditionalPos];
            final Result result = cur.evaluate();
            // Example with sequence(is(a), is(b)): triggering a finishes child 0 and moves the
            // index to 1, returning START; triggering some other marker leaves child 1 PENDING;
            // triggering b moves the index to 2, equal to the length, returning FINISHED. A
            // one-item sequence returns START rather than FINISHED because the index-one check
            // comes first.
            switch (result) {
                case FINISHED:
                    mConditionalPos++;
                    if(mConditionalPos == 1) {
                        return Result.START;
                    } else if (mConditionals.length == mConditionalPos) {
                        return Result.FINISHED;
                    }
                    return Result.PENDING;
                case FAILED:
                    mConditionalPos = 0;
                    return Result.FAILED;
                default:
                    // A non-finished child at index zero means the sequence has not begun, so it
                    // reports FAILED; past zero, progress is kept.
                    if(mConditionalPos == 0) {
                        return Result.FAILED;
                    }
                    return Result.PENDING;
            }
        }

        @Override
        final void reset() {
            for (Conditional conditional : mConditionals) {
                conditional.reset();
            }
            mConditionalPos = 0;
        }
    }

    private static final class Reset extends Conditional {
        private final Conditional mConditional;
        private final Conditional mResetConditional;
        /**
         * Starting at FAILED means the reset condition is not consulted until the wrapped
         * conditional has returned something other than FAILED.
         */
        private Result mLastResult = Result.FAILED;

        private Reset(final Conditional conditional, final Conditional resetConditional) {
            mConditional = conditional;
            mResetConditional = resetConditional;
        }

        @Override
        final Result evaluate() {
            if (mLastResult != Result.FAILED) {
                final Result result = mResetConditional.evaluate();
                // Both conditionals are reset before the wrapped one is evaluated, so this same
                // call starts it over from its first step.
                if (result == Result.FINISHED) {
                    mConditional.reset();
                    mResetConditional.reset();
                }
            }

            mLastResult = mConditional.evaluate();
            return mLastResult;
        }

        /**
         * mLastResult is left unchanged here, so the reset condition is still checked on the next
         * evaluate if the last result was not FAILED.
         */
        @Override
        final void reset() {
            mConditional.reset();
            mResetConditional.reset();
        }
    }

    enum Result {
        START,
        PENDING,
        FINISHED,
        FAILED
    }
}
