package com.valvovik.sye.syeClient.playerListeners

import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage

/**
 * Told of notification messages sent along the stream.
 */
interface INotificationListener {
    fun onNotificationMessage(notificationMessage: ISyeNotificationMessage)
}
