/*
 * Fetches playback resources for one asin and turns the JSON reply into a
 * PlaybackResourceServiceResponse. getParameters builds the query from the shared device and the
 * current Pfm, DeviceProxy sends it to AivUrlUtils.playbackResourceServiceUrl, and parseResponse
 * reads the bookmark, error and catalog blocks. device and metricsRecorder are shared fields set
 * from outside; when they are unset, firmware and deviceID go out empty and no metrics are
 * recorded. The caller's callback gets the response only when the reply has no error object, and
 * null otherwise.
 */
package com.amazon.tahoe.react.rothko.deviceproxy

import com.amazon.tahoe.react.log.Logger
import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.metrics.MetricsRecorder
import com.amazon.tahoe.react.utils.Device
import com.amazon.tahoe.react.utils.Pfm
import org.json.JSONObject

object PlaybackResourceService {

    private const val TAG = "PlaybackResourceService"

    /**
     * Read on every getParameters call, so a change takes effect on the next request.
     */
    var device: Device? = null
    var metricsRecorder: MetricsRecorder? = null

    fun getPlaybackResources(asin: String, deviceProxy: DeviceProxy, callback: ((PlaybackResourceServiceResponse?) -> Unit)) {

        // Recorded once per call, before the request is queued, whether or not it later succeeds.
        metricsRecorder?.recordEvent("PlaybackResourceService.call", EventChannel.OPERATIONAL)

        deviceProxy.executeRequest(
                AivUrlUtils.playbackResourceServiceUrl,
                getParameters(asin),
                callback = fun (jsonObject: JSONObject?) {
                    // parseResponse never returns null, so a null JSON from DeviceProxy
                    // is reported here as a failure before parsing.
                    if (jsonObject == null) {
                        callback.invoke(null)
                        metricsRecorder?.recordEvent("PlaybackResourceService.failure", EventChannel.OPERATIONAL)
                        return
                    }
                    val prsResponse = parseResponse(jsonObject)

                    prsResponse?.run {
                        // Success is judged only by the absence of an "error" object; missing
                        // bookmark or catalog data still counts as success.
                        if (responseError == null) {
                            callback.invoke(prsResponse)
                        } else {
                            callback.invoke(null)
                            Logger.error(TAG, "Error from PRS: " + responseError.errorCode + " " + responseError.message + " " + responseError.type)
                            // The error code is appended verbatim, so errorCode "E1" records
                            // "PlaybackResourceService.ErrorCode.E1", and a missing code records
                            // the name ending in a bare dot.
                            metricsRecorder?.recordEvent("PlaybackResourceService.ErrorCode." + responseError.errorCode, EventChannel.OPERATIONAL)
                            metricsRecorder?.recordEvent("PlaybackResourceService.failure", EventChannel.OPERATIONAL)
                        }
                    }
                }
        )
    }

    fun parseResponse(responseJsonObj: JSONObject?): PlaybackResourceServiceResponse {
        val responseObj = responseJsonObj?.optJSONObject("whisperSyncBookmark")
        val catalogJsonObj = responseJsonObj?.optJSONObject("catalogMetadata")

        // Null only when the whisperSyncBookmark object is absent; if it is present but
        // timecodeSec is missing, optLong yields 0, so {"whisperSyncBookmark":{}} gives 0 seconds.
        val videoProgressInSeconds: Long? = responseObj?.optLong("timecodeSec")
        val responseError = parseResponseError(responseJsonObj)
        val catalogMetaData = parseCatalogMetadata(catalogJsonObj)

        return PlaybackResourceServiceResponse(videoProgressInSeconds, responseError, catalogMetaData)
    }

    /**
     * Any "error" object counts as an error; fields it lacks become empty strings through
     * optString.
     */
    private fun parseResponseError(responseJsonObj: JSONObject?): ResponseError? {
        return responseJsonObj?.optJSONObject("error")?.run {
            ResponseError(
                    optString("errorCode"),
                    optString("message"),
                    optString("type")
            )
        }
    }

