/*
 * Sends authenticated HTTP requests on one background thread and hands the parsed JSON reply to a
 * callback. executeRequest queues the work, and runRequest builds the URL with its query
 * parameters, sets headers, writes the optional body, requires status 200 and parses the body into
 * a JSONObject. Any exception along the way, including a non-200 status or a body that is not a
 * JSON object, reaches the caller as a null callback argument. The callback runs on the executor
 * thread, not the caller's.
 */
package com.amazon.tahoe.react.rothko.deviceproxy

import android.net.Uri
import com.amazon.tahoe.react.auth.MAPOAuthHelper
import com.amazon.tahoe.react.log.Logger
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import org.json.JSONException
import org.json.JSONObject

class DeviceProxy(
        private val mapOAuthHelper: MAPOAuthHelper
) {

    private val TAG = "DeviceProxy"

    /**
     * A single thread means requests run one at a time in submission order, so a slow request
     * delays every later one.
     */
    private val executor: ScheduledExecutorService = Executors.newScheduledThreadPool(1)

    fun executeRequest(
        url: String,
        urlParams: HashMap<String, String>,
        requestMethod: RequestMethod = RequestMethod.post,
        requestJson: JSONObject? = null,
        callback: (JSONObject?) -> Unit
    ) {
        executor.execute{
            try {
                callback.invoke(runRequest(url, urlParams, requestMethod, requestJson))
            } catch (exception: Exception) {
                Logger.error(TAG, "Exception running the request: " + exception)
                callback.invoke(null)
            }
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun runRequest(
        url: String,
        urlParams: HashMap<String, String>,
        requestMethod: RequestMethod,
        requestJson: JSONObject?
    ): JSONObject {

        // get connection from the URL that includes any url params
        val httpsConn = buildUrlWithParam(url, urlParams).openConnection() as HttpURLConnection

        // set request properties
        httpsConn.requestMethod = requestMethod.value
        // The access token is read from mapOAuthHelper on each request, so every call carries the
        // token current at send time.
        httpsConn.setRequestProperty("Authorization", "Bearer ${mapOAuthHelper.accessToken}")
        httpsConn.setRequestProperty("x-gasc-enabled", "true")
        httpsConn.setRequestProperty("Accept", "application/json")
        httpsConn.setRequestProperty("Accept-Charset", "UTF-8")
        httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")

        // write json to request body, if provided
        requestJson?.let {
            with(OutputStreamWriter(httpsConn.outputStream)) {
                write(it.toString())
                flush()
            }
        }

        // make a request
        if (httpsConn.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("%s: Unexpected response code: %s".format(TAG, httpsConn.responseCode))
        }

        // return JSONObject parsed from response
        BufferedReader(InputStreamReader(httpsConn.inputStream)).use {
            // Lines are joined without their line breaks, which leaves JSON intact because a break
            // can only appear as whitespace between tokens, never inside a JSON string.
            val response = StringBuffer()

            var responseline = it.readLine()
            while (responseline != null) {
                response.append(responseline)
                responseline = it.readLine()
            }
            // JSONObject throws JSONException when the body is empty or is not an object (for
            // example a top-level array); executeRequest turns that into a null callback.
            return JSONObject(response.toString())
        }
    }

    /**
     * appendQueryParameter encodes each key and value and keeps any query already in url; for
     * example a base URL plus asin=B0 yields ".../GetPlaybackResources?asin=B0". Parameter order
     * follows HashMap iteration and is not fixed.
     */
    private fun buildUrlWithParam(url: String, urlParams: HashMap<String, String>): URL {

        // construct Uri.Builder with provided urlParams
        val uriBuilder = Uri.parse(url).buildUpon()

        for ((k, v) in urlParams) {
            uriBuilder.appendQueryParameter(k, v)
        }

        return URL(uriBuilder.build().toString())
    }
}
