package com.valvovik.sye.syeClient.notification

/**
 * A notification message sent along the stream; data is its payload.
 */
interface ISyeNotificationMessage {
    val data: ByteArray
}
