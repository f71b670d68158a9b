package com.amazon.tahoe.react.rothko.deviceproxy

/**
 * A data class representing the error field of a response from DeviceProxy.
 */
data class ResponseError(
    val errorCode: String?,
    val message: String?,
    val type: String?
)
