/*
 * Holds an immutable report passed to performance listeners. Its severity comes from the nested
 * enum, and each enum constant carries a fixed description sentence.
 */
package com.amazon.avod.playback;

import com.amazon.avod.media.TimeSpan;
import com.google.common.base.Preconditions;
import javax.annotation.Nonnull;

/**
 * A report of poor playback performance: when it was seen, how severe it is, and why.
 */
public class PlaybackPerformanceReport {
    /**
     * The time the issue was seen, as a TimeSpan.
     */
    @Nonnull private final TimeSpan mTimeStamp;
    @Nonnull private final PlaybackPerformanceSeverity mSeverity;
    @Nonnull private final String mReason;
    @Nonnull private final String mDetails;

    /**
     * Throws NullPointerException naming the first null argument; nothing else is checked, so an
     * empty reason or details string is accepted.
     */
    public PlaybackPerformanceReport(@Nonnull final TimeSpan timeStamp, @Nonnull final PlaybackPerformanceSeverity severity, @Nonnull final String reason, @Nonnull final String details) {
        mTimeStamp = Preconditions.checkNotNull(timeStamp, "timeStamp");
        mSeverity = Preconditions.checkNotNull(severity, "severity");
        mReason = Preconditions.checkNotNull(reason, "reason");
        mDetails = Preconditions.checkNotNull(details, "details");
    }

    @Nonnull
    public TimeSpan getTimeStamp() {
        return mTimeStamp;
    }

    @Nonnull
    public PlaybackPerformanceSeverity getSeverity() {
        return mSeverity;
    }

    @Nonnull
    public String getReason() {
        return mReason;
    }

    @Nonnull
    public String getDetails() {
        return mDetails;
    }

    public enum PlaybackPerformanceSeverity {
        /**
         * NONE is a member too, so a report may carry a severity stating there is no issue.
         */
        NONE("No performance issue."),
        MINOR("Minor performance issue."),
        MAJOR("Major performance issue."),
        CRITICAL("Critical performance issue.");

        /**
         * Fixed per constant at declaration; the constructor does not check it, but every declared
         * text is a non-null literal.
         */
        private final String mDescription;

        PlaybackPerformanceSeverity(@Nonnull final String description) {
            mDescription = description;
        }

        /**
         * @return the sentence a performance report about this severity starts with.
         */
        @Nonnull
        public String getDescription() {
            return mDescription;
        }
    }
}
