/*
 * Holds a native callback handle and forwards an HTTP body and status code to the external
 * onResult.
 */
package com.valvovik.sye.syeClient

internal class NativeHttpResultHandler constructor(private val callbackPointer: Long) {

    private external fun onResult(callbackPointer: Long, responseBody: String, responseCode: Int)

    fun deliverResult(responseBody: String?, responseCode: Int) {
        // A null body is sent as an empty String, so onResult never receives null from here.
        onResult(callbackPointer, responseBody
                ?: String(), responseCode )
    }
}
