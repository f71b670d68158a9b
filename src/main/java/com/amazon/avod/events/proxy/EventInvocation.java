package com.amazon.avod.events.proxy;

import com.amazon.avod.util.DLog;
import com.google.common.base.Preconditions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One call made on an {@link EventListenerProxy}: the listener method and its arguments, to be
 * repeated on each listener.
 */
class EventInvocation {
    private final Method mMethod;
    private final Object[] mArgs;

    EventInvocation(@Nonnull final Method method, @Nullable final Object[] args) {
        mMethod = Preconditions.checkNotNull(method, "method");
        mArgs = args;
    }

    /**
     * Calls the method on {@code listener}. An exception thrown by the listener is rethrown
     * unwrapped; one thrown by reflection itself is logged.
     */
    void invoke(@Nonnull final Object listener) {
        try {
            mMethod.invoke(listener, mArgs);
        } catch (final InvocationTargetException e) {
            final Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            DLog.exceptionf(cause, "%s threw in %s", listener, mMethod.getName());
        } catch (final IllegalAccessException e) {
            DLog.exceptionf(e, "Could not call %s on %s", mMethod.getName(), listener);
        }
    }
}
