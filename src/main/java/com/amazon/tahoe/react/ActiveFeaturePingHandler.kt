/*
 * Reports which feature is active to the React side by building a map of the feature name, an ISO
 * 8601 timestamp and up to three optional item fields, then emitting it as the active feature ping
 * event. Which item fields are read from the parameters depends on the feature name. A second
 * entry point reads the feature name and parameters from an activity's intent extras and hands
 * them to the same path. The only state is the injected emitter and date utility, so calls need no
 * particular order.
 */
package com.amazon.tahoe.react

import android.app.Activity
import com.amazon.tahoe.react.utils.DateTimeUtils
import com.amazon.tahoe.react.utils.ReactEvent
import com.amazon.tahoe.react.utils.ReactEventEmitter
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap

/**
 * Emits the active feature ping event to React.
 */
class ActiveFeaturePingHandler(private val reactEventEmitter: ReactEventEmitter, private val dateTimeUtils: DateTimeUtils) {

    /**
     * Only the feature name and timestamp are always sent; item fields come from featureParams,
     * chosen per feature below. For example, "Reader" with params {itemId: "a", itemType: "b"}
     * emits feature, timeStamp, itemId "a" and itemType "b", with no refMarker key.
     */
    fun emitActiveFeaturePing(feature: String, featureParams: ReadableMap?) {
        val eventMap = WritableNativeMap()
        eventMap.putString(ACTIVE_FEATURE_PING_FEATURE_KEY, feature)
        eventMap.putString(ACTIVE_FEATURE_PING_TIME_STAMP_KEY, dateTimeUtils.getISO8601FormatDateTimeString())

        // These stay null when featureParams is null, so such a ping carries no item fields for
        // any feature, including ParentDashboard.
        var itemId: String? = null
        var itemType: String? = null
        var refMarker: String? = null

        if (featureParams != null) {
            when (feature) {
                "Reader" -> {
                    itemId = getStringFromParams(FEATURE_PARAMS_ITEM_ID_KEY, featureParams)
                    itemType = getStringFromParams(FEATURE_PARAMS_ITEM_TYPE_KEY, featureParams)
                    refMarker = getStringFromParams(FEATURE_PARAMS_REF_MARKER_KEY, featureParams)
                }
                "VideoPlayer" -> {
                    itemId = getStringFromParams(FEATURE_PARAMS_ITEM_ID_KEY, featureParams)
                    itemType = getStringFromParams(FEATURE_PARAMS_ITEM_TYPE_KEY, featureParams)
                    refMarker = getStringFromParams(FEATURE_PARAMS_REF_MARKER_KEY, featureParams)
                }
                "ParentDashboard" -> {
                    // ParentDashboard ignores its params and reports its own name as the item id.
                    itemId = feature
                    itemType = null
                    refMarker = null
                }
                "WebGame" -> {
                    itemId = getStringFromParams(FEATURE_PARAMS_ITEM_ID_KEY, featureParams)
                    itemType = getStringFromParams(FEATURE_PARAMS_ITEM_TYPE_KEY, featureParams)
                    refMarker = getStringFromParams(FEATURE_PARAMS_REF_MARKER_KEY, featureParams)
                }
                "RothkoVideoPlayer" -> {
                    itemId = getStringFromParams(FEATURE_PARAMS_ITEM_ID_KEY, featureParams)
                    itemType = getStringFromParams(FEATURE_PARAMS_ITEM_TYPE_KEY, featureParams)
                    refMarker = getStringFromParams(FEATURE_PARAMS_REF_MARKER_KEY, featureParams)
                }
                "YJReader" -> {
                    itemId = getStringFromParams(FEATURE_PARAMS_ITEM_ID_KEY, featureParams)
                    itemType = getStringFromParams(FEATURE_PARAMS_ITEM_TYPE_KEY, featureParams)
                    refMarker = getStringFromParams(FEATURE_PARAMS_REF_MARKER_KEY, featureParams)
                }
                "WebVideoPlayer" -> {
                    itemId = getStringFromParams(FEATURE_PARAMS_ITEM_ID_KEY, featureParams)
                    itemType = getStringFromParams(FEATURE_PARAMS_ITEM_TYPE_KEY, featureParams)
                    refMarker = getStringFromParams(FEATURE_PARAMS_REF_MARKER_KEY, featureParams)
                }
                "Feedback" -> {
                    // Feedback, like Loading below, sends no item fields even when params are
                    // given.
                    itemId = null
                    itemType = null
                    refMarker = null
                }
                "SimpleWebView" -> {
                    // The page name takes the item id slot here, and no ref marker is sent.
                    itemId = getStringFromParams(FEATURE_PARAMS_PAGE_NAME_KEY, featureParams)
                    itemType = getStringFromParams(FEATURE_PARAMS_ITEM_TYPE_KEY, featureParams)
                    refMarker = null
                }
                "Camera" -> {
                    itemId = getStringFromParams(FEATURE_PARAMS_ITEM_ID_KEY, featureParams)
                    itemType = getStringFromParams(FEATURE_PARAMS_ITEM_TYPE_KEY, featureParams)
                    refMarker = getStringFromParams(FEATURE_PARAMS_REF_MARKER_KEY, featureParams)
                }
                "Loading" -> {
                    itemId = null
                    itemType = null
                    refMarker = null
                }
                else -> {
                    // Any other feature reports its active item as the item id
                    itemId = getStringFromParams(FEATURE_PARAMS_ACTIVE_ITEM_KEY, featureParams)
                    itemType = getStringFromParams(FEATURE_PARAMS_ITEM_TYPE_KEY, featureParams)
                    refMarker = getStringFromParams(FEATURE_PARAMS_REF_MARKER_KEY, featureParams)
                }
            }
        }

        // Keys are left out instead of set to null, so absent values never appear in the event
        // map.
        if (itemId != null) {
            eventMap.putString(ACTIVE_FEATURE_PING_ITEM_ID_KEY, itemId)
        }
        if (itemType != null) {
            eventMap.putString(ACTIVE_FEATURE_PING_ITEM_TYPE_KEY, itemType)
        }
        if (refMarker != null) {
            eventMap.putString(ACTIVE_FEATURE_PING_REF_MARKER_KEY, refMarker)
        }

        reactEventEmitter.emit(ReactEvent.ACTIVE_FEATURE_ACTIVE_FEATURE_PING, eventMap)
    }

