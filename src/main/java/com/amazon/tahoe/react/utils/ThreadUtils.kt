/*
 * Posts tasks, immediately or after a delay, to the main thread through one lazily built
 * main-looper Handler, and checks whether the caller already runs there.
 */
package com.amazon.tahoe.react.utils

import android.os.Handler
import android.os.Looper

private val handler: Handler by lazy{ Handler(Looper.getMainLooper()) }

fun isMainThread(): Boolean = Looper.getMainLooper().thread == Thread.currentThread()

fun runOnMainThread(task: () -> Unit) {
    handler.post { task() }
}

fun runOnMainThread(task: Runnable) {
    handler.post(task)
}

fun runOnMainThread(task: Runnable, delayMillis: Long) {
    handler.postDelayed(task, delayMillis)
}
