/*
 * Resolves the paths of two log files in internal storage and a performance log in app-specific
 * external storage.
 */
package com.amazon.tahoe.react.utils

import android.content.Context
import java.io.File

class LogFileProvider(val context: Context) {
    val firstLogFile: File
        get() = File(context.filesDir, "log_1")

    val secondLogFile: File
        get() = File(context.filesDir, "log_2")

    val performanceLogFile: File get() {
        // If getExternalFilesDir returns null, File resolves only "performance_log".
        return File(context.getExternalFilesDir("PerformanceLogs"), "performance_log")
    }
}
