/*
 * Forwards a React Native download request to DownloadManager, passing along the file path and the
 * promise. The promise is then resolved with true as soon as downloadFile returns.
 */
package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.offlineMode.DownloadManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class DownloadBridge(context: ReactApplicationContext,
                     private val downloadManager: DownloadManager) : ReactContextBaseJavaModule(context) {
    override fun getName() = javaClass.simpleName

    @ReactMethod
    fun download(filepath: String, promise: Promise) {
        downloadManager.downloadFile(filepath, promise)
        promise.resolve(true)
    }
}
