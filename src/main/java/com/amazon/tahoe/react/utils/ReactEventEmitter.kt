/*
 * Sends a ReactEvent and its parameter to JavaScript through the application's React Native host,
 * then logs whether it was sent.
 */
package com.amazon.tahoe.react.utils

import android.content.Context
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.log.Logger
import com.facebook.react.bridge.WritableNativeMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class ReactEventEmitter(
    val context: Context
) {
    companion object {
        const val TAG = "ReactEventEmitter"
    }

    /**
     * The application context must be a FreeTimeApplication or the cast throws. Emission happens
     * only when both the current React context and the device event emitter module exist;
     * otherwise control falls through to the error log.
     */
    fun emit(event: ReactEvent, param: Any?) {
        (context.applicationContext as FreeTimeApplication).reactNativeHost.reactInstanceManager.currentReactContext?.let {
            it.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.let {
                it.emit(event.eventName, param)

                param.apply {
                    // Native maps are not printed in full; other params are written to the debug
                    // log.
                    if (this is WritableNativeMap) {
                        Logger.info(TAG, "Emitted $event with param: {WritableNativeMap}")
                    } else {
                        Logger.info(TAG, "Emitted $event")
                        Logger.debug(TAG, "with param: $param")
                    }
                }
                // Returning here keeps a successful emit from also logging the error.
                return
            }
        }

        Logger.error(TAG, "Context is missing. Will not emit $event")
    }
}
