/*
 * Exposes fixed device and version values to React Native JavaScript as module constants, and
 * offers a companion helper that native code can call to format the default locale and a version
 * into one string.
 */
package com.amazon.tahoe.react.modules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import java.util.Locale

class FreeTimeDeviceInfo(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName() = FreeTimeDeviceInfo::class.java.simpleName

  override fun getConstants(): Map<String, Any>? = hashMapOf<String, Any>(
      "modelIdentifier" to "todo",
      "iOSVersion" to "todo for Android",
      "clientVersion" to "1.0.1.202064",
      "appBundleVersion" to "1.0.1.202064"
  )

  companion object {
    private var MOBILE_DEVICE_INFO_STRING = "locale:%s|v:%s"

    // For a default locale of en_US this returns "locale:en_US|v:-1", because the version slot is
    // always filled with -1.
    fun getMobileDeviceInfoString() = String.format(
        MOBILE_DEVICE_INFO_STRING,
        Locale.getDefault().toString(),
        -1)
  }
}
