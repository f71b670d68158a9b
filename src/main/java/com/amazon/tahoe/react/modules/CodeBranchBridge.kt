/*
 * Tells JavaScript which code branches are switched on. For now the only possible entry is
 * "useGamma", which is added when TestabilityHandler reports that flag as enabled.
 */
package com.amazon.tahoe.react.modules

import com.amazon.tahoe.react.testabilityhandler.TestabilityHandler
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * ReactNative module that returns List of enabled CodeBranches to JS
 */
class CodeBranchBridge(
    reactContext: ReactApplicationContext,
    private val testabilityHandler: TestabilityHandler
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        // The module name JS uses is the class's simple name, so renaming the class changes the
        // name JS must use.
        return this.javaClass.simpleName
    }

    @ReactMethod
    fun getEnabledCodeBranches(promise: Promise) {
        // When no flag is set, an empty array is resolved, so JS always receives an array.
        val enabledCodeBranches = Arguments.createArray()

        if (testabilityHandler.isUseGammaEnabled) {
            enabledCodeBranches.pushString("useGamma")
        }

        promise.resolve(enabledCodeBranches)
    }
}
