/*
 * Uploads a log file as a plain-text report to the device event tracker endpoint without blocking
 * the caller. upload checks that the file exists and builds a URL tagged with a UTC timestamp. It
 * then wraps the file content in a short header block, adds device and session headers and
 * enqueues the POST on the OkHttp client. The outcome is only logged: nothing is returned or
 * retried, and a missing file or unparsable URL ends the call silently.
 */
package com.amazon.tahoe.react.feedback

import android.os.Build
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.utils.Device
import com.amazon.tahoe.react.utils.FileReader
import com.amazon.tahoe.react.utils.obfuscateDirectedIds
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

class DetUploader(
        private val okHttpClient: OkHttpClient,
        private val fileReader: FileReader,
        private val device: Device
    ) {
    fun upload(file: File, sessionId: String) {
        if (!file.exists()) {
            return
        }

        // HttpUrl.parse returns null for a malformed address, and the upload is then skipped.
        val url = assembleUrl() ?: return

        val report = buildReport(fileReader.readUtf8(file))
        val body = assembleBody(report)
        val request = assembleRequest(url, body, sessionId)

        // enqueue runs the call on OkHttp's dispatcher threads, so upload returns before the
        // request finishes and these callbacks run later on another thread.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Logger.warn(TAG, e.toString())
            }

            override fun onResponse(call: Call?, response: Response?) {
                Logger.info(TAG, "DET file " + file.name + " upload response code: " + response?.code())
            }
        })
    }

    private fun assembleRequest(
            url: HttpUrl,
            body: RequestBody,
            sessionId: String): Request {
        // The session id goes in X-Upload-Tag, while the timestamp tag goes in the URL's key
        // parameter.
        return Request.Builder()
                .url(url)
                .header("Content-Type", "Application/Raw")
                .header("X-Anonymous-Tag", device.dsn)
                .header("X-DeviceType", "<DEVICE_TYPE_ID>")
                .header("X-DeviceFirmwareVersion", Build.VERSION.RELEASE)
                .header("X-Content-Type", "BinaryFile")
                .header("X-Upload-Tag", sessionId)
                .post(body)
                .build()
    }

    private fun assembleBody(report: String): RequestBody {
        return RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), report)
    }

    private fun assembleUrl(): HttpUrl? {
        return HttpUrl.parse(DEVICE_EVENT_TRACKER_URL)
                ?.newBuilder()
                ?.addQueryParameter("key", createUploadTag())
                ?.build()
    }

    private fun buildReport(fileContent: String): String {
        val log = obfuscateDirectedIds(fileContent)

        // The length line counts characters of the processed log, so "abc" gives "Content-Length:
        // 3". trimMargin strips everything up to each "|" and drops the blank opening line, so the
        // report starts with "MFBS/1.0 1" and ends with a newline after the log.
        return """
            |MFBS/1.0 1
            |Content-Encoding: text
            |Content-Type: text/plain; charset=utf-8
            |Content-Length: ${log.length}
            |
            |$log
            |""".trimMargin()
    }

    private fun createUploadTag(): String {
        // Joins the month abbreviation, day, year and hours-minutes with underscores, then adds a
        // dot, the seconds, an underscore and the zone name. Locale.US keeps the month
        // abbreviation in English on every device.
        val simpleDateFormat = SimpleDateFormat("MMM'_'dd'_'yyyy'_'HHmm'.'ss'_'z", Locale.US)
        simpleDateFormat.timeZone = TimeZone.getTimeZone("UTC")
        val date = Date()
        return simpleDateFormat.format(date)
    }

    companion object {
        const val TAG = "DetUploader"
        const val DEVICE_EVENT_TRACKER_URL =
                "https://det-upload.example/DeviceEventProxy/DETLogServlet"
    }
}
