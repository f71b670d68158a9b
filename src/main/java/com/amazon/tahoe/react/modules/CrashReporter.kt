package com.amazon.tahoe.react.modules

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * ReactNative module that receives crash logs from JavaScript.
 */
class CrashReporter(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String {
        // The class's simple name is the JS module name; renaming the class renames the module.
        return this.javaClass.simpleName
    }

    /**
     * Takes no promise, so JS gets no result; the log is discarded.
     */
    @ReactMethod
    fun uploadCrashLog(stackTrace: String, message: String) {
        // Crash logs are currently ignored.
    }
}
