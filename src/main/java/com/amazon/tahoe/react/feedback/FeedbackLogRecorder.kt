/*
 * Buffers log lines in memory and appends them to a rotating pair of files, writing at most once
 * per five-minute interval. Both public methods lock the instance, so no line can be added while
 * the buffer is being flushed.
 */
package com.amazon.tahoe.react.feedback

import com.amazon.tahoe.react.utils.LogFileProvider
import java.io.File
import java.io.FileWriter
import java.util.concurrent.TimeUnit

class FeedbackLogRecorder(private val logFileProvider: LogFileProvider) {
    private val logBuffer = mutableListOf<String>()
    /**
     * Starts at zero, so the first recorded line is written at once and later lines wait for the
     * interval.
     */
    private var nextAllowableWriteTimeInMillis = TimeUnit.MINUTES.toMillis(0)

    @Synchronized fun recordLog(log: String) {
        logBuffer.add(log)
        if (shouldWriteLog()) {
            writeLog()
            updateNextWriteTime()
        }
    }

    /**
     * Can also be called directly to flush the buffer, which skips the interval check and leaves
     * the next write time unchanged.
     */
    @Synchronized fun writeLog() {
        var firstLog = logFileProvider.firstLogFile
        // Sizes are whole kilobytes from integer division, so rotation starts only once the first
        // file reaches 257 * 1024 = 263168 bytes. The old second file is then replaced by a copy
        // of the first, and the buffer goes into a new first file.
        if (getFileSizeKb(firstLog) > LOG_FILE_MAX_SIZE) {
            var secondLog = logFileProvider.secondLogFile
            if (secondLog.exists()) {
                secondLog.delete()
            }
            firstLog.copyTo(secondLog)
            firstLog.delete()
        }
        FileWriter(firstLog, true).let {
            for (log in logBuffer) {
                it.append(log)
                it.append("\n")
            }
            it.close()
        }
        logBuffer.clear()
    }

    private fun getFileSizeKb(file: File) = (file.length() / 1024).toString().toInt()

    private fun shouldWriteLog(): Boolean {
        return System.currentTimeMillis() > nextAllowableWriteTimeInMillis
    }

    private fun updateNextWriteTime() {
        nextAllowableWriteTimeInMillis = System.currentTimeMillis() + LOG_FILE_WRITE_INTERVAL_MILLIS
    }

    companion object {
        // Avoid writing logs more than once in 5 minutes.
        val LOG_FILE_WRITE_INTERVAL_MILLIS = TimeUnit.MINUTES.toMillis(5)
        // Allowable max. size (KB) for a single log file i.e primary/ secondary
        val LOG_FILE_MAX_SIZE = 256
    }
}
