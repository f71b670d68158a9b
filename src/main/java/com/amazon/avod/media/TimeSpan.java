/*
 * Holds a span of time as a signed count of nanoseconds and converts it to and from other units,
 * tick counts at a time scale, stopwatch readings and wall-clock time. Static factories build
 * spans from each unit, static helpers add, subtract and pick the smaller or larger span, and
 * instance methods compare spans and convert them back. The nanosecond field is final, so a span
 * keeps its value once built, and equal values behave the same as keys.
 */
package com.amazon.avod.media;

import com.google.common.base.Stopwatch;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * An immutable span of time, held in nanoseconds.
 */
public class TimeSpan implements Comparable<TimeSpan> {
    public static final TimeSpan ZERO = new TimeSpan(0);
    public static final TimeSpan MAX_VALUE = new TimeSpan(Long.MAX_VALUE);

    private static final long NANOS_PER_SECOND = TimeUnit.SECONDS.toNanos(1);

    private final long mNanoseconds;

    public TimeSpan(long nanoseconds) {
        mNanoseconds = nanoseconds;
    }

    /**
     * @param stopwatch its elapsed time becomes the span
     */
    public TimeSpan(@Nonnull Stopwatch stopwatch) {
        this(stopwatch.elapsed(TimeUnit.NANOSECONDS));
    }

    /**
     * @param ticks a count of ticks
     * @param timeScale ticks per second
     */
    public TimeSpan(long ticks, long timeScale) {
        this(nanosecondsFromTimeScale(ticks, timeScale));
    }

    public static long nanosecondsFromTimeScale(long ticks, long timeScale) {
        // At one billion ticks per second the ticks already count nanoseconds, so they pass
        // through unchanged.
        if (timeScale == NANOS_PER_SECOND) {
            return ticks;
        }
        // Whole seconds and the remainder are scaled apart so that large tick counts are not
        // multiplied by one billion at once. For example, 270000 ticks at 90000 per second give 3
        // seconds and remainder 0, which is 3000000000 ns, while 45000 ticks give 0 seconds plus
        // 45000*1000000000/90000, which is 500000000 ns. A time scale of zero throws
        // ArithmeticException.
        long seconds = ticks / timeScale;
        long remainder = ticks % timeScale;
        return seconds * NANOS_PER_SECOND + (remainder * NANOS_PER_SECOND) / timeScale;
    }

    public static TimeSpan fromMicroseconds(long microseconds) {
        return new TimeSpan(TimeUnit.MICROSECONDS.toNanos(microseconds));
    }

    public static TimeSpan fromMilliseconds(long milliseconds) {
        return new TimeSpan(TimeUnit.MILLISECONDS.toNanos(milliseconds));
    }

    public static TimeSpan fromMilliseconds(double milliseconds) {
        // The cast truncates toward zero, so 1.5000007 ms becomes 1500000 ns.
        return new TimeSpan((long) (milliseconds * TimeUnit.MILLISECONDS.toNanos(1)));
    }

    public static TimeSpan fromSeconds(double seconds) {
        // Fractions below a nanosecond are dropped by the cast, so 0.0000000015 s becomes 1 ns.
        return new TimeSpan((long) (seconds * NANOS_PER_SECOND));
    }

    public static TimeSpan fromMinutes(long minutes) {
        return new TimeSpan(TimeUnit.MINUTES.toNanos(minutes));
    }

    public static TimeSpan fromHours(long hours) {
        return new TimeSpan(TimeUnit.HOURS.toNanos(hours));
    }

    /** The wall clock time since the epoch. */
    public static TimeSpan now() {
        // Precision is only milliseconds, because the span is read from currentTimeMillis.
        return fromMilliseconds(System.currentTimeMillis());
    }

    public static TimeSpan add(@Nonnull TimeSpan a, @Nonnull TimeSpan b) {
        return new TimeSpan(a.mNanoseconds + b.mNanoseconds);
    }

    public static TimeSpan difference(@Nonnull TimeSpan a, @Nonnull TimeSpan b) {
        // The result is negative when b is longer than a.
        return new TimeSpan(a.mNanoseconds - b.mNanoseconds);
    }

    public static TimeSpan min(@Nonnull TimeSpan a, @Nonnull TimeSpan b) {
        // On a tie the first argument is returned.
        return a.mNanoseconds <= b.mNanoseconds ? a : b;
    }

    public static TimeSpan max(@Nonnull TimeSpan a, @Nonnull TimeSpan b) {
        // On a tie the first argument is returned.
        return a.mNanoseconds >= b.mNanoseconds ? a : b;
    }

    public long getValue() {
        return mNanoseconds;
    }

    /**
     * Returns the same value as getValue.
     */
    public long getTotalNanoSeconds() {
        return mNanoseconds;
    }

    public long getTotalMicroseconds() {
        return TimeUnit.NANOSECONDS.toMicros(mNanoseconds);
    }

    public long getTotalMilliseconds() {
        return TimeUnit.NANOSECONDS.toMillis(mNanoseconds);
    }

    public int getTotalMinutes() {
        // The minutes are truncated and then narrowed to int.
        return (int) TimeUnit.NANOSECONDS.toMinutes(mNanoseconds);
    }

    public double getTotalSeconds() {
        // Keeps the fraction, so 1500000000 ns gives 1.5.
        return mNanoseconds / (double) NANOS_PER_SECOND;
    }

    public boolean isZero() {
        return mNanoseconds == 0;
    }

    public boolean lessThan(@Nonnull TimeSpan other) {
        return mNanoseconds < other.mNanoseconds;
    }

    public boolean lessThanEquals(@Nonnull TimeSpan other) {
        return mNanoseconds <= other.mNanoseconds;
    }

    public boolean greaterThan(@Nonnull TimeSpan other) {
        return mNanoseconds > other.mNanoseconds;
    }

    public boolean greaterThanEquals(@Nonnull TimeSpan other) {
        return mNanoseconds >= other.mNanoseconds;
    }

    @Override
    public int compareTo(@Nonnull TimeSpan other) {
        return Long.compare(mNanoseconds, other.mNanoseconds);
    }

    @Override
    public boolean equals(Object o) {
        // Only the nanosecond count is compared, which matches compareTo and hashCode.
        return o instanceof TimeSpan && ((TimeSpan) o).mNanoseconds == mNanoseconds;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(mNanoseconds);
    }

    @Override
    public String toString() {
        // Seconds are shown with three decimals, so 1500000000 ns prints as "1.500s". The US
        // locale keeps a dot as the decimal mark.
        return String.format(java.util.Locale.US, "%.3fs", getTotalSeconds());
    }

    /**
     * @param unit the unit to show the span in
     * @return the whole count of that unit in the span, with the unit's name, e.g. "30 seconds"
     */
    @Nonnull
    public String toString(@Nonnull TimeUnit unit) {
        // convert truncates, so a span of 90 seconds shown in MINUTES prints "1 minutes".
        return unit.convert(mNanoseconds, TimeUnit.NANOSECONDS) + " " + unit.name().toLowerCase(java.util.Locale.US);
    }
}
