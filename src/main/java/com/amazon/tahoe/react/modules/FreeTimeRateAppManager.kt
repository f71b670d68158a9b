/*
 * Exposes one JavaScript call that marks the app as rated by delegating to the injected
 * RateAppManager; nothing is returned to JavaScript.
 */
package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.RateAppManager
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FreeTimeRateAppManager(context: ReactApplicationContext, private val rateAppManager: RateAppManager)
    : ReactContextBaseJavaModule(context) {
  override fun getName() = FreeTimeRateAppManager::class.java.simpleName

  @ReactMethod
  fun setHasRated() {
    rateAppManager.setHasRated()
  }
}
