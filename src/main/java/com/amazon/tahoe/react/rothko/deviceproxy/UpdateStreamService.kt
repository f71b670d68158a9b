/*
 * Reports a playback event and position for an asin to the update-stream endpoint through a
 * DeviceProxy request, then hands the caller the parsed outcome. updateStream builds the query
 * with getParameters, sends it, and passes the JSON reply through parseResponse into an
 * UpdateStreamServiceResponse. The caller receives that response only on a success status;
 * otherwise it receives null, and an error is logged and failure metrics are recorded.
 * metricsRecorder and device are mutable fields set from outside; while they are null, metrics are
 * skipped and firmware and deviceID are sent as empty strings.
 */
package com.amazon.tahoe.react.rothko.deviceproxy

import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.metrics.MetricsRecorder
import com.amazon.tahoe.react.utils.DateTimeGenerator
import com.amazon.tahoe.react.utils.DateTimeUtils
import com.amazon.tahoe.react.utils.Device
import com.amazon.tahoe.react.utils.Pfm
import org.json.JSONObject

/**
 * Provides functionality to interact with the updateStream service through DeviceProxy
 */
object UpdateStreamService {
    private const val TAG = "UpdateStreamService"

    /**
     * The lambda supplies the calendar that getParameters formats for timecodeChangeTime.
     */
    private val dateTimeUtils = DateTimeUtils { DateTimeGenerator().time.toGregorianCalendar() }

    var metricsRecorder: MetricsRecorder? = null

    var device: Device? = null

    /**
     * Sends an update stream request based on the event input provided.
     *
     * @param deviceProxy The device proxy to execute the service call with.
     * @param callback The callback to be executed on service call completion.
     */
    fun updateStream(
        asin: String,
        positionInSeconds: Long,
        eventType: UpdateStreamEvent,
        deviceProxy: DeviceProxy,
        callback: (updateStreamServiceResponse: UpdateStreamServiceResponse?) -> Unit
    ) {
        metricsRecorder?.recordEvent("$TAG.call", EventChannel.OPERATIONAL)

        deviceProxy.executeRequest(
            url = AivUrlUtils.updateStreamServiceUrl,
            urlParams = getParameters(asin, positionInSeconds, eventType)
        ) { jsonObject: JSONObject? ->
            // Parse and extract required data from response
            val updateStreamServiceResponse = parseResponse(jsonObject)

            // Only an exact success passes. A missing or unrecognised statusCode parses to null,
            // so "FAILED" takes the failure path just as "ERROR" does.
            if (updateStreamServiceResponse?.statusCode == UpdateStreamStatusCode.success) {
                callback(updateStreamServiceResponse)
            } else {
                // The callback runs before logging and metrics are recorded.
                callback(null)
                Logger.error(TAG, "Failed to update the stream status: ${updateStreamServiceResponse?.errorMessage}")

                // An unmatched status interpolates as null, so the metric is named
                // "UpdateStreamService.StatusCode.null".
                metricsRecorder?.recordEvent("$TAG.StatusCode.${updateStreamServiceResponse?.statusCode}", EventChannel.OPERATIONAL)
                metricsRecorder?.recordEvent("$TAG.failure", EventChannel.OPERATIONAL)
            }
        }
    }

    /**
     * Always returns an object. A missing message or body leaves the fields that come from it
     * null. A body without a key yields the org.json defaults: canStream false, interval 0 and
     * errorMessage "".
     */
    internal fun parseResponse(responseJsonObj: JSONObject?): UpdateStreamServiceResponse {
        val messageJsonObj = responseJsonObj?.optJSONObject("message")
        val bodyJsonObj = messageJsonObj?.optJSONObject("body")
        val statusCodeStr = messageJsonObj?.optString("statusCode")
        val canStream = bodyJsonObj?.optBoolean("canStream")
        val stopReasonStr = bodyJsonObj?.optString("stopReason")
        val errorMessage = bodyJsonObj?.optString("message")
        val statusCallBackIntervalSeconds = bodyJsonObj?.optLong("statusCallbackIntervalSeconds")

        // Matches on the wire value, not the enum name. An absent statusCode arrives as "", which
        // matches nothing and gives null.
        val statusCodeEnum = statusCodeStr?.let { UpdateStreamStatusCode.values().find { statusCode ->
            statusCode.value == statusCodeStr }
        }

        val stopReasonEnum = stopReasonStr?.let { UpdateStreamStopReason.values().find { stopReason ->
            stopReason.value == stopReasonStr }
        }

        return UpdateStreamServiceResponse(statusCodeEnum, canStream, stopReasonEnum, statusCallBackIntervalSeconds, errorMessage)
    }

    private fun getParameters(asin: String,
                              positionInSeconds: Long,
                              eventType: UpdateStreamEvent
    ): HashMap<String, String> {
        // Falls back to the US marketplace when peek returns null.
        val pfm = Pfm.peek() ?: Pfm.US
        val version = device?.clientVersion ?: ""
        val deviceId = device?.dsn ?: ""

        val startDateTimeStr = dateTimeUtils.getISO8601FormatDateTimeString()

        return hashMapOf(
            "version" to "1",
            "format" to "json",
            "browser" to "true",
            "firmware" to version,
            "deviceTypeID" to "A13MOEDSXA9BBH",
            "deviceID" to deviceId,
            "marketplaceId" to pfm.id,
            "asin" to asin,
            "event" to eventType.value,
            "timecode" to positionInSeconds.toString(),
            "timecodeChangeTime" to startDateTimeStr
        )
    }
}
