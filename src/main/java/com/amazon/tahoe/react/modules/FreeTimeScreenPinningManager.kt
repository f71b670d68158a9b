/*
 * Lets JavaScript control screen pinning. lock and unlock go straight to the injected
 * ScreenPinningManager. isLocked reports the state through a promise, because asynchronous bridge
 * methods hand results back that way.
 */
package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.ScreenPinningManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FreeTimeScreenPinningManager(
    val context: ReactApplicationContext, private val screenPinningManager: ScreenPinningManager)
  : ReactContextBaseJavaModule(context) {

  companion object {
    /** The name of this module in [com.facebook.react.bridge.NativeModule]s. */
    const val NAME_IN_NATIVE_MODULES = "ScreenPinningManager"
  }

  /**
   * This is a fixed string rather than the class name, so JavaScript finds the module as
   * ScreenPinningManager.
   */
  override fun getName(): String {
    return NAME_IN_NATIVE_MODULES
  }

  @ReactMethod
  fun lock() = screenPinningManager.lock()

  @ReactMethod
  fun unlock() = screenPinningManager.unlock()

  @ReactMethod
  fun isLocked(promise: Promise) = promise.resolve(screenPinningManager.isLocked())
}
