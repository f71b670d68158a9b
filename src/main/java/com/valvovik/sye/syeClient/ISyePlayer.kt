package com.valvovik.sye.syeClient

import android.view.SurfaceView
import android.view.TextureView

import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings
import com.valvovik.sye.syeClient.drm.SyeDRMKey
import com.valvovik.sye.syeClient.generated.enums.SearchPredicate
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
import com.valvovik.sye.syeClient.playerListeners.IAudioLanguagesListener
import com.valvovik.sye.syeClient.playerListeners.IAudioTrackListener
import com.valvovik.sye.syeClient.playerListeners.IClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IDRMKeysListener
import com.valvovik.sye.syeClient.playerListeners.IDTVClosedCaptionListener
import com.valvovik.sye.syeClient.playerListeners.IDiagnosticsListener
import com.valvovik.sye.syeClient.playerListeners.IEgressInfoListener
import com.valvovik.sye.syeClient.playerListeners.IErrorListener
import com.valvovik.sye.syeClient.playerListeners.INotificationListener
import com.valvovik.sye.syeClient.playerListeners.IStateChangeListener
import com.valvovik.sye.syeClient.playerListeners.ITeardownListener
import com.valvovik.sye.syeClient.playerListeners.ITimelineListener
import com.valvovik.sye.syeClient.playerListeners.IVideoTrackListener
import com.valvovik.sye.syeClient.timeshift.ISyeThumbnail
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.view.ISyePlayerView
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView
import com.valvovik.sye.syeClient.view.SyeVideoSurfaceView

/**
 * Public player contract. Each listener type has its own add/remove overload, chosen by the
 * argument's static type. An object implementing several listener interfaces makes addListener
 * ambiguous in Kotlin. Cast it to the wanted interface and register it once per interface.
 */
interface ISyePlayer {

    /**
     * Every add/remove pair below follows the same pattern. Adding or removing one listener type
     * leaves registrations of the other types untouched.
     */
    fun addListener(listener: IErrorListener)
    fun removeListener(listener: IErrorListener)

    fun addListener(listener: IDiagnosticsListener)
    fun removeListener(listener: IDiagnosticsListener)

    fun addListener(listener: IStateChangeListener)
    fun removeListener(listener: IStateChangeListener)

    fun addListener(listener: INotificationListener)
    fun removeListener(listener: INotificationListener)

    fun addListener(listener: IVideoTrackListener)
    fun removeListener(listener: IVideoTrackListener)

    fun addListener(listener: IAudioTrackListener)
    fun removeListener(listener: IAudioTrackListener)

    fun addListener(listener: IEgressInfoListener)
    fun removeListener(listener: IEgressInfoListener)

    fun addListener(listener: IAudioLanguagesListener)
    fun removeListener(listener: IAudioLanguagesListener)

    fun addListener(listener: ITimelineListener)
    fun removeListener(listener: ITimelineListener)

    fun addListener(listener: IClosedCaptionListener)
    fun removeListener(listener: IClosedCaptionListener)

    fun addListener(listener: IDTVClosedCaptionListener)
    fun removeListener(listener: IDTVClosedCaptionListener)

    fun addListener(listener: IDRMKeysListener)
    fun removeListener(listener: IDRMKeysListener)

    fun addListener(listener: ITeardownListener)
    fun removeListener(listener: ITeardownListener)

    /**
     * The player state
     */
    val playerState: SyePlayerState

    /**
     * The currently selected video track. If {@code null} then no video track is selected, i.e. there is no video.
     */
    val currentVideoTrack: ISyeVideoTrack?

    /**
     * All the available video tracks.
     */
    val videoTracks: List<ISyeVideoTrack>

    /**
     * The currently selected audio track. If {@code null} then no audio track is selected, i.e. there is no audio.
     */
    val currentAudioTrack: ISyeAudioTrack?

    /**
     * All the available audio tracks.
     */
    val audioTracks: List<ISyeAudioTrack>

    /**
     * The current number of available audio languages
     */
    val availableAudioLanguages: List<String>

