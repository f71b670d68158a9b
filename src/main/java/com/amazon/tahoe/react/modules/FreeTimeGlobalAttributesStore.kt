/*
 * Gives JavaScript one call that passes a key and value through to the application's global
 * attributes store.
 */
package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.application.FreeTimeApplication
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class FreeTimeGlobalAttributesStore(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return FreeTimeGlobalAttributesStore::class.java.simpleName
  }

  private val store: HashMap<String, String> = HashMap()

  /**
   * This casts the application context to FreeTimeApplication, so it throws ClassCastException if
   * the app runs under any other Application class.
   */
  @ReactMethod
  fun storeAttribute(key: String, value: String) {
    (reactApplicationContext.applicationContext as FreeTimeApplication).globalAttributesStore.storeAttribute(key, value)
  }
}