    /**
     * ancestors and seasonTitle are null unless tvAncestors holds at least one entry; otherwise
     * the title of the first ancestor is taken as seasonTitle.
     */
    private fun parseCatalogMetadata(catalogJsonObj: JSONObject?): CatalogMetaData {
        val catalogVideoMetadata = parseVideoMetadata(catalogJsonObj?.optJSONObject("catalog"))
        val familyMetadata = catalogJsonObj?.optJSONObject("family")
        val tvAncestors = familyMetadata?.optJSONArray("tvAncestors")

        // create a list of ancestor video metadata
        val ancestorsMetadata = ArrayList<VideoMetadata>()
        var seasonTitle: String? = null

        if (tvAncestors != null) {
            for (i in 0 until tvAncestors.length()) {
                // getJSONObject throws if an entry is not an object; that exception escapes the
                // callback into DeviceProxy, which then calls this callback again with null,
                // reported as a failure.
                val ancestorCatalogMetadata = tvAncestors.getJSONObject(i)
                val ancestorMetadata = parseVideoMetadata(ancestorCatalogMetadata?.optJSONObject("catalog"))
                if (ancestorMetadata != null) {
                    ancestorsMetadata.add(ancestorMetadata)
                }
            }
            if (ancestorsMetadata.size > 0) {
                seasonTitle = ancestorsMetadata[0].title
                return CatalogMetaData(catalogVideoMetadata, ancestorsMetadata, seasonTitle)
            }
        }

        return CatalogMetaData(catalogVideoMetadata, null, null)
    }

    /**
     * With a null input every field is null; with an object that lacks a key, optInt gives 0 and
     * optString gives "". A type string matching no VideoType value leaves videoType null.
     */
    private fun parseVideoMetadata(videoMetadataJsonObj: JSONObject?): VideoMetadata? {
        val episodeNum = videoMetadataJsonObj?.optInt("episodeNumber")
        val seasonNum = videoMetadataJsonObj?.optInt("seasonNumber")
        val videoTitle = videoMetadataJsonObj?.optString("title")
        val typeString = videoMetadataJsonObj?.optString("type")

        var videoType: VideoType? = null
        for( enum in VideoType.values()) {
            if (enum.value == typeString) {
                videoType = enum
                break
            }
        }

        return VideoMetadata(episodeNum, seasonNum, videoTitle, videoType)
    }

    private fun getParameters(asin: String): HashMap<String, String> {

        // Falls back to the US marketplace when Pfm.peek() returns null, matching the host choice
        // AivUrlUtils makes from the same Pfm.peek().
        val pfm = Pfm.peek() ?: Pfm.US
        val firmware = device?.clientVersion ?: ""
        val deviceId = device?.dsn ?: ""

        // desiredResources asks for the two blocks parseResponse reads: whisperSyncBookmark and
        // catalogMetadata.
        return hashMapOf(
                "version" to "1",
                "firmware" to firmware,
                "format" to "json",
                "audioTrackId" to "all",
                "consumptionType" to "Streaming",
                "deviceDrmOverride" to "FairPlay",
                "languageFeature" to "MLFv2",
                "deviceVideoQualityOverride" to "HD",
                "playbackSettingsFormatVersion" to "1.0.0",
                "marketplaceID" to pfm.id,
                "resourceUsage" to "ImmediateConsumption",
                "videoMaterialType" to "Feature",
                "subtitleFormat" to "TTMLv2",
                "titleDecorationScheme" to "free-time-decoration-scheme",
                "videoMinBitrate" to "50000",
                "deviceID" to deviceId,
                "deviceTypeID" to "YOUR_DEVICE_TYPE_ID",
                "asin" to asin,
                "desiredResources" to "WhisperSyncBookmark,CatalogMetadata"
        )
    }
}