    /**
     * Currently selected audio language if any
     */
    val selectedAudioLanguage: String?

    val currentChannelId: String

    /**
     * The audio volume
     * This is a value between 0.0 and 1.0
     * 0 means audio is muted and 1 is max volume.
     */
    var audioVolume: Float

    /**
     * Start playing a stream using UTC time. This can only be used for Timeshift streams.
     *
     * @param channelId UUID of channel
     * @param utcTimePosMillis UTC time for start position within the timeshift.
     */
    fun playFromUtcTime(channelId: String, utcTimePosMillis: Long)

    /**
     * Start playing a stream using UTC time. This can only be used for Timeshift streams.
     *
     */
    fun playFromUtcTime(request: SyePlayRequest, utcTimePosMillis: Long)

    /**
     * Start playing the live stream of the provided channel
     *
     * @param channelId UUID of channel
     */
    fun playFromLive(channelId: String)

    /**
     * Start playing the live stream of the provided channel.
     *
     */
    fun playFromLive(request: SyePlayRequest)

    /**
     * Start playing using a fixed offset from the current position
     *
     * @param channelId UUID of channel
     * @param offset the offset from the current position in milliseconds
     */
    fun playWithOffset(channelId: String, offset: Long)

    /**
     * Start playing using a fixed offset from the current position.
     *
     * @param offset the offset from the current position in milliseconds
     */
    fun playWithOffset(request: SyePlayRequest, offset: Long)

    /**
     * Resumes playback if in PAUSED state. Has no effect in other states than PAUSED.
     */
    fun playResume()

    /**
     * The outcome comes back through the callback, not a return value. The call is forwarded to
     * the native synchronize together with this player's handle.
     */
    fun synchronize(callback: ISyePlayerSynchronizationCallback)

    /**
     * Select which audio language should be played.
     *
     * @param language The language to select, this should be a language
     * code or a track label string that came from a call to
     * getAvailableAudioLanguages.
     */
    fun selectAudioLanguage(language: String)

    /**
     * Updates the SYE system
     *
     * @param syeSystem the new SYE system
     */
    fun updateSyeSystem(syeSystem: SyeSystem)

    /**
     * Sets the preferred min to max bitrate to use in delivery
     *
     * @param minBitrate the min bitrate in bits per second
     * @param maxBitrate the max bitrate in bits per second
     */
    fun setPreferredBitrateFiltering(minBitrate: Int, maxBitrate: Int)

    /**
     * Exposed as a plain String taken from the native getStatistics call. No structure is promised
     * at this level, so any parsing is up to the caller.
     */
    val statistics: String

    /**
     * Initiates the detachment of all renderers and listeners from the player and stops playback
     */
    fun stop()

    /**
     * Performs a tear down of the player, this will render the player unusable after calling this.
     */
    fun teardown()

    /**
     * Starts Diagnostic collection
     */
    fun startDiagnosticReporting()

    /**
     * Stops Diagnostic collection
     */
    fun stopDiagnosticReporting()

    /**
     * Information about whether report collection is ongoing
     */
    val isDiagnosticReportingStarted: Boolean

    /**
     * Used to add decryption keys.
     * @param keys The decryption keys.
     */
    fun addDecryptionKeys(keys: List<SyeDRMKey>)

    /**
     * Use the Thumbnails methods below to perform thumbnail queries.
     * <p>
     * cacheThumbnailsForInterval and cacheTumbnailForLive is only applicable for playback of TimeShift content.
     *
     * @param startIntervalUtcMillis timestamp in UTC milliseconds
     * @param endIntervalUtcMillis   timestamp in UTC milliseconds
     *
     */
    fun cacheThumbnailsForInterval(startIntervalUtcMillis: Long, endIntervalUtcMillis: Long)

    /**
     * Use the Thumbnails methods below to perform a thumbnail query
     * <p>
     * cacheThumbnailsForInterval and and cacheTumbnailForLive is only applicable for playback of TimeShift content.
     *
     * @param durationMillis <p>Duration from now (server time)</p>
     */
    fun cacheThumbnailsFromLive(durationMillis: Int)

