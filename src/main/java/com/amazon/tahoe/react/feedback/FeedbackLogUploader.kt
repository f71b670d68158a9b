package com.amazon.tahoe.react.feedback

import com.amazon.tahoe.react.utils.LogFileProvider
import com.amazon.tahoe.react.utils.ReduxFileProvider

class FeedbackLogUploader(private val reduxFileProvider: ReduxFileProvider, private val logFileProvider: LogFileProvider, private val detUploader: DetUploader) {

    /**
     * Uploads log files and redux file to DET using a given session ID
     *
     * @param sessionId The ID used to tie this upload to a specific session
     */
    fun upload(sessionId: String) {
        // Files are uploaded in this order, each as a separate call that carries the same session
        // ID.
        val logFiles = listOf(
                logFileProvider.firstLogFile,
                logFileProvider.secondLogFile,
                reduxFileProvider.getFile())

        // Uploads run one after another on the calling thread. If one throws, the later files are
        // not uploaded.
        logFiles.forEach { detUploader.upload(it, sessionId) }
    }
}
