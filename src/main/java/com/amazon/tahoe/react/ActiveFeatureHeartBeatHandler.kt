/*
 * Sends React one ACTIVE_FEATURE_HEART_BEAT event per call, carrying the feature name under
 * "feature" and, when given, its params under "featureParams".
 */
package com.amazon.tahoe.react

import com.amazon.tahoe.react.utils.ReactEvent
import com.amazon.tahoe.react.utils.ReactEventEmitter
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap

/**
 * Tells React which feature is shown now, with the params it was shown with.
 */
class ActiveFeatureHeartBeatHandler(private val reactEventEmitter: ReactEventEmitter) {

    fun emitActiveFeatureHeartBeat(feature: String, params: ReadableMap?) {
        val eventMap = WritableNativeMap()
        eventMap.putString(FEATURE_KEY, feature)
        // With null params the key is left out entirely, so React sees no featureParams entry
        // rather than a null map.
        if (params != null) {
            eventMap.putMap(FEATURE_PARAMS_KEY, params)
        }
        reactEventEmitter.emit(ReactEvent.ACTIVE_FEATURE_HEART_BEAT, eventMap)
    }

    companion object {
        const val FEATURE_KEY = "feature"
        const val FEATURE_PARAMS_KEY = "featureParams"
    }
}