    /**
     * With no activity, intent or extras, nothing is emitted at all, not even a bare feature ping.
     */
    fun emitActiveFeaturePingFromActivity(activity: Activity?) {
        if (activity == null || activity.intent == null || activity.intent.extras == null) {
            return
        }

        val bundle = activity.intent.extras
        // A missing name becomes "UNKNOWN", which matches no listed feature and so is read through
        // the else branch with activeItem as the item id.
        val featureName = bundle!!.getString("featureName") ?: FEATURE_NAME_UNKNOWN
        val featureParams = bundle.getBundle("featureParams")
        // The nested bundle is converted to a React map before it is passed on; a missing bundle
        // passes null, giving a ping with no item fields.
        emitActiveFeaturePing(featureName, if (featureParams == null) null else Arguments.fromBundle(featureParams))
    }

    /**
     * Checking hasKey first turns an absent key into null instead of a lookup on a missing entry.
     */
    private fun getStringFromParams(key: String, featureParams: ReadableMap): String? {
        return if (featureParams.hasKey(key)) {
            featureParams.getString(key)
        } else {
            null
        }
    }

    /**
     * The outgoing item keys use the same strings as the incoming parameter keys, so itemId,
     * itemType and refMarker keep their names from input to event.
     */
    companion object {
        const val ACTIVE_FEATURE_PING_FEATURE_KEY = "feature"
        const val ACTIVE_FEATURE_PING_TIME_STAMP_KEY = "timeStamp"
        const val ACTIVE_FEATURE_PING_ITEM_ID_KEY = "itemId"
        const val ACTIVE_FEATURE_PING_ITEM_TYPE_KEY = "itemType"
        const val ACTIVE_FEATURE_PING_REF_MARKER_KEY = "refMarker"
        const val FEATURE_PARAMS_ITEM_ID_KEY = "itemId"
        const val FEATURE_PARAMS_ITEM_TYPE_KEY = "itemType"
        const val FEATURE_PARAMS_REF_MARKER_KEY = "refMarker"
        const val FEATURE_PARAMS_ACTIVE_ITEM_KEY = "activeItem"
        const val FEATURE_PARAMS_PAGE_NAME_KEY = "pageName"
        const val FEATURE_NAME_UNKNOWN = "UNKNOWN"
    }
}
