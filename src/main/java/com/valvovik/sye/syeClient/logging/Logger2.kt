package com.valvovik.sye.syeClient.logging

import android.util.Log
import com.valvovik.sye.syeClient.util.logging.LogCategory

/**
 * Writes the client's debug log lines, each tagged with its category.
 */
class Logger2 private constructor(private val category: LogCategory) {
    fun log(tag: String, message: String) {
        Log.d(tag, "[$category] $message")
    }

    companion object {
        @JvmStatic
        fun getLogger(tag: String, category: LogCategory): Logger2 = Logger2(category)
    }
}
