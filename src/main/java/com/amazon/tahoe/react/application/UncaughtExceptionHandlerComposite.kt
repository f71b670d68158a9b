/*
 * Forwards each uncaught exception to every given handler in constructor order, skipping null
 * entries, so several handlers can share the thread's single handler slot.
 */
package com.amazon.tahoe.react.application

/**
 * UncaughtExceptionHandlerComposite handles uncaught Exception Handler
 */
class UncaughtExceptionHandlerComposite(private vararg val exceptionHandlers: Thread.UncaughtExceptionHandler?): Thread.UncaughtExceptionHandler {

    override fun uncaughtException(thread: Thread, ex: Throwable) {
        for (eHandler in exceptionHandlers) {
            eHandler?.uncaughtException(thread, ex)
        }
    }
}
