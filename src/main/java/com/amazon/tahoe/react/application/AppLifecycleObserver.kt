package com.amazon.tahoe.react.application

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent

/**
 * Observes app state and calls back the registered listener.
 */
class AppLifecycleObserver : LifecycleObserver {

    /**
     * Lifecycle observer callback listener.
     */
    var listener: AppLifecycleObserverListener? = null

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onEnterForeground() {
        // Events that arrive while no listener is set are dropped, not replayed.
        listener?.onAppEntersForeground()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onEnterBackground() {
        listener?.onAppEntersBackground()
    }

}
