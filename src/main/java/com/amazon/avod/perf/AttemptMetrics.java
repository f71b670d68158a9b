package com.amazon.avod.perf;

import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.annotation.Nonnull;

/**
 * Helper class for providing Metrics information about attempts to perform a task
 * in the application, such as downloads or playbacks.
 *
 */
public class AttemptMetrics {

    /**
     * Pre-built extras for the first few attempt numbers.
     */
    private static final ImmutableMap<Integer, AttemptMetrics.ExtraWithAttempt> TRY_EXTRAS = ImmutableMap.of(
            1, ExtraWithAttempt.create(1),
            2, ExtraWithAttempt.create(2),
            3, ExtraWithAttempt.create(3)
    );

    /**
     * Get AttemptMetricsInfo for a given attempt number.
     *
     * @param attemptNum A positive attempt number
     * @return {@link ExtraWithAttempt}, never null
     */
    @Nonnull
    public static Extra provideAttemptExtra(final int attemptNum) {
        // Zero and negative numbers are rejected before the lookup.
        Preconditions2.checkPositive(attemptNum, "attemptNum");

        // Attempts 1 to 3 return the same shared instance on every call. Higher numbers build a
        // new instance each time, so identity differs between calls; for example, attempt 4 gives
        // a fresh "Attempt-4".
        final AttemptMetrics.ExtraWithAttempt extraWithAttempt = TRY_EXTRAS.get(attemptNum);
        return extraWithAttempt == null ? ExtraWithAttempt.create(attemptNum) : extraWithAttempt;
    }

    /**
     * {@link Extra} used for tracking attempt data along with set counts
     */
    public static class ExtraWithAttempt extends Extra {
        /**
         * The number is formatted into the name; for example, 2 gives "Attempt-2".
         */
        static final String ATTEMPT_METRIC_FORMAT = "Attempt-%s";
        private final String mAttempt;
        private final int mAttemptNumber;

        @Nonnull
        public static ExtraWithAttempt create(final int attemptNum) {
            Preconditions2.checkPositive(attemptNum, "attemptNum");

            final String attempt = String.format(ATTEMPT_METRIC_FORMAT, attemptNum);
            return new ExtraWithAttempt(attempt, attemptNum);
        }

        /**
         * The same string is both the Extra name and the attempt string. Package-private, so
         * outside callers go through create().
         */
        ExtraWithAttempt(@Nonnull final String name, final int attemptNumber) {
            super(name);
            this.mAttempt = Preconditions.checkNotNull(name, "name");
            this.mAttemptNumber = Preconditions2.checkPositive(attemptNumber, "attemptNum");
        }

        /**
         * @return An Attempt metric name
         */
        @Nonnull
        public String getAttemptString() {
            return mAttempt;
        }

        /**
         * @return The corresponding attempt number
         * @see #getAttemptString()
         */
        public int getAttemptNumber() {
            return mAttemptNumber;
        }
    }
}
