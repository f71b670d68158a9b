/*
 * Compares the current advertising ID from aaidProvider with the one cached in
 * FreeTimeAdPersistence, updates the cache and sends a BUSINESS-channel metric describing the
 * change. A new or changed ID is reported every time it is seen; an unchanged ID is reported at
 * most once per day, throttled by the stored record time. A missing ID is cached as the blocked
 * marker and reported once as a failure, until a real ID replaces it.
 */
package com.amazon.tahoe.react.AmazonAd

import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.metrics.MetricEventName
import com.amazon.tahoe.react.metrics.MetricsRecorder
import com.amazon.tahoe.react.utils.DateTimeUtils

/**
 * aaidProvider returns null when no advertising ID is available, which recordAaid treats as
 * blocked.
 */
class FreeTimeAdRegistrationManager(private val dateTimeUtils: DateTimeUtils, private val freetimeAdPersistence: FreeTimeAdPersistence, private val metricsRecorder: MetricsRecorder, private val aaidProvider: () -> String?) {

    companion object {
        private const val TAG = "AdRegistrationManager"
        private const val BLOCKED_AAID_DEFAULT_VALUE = "blocked"
        private const val METRICS_FEATURE_NAME = "AAID"
        private const val NEW_AAID_ACTION = "newAAID"
        private const val UPDATE_AAID_ACTION = "updateAAID"
        private const val REPEAT_AAID_ACTION = "repeatAAID"
        private const val INSTALL_REFERRER_ACTION = "installReferrer"
        /**
         * One day: 60 * 60 * 24 = 86,400 seconds.
         */
        private const val RECORD_TIME_INTERVAL_IN_SECONDS = 60 * 60 * 24L
        private const val UNKNOWN = "UNKNOWN"
    }

    fun recordAaid(){
        val cachedAaid = freetimeAdPersistence.getCachedAaid()
        val currentAaid = aaidProvider()

        // Branches are tried in order. A null ID with anything but the blocked marker cached,
        // including nothing, takes the blocked branch; a null ID with the marker already cached
        // matches no branch and records nothing.
        when {
            // Example: with "a" cached and "b" current, "b" is cached and the event's item_id is
            // "a***b".
            cachedAaid != null && currentAaid != null && cachedAaid != currentAaid -> {
                updateAaidAndRecord(currentAaid, cachedAaid)
            }
            cachedAaid != null && currentAaid != null && cachedAaid == currentAaid -> {
                recordAaidIfNeeded(currentAaid)
            }
            currentAaid != null && cachedAaid == null -> {
                cacheAaidAndRecord(currentAaid)
            }
            currentAaid == null && BLOCKED_AAID_DEFAULT_VALUE != cachedAaid -> {
                updateBlockedAaidAndRecord()
            }
        }
    }

    fun recordReferrer(referrer: String?){
        metricsRecorder.recordEvent(MetricEventName.ACTION.metricName, EventChannel.BUSINESS, hashMapOf(
                "feature" to METRICS_FEATURE_NAME,
                "action" to INSTALL_REFERRER_ACTION,
                "item_id" to (referrer ?: UNKNOWN),
                "result" to "success",
                "event_name" to MetricEventName.ACTION.metricName
        ))
        metricsRecorder.submitAllRecords()
    }

    private fun updateAaidAndRecord(currentAaid: String, cachedAaid: String) {
        Logger.info(TAG, "Update aaid and record metrics")
        freetimeAdPersistence.cacheAaid(currentAaid)
        // The item_id joins the old and new IDs with *** so both appear in one event.
        recordMetrics(UPDATE_AAID_ACTION, "$cachedAaid***$currentAaid", true)
    }

    private fun recordAaidIfNeeded(currentAaid: String) {
        // When isRecordNeeded returns true it also stores the new record time, so the next repeat
        // waits another day.
        if (isRecordNeeded()) {
            Logger.info(TAG, "Record metrics for repeating aaid")
            recordMetrics(REPEAT_AAID_ACTION, currentAaid, true)
        }
    }

    private fun cacheAaidAndRecord(currentAaid: String) {
        Logger.info(TAG, "Record first time aaid")
        freetimeAdPersistence.cacheAaid(currentAaid)
        recordMetrics(NEW_AAID_ACTION, currentAaid, true)
    }

    private fun updateBlockedAaidAndRecord(){
        Logger.info(TAG, "aaid is blocked")
        freetimeAdPersistence.cacheAaid(BLOCKED_AAID_DEFAULT_VALUE)
        // Uses the new-AAID action but marks the result as failure.
        recordMetrics(NEW_AAID_ACTION, BLOCKED_AAID_DEFAULT_VALUE, false)
    }

    private fun recordMetrics(actionName: String, itemId: String, success: Boolean){
        metricsRecorder.recordEvent(MetricEventName.ACTION.metricName, EventChannel.BUSINESS, hashMapOf(
                "feature" to METRICS_FEATURE_NAME,
                "action" to actionName,
                "item_id" to itemId,
                "result" to if (success) "success" else "failure",
                "event_name" to MetricEventName.ACTION.metricName
        ))
        // Submission is requested after every single event.
        metricsRecorder.submitAllRecords()
    }

    private fun isRecordNeeded(): Boolean{
        val currentTimeInSeconds = dateTimeUtils.getCurrentTimeInSeconds()
        val lastRecordTimeInSeconds = freetimeAdPersistence.getLastRecordTimeInSeconds()
        // Strictly greater: with the last record at 1,000 s, a check at 87,400 s (exactly one day
        // later) returns false and a check at 87,401 s returns true.
        val result = ((currentTimeInSeconds  - lastRecordTimeInSeconds) > RECORD_TIME_INTERVAL_IN_SECONDS)
        if (result){
            freetimeAdPersistence.updateLastRecordTimeInSeconds(currentTimeInSeconds)
        }
        return result
    }
}
