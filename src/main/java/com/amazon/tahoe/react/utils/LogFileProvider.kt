package com.amazon.tahoe.react.utils

import android.content.Context
import java.io.File

class LogFileProvider(val context: Context) {
    fun getFirstLogFile(): File {
        return File(context.filesDir, "log_1")
    }

    fun getSecondLogFile(): File {
        return File(context.filesDir, "log_2")
    }

    fun getPerformanceLogFile(): File {
        // With no external storage the directory is null, and the file becomes a bare relative
        // path.
        return File(context.getExternalFilesDir("PerformanceLogs"), "performance_log")
    }
}
