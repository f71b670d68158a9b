/*
 * Passes metric events from JavaScript to the injected MetricsRecorder after turning the channel
 * name into an EventChannel.
 */
package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.metrics.MetricsRecorder
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class FreeTimeMetricsRecorder(reactContext: ReactApplicationContext,
                              private val metricsRecorder: MetricsRecorder): ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return FreeTimeMetricsRecorder::class.java.simpleName
  }

  @ReactMethod
  fun recordMetric(eventName: String, channel: String, eventAttributes: ReadableMap?) {
    // An unknown channel name makes fromName return null, so the event is dropped without any
    // error. A null attribute map is replaced by an empty HashMap, so the recorder is never handed
    // null.
    EventChannel.fromName(channel)?.let { eventChannel ->
      metricsRecorder.recordEvent(eventName, eventChannel, eventAttributes?.toHashMap() ?: HashMap<String, Any>())
    }
  }
}
