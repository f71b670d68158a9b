package com.amazon.avod.threading;

import android.os.Looper;

/**
 * This class is a Utility type which allows certain methods to be restricted for execution on
 * specific {@link Thread}s.  To be clear, this class does nothing itself -- It's merely
 * a utility used for validating if a specific method is or is not being called from the correct
 * {@link Thread}.
 * 
 */
public final class ThreadUtils {
    
    /** Private constructor for utility class. */
    private ThreadUtils() { }
    
    /**
     * Throw a {@link UnsupportedOperationException} if the current {@link Thread} upon
     * which this method is invoked is not <b>UI Thread</b>.
     * 
     * <p>This method should be used when some code is <b>required</b> to be run on the <b>UI
     * Thread</b>.  When the check fails, a {@link Throwable} is generated, whose stack trace
     * is used to name the offending method in the exception message.</p>
     */
    @Deprecated
    public static void throwIfNotOnUIThread() {
        // Threads without a Looper get null from myLooper, which never equals the main looper, so
        // they fail this check.
        if (TURNED_OFF || Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        
        // Index 0 is this method, so index 1 names the method that called the check.
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        throw new UnsupportedOperationException(
                String.format("Can only call method %s#%s() from UI thread",
                stackTraceElements[1].getClassName(),
                stackTraceElements[1].getMethodName()));
    }
    
    /**
     * Throw a {@link UnsupportedOperationException} if the current {@link Thread} upon
     * which this method is invoked is <b>UI Thread</b>.
     * 
     * <p>This method should be used when some code is <b>prohibited</b> from being run on the
     * <b>UI Thread</b> (emphasis on <i>prohibited</i>).  When the check fails, a
     * {@link Throwable} is generated, whose stack trace is used to name the offending
     * method in the exception message.</p>
     */
    @Deprecated
    public static void throwIfCalledFromUI() {
        // The inverse of throwIfNotOnUIThread: only the main looper's thread throws, and threads
        // without a Looper pass.
        if (TURNED_OFF || Looper.getMainLooper() != Looper.myLooper()) {
            return;
        }
        
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        throw new UnsupportedOperationException(
                String.format("Cannot call method %s#%s() from UI thread",
                stackTraceElements[1].getClassName(),
                stackTraceElements[1].getMethodName()));
    }
    
    /** Flag indicating whether this class has been turned off or not. */
    private static boolean TURNED_OFF = false;
}
