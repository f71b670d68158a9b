/*
 * Parses VAST clock strings into a millisecond count and formats it back. Instances are immutable,
 * so one shared zero span can serve every caller.
 */
package com.amazon.avod.ads.parser.vast;

import com.google.common.base.Preconditions;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

/**
 * A span of time as written in VAST and VMAP documents (HH:MM:SS or HH:MM:SS.mmm), kept in milliseconds.
 */
public class VastTimeSpan {
    private static final VastTimeSpan ZERO = new VastTimeSpan(0);

    private final long mTotalMilliseconds;

    private VastTimeSpan(final long totalMilliseconds) {
        mTotalMilliseconds = totalMilliseconds;
    }

    @Nonnull
    public static VastTimeSpan getZeroTimeSpan() {
        return ZERO;
    }

    @Nonnull
    public static VastTimeSpan buildVastTimeSpanFromMilliSeconds(final long milliseconds) {
        return new VastTimeSpan(milliseconds);
    }

    /**
     * Parses HH:MM:SS or HH:MM:SS.mmm. A malformed value throws IllegalArgumentException.
     */
    @Nonnull
    public static VastTimeSpan parseXmlTime(@Nonnull final String xmlTime) {
        Preconditions.checkNotNull(xmlTime, "xmlTime");
        // Splitting on colons must give exactly three parts; "01:02" and "1:2:3:4" both fail the
        // check below.
        final String[] parts = xmlTime.trim().split(":");
        Preconditions.checkArgument(parts.length == 3, "Not a VAST time: %s", xmlTime);
        try {
            final long hours = Long.parseLong(parts[0]);
            final long minutes = Long.parseLong(parts[1]);
            // Seconds may carry a fraction: "01:02:03.500" gives 3600000 + 120000 + 3500 = 3723500
            // ms. Minutes and seconds are not range-checked, so "00:90:00" gives 5400000.
            final long millis = Math.round(Double.parseDouble(parts[2]) * 1000);
            return new VastTimeSpan(TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + millis);
        } catch (final NumberFormatException e) {
            throw new IllegalArgumentException("Not a VAST time: " + xmlTime, e);
        }
    }

    public long getTotalMilliseconds() {
        return mTotalMilliseconds;
    }

    @Override
    public String toString() {
        // Reverses the parse: 3723500 prints as 01:02:03.500 and 5400000 as 01:30:00.000, so the
        // output is normalised even when the input was not.
        return String.format("%02d:%02d:%02d.%03d", mTotalMilliseconds / 3600000, (mTotalMilliseconds / 60000) % 60,
                (mTotalMilliseconds / 1000) % 60, mTotalMilliseconds % 1000);
    }
}
