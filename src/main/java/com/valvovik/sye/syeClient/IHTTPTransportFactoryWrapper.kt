/*
 * Handed to NativeSyeAPI.initialize, which can ask it for HTTP transports.
 */
package com.valvovik.sye.syeClient

internal interface IHTTPTransportFactoryWrapper {
    fun createHttpTransport(): IHTTPTransportWrapper
}
