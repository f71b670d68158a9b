/*
 * Buffers timestamped performance events in memory and flushes them as comma-separated lines to a
 * log file. The file is moved aside once it grows past LOG_FILE_MAX_SIZE_IN_KB. Nothing is
 * recorded or written until enableLogger sets the shared companion flag. recordLog and writeLog
 * are synchronized on the instance, so the buffer is not changed during a flush. Callers record
 * events, then call writeLog to append the buffer and empty it.
 */
package com.amazon.tahoe.react.testabilityhandler

import com.amazon.tahoe.react.utils.LogFileProvider
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TestPerformanceLogger internal constructor(private val logFileProvider: LogFileProvider) {
    private var logBuffer: MutableList<String> = ArrayList()

    @Synchronized
    fun recordLog(event: String, duration: Double?) {
        if (isEnabled) {
            // For event "load" with duration 1.5 this gives "<UTC timestamp>,load,1.5"; a null
            // duration is written as the text "null".
            val logContent = String.format("%s,%s,%s", formatCurrentDate(), event, duration)
            logBuffer.add(logContent)
        }
    }

    @Synchronized
    fun writeLog() {
        if (isEnabled) {
            clearPreviousFile()
            val writer = FileWriter(logFileProvider.performanceLogFile, true)
            for (log in logBuffer) {
                writer.append(log)
                writer.append("\n")
            }
            writer.close()
            logBuffer.clear()
        }
    }

    private fun clearPreviousFile() {
        val currentLogFile = logFileProvider.performanceLogFile
        // The size is truncated to whole KB, so a 262,655-byte file (256 KB) is not rotated. Only
        // files of 257 KB or more are copied aside and deleted before the append.
        if (getFileSizeKb(currentLogFile) > LOG_FILE_MAX_SIZE_IN_KB) {
            val previousLogFile =
                File(
                    java.lang.String.format(
                        "%s_%s",
                        logFileProvider.performanceLogFile.absolutePath,
                        System.currentTimeMillis()
                    )
                )
            currentLogFile.copyTo(previousLogFile)
            currentLogFile.delete()
        }
    }

    private fun formatCurrentDate(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS z", Locale.US)
        formatter.timeZone = TimeZone.getTimeZone("UTC")
        return formatter.format(Date())
    }

    private fun getFileSizeKb(file: File): Long {
        return file.length() / 1024
    }

    companion object {
        // Only if this is enabled, TestPerformanceLogger will function properly. Otherwise, it comprises all no-op methods.
        private var isEnabled = false
        val LOG_FILE_MAX_SIZE_IN_KB = 256
        fun enableLogger() {
            isEnabled = true
        }
    }
}
