package com.amazon.avod.util;

import android.util.Log;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The framework's logger. Messages are {@link String#format(String, Object...)} templates; they go to
 * logcat under one tag, or to System.out once {@link #setOutputChannel(OutputChannel)} selects
 * {@link #SYSTEM_OUT} (test logging).
 * <p>
 * Sensitive data (account ids, paths, titles ...) is passed through {@link #maskString(Object)}; it is
 * masked unless {@link #setStripSensitiveData(boolean)} turned stripping off (debug configuration).
 */
public final class DLog {
    private static final String TAG = "AmazonVideo";
    private static final String MASK = "***";
    /**
     * logcat drops the tail of entries longer than about 4000 characters, so huge strings are
     * written in chunks of this size.
     */
    private static final int HUGE_STRING_CHUNK = 3000;

    /**
     * Where log lines go.
     */
    public interface OutputChannel {
        void println(int priority, @Nonnull String message, @Nullable Throwable throwable);
    }

    public static final OutputChannel LOGCAT = new OutputChannel() {
        @Override
        public void println(final int priority, @Nonnull final String message, @Nullable final Throwable throwable) {
            if (throwable == null) {
                Log.println(priority, TAG, message);
            } else {
                Log.println(priority, TAG, message + '\n' + Log.getStackTraceString(throwable));
            }
        }
    };

    public static final OutputChannel SYSTEM_OUT = new OutputChannel() {
        @Override
        public void println(final int priority, @Nonnull final String message, @Nullable final Throwable throwable) {
            System.out.println(TAG + " " + priorityName(priority) + ": " + message);
            if (throwable != null) {
                throwable.printStackTrace(System.out);
            }
        }
    };

    private static volatile OutputChannel sOutputChannel = LOGCAT;
    private static volatile boolean sStripSensitiveData = true;

    private DLog() {
    }

    public static void setOutputChannel(@Nonnull final OutputChannel outputChannel) {
        sOutputChannel = outputChannel;
    }

    public static void setStripSensitiveData(final boolean stripSensitiveData) {
        sStripSensitiveData = stripSensitiveData;
    }

    /**
     * Restores logcat output and sensitive data stripping. Meant for tests.
     */
    public static void resetToDefaults() {
        sOutputChannel = LOGCAT;
        sStripSensitiveData = true;
    }

    /** Development detail; verbose. */
    public static void devf(@Nonnull final String format, final Object... args) {
        log(Log.VERBOSE, null, format, args);
    }

    /** Entry into a notable operation; debug. */
    public static void enterf(@Nonnull final String format, final Object... args) {
        log(Log.DEBUG, null, format, args);
    }

    public static void logf(@Nonnull final String format, final Object... args) {
        log(Log.INFO, null, format, args);
    }

    public static void warnf(@Nonnull final String format, final Object... args) {
        log(Log.WARN, null, format, args);
    }

    public static void errorf(@Nonnull final String format, final Object... args) {
        log(Log.ERROR, null, format, args);
    }

    public static void exceptionf(@Nonnull final Throwable throwable) {
        log(Log.ERROR, throwable, "%s", String.valueOf(throwable));
    }

    public static void exceptionf(@Nonnull final Throwable throwable, @Nonnull final String format, final Object... args) {
        log(Log.ERROR, throwable, format, args);
    }

    /**
     * Logs a string too long for one logcat entry in numbered chunks.
     */
    public static void logHugeString(@Nonnull final String prefix, @Nullable final String content) {
        final String text = String.valueOf(content);
        final int chunks = Math.max(1, (text.length() + HUGE_STRING_CHUNK - 1) / HUGE_STRING_CHUNK);
        for (int i = 0; i < chunks; i++) {
            final String part = text.substring(i * HUGE_STRING_CHUNK, Math.min(text.length(), (i + 1) * HUGE_STRING_CHUNK));
            log(Log.INFO, null, "%s [%d/%d] %s", prefix, i + 1, chunks, part);
        }
    }

    /**
     * @return the value as a string, or a mask when sensitive data is stripped. null stays "null".
     */
    @Nonnull
    public static String maskString(@Nullable final Object value) {
        if (value == null) {
            return "null";
        }
        return sStripSensitiveData ? MASK : value.toString();
    }

    /**
     * @return the value as a string, or, when sensitive data is stripped, only its first
     * {@code visibleLength} characters followed by a mask.
     */
    @Nonnull
    public static String sanitize(@Nullable final Object value, final int visibleLength) {
        if (value == null) {
            return "null";
        }
        final String text = value.toString();
        if (!sStripSensitiveData || text.length() <= visibleLength) {
            return text;
        }
        return text.substring(0, Math.max(0, visibleLength)) + MASK;
    }

    /**
     * Masks a message received from a service, which may echo customer data.
     */
    @Nonnull
    public static String sanitize_avod_message(@Nullable final String message) {
        return maskString(message);
    }

    private static void log(final int priority, @Nullable final Throwable throwable, @Nonnull final String format, final Object... args) {
        final String message = (args == null || args.length == 0) ? format : String.format(format, args);
        sOutputChannel.println(priority, message, throwable);
    }

    private static String priorityName(final int priority) {
        switch (priority) {
            case Log.VERBOSE: return "V";
            case Log.DEBUG: return "D";
            case Log.INFO: return "I";
            case Log.WARN: return "W";
            default: return "E";
        }
    }
}
