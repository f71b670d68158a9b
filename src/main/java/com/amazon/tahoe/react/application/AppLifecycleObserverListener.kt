package com.amazon.tahoe.react.application

/**
 * App lifecycle observer callbacks.
 */
interface AppLifecycleObserverListener {
    /**
     * Notify when app is interactive to the user
     */
    fun onAppEntersForeground()

    /**
     * Notify when app enters background, i.e. when app is no longer in focus to the user
     */
    fun onAppEntersBackground()
}
