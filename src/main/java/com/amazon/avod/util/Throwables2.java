package com.amazon.avod.util;

import android.util.Log;

import com.amazon.avod.perf.internal.QASettings;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains methods related to throwables.
 * <p/>
 * Methods here assume usage within our Android environment. In this case,
 * we prefer to use Log methods unless we are running a debug build with
 * weak crashes enabled in the QA settings.
 *
 * This include utility methods to help switch between "Weak Crashes" and normal logs.
 */
public class Throwables2 {
    // WARNING: this must only be set once during initialization.
    private static volatile boolean sIsDebugBuild = false;
    /**
     * This only silences the log path. It never stops the throw taken in weak-crash mode.
     */
    private static volatile boolean sSuppressLogging = false;

    /**
     * Resets the class to initial values. <b>This method should only be used for tests.</b>
     */
    public static void resetToDefaults() {
        // Both flags are volatile, so a reset or setter call is seen by later calls on any thread.
        sIsDebugBuild = false;
        sSuppressLogging = false;
    }

    /**
     * Marks that this build is being run as a debug build.
     * This should only be called once at startup time by the main application.
     */
    public static void setDebugBuild(final boolean isDebugBuild) {
        // The flag is read on every report, so a later call changes behaviour immediately for all
        // threads.
        sIsDebugBuild = isDebugBuild;
    }

    /**
     * Marks that logging should(not) be suppressed. If suppressed, and weak crashes are not thrown,
     * then logs will not show in LogCat. <b>This method should only be used for tests.</b>
     */
    public static void setSuppressLogging(final boolean suppress) {
        sSuppressLogging = suppress;
    }

    /**
     * Reports (via {@link Log#wtf(String, String, Throwable)}) the provided error and throws a {@link RuntimeException}
     * containing information about the error if 'weak crashes' are enabled and we are running a debug build.
     *
     * @param throwable The throwable to rethrow if 'weak crashes' are enabled in debug builds
     */
    public static void propagateIfWeakMode(@Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(throwable, "throwable");
        // getMessage() may be null. The internal method accepts a null message, and a thrown
        // exception then reads "AmazonVideo.wtf: null".
        propagateIfWeakModeInternal(true, "AmazonVideo.wtf", throwable.getMessage(), throwable);
    }

    /**
     * Reports (via {@link Log#wtf(String, String, Throwable)}) the provided error and throws a {@link RuntimeException}
     * containing information about the error if 'weak crashes' are enabled and we are running a debug build.
     *
     * @param tag The log tag to use for WTFs
     * @param message The message to report
     */
    public static void propagateIfWeakMode(@Nonnull final String tag, @Nonnull final String message) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(message, "message");
        propagateIfWeakModeInternal(true, tag, message, null);
    }

    /**
     * Reports (via {@link Log#wtf(String, String, Throwable)} or {@link Log#e(String, String, Throwable)})
     * the provided error and throws a {@link RuntimeException} containing information
     * about the error if 'weak crashes' are enabled and we are running a debug build.
     *
     * @param useWtf Whether to use {@link Log#wtf(String, String, Throwable)} or {@link Log#e(String, String, Throwable)}
     * @param tag The log tag to use
     * @param message The message to report
     */
    public static void propagateIfWeakMode(final boolean useWtf, @Nonnull final String tag, @Nonnull final String message) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(message, "message");
        propagateIfWeakModeInternal(useWtf, tag, message, null);
    }

    /**
     * Reports (via {@link Log#wtf(String, String, Throwable)}) the formatted error and throws a {@link RuntimeException}
     * containing information about the error if 'weak crashes' are enabled and we are running a debug build.
     *
     * This uses {@link java.util.Formatter} semantics.
     *
     * @param tag The log tag to use for WTFs
     * @param format A format string, as described in {@link java.util.Formatter#format(String, Object...)}
     * @param args the list of formatting arguments, as described in {@link java.util.Formatter#format(String, Object...)}
     */
    public static void propagateIfWeakMode(@Nonnull final String tag, @Nonnull final String format,
                                           @Nonnull final Object... args) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(format, "format");
        Preconditions.checkNotNull(args, "args");
        // This always reports through wtf. The string is formatted before the weak-mode check, so
        // a format that does not match its args throws in every build.
        propagateIfWeakMode(tag, String.format(format, args));
    }

    /**
     * Reports (via {@link Log#wtf(String, String, Throwable)}) the provided error and throws a {@link RuntimeException}
     * containing information about the error if 'weak crashes' are enabled and we are running a debug build.
     *
     * @param tag The log tag to use for WTFs
     * @param throwable The throwable (containing the information to report) to rethrow if 'weak crashes' are enabled in debug builds
     */
    public static void propagateIfWeakMode(@Nonnull final String tag, @Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(throwable, "throwable");
        // The message comes from the throwable and may be null.
        propagateIfWeakModeInternal(true, tag, throwable.getMessage(), throwable);
    }

    /**
     * Reports (via {@link Log#wtf(String, String, Throwable)} or {@link Log#e(String, String, Throwable)})
     * the provided error and throws a {@link RuntimeException} containing information about the error
     * if 'weak crashes' are enabled and we are running a debug build.
     *
     * @param useWtf Whether to use {@link Log#wtf(String, String, Throwable)} or {@link Log#e(String, String, Throwable)}
     * @param tag The log tag to use
     * @param message The message to report
     * @param throwable The throwable (which is the root cause of the error) associated with 'message'
     */
    public static void propagateIfWeakMode(final boolean useWtf, @Nonnull final String tag, @Nonnull final String message,
                                           @Nonnull final Throwable throwable) {
        Preconditions.checkNotNull(tag, "tag");
        Preconditions.checkNotNull(message, "message");
        Preconditions.checkNotNull(throwable, "throwable");
        propagateIfWeakModeInternal(useWtf, tag, message, throwable);
    }

    /**
     * Callers have already null-checked the tag. The message and throwable may be null.
     */
    private static void propagateIfWeakModeInternal(final boolean useWtf, @Nonnull final String tag, @Nullable final String message,
                                                    @Nullable final Throwable throwable) {
        // Both conditions must hold. Non-debug builds never throw here, and QASettings is not even
        // consulted in them because of short-circuit evaluation.
        if (sIsDebugBuild && QASettings.getInstance().areWeakCrashesEnabled()) {
            // The original throwable becomes the cause. Nothing is logged on this path.
            throw new RuntimeException(String.format("%s: %s", tag, message), throwable);
        }

        if (!sSuppressLogging) {
            if (useWtf) {
                Log.wtf(tag, message, throwable);
            } else {
                Log.e(tag, message, throwable);
            }
        }
    }
}
