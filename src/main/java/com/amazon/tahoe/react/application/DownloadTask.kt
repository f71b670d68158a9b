/*
 * Downloads a URL to a local file on an AsyncTask background thread, taking the URL as the first
 * argument and the file path as the second. The response body is streamed into the file with Okio,
 * and a failed status or an IOException is raised as a RuntimeException.
 */
package com.amazon.tahoe.react.application

import android.os.AsyncTask

import java.io.File
import java.io.IOException

import okhttp3.OkHttpClient
import okhttp3.Request

import okio.Okio

/**
 * Downloads the debug bundle from the given URL to a local file.
 */
class DownloadTask : AsyncTask<String, Void, Void>() {

    override fun doInBackground(vararg urls: String): Void? {
        val debugBundleURL = urls[0]
        val localDebugFileLocation = urls[1]

        downloadScriptToFileSync(debugBundleURL, localDebugFileLocation)

        return null
    }

    private fun downloadScriptToFileSync(bundleUrl: String, bundleOut: String) {
        val client = OkHttpClient()
        val out = File(bundleOut)

        val request = Request.Builder().url(bundleUrl).build()

        try {
            val response = client.newCall(request).execute()

            if (!response.isSuccessful) {
                throw RuntimeException("Error downloading thread script - " + response.toString())
            }
            val output = Okio.sink(out)
            // The sink is opened before this check, so the file is created or emptied even when
            // the body is null.
            response.body()?.source()?.let { source ->
                Okio.buffer(source).readAll(output)
            }
        } catch (e: IOException) {
            throw RuntimeException("Exception downloading thread script to file", e)
        }
    }
}
