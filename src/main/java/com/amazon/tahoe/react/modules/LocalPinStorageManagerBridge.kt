/*
 * Forwards React Native calls to LocalPinStorageManager, passing the module's application context
 * each time. The two query methods resolve their promise with the manager's result, while update
 * and remove take no promise, so JavaScript cannot await them or see their errors.
 */
package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.LocalPinStorageManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * A bridge to interact with the [LocalPinStorageManager] from React Native: checking, verifying,
 * updating and removing the locally stored pin.
 */
class LocalPinStorageManagerBridge(private val reactContext: ReactApplicationContext)
    : ReactContextBaseJavaModule(reactContext) {

    /**
     * React Native registers the module under the simple class name, so renaming the class changes
     * the name JavaScript must use.
     */
    override fun getName(): String {
        return this.javaClass.simpleName
    }

    @ReactMethod
    fun storedPinExists(promise: Promise) {
        val storedPinExists = LocalPinStorageManager.storedPinExists(reactContext)
        promise.resolve(storedPinExists)
    }

    @ReactMethod
    fun verifyPin(enteredPin: String, promise: Promise) {
        val verifyPin = LocalPinStorageManager.verifyPin(reactContext, enteredPin)
        promise.resolve(verifyPin)
    }

    @ReactMethod
    fun updateStoredPin(newPin: String) {
        LocalPinStorageManager.updateStoredPin(reactContext, newPin)
    }

    @ReactMethod
    fun removeStoredPin() {
        LocalPinStorageManager.removeStoredPin(reactContext)
    }
}