    /**
     * <strong>THREAD SAFETY WARNING</strong>: Consumers must make sure getNativeSurface call has
     *     immediate use of retrieved surface or prone to error (e.g. IllegalArgumentException:
     *     Surface has already been released, even if the Surface.isValid() is checked) from MediaCodec.
     *
     */
    fun attach(view: SurfaceView?)

    /**
     * <strong>THREAD SAFETY WARNING</strong>: Consumers must make sure getNativeSurface call has
     *     immediate use of retrieved surface or prone to error (e.g. IllegalArgumentException:
     *     Surface has already been released, even if the Surface.isValid() is checked) from MediaCodec.
     *
     */
    fun attach(view: TextureView?)

    /**
     * Unlike the attach overloads for SurfaceView and TextureView, detach does not accept null.
     */
    fun detach(view: SurfaceView)
    /**
     * Same rule as the SurfaceView overload: the view must be non-null.
     */
    fun detach(view: TextureView)

    /**
     *
     * Suggested implementation is for [SurfaceHolder.Callback.surfaceCreated]
     * implementation to invoke attach, and [SurfaceHolder.Callback.surfaceDestroyed]
     * implementation to invoke detach
     */
    fun attach(view: SyeVideoSurfaceView)
    /**
     * Call this from surfaceDestroyed, before the Surface is released. Per the attach warning,
     * rendering into a released Surface fails in MediaCodec.
     */
    fun detach(view: SyeVideoSurfaceView)

    /**
     * Generic view form. Keep every attach paired with a detach of the same view, as with the
     * concrete view types.
     */
    fun attach(view: ISyePlayerView)
    fun detach(view: ISyePlayerView)

    /**
     * Retrieves a single thumbnail for the given UTC time
     * @param utcTimeMillis The create time of the thumbnail in UTC milliseconds
     * @return Returns a fuzzy result if [.cacheThumbnailsForInterval] or
     * [.cacheThumbnailsFromLive] returns an object that maches the
     * utcTimeMillis, the object's isValid method will return true. Otherwise it will return false.
     */
    fun getThumbnail(utcTimeMillis: Long, toleranceMillis: Int, searchPredicate: SearchPredicate): ISyeThumbnail

    /**
     * Both attach and detach accept null for the closed caption view, unlike the video detach
     * overloads.
     */
    fun attach(ccView: SyeClosedCaptionView?)
    fun detach(ccView: SyeClosedCaptionView?)

    /**
     * Check whether closed captions should be displayed or not (where available)
     */
    var isClosedCaptionsEnabled: Boolean

    /**
     * Gets a list of available ClosedCaptions channels. If CEA608 Closed caption is not available,  this will always be empty
     */
    val availableClosedCaptionsChannels: List<ChannelIndex>

    /**
     * Gets a list of available ClosedCaptions Services. If CEA708 Closed caption is not available,  this will always be empty
     */
    val availableClosedCaptionsServices: List<ServiceIndex>

    /**
     * Select the ClosedCaptions channel to be displayed. Only CEA608 Closed caption is selectable here.
     * @param ccChannelIndex
     */
    fun selectClosedCaptionsChannel(ccChannelIndex: ChannelIndex)

    /**
     * Select the ClosedCaptions Service to be displayed. Only CEA708 Closed caption is selectable here.
     * @param ccServiceIndex
     */
    fun selectClosedCaptionsService(ccServiceIndex: ServiceIndex)

    /**
     * The currently selected ClosedCaption Channel.
     */
    fun getSelectedClosedCaptionsChannel(): ChannelIndex?


    /**
     * The currently selected ClosedCaption Service.
     */
    fun getSelectedClosedCaptionsService(): ServiceIndex?

    /**
     * The currently selected ClosedCaption Type. TYPE_CEA708 or TYPE_CEA608
     * Selecting a type uses a default channel or service for the preferred type.
     */
    var selectedCCType: CCType

    /**
     * The currently selected Digital TV ClosedCaptions Settings
     */
    var dTVCCSettings: SyeDTVCCSettings

}
