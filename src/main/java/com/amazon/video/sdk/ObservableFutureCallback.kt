package com.amazon.video.sdk

/**
 * Callback used with ObservableFuture.
 */
interface ObservableFutureCallback<in V> {
    /**
     * `in V` lets a callback written for a supertype of V be passed.
     */
    fun onSuccess(v: V)

    fun onFailure(t: Throwable)
}
