/*
 * Declares the events the native player reports back to Kotlin; an implementation is handed to
 * NativeSyePlayer's create as nativeSyePlayerCallback. Every parameter is an Int, String, String
 * array or array of byte arrays, so tracks, captions, timelines and samples arrive as Strings
 * named as JSON, with binary payloads in separate byte arrays. Methods with no parameters signal
 * an event that carries no payload.
 */
package com.valvovik.sye.syeClient

internal interface IBazPlayerCallbackWrapper {
    public fun onStateChange(fromStateCode: Int, toStateCode: Int)
    public fun onError(errorCode: Int, message: String)
    public fun onErrorRetry(errorCode: Int, message: String, retryAfterMillis: Int)
    public fun onNotificationMessage(jsonString: String, byteArrays: Array<ByteArray>)
    public fun onRequestDecryptionKeys(jsonArray: String)

    public fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int)
    public fun onEgressContact(timeToResponseMillis: Int)
    public fun onEgressAllocated(allocationTimeMillis: Int)

    public fun onVideoTrackChange(fromJsonString: String, toJsonString: String)
    public fun onAudioTrackChange(fromJsonString: String, toJsonString: String)

    public fun onVideoTracks(jsonString: String)
    public fun onAudioTracks(jsonString: String)

    public fun onCorrelationTracks()

    public fun onCorrelationStream()
    public fun onStopInternal()
    public fun onAvailableAudioLanguages(audioLanguages: Array<String>)

    public fun onAvailableClosedCaptionsChannels(jsonArray: String)
    public fun onAvailableClosedCaptionsServices(jsonArray: String)
    public fun onCEA608(jsonString: String)
    public fun onCEA708(jsonString: String)

    public fun onTimelineUpdate(jsonString: String)
    public fun onDiagnosticData(data: String)

    public fun onAudioSample(jsonString: String, byteArrays: Array<ByteArray>)
    public fun onVideoSample(jsonString: String, byteArrays: Array<ByteArray>)
}
