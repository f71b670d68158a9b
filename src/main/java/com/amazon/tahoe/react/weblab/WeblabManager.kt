/*
 * Refreshes the weblab client and turns each weblab's treatment into a cached boolean for the
 * JavaScript side. updateWeblabs first refreshes the client field, then records every Weblab entry
 * into the ACCOUNT_PREFERENCES file, then resolves the promise. The promise is resolved even when
 * the refresh or a lookup failed. getWeblabTreatmentValues only reads those cached booleans,
 * defaulting to false, and emits them as one event rather than returning them. The refresh must
 * run before recording, because recording reads the client field and writes nothing while it is
 * null.
 */
package com.amazon.tahoe.react.weblab

import android.content.Context
import com.amazon.tahoe.react.application.FreeTimeApplication
import com.amazon.tahoe.react.auth.AmazonAccountManager
import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.utils.Pfm
import com.amazon.tahoe.react.utils.ReactEvent
import com.amazon.tahoe.react.utils.ReactEventEmitter
import com.amazon.weblab.mobile.IMobileWeblabClient
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableNativeMap

/**
 * Manages updating the client, and recording all of the weblab treatments
 */
class WeblabManager(
    context: Context,
    amazonAccountManager: AmazonAccountManager
) {
    private lateinit var application: FreeTimeApplication
    private lateinit var applicationContext: Context
    private var reactEventEmitter: ReactEventEmitter
    private var accountManager = amazonAccountManager
    private var weblabClient: IMobileWeblabClient? = null
    private var sessionIdProvider = WeblabSessionIdProvider()
    private var weblabClientProvider = FreeTimeWeblabClientProvider()

    init {
        reactEventEmitter = ReactEventEmitter(context)
        // The cast throws if the application object is not a FreeTimeApplication. The
        // applicationContext field holds the context passed in, not its application context.
        application = context.applicationContext as FreeTimeApplication
        applicationContext = context
    }

    fun updateWeblabs(promise: Promise) {
        updateWeblabClient()
        recordWeblabTreatments()
        // The message is fixed and carries no success flag; callers learn treatments only through
        // getWeblabTreatmentValues.
        promise.resolve("updated weblab treatment values")
    }

    fun getWeblabTreatmentValues() {
        val sharedPreferences = applicationContext.getSharedPreferences("ACCOUNT_PREFERENCES", Context.MODE_PRIVATE)
        val responseMap = WritableNativeMap()
        for (weblab in Weblab.values()) {
            // grab the cached treatment
            val value = sharedPreferences.getBoolean(weblab.simpleName, false)
            responseMap.putBoolean(weblab.simpleName, value)
        }
        reactEventEmitter.emit(ReactEvent.WEBLAB_TREATMENT_VALUE_UPDATE, responseMap)
    }

    private fun updateWeblabClient() {
        try {
            // The provider caches its client, so this usually returns the same instance. The ids
            // are read and set again on each refresh before update runs.
            val latestWeblabClient = weblabClientProvider.getWeblabClient(applicationContext, accountManager)
            if (latestWeblabClient != null) {
                val directedId: String? = accountManager.primaryAccount
                val sessionId: String? = sessionIdProvider.getSessionId(accountManager)
                if (directedId != null && sessionId != null) {
                    latestWeblabClient.directedId = directedId
                    latestWeblabClient.sessionId = sessionId
                    latestWeblabClient.marketplaceId = Pfm.current()?.id ?: Pfm.US.id

                    if (latestWeblabClient.update()) {
                        Logger.info(TAG, "successfully updated the weblab cache")
                    } else {
                        Logger.error(TAG, "failed to update the weblab cache")
                    }
                }
                // The client is kept even when ids were missing and update was skipped. An
                // exception anywhere above leaves the previous client in place.
                weblabClient = latestWeblabClient
            } else {
                Logger.error(TAG, "failed to update the weblab cache")
            }
        } catch (exception: Exception) {
            Logger.error(TAG, "failed to update the weblab cache")
        }
    }

    private fun recordWeblabTreatments() {
        for (weblab in Weblab.values()) {
            recordTreatment(weblab)
        }
    }

    private fun recordTreatment(weblab: Weblab) {
        weblabClient?.let { weblabClient ->
            var resolvedTreatment: String = WeblabTreatment.C_DEFAULT.name
            try {
                resolvedTreatment = weblabClient.getWeblab(weblab.weblabId).treatmentAssignment
            } catch (exception: Exception) {
                application.metricsRecorder.recordEvent(
                    "FailedToRetrieveWeblabTreatment_TreatmentUnknown",
                    EventChannel.OPERATIONAL
                )
            }

            saveWeblabTreatmentValue(weblab, resolvedTreatment)
        } ?: run {
            application.metricsRecorder.recordEvent(
                "FailedToRetrieveWeblab_WeblabUnknown",
                EventChannel.OPERATIONAL
            )
        }
    }

    private fun saveWeblabTreatmentValue(weblab: Weblab, resolvedTreatment: String) {
        val sharedPreferences = applicationContext.getSharedPreferences("ACCOUNT_PREFERENCES", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        val weblabName = weblab.simpleName
        // Example: C stores false. T1 stores true, except false for RothkoVideoPlayer on ChromeOS.
        // C_DEFAULT or any other string rewrites the saved value, or false if none was saved.
        when (resolvedTreatment) {
            WeblabTreatment.C.name -> editor.putBoolean(weblabName, false)
            WeblabTreatment.T1.name -> {
                if (weblab == Weblab.RothkoVideoPlayer && application.deviceInfo.isChromeOS) {
                    editor.putBoolean(weblabName, false)
                } else {
                    editor.putBoolean(weblabName, true)
                }
            }
            else -> {
                // Unknown treatment, keep the saved value
                val savedTreatment = sharedPreferences.getBoolean(weblabName, false)
                editor.putBoolean(weblabName, savedTreatment)
            }
        }
        editor.apply()
    }

    companion object {
        const val TAG = "WeblabManager"
    }
}
