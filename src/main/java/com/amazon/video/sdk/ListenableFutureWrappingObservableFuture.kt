/*
 * Adapts a Guava ListenableFuture to the ObservableFuture interface. Status queries and cancel
 * pass straight to the wrapped future, and listeners are registered through Futures.addCallback on
 * the caller's executor. A null result is turned into a failure for listeners and into a
 * NullPointerException for get.
 */
package com.amazon.video.sdk

import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ListenableFutureWrappingObservableFuture<V> constructor(private val listenableFuture: ListenableFuture<V>) : ObservableFuture<V> {

    override fun addListener(callback: ObservableFutureCallback<V>, executor: Executor) {
        val futureCallback = object : FutureCallback<V?> {
            override fun onSuccess(v: V?) {
                // A null value never reaches onSuccess. The listener gets onFailure with an
                // Exception instead.
                v?.let { callback.onSuccess(it) } ?: run { callback.onFailure(Exception("Async computation returned a null result")) }
            }

            override fun onFailure(t: Throwable) = callback.onFailure(t)
        }
        Futures.addCallback(listenableFuture, futureCallback, executor)
    }

    override val isDone: Boolean
        get() = listenableFuture.isDone

    override val isCancelled: Boolean
        get() = listenableFuture.isCancelled

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean = listenableFuture.cancel(mayInterruptIfRunning)

    /**
     * Both get overloads apply !!, so a null result throws NullPointerException rather than being
     * returned.
     */
    override fun get(): V = listenableFuture.get()!!

    override fun get(timeout: Long, unit: TimeUnit): V = listenableFuture.get(timeout, unit)!!
}
