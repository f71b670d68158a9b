package com.amazon.avod.events.proxy;

import android.os.Handler;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link InvocationHandler} implementation which provides scaffolding for type-safe event
 * listeners.
 *
 * @param <T>
 *            The event interface to be proxied. Implemented by the proxy and all registered
 *            listeners.
 */
public class EventListenerProxy<T> implements InvocationHandler {

    /**
     * Default values returned by the proxy for methods with a primitive return type.
     */
    static final Map<Class<?>, Object> mPrimitiveReturnValues = new HashMap<Class<?>, Object>();

    static {
        // Returning null from a proxied method with a primitive return type throws
        // NullPointerException on unboxing, so these defaults are returned instead.
        mPrimitiveReturnValues.put(boolean.class, false);
        mPrimitiveReturnValues.put(long.class, 0L);
        mPrimitiveReturnValues.put(int.class, 0);
        mPrimitiveReturnValues.put(short.class, (short) 0);
        mPrimitiveReturnValues.put(byte.class, (byte) 0);
        mPrimitiveReturnValues.put(char.class, '0');
        mPrimitiveReturnValues.put(double.class, 0d);
        mPrimitiveReturnValues.put(float.class, 0f);
    }

    private final Handler mHandler;
    private final EventListenerList<T> mListenerList = new EventListenerList<T>();
    private final ConditionalRunnableQueue mConditionalQueue;

    /**
     * Creates a proxy which posts event destinations to the provided {@code handler} once
     * the condition of {@code conditionalQueue} has been met.
     */
    EventListenerProxy(final Handler handler, final ConditionalRunnableQueue conditionalQueue) {
        mHandler = handler;
        mConditionalQueue = conditionalQueue;
    }

    /**
     * Conveniently adds the supplied {@code listener} to the listener collection of {@code proxy}.
     */
    public static <T> void addListener(final T proxy, final T listener) {
        // Proxy.getInvocationHandler throws IllegalArgumentException for an object that is not a
        // proxy instance. A proxy backed by another handler is ignored.
        final InvocationHandler handler = Proxy.getInvocationHandler(proxy);
        if (handler instanceof EventListenerProxy) {
            @SuppressWarnings("unchecked") final EventListenerProxy<T> castProxy = (EventListenerProxy<T>) handler;
            castProxy.addListener(listener);
        }
    }

    /**
     * Conveniently removes the supplied {@code listener} from the listener collection of
     * {@code proxy}.
     */
    public static <T> void removeListener(final T proxy, final T listener) {
        final InvocationHandler handler = Proxy.getInvocationHandler(proxy);
        if (handler instanceof EventListenerProxy) {
            @SuppressWarnings("unchecked") final EventListenerProxy<T> castProxy = (EventListenerProxy<T>) handler;
            castProxy.removeListener(listener);
        }
    }

    /**
     * Conveniently removes all listeners from the listener collection of {@code proxy}.
     */
    public static <T> void clearListeners(final T proxy) {
        final InvocationHandler handler = Proxy.getInvocationHandler(proxy);
        if (handler instanceof EventListenerProxy) {
            @SuppressWarnings("unchecked") final EventListenerProxy<T> castProxy = (EventListenerProxy<T>) handler;
            castProxy.clearListeners();
        }
    }

    /**
     * Conveniently sets the wait condition for all provided proxies to true.
     */
    @SuppressWarnings("unchecked")
    public static <T> void startDispatchingEvents(final T... proxies) {
        // Each proxy is released separately, and only proxies backed by this handler type are
        // affected.
        for (final T proxy : proxies) {
            final InvocationHandler handler = Proxy.getInvocationHandler(proxy);
            if (handler instanceof EventListenerProxy) {
                ((EventListenerProxy<T>) handler).startDispatchingEvents();
            }
        }
    }

    public EventListenerProxy() {
        // With no handler, null is passed on to invokeOnEach.
        this(null);
    }

    public EventListenerProxy(final Handler handler) {
        this(handler, new ConditionalRunnableQueue());
    }

    /**
     * Add a {@code listener} to the listener collection.
     */
    public void addListener(final T listener) {
        mListenerList.add(listener);
    }

    /**
     * Remove a {@code listener} from the listener collection.
     */
    public void removeListener(final T listener) {
        mListenerList.remove(listener);
    }

    /**
     * Removes all listeners from this proxy's listener list.
     */
    public void clearListeners() {
        mListenerList.clear();
    }

    /**
     * Sets the wait condition for this proxy to true.
     */
    public void startDispatchingEvents() {
        mConditionalQueue.setConditionMet();
    }

    /**
     * Handles method invocations from the proxy.
     *
     * {@inheritDoc}
     */
    @Override
    public Object invoke(final Object obj, final Method method, final Object[] args) throws Throwable {
        // Every call is queued as a Runnable. Per the constructor contract, delivery waits until
        // startDispatchingEvents() meets the queue condition.
        final EventInvocation invocation = new EventInvocation(method, args);
        mConditionalQueue.addAction(new Runnable() {
            @Override
            public void run() {
                mListenerList.invokeOnEach(invocation, mHandler);
            }
        });

        // Listener return values are never passed back. The caller gets a default at once, because
        // delivery may happen later. Reference return types get null.
        final Class<?> returnType = method.getReturnType();
        if (mPrimitiveReturnValues.containsKey(returnType)) {
            return mPrimitiveReturnValues.get(returnType);
        }
        return null;
    }


}
