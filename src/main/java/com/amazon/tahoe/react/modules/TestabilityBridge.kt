package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.testabilityhandler.TestabilityHandler
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Bridge to expose a way to get test mode status and retrieve mocked features.
 */
class TestabilityBridge(reactContext: ReactApplicationContext, private val testabilityHandler: TestabilityHandler) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The JavaScript name comes from the class name, so renaming the class changes it.
     */
    override fun getName() = TestabilityBridge::class.java.simpleName

    /**
     * The handler's flag is read on each call, not captured when the module is created.
     */
    @ReactMethod
    fun isInTestMode(promise: Promise) = promise.resolve(testabilityHandler.isAppInTestingMode)

    // Nothing is mocked, so this always resolves to an empty array.
    @ReactMethod
    fun getMockedAPIs(promise: Promise) {
        promise.resolve(Arguments.createArray())
    }
}
