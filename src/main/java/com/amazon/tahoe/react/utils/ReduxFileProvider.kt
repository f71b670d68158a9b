/*
 * Locates the app database file named RKStorage and logs a warning when it does not exist yet.
 */
package com.amazon.tahoe.react.utils

import android.content.Context
import com.amazon.tahoe.react.log.Logger
import java.io.File

class ReduxFileProvider(private val context: Context) {
    companion object {
        const val TAG = "ReduxFileProvider"
        const val REDUX_FILE_NAME = "RKStorage"
    }

    fun getFile(): File {
        val file = context.getDatabasePath(REDUX_FILE_NAME)
        // The missing file is still returned, so callers must check that it exists before reading
        // it.
        if (!(file.exists())) {
            Logger.warn(TAG, "Redux file was not found at ${file.path}")
        }
        return file
    }
}
