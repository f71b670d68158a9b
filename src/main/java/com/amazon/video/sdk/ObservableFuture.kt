package com.amazon.video.sdk

import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * Result of an asynchronous SDK call. Listeners are told of success or failure on the executor
 * they were added with; get blocks until the result is there.
 */
interface ObservableFuture<V> {
    fun addListener(callback: ObservableFutureCallback<V>, executor: Executor)

    val isDone: Boolean

    val isCancelled: Boolean

    fun cancel(mayInterruptIfRunning: Boolean): Boolean

    fun get(): V

    fun get(timeout: Long, unit: TimeUnit): V
}
