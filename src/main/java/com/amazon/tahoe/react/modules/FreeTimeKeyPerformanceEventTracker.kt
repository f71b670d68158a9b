/*
 * Lets JavaScript report a key performance event and its time by handing them to the shared
 * KeyPerformanceEventTracker.
 */
package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.metrics.KeyPerformanceEventTracker
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FreeTimeKeyPerformanceEventTracker(reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return FreeTimeKeyPerformanceEventTracker::class.java.simpleName
  }

  @ReactMethod
  fun trackEvent(eventName: String, dateInSeconds: Int) {
    // JavaScript sends whole seconds, and the tracker gets milliseconds. Widening to Long before
    // multiplying avoids Int overflow: 1,700,000,000 s becomes 1,700,000,000,000 ms.
    KeyPerformanceEventTracker.trackEvent(eventName, dateInSeconds.toLong() * 1000)
  }
}
