package com.valvovik.sye.syeClient

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Gives the native library its HTTP transports, over one shared OkHttp client. Requests run
 * asynchronously; the result goes back to native code through NativeHttpResultHandler, with
 * response code 0 when no response arrived.
 */
internal class HttpTransportFactory(private val client: OkHttpClient = OkHttpClient()) : IHTTPTransportFactoryWrapper {

    override fun createHttpTransport(): IHTTPTransportWrapper = Transport(client)

    private class Transport(private val client: OkHttpClient) : IHTTPTransportWrapper {

        override fun doGET(url: String, httpResultHandlerPointer: Long) {
            send(Request.Builder().url(url).get().build(), httpResultHandlerPointer)
        }

        /**
         * headersJsonMap is a JSON object of header name to value; the body is sent as given, typed
         * by its Content-Type header if there is one.
         */
        override fun doPOST(url: String, headersJsonMap: String, body: String, httpResultHandlerPointer: Long) {
            val headers = Headers.Builder()
            if (headersJsonMap.isNotEmpty()) {
                val json = JSONObject(headersJsonMap)
                for (name in json.keys()) {
                    headers.add(name, json.getString(name))
                }
            }
            val built = headers.build()
            val mediaType = built["Content-Type"]?.let { MediaType.parse(it) }
            val request = Request.Builder().url(url).headers(built).post(RequestBody.create(mediaType, body)).build()
            send(request, httpResultHandlerPointer)
        }

        private fun send(request: Request, httpResultHandlerPointer: Long) {
            val handler = NativeHttpResultHandler(httpResultHandlerPointer)
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    handler.deliverResult(null, 0)
                }

                override fun onResponse(call: Call, response: Response) {
                    response.use { handler.deliverResult(it.body()?.string(), it.code()) }
                }
            })
        }
    }
}
