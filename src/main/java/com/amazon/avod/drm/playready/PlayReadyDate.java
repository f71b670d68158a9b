package com.amazon.avod.drm.playready;

import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * PlayReadyDate is a class that allows easy conversion between the 64-bit PlayReady date
 * format and more commonly used dates such as internal java or unix dates.
 */
public class PlayReadyDate {

    /**
     * Days between the PlayReady epoch and the Unix epoch. It is added when converting to
     * PlayReady time and subtracted when converting back.
     */
    private static final long PLAYREADY_TO_UNIXTIME_OFFSET_DAYS = 134774L;
    private static final long PLAYREADY_TO_UNIXTIME_OFFSET_MILLIS = TimeUnit.DAYS.toMillis(PLAYREADY_TO_UNIXTIME_OFFSET_DAYS);



    /**
     * Converts a relative time in seconds to an absolute time in seconds for the unixtimescale
     * @param relativeSeconds length of time until an event relative to now, in seconds
     * @return time of an event in unix time, seconds since January 1, 1970
     */
    public static long convertToAbsoluteUnixEraSeconds(final long relativeSeconds) {
        // Truncates the current time to whole seconds. A negative relativeSeconds gives a time in
        // the past.
        long now = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
        return (now + relativeSeconds);
    }

    /**
     * Converts from PlayReady date format (64bit dates) to a Java (Unix) date
     * representation which uses January 1, 1970 as the beginning of time.
     * @param prDate - PlayReady date in 64 bit format (16 hex digits)
     * @return java Date object representing the 64bit playReady date
     */
    public static Date javaDateFromPlayReadyDate(final String prDate) {
        // Must be exactly 16 hex digits, or an IllegalArgumentException is thrown. The first 8
        // hold the low 32 bits and the last 8 the high 32 bits.
        Preconditions.checkArgument(prDate.length() == 16);
        final String beginning32bits = "0x" + prDate.substring(0,8);
        final String end32bits = "0x" + prDate.substring(8,16);
        // Example: "0000000100000002" gives (2 << 32) + 1 ticks of 100 ns.
        final long playReadyDateIn100NanoSeconds = (Long.decode(end32bits) << 32) + Long.decode(beginning32bits);
        // Each millisecond is 10,000 ticks of 100 ns; any sub-millisecond remainder is dropped.
        final long playReadyDateInMilliSeconds = playReadyDateIn100NanoSeconds/10000;
        final long playReadyDateInUnixEraMilliSeconds = playReadyDateInMilliSeconds - PLAYREADY_TO_UNIXTIME_OFFSET_MILLIS;
        return new Date(playReadyDateInUnixEraMilliSeconds);
    }

    /**
     * Converts from Android license framework's date format (32bit dates) to a Java (Unix) date
     * representation which uses January 1, 1970 as the beginning of time.
     * @param androidDate - Android license framework date in 32 bit format (8 hex digits)
     * @return java Date object representing the 32bit playReady date
     */
    public static Date javaDateFromAndroidTimeStamp(final String androidDate) {
        Preconditions.checkArgument(androidDate.length() == 8);
        final String end32bits = "0x" + androidDate;
        // The value counts seconds since the Unix epoch, so it is multiplied by 1000 to get the
        // milliseconds that Date expects.
        long playReadyDateInSeconds = Long.decode(end32bits) * 1000;
        return new Date(playReadyDateInSeconds);
    }

    /**
     * Converts from a Java date object to a 64-bit PlayReady date
     * @param date Java date to be converted
     * @return PlayReady date in 64-bit format (16 hex digits)
     */
    public static String playReadyDateFromJavaDate(final Date date) {
        long javaTimeInMilliSeconds = date.getTime();
        long playReadyDateInMilliSeconds = javaTimeInMilliSeconds + PLAYREADY_TO_UNIXTIME_OFFSET_MILLIS;
        long playReadyDateIn100NanoSeconds = playReadyDateInMilliSeconds * 10000;

        // Writes the low word first, then the high word, matching the order
        // javaDateFromPlayReadyDate reads.
        return String.format("%08X%08X",
                (playReadyDateIn100NanoSeconds & 0x0FFFFFFFFL),
                (playReadyDateIn100NanoSeconds >> 32));
    }
}
