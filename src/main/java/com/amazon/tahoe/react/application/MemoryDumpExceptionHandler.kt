package com.amazon.tahoe.react.application

import android.os.Debug

import com.amazon.tahoe.react.log.Logger

import java.io.IOException

/**
 * In case of out of memory error, we want to dump the heap for later analysis on memory problem.
 */
class MemoryDumpExceptionHandler : Thread.UncaughtExceptionHandler {
    /**
     * If we are OOM, dump the hprof.
     */
    override fun uncaughtException(thread: Thread, ex: Throwable) {
        Logger.error("UncaughtException", "Got an uncaught exception: " + ex.toString())
        val klass = ex.javaClass
        // This is an exact class match, so subclasses of OutOfMemoryError do not trigger a dump.
        if (klass == OutOfMemoryError::class.java) {
            try {
                // Each dump overwrites the same path. A failed write is printed, and the handler
                // carries on.
                Debug.dumpHprofData(System.getProperty("java.io.tmpdir") + "/dump.hprof")
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        ex.printStackTrace()
    }
}
