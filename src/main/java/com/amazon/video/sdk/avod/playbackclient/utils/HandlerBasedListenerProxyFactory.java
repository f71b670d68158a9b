package com.amazon.video.sdk.avod.playbackclient.utils;

import android.os.Handler;
import android.os.Looper;

import com.amazon.avod.events.proxy.EventListenerProxy;
import com.google.common.base.Preconditions;

import java.lang.reflect.Proxy;

import javax.annotation.Nonnull;

/**
 * Factory class for using proxies to extend freak player listener interfaces to call event handler listeners
 */
@SuppressWarnings("unchecked")
public class HandlerBasedListenerProxyFactory {
    /**
     * This handler is bound to the main looper, so callbacks land on the UI thread whichever
     * thread built the factory.
     */
    private final Handler mMainThreadHandler;

    /**
     * {@link HandlerBasedListenerProxyFactory} constructor
     */
    public HandlerBasedListenerProxyFactory() {
        // Looper.getMainLooper() makes the factory constructible from any thread.
        mMainThreadHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Creates a proxy that will route calls to the provided listener on the main thread
     *
     * Note: the returned listener will need to be removed from the interface when no longer used
     * e.g. onPause, to prevent memory leaks due to circular references
     *
     * @param listenerClass the type of the listener to create
     * @return a main thread based listener proxy
     */
    @Nonnull
    public <T> T createUiProxy(@Nonnull final Class<T> listenerClass) {
        // The returned proxy has no listener attached. Events reach nothing until one is added
        // through EventListenerProxy.addListener.
        return createProxy(listenerClass, mMainThreadHandler);
    }

    /**
     * Creates a proxy that will route calls to the provided listener on the main thread
     *
     * Note: the returned listener will need to be removed from the interface when no longer used
     * e.g. onPause, to prevent memory leaks due to circular references
     *
     * @param listenerClass the type of the listener to create
     * @param listener the event handler to call when invoked
     * @return a main thread based listener proxy
     */
    @Nonnull
    public <T> T createUiProxy(@Nonnull final Class<T> listenerClass, @Nonnull final T listener) {
        // The proxy and the listener stay linked until the listener is removed.
        return createProxy(listenerClass, listener, mMainThreadHandler);
    }

    /**
     * Creates a proxy that routes calls to the provided listeners on the specified handler thread
     *
     * Note: the returned listener will need to be removed from the interface when no longer used
     * e.g. onPause, to prevent memory leaks due to circular references
     *
     * @param listenerClass the type of the listener to create
     * @param listener the event handler to call when invoked
     * @param handlerThread the thread to schedule the event callbacks on
     * @return the proxy
     */
    @Nonnull public <T> T createProxy(@Nonnull final Class<T> listenerClass,
                                      @Nonnull final T listener,
                                      @Nonnull final Handler handlerThread) {
        // The proxy must exist first, because the listener is registered against this proxy
        // instance.
        final T proxy = createProxy(listenerClass, handlerThread);
        EventListenerProxy.addListener(proxy, listener);
        return proxy;
    }

    /*
     * Creates a proxy for the specified event listener class that runs on the specified handler thread
     */
    public static <T> T createProxy(@Nonnull final Class<T> listenerClass, @Nonnull Handler handlerThread) {

        // Only the handler is checked here. listenerClass must be an interface, or
        // Proxy.newProxyInstance throws IllegalArgumentException.
        Preconditions.checkNotNull(handlerThread);

        // Create proxy to make calls to freak player listeners to make calls to event handler listeners
        return (T) Proxy.newProxyInstance(listenerClass.getClassLoader(),
                                          new Class[]{listenerClass},
                                          new EventListenerProxy<>(handlerThread));
    }
}
