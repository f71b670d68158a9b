/*
 * Wraps one native player that is created during construction and addressed afterwards by the Long
 * handle that create returns. Construction gives the native side the flattened system, the event
 * callback wrapper, the query wrapper and only the raw handle of the config, not the config
 * object. Most externals take that handle as an explicit argument, so callers pass nativeRef
 * themselves. pollNext, reportWarningMessage and fetchAudioSettings supply it for the three
 * private externals that need it. Enums and structured data cross as Ints, ordinals and Strings,
 * and conversion to the public types in ISyePlayer happens outside this class.
 */
package com.valvovik.sye.syeClient

import com.valvovik.sye.syeClient.audio.SyeAudioSettings
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings
import com.valvovik.sye.syeClient.util.DatafulJsonString

internal class NativeSyePlayer constructor(
    syeSystem: JNISyeSystem,

    // Remote calls from native to Java (callbacks from native C/C++ code)
    nativeSyePlayerCallback: IBazPlayerCallbackWrapper,

    config: NativeSyePlayerConfig,

    nativeBazPlayerQuery: IBazPlayerQueryWrapper
) {
    /**
     * Assigned once in init from create and never changed afterwards; it is the first argument of
     * every external call except create.
     */
    internal val nativeRef: Long

    init {
        // This runs at construction, so the native player exists before any other member can be
        // used. No reference to config is kept here, only config.nativeRef, so this object does
        // not keep the NativeSyePlayerConfig reachable.
        nativeRef = create(syeSystem, nativeSyePlayerCallback, nativeBazPlayerQuery, config.nativeRef)
    }

    private external fun create(
        syeSystem: JNISyeSystem,
        nativeSyePlayerCallback: IBazPlayerCallbackWrapper,
        nativeBazPlayerQuery: IBazPlayerQueryWrapper,
        configRef: Long
    ): Long

    /**
     * Forwards to the private poll with this instance's handle and returns the Long it yields
     * unchanged.
     */
    fun pollNext(): Long {
        return poll(nativeRef)
    }

    private external fun poll(nativeRef: Long): Long

    internal external fun selectAudioLanguage(nativeRef: Long, language: String)

    internal external fun updateSyeSystem(nativeRef: Long, syeSystem: JNISyeSystem)

    internal external fun setPreferredBitrateFiltering(nativeRef: Long, minBitrate: Int, maxBitrate: Int)

    internal external fun stop(nativeRef: Long)

    internal external fun stopInfluxReporting(nativeRef: Long)

    internal external fun startDiagnosticReporting(nativeRef: Long)

    internal external fun stopDiagnosticReporting(nativeRef: Long)

    internal external fun isDiagnosticReportingStarted(nativeRef: Long): Boolean

    internal external fun teardown(nativeRef: Long)

    internal external fun addDecryptionKeys(nativeRef: Long, decryptionKeys: JNISyeDRMKeys)

    internal external fun cacheThumbnailsForInterval(nativeRef: Long, utcStartInterval: Long, utcEndInterval: Long)

    internal external fun cacheThumbnailsFromLive(nativeRef: Long, durationMillis: Int)

    /**
     * Takes the search predicate as an Int rather than the SearchPredicate enum used by
     * ISyePlayer.getThumbnail, so the caller converts it first; the result comes back as a
     * DatafulJsonString object.
     */
    internal external fun getThumbnail(
        nativeRef: Long,
        utcTimeMillis: Long,
        toleranceMillis: Int,
        searchPredicate: Int
    ): DatafulJsonString

    /**
     * Track, channel, language and statistics queries return plain Strings, while ISyePlayer
     * exposes lists and nullable values, so the conversion into those shapes is done by whoever
     * calls these.
     */
    internal external fun getVideoTracks(nativeRef: Long): String

    internal external fun getAudioTracks(nativeRef: Long): String

    internal external fun getCurrentVideoTrack(nativeRef: Long): String

    internal external fun getCurrentAudioTrack(nativeRef: Long): String

    internal external fun getCurrentChannelId(nativeRef: Long): String

    internal external fun getAvailableAudioLanguages(nativeRef: Long): String

    internal external fun getSelectedAudioLanguage(nativeRef: Long): String

    internal external fun getStatistics(nativeRef: Long): String

    internal external fun playResume(nativeRef: Long)

    internal external fun playFromUtcTime(nativeRef: Long, channelID: String, utcTimePosMillis: Long)

    internal external fun playFromLive(nativeRef: Long, channelID: String)

    internal external fun playWithOffset(nativeRef: Long, channelID: String, offset: Long)

    /**
     * Returns the state as an Int, which is what a caller maps to SyePlayerState.
     */
    internal external fun getPlayerState(nativeRef: Long): Int

    internal external fun reportError(nativeRef: Long, errorCode: Int, message: String)

    internal external fun getAvailableClosedCaptionsChannels(nativeRef: Long): String

    internal external fun getAvailableClosedCaptionsServices(nativeRef: Long): String

    /**
     * Closed-caption channel, service and type are passed and returned as Int ordinals, matching
     * the ChannelIndex, ServiceIndex and CCType values in ISyePlayer.
     */
    internal external fun selectClosedCaptionsChannel(nativeRef: Long, ordinal: Int)

    internal external fun selectClosedCaptionsService(nativeRef: Long, ordinal: Int)

    internal external fun selectClosedCaptionsType(nativeRef: Long, ordinal: Int)

    internal external fun getSelectedClosedCaptionsChannel(nativeRef: Long): Int

    internal external fun getSelectedClosedCaptionsService(nativeRef: Long): Int

    internal external fun getSelectedClosedCaptionsType(nativeRef: Long): Int

    /**
     * Digital TV caption settings cross as SyeDTVCCSettings objects directly, with no String
     * encoding.
     */
    internal external fun getDTVCCSettings(nativeRef: Long): SyeDTVCCSettings

    internal external fun setDTVCCSettings(nativeRef: Long, settings: SyeDTVCCSettings)

    /**
     * Private; reached only through reportWarningMessage, which adds nativeRef.
     */
    private external fun reportWarning(nativeRef: Long, code: Int, message: String)
    /**
     * Private; reached only through fetchAudioSettings, while the matching setter is internal and
     * needs nativeRef from the caller.
     */
    private external fun getAudioSettings(nativeRef: Long): SyeAudioSettings
    internal external fun setAudioSettings(nativeRef: Long, settings: SyeAudioSettings)
    internal external fun synchronize(
        nativeRef: Long,
        callback: ISyePlayerSynchronizationCallback
    )

    fun reportWarningMessage(code: Int, message: String) {
        this.reportWarning(nativeRef, code, message)
    }

    fun fetchAudioSettings(): SyeAudioSettings {
        return getAudioSettings(nativeRef)
    }
}
