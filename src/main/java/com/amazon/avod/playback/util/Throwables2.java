package com.amazon.avod.playback.util;

import android.util.Log;

import com.amazon.avod.playback.perf.internal.QASettings;
import com.amazon.cloud9.android.knobs.Knobs;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Utility methods that help to propagate exceptions.
 * <br>
 * In debug builds with weak crashes enabled in the QA settings, a {@link RuntimeException} is thrown;
 * otherwise only an error is logged.
 */
public class Throwables2 {

    private static final boolean ENABLE_WEAK_CRASHES = Knobs.get("aiv_enable_weak_crashes", true);

    /**
     * Volatile so a value set by setDebugBuild on one thread is seen on all threads. Defaults to
     * false, so calls only log until it is set to true.
     */
    private static volatile boolean sIsDebugBuild = false;

    /**
     * Set the build type.
     */
    public static void setDebugBuild(final boolean isDebugBuild) {
        sIsDebugBuild = isDebugBuild;
    }

    /**
     * This method is identical to {@link #propagateIfWeakMode(boolean, String, String, Throwable)}
     * except that it accepts the {@link Throwable} argument which is used to derive the message.
     * Tag is always "AmazonVideo.wtf" and the log level is WTF.
     */
    public static void propagateIfWeakMode(@Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(throwable, "throwable");
        // getMessage() may be null. Unlike the public overloads, the internal method accepts a
        // null message.
        propagateIfWeakModeInternal(true, "AmazonVideo.wtf", throwable.getMessage(), throwable);
    }

    /**
     * This method is identical to {@link #propagateIfWeakMode(boolean, String, String, Throwable)}
     * except that it takes no {@link Throwable} and always logs with {@link Log#wtf(String, String)}.
     */
    public static void propagateIfWeakMode(@Nonnull final String tag, @Nonnull final String message) {
        Preconditions.checkNotNull(tag,  "tag");
        Preconditions.checkNotNull(message, "message");
        // No throwable is passed, so in weak mode the thrown RuntimeException has no cause.
        propagateIfWeakModeInternal(true, tag, message, null /* no throwable */);
    }

    /**
     * This method is identical to {@link #propagateIfWeakMode(boolean, String, String, Throwable)}
     * except that it takes no {@link Throwable}. It logs with {@link Log#e(String, String)} if useWTF
     * is false and {@link Log#wtf(String, String)} otherwise.
     */
    public static void propagateIfWeakMode(final boolean useWTF, @Nonnull final String tag, @Nonnull final String message) {
        Preconditions.checkNotNull(tag,  "tag");
        Preconditions.checkNotNull(message, "message");
        propagateIfWeakModeInternal(useWTF, tag, message, null /* no throwable */);
    }

    /**
     * This method builds the message with {@link String#format(String, Object...)}. It is
     * implemented as
     *
     *      <tt><pre>
     *      propagateIfWeakMode(tag, String.format(format, args));
     *      </pre></tt>
     */
    public static void propagateIfWeakMode(@Nonnull final String tag, @Nonnull final String format, @Nonnull final Object... args) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(format, "format");
        Preconditions.checkNotNull(args, "args");
        // String.format runs before the weak-mode check, so a format/argument mismatch throws even
        // when nothing would be logged. For example, "%d items" with 3 gives "3 items".
        propagateIfWeakMode(tag, String.format(format, args));
    }

    /**
     * This method is identical to {@link #propagateIfWeakMode(boolean, String, String, Throwable)}
     * except that the message is taken from the {@link Throwable} and the log level is always WTF.
     */
    public static void propagateIfWeakMode(@Nonnull final String tag, @Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(tag,  "tag");
        Preconditions.checkNotNull(throwable, "throwable");
        propagateIfWeakModeInternal(true, tag, throwable.getMessage(), throwable);
    }


    /**
     * This method takes a flag indicating that we should log for error or wtf, some strings,
     * and throwable. The call {@link Log#wtf(String, String, Throwable)} or
     * {@link Log#e(String, String, Throwable)} is made with the parameter strings, unless weak
     * crashes apply, in which case a {@link RuntimeException} wrapping the throwable is thrown.
     */
    public static void propagateIfWeakMode(final boolean useWTF, @Nonnull final String tag, @Nonnull final String message,
                                                @Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(tag,  "tag");
        Preconditions.checkNotNull(message, "message");
        Preconditions.checkNotNull(throwable, "throwable");
        propagateIfWeakModeInternal(useWTF, tag, message, throwable);
    }

    private static void propagateIfWeakModeInternal(final boolean useWTF, @Nonnull final String tag, @Nullable final String message,
                                                        @Nullable final Throwable throwable) {
        // Throwing needs both a debug build and the QA setting. The debug flag is checked first,
        // so QASettings is not consulted when it is false.
        if (sIsDebugBuild && QASettings.getInstance().isWeakCrashesEnabled()) {
            //                    tag      : message
            final String details = String.format("%s: %s", tag, message);
            // The throwable may be null here, in which case the thrown exception has no cause.
            throw new RuntimeException(details, throwable);
        }

        if (useWTF) {
            Log.wtf(tag, message, throwable);
        } else {
            Log.e(tag, message, throwable);
        }
    }
}
