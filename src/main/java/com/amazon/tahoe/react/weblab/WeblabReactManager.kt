/*
 * Exposes WeblabManager to JavaScript as a native module named after this class. Both methods
 * delegate directly, and treatment values reach JavaScript through the emitted event, not through
 * a return value.
 */
package com.amazon.tahoe.react.weblab

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Exposes a way for JS interaction
 */
class WeblabReactManager(val context: ReactApplicationContext,
                         private val weblabManager: WeblabManager
) : ReactContextBaseJavaModule(context) {
    override fun getName(): String {
        return javaClass.simpleName
    }

    @ReactMethod
    fun updateWeblabs(promise: Promise) {
        weblabManager.updateWeblabs(promise)
    }

    @ReactMethod
    fun getWeblabTreatmentValues() {
        weblabManager.getWeblabTreatmentValues()
    }
}
