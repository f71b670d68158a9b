/*
 * Performs HTTP GET and POST requests, each tagged with a Long result-handler handle.
 */
package com.valvovik.sye.syeClient

internal interface IHTTPTransportWrapper {
    fun doGET(url: String, httpResultHandlerPointer: Long)
    fun doPOST(url: String, headersJsonMap: String, body: String, httpResultHandlerPointer: Long)
}
