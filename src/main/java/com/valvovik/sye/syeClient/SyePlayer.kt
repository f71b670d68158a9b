/*
 * Wraps one native player handle behind ISyePlayer. Queries call the native side and turn its
 * answers into typed values, reading an empty string as no value or an empty list. Native
 * callbacks turn codes and JSON into typed objects and pass each one to the matching listener set;
 * all listeners of one event share the same object. Attached views have three roles: every video
 * view reports its size through getViewResolutions, VideoSurface views hear video size changes,
 * and caption views draw CEA-608/708 text while captions are enabled.
 */
package com.valvovik.sye.syeClient

import android.view.SurfaceView
import android.view.TextureView
import com.valvovik.sye.syeClient.audio.ISyeAudioTrack
import com.valvovik.sye.syeClient.closedCaptions.CCType
import com.valvovik.sye.syeClient.closedCaptions.SyeDTVCCSettings
import com.valvovik.sye.syeClient.closedCaptions.cc608.Cc608Captions
import com.valvovik.sye.syeClient.closedCaptions.cc708.Cc708Captions
import com.valvovik.sye.syeClient.drm.SyeDRMKey
import com.valvovik.sye.syeClient.drm.SyeDRMKeyIdentifier
import com.valvovik.sye.syeClient.generated.enums.PlaybackType
import com.valvovik.sye.syeClient.generated.enums.SearchPredicate
import com.valvovik.sye.syeClient.generated.enums.SyePlayerError
import com.valvovik.sye.syeClient.generated.enums.SyePlayerState
import com.valvovik.sye.syeClient.generated.enums.cEA608.ChannelIndex
import com.valvovik.sye.syeClient.generated.enums.cEA708.ServiceIndex
import com.valvovik.sye.syeClient.notification.ISyeNotificationMessage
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
import com.valvovik.sye.syeClient.timeshift.ISyeTimelineInfo
import com.valvovik.sye.syeClient.video.ISyeVideoTrack
import com.valvovik.sye.syeClient.video.surface.VideoSurface
import com.valvovik.sye.syeClient.view.ISyePlayerView
import com.valvovik.sye.syeClient.view.SyeClosedCaptionView
import com.valvovik.sye.syeClient.view.SyeVideoSurfaceView
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The player over the native library: every operation goes to NativeSyePlayer, and the native
 * callbacks come back here as JSON text, parsed and handed to the listeners on the calling thread.
 * The native side decodes and renders nothing into the attached views; it reports the video size,
 * which the attached video surfaces are told of.
 */
internal class SyePlayer(syeSystem: SyeSystem, private val config: SyePlayerConfig) : ISyePlayer,
    IBazPlayerCallbackWrapper, IBazPlayerQueryWrapper {

    /**
     * Each listener kind has its own copy-on-write set. Adding the same listener twice keeps one
     * entry. A listener added or removed during a callback does not disturb the loop in progress,
     * because iteration walks a snapshot of the set.
     */
    private val errorListeners = CopyOnWriteArraySet<IErrorListener>()
    private val diagnosticsListeners = CopyOnWriteArraySet<IDiagnosticsListener>()
    private val stateChangeListeners = CopyOnWriteArraySet<IStateChangeListener>()
    private val notificationListeners = CopyOnWriteArraySet<INotificationListener>()
    private val videoTrackListeners = CopyOnWriteArraySet<IVideoTrackListener>()
    private val audioTrackListeners = CopyOnWriteArraySet<IAudioTrackListener>()
    private val egressInfoListeners = CopyOnWriteArraySet<IEgressInfoListener>()
    private val audioLanguagesListeners = CopyOnWriteArraySet<IAudioLanguagesListener>()
    private val timelineListeners = CopyOnWriteArraySet<ITimelineListener>()
    private val closedCaptionListeners = CopyOnWriteArraySet<IClosedCaptionListener>()
    private val dtvClosedCaptionListeners = CopyOnWriteArraySet<IDTVClosedCaptionListener>()
    private val drmKeysListeners = CopyOnWriteArraySet<IDRMKeysListener>()
    private val teardownListeners = CopyOnWriteArraySet<ITeardownListener>()

    /**
     * Holds only the SurfaceViews that are also VideoSurface, so it is a subset of videoViews;
     * only these hear video size changes in onVideoTrackChange.
     */
    private val videoSurfaces = CopyOnWriteArraySet<VideoSurface>()
    /**
     * Holds every attached SurfaceView or TextureView; getViewResolutions reports their sizes to
     * the native side.
     */
    private val videoViews = CopyOnWriteArraySet<android.view.View>()
    /**
     * Caption views drawn into by onCEA608 and onCEA708; they are cleared on play requests that
     * ask for it, when captions are turned off, and on detach.
     */
    private val ccViews = CopyOnWriteArraySet<SyeClosedCaptionView>()

    /**
     * This object is passed as both callback target and query target, so native callbacks and
     * getViewResolutions land here. Property initializers run in order, so the sets above already
     * exist when this line runs.
     */
    private val native = NativeSyePlayer(JNISyeSystem(syeSystem), this, config.nativeConfig, this)
    /**
     * Read once and passed as the first argument of every native call below.
     */
    private val ref = native.nativeRef

    /**
     * Add and remove touch only the matching set; removing a listener that was never added does
     * nothing.
     */
    override fun addListener(listener: IErrorListener) { errorListeners.add(listener) }
    override fun removeListener(listener: IErrorListener) { errorListeners.remove(listener) }
    override fun addListener(listener: IDiagnosticsListener) { diagnosticsListeners.add(listener) }
    override fun removeListener(listener: IDiagnosticsListener) { diagnosticsListeners.remove(listener) }
    override fun addListener(listener: IStateChangeListener) { stateChangeListeners.add(listener) }
    override fun removeListener(listener: IStateChangeListener) { stateChangeListeners.remove(listener) }
    override fun addListener(listener: INotificationListener) { notificationListeners.add(listener) }
    override fun removeListener(listener: INotificationListener) { notificationListeners.remove(listener) }
    override fun addListener(listener: IVideoTrackListener) { videoTrackListeners.add(listener) }
    override fun removeListener(listener: IVideoTrackListener) { videoTrackListeners.remove(listener) }
    override fun addListener(listener: IAudioTrackListener) { audioTrackListeners.add(listener) }
    override fun removeListener(listener: IAudioTrackListener) { audioTrackListeners.remove(listener) }
    override fun addListener(listener: IEgressInfoListener) { egressInfoListeners.add(listener) }
    override fun removeListener(listener: IEgressInfoListener) { egressInfoListeners.remove(listener) }
    override fun addListener(listener: IAudioLanguagesListener) { audioLanguagesListeners.add(listener) }
    override fun removeListener(listener: IAudioLanguagesListener) { audioLanguagesListeners.remove(listener) }
    override fun addListener(listener: ITimelineListener) { timelineListeners.add(listener) }
    override fun removeListener(listener: ITimelineListener) { timelineListeners.remove(listener) }
    override fun addListener(listener: IClosedCaptionListener) { closedCaptionListeners.add(listener) }
    override fun removeListener(listener: IClosedCaptionListener) { closedCaptionListeners.remove(listener) }
    override fun addListener(listener: IDTVClosedCaptionListener) { dtvClosedCaptionListeners.add(listener) }
    override fun removeListener(listener: IDTVClosedCaptionListener) { dtvClosedCaptionListeners.remove(listener) }
    override fun addListener(listener: IDRMKeysListener) { drmKeysListeners.add(listener) }
    override fun removeListener(listener: IDRMKeysListener) { drmKeysListeners.remove(listener) }
    override fun addListener(listener: ITeardownListener) { teardownListeners.add(listener) }
    override fun removeListener(listener: ITeardownListener) { teardownListeners.remove(listener) }

    /**
     * The native state code goes through SyePlayerState.parseValue on each read; nothing is
     * cached.
     */
    override val playerState: SyePlayerState
        get() = SyePlayerState.parseValue(native.getPlayerState(ref))
    /**
     * An empty native answer means there is no current track and gives null. Otherwise the JSON
     * object becomes a VideoTrack.
     */
    override val currentVideoTrack: ISyeVideoTrack?
        get() = native.getCurrentVideoTrack(ref).takeIf { it.isNotEmpty() }?.let { VideoTrack(JSONObject(it)) }
    /**
     * An empty native answer goes through arrayOf and gives an empty list.
     */
    override val videoTracks: List<ISyeVideoTrack>
        get() = videoTracksOf(native.getVideoTracks(ref))
    override val currentAudioTrack: ISyeAudioTrack?
        get() = native.getCurrentAudioTrack(ref).takeIf { it.isNotEmpty() }?.let { AudioTrack(JSONObject(it)) }
    override val audioTracks: List<ISyeAudioTrack>
        get() = audioTracksOf(native.getAudioTracks(ref))
    /**
     * Parsed from a JSON array of strings; an empty answer gives an empty list.
     */
    override val availableAudioLanguages: List<String>
        get() = stringsOf(native.getAvailableAudioLanguages(ref))
    /**
     * An empty string means no language is selected and maps to null.
     */
    override val selectedAudioLanguage: String?
        get() = native.getSelectedAudioLanguage(ref).takeIf { it.isNotEmpty() }
    /**
     * Returned as the native side gives it; unlike selectedAudioLanguage, an empty string is not
     * turned into null.
     */
    override val currentChannelId: String
        get() = native.getCurrentChannelId(ref)

    /**
     * Kept for the audio output of the decoded samples; the native side has no volume.
     */
    override var audioVolume: Float = 1.0f

    /**
     * The channel-id overloads wrap the id in a SyePlayRequest and take the request path, so the
     * caption-clearing check runs for them too.
     */
    override fun playFromUtcTime(channelId: String, utcTimePosMillis: Long) =
        playFromUtcTime(SyePlayRequest(channelId), utcTimePosMillis)

    override fun playFromUtcTime(request: SyePlayRequest, utcTimePosMillis: Long) {
        // Caption views are cleared before the native play call is made, and only when the request
        // asks for it.
        clearDisplayIfAsked(request)
        native.playFromUtcTime(ref, request.channelId, utcTimePosMillis)
    }

    override fun playFromLive(channelId: String) = playFromLive(SyePlayRequest(channelId))

    override fun playFromLive(request: SyePlayRequest) {
        clearDisplayIfAsked(request)
        native.playFromLive(ref, request.channelId)
    }

    override fun playWithOffset(channelId: String, offset: Long) = playWithOffset(SyePlayRequest(channelId), offset)

    override fun playWithOffset(request: SyePlayRequest, offset: Long) {
        clearDisplayIfAsked(request)
        native.playWithOffset(ref, request.channelId, offset)
    }

    /**
     * Only caption views are cleared; attached video views are left as they are.
     */
    private fun clearDisplayIfAsked(request: SyePlayRequest) {
        if (request.isShouldClearDisplay) {
            ccViews.forEach { it.clearText() }
        }
    }

    override fun playResume() = native.playResume(ref)
    override fun synchronize(callback: ISyePlayerSynchronizationCallback) = native.synchronize(ref, callback)
    override fun selectAudioLanguage(language: String) = native.selectAudioLanguage(ref, language)
    override fun updateSyeSystem(syeSystem: SyeSystem) = native.updateSyeSystem(ref, JNISyeSystem(syeSystem))
    override fun setPreferredBitrateFiltering(minBitrate: Int, maxBitrate: Int) =
        native.setPreferredBitrateFiltering(ref, minBitrate, maxBitrate)
    /**
     * The native statistics text is returned unparsed.
     */
    override val statistics: String
        get() = native.getStatistics(ref)

    /**
     * Only the native player is stopped; no listener is told here.
     */
    override fun stop() = native.stop(ref)

    /**
     * Native teardown runs first, then every teardown listener. Registered listeners and attached
     * views stay in their sets afterwards.
     */
    override fun teardown() {
        native.teardown(ref)
        teardownListeners.forEach { it.onTeardown() }
    }

    override fun startDiagnosticReporting() = native.startDiagnosticReporting(ref)
    override fun stopDiagnosticReporting() = native.stopDiagnosticReporting(ref)
    override val isDiagnosticReportingStarted: Boolean
        get() = native.isDiagnosticReportingStarted(ref)
    /**
     * The keys are wrapped in JNISyeDRMKeys for the native call. Listeners told of needed key ids
     * in onRequestDecryptionKeys can hand keys back through here.
     */
    override fun addDecryptionKeys(keys: List<SyeDRMKey>) = native.addDecryptionKeys(ref, JNISyeDRMKeys(keys))
    override fun cacheThumbnailsForInterval(startIntervalUtcMillis: Long, endIntervalUtcMillis: Long) =
        native.cacheThumbnailsForInterval(ref, startIntervalUtcMillis, endIntervalUtcMillis)
    override fun cacheThumbnailsFromLive(durationMillis: Int) = native.cacheThumbnailsFromLive(ref, durationMillis)

    /**
     * A null view is ignored. Every SurfaceView joins videoViews for size reporting, and one that
     * is also a VideoSurface joins videoSurfaces as well. Attaching a view twice keeps one entry.
     */
    override fun attach(view: SurfaceView?) {
        view?.let { videoViews.add(it); if (it is VideoSurface) videoSurfaces.add(it) }
    }

    /**
     * TextureViews only take part in getViewResolutions; they never receive video size changes.
     */
    override fun attach(view: TextureView?) {
        view?.let { videoViews.add(it) }
    }

    /**
     * Detaching a view that is not attached does nothing.
     */
    override fun detach(view: SurfaceView) {
        videoViews.remove(view)
        if (view is VideoSurface) videoSurfaces.remove(view)
    }

    override fun detach(view: TextureView) {
        videoViews.remove(view)
    }

    /**
     * The cast makes the call pick the SurfaceView overload instead of this one, so a
     * SyeVideoSurfaceView is handled like any SurfaceView.
     */
    override fun attach(view: SyeVideoSurfaceView) = attach(view as SurfaceView)
    override fun detach(view: SyeVideoSurfaceView) = detach(view as SurfaceView)
    /**
     * Attaching is handed to the view, which gets this player through attachTo; detaching goes
     * through detachFrom the same way.
     */
    override fun attach(view: ISyePlayerView) = view.attachTo(this)
    override fun detach(view: ISyePlayerView) = view.detachFrom(this)

    /**
     * The native result carries JSON text and byte arrays. The time comes from the utcTimeMillis
     * field and is 0 when the text is empty or the field is missing. The image is the first byte
     * array, or an empty array when there is none. A miss therefore returns a thumbnail with time
     * 0 and no data, not null.
     */
    override fun getThumbnail(utcTimeMillis: Long, toleranceMillis: Int, searchPredicate: SearchPredicate): ISyeThumbnail {
        val result = native.getThumbnail(ref, utcTimeMillis, toleranceMillis, searchPredicate.value)
        val time = result.jsonString.takeIf { it.isNotEmpty() }?.let { JSONObject(it).optLong("utcTimeMillis") } ?: 0L
        val bytes = result.byteArrays.firstOrNull() ?: ByteArray(0)
        return object : ISyeThumbnail {
            override val utcTimeMillis = time
            override val data = bytes
        }
    }

    /**
     * A null view is ignored. Attaching does not clear the view; detaching does, so a removed view
     * keeps no old text.
     */
    override fun attach(ccView: SyeClosedCaptionView?) {
        ccView?.let { ccViews.add(it) }
    }

    override fun detach(ccView: SyeClosedCaptionView?) {
        ccView?.let { ccViews.remove(it); it.clearText() }
    }

    /**
     * The flag lives only in this wrapper, and the setter makes no native call. It decides whether
     * onCEA608 and onCEA708 draw anything. Turning it off clears every caption view at once;
     * turning it on shows nothing until the next caption callback.
     */
    override var isClosedCaptionsEnabled: Boolean = false
        set(value) {
            field = value
            if (!value) ccViews.forEach { it.clearText() }
        }
    /**
     * An empty native answer is replaced with [] so parseJsonArray always gets a valid array. A
     * new list is passed in on each read.
     */
    override val availableClosedCaptionsChannels: List<ChannelIndex>
        get() = ChannelIndex.parseJsonArray(native.getAvailableClosedCaptionsChannels(ref).ifEmpty { "[]" }, mutableListOf())
    override val availableClosedCaptionsServices: List<ServiceIndex>
        get() = ServiceIndex.parseJsonArray(native.getAvailableClosedCaptionsServices(ref).ifEmpty { "[]" }, mutableListOf())

    override fun selectClosedCaptionsChannel(ccChannelIndex: ChannelIndex) =
        native.selectClosedCaptionsChannel(ref, ccChannelIndex.value)

    override fun selectClosedCaptionsService(ccServiceIndex: ServiceIndex) =
        native.selectClosedCaptionsService(ref, ccServiceIndex.value)

    /** The native side answers 0 when nothing is selected. */
    override fun getSelectedClosedCaptionsChannel(): ChannelIndex? =
        native.getSelectedClosedCaptionsChannel(ref).takeIf { it != 0 }?.let { ChannelIndex.parseValue(it) }

    /**
     * Uses the same rule as the channel: 0 gives null, and any other code goes through
     * ServiceIndex.parseValue.
     */
    override fun getSelectedClosedCaptionsService(): ServiceIndex? =
        native.getSelectedClosedCaptionsService(ref).takeIf { it != 0 }?.let { ServiceIndex.parseValue(it) }

    /**
     * Both get and set go straight to the native side on each access, converting between CCType
     * and its int value.
     */
    override var selectedCCType: CCType
        get() = CCType.parseValue(native.getSelectedClosedCaptionsType(ref))
        set(value) = native.selectClosedCaptionsType(ref, value.value)
    /**
     * No copy is kept here; each read asks the native side again.
     */
    override var dTVCCSettings: SyeDTVCCSettings
        get() = native.getDTVCCSettings(ref)
        set(value) = native.setDTVCCSettings(ref, value)

    // Callbacks from the native player.

    override fun onStateChange(fromStateCode: Int, toStateCode: Int) {
        // Both codes are mapped before any listener runs, so every listener gets the same from and
        // to pair.
        val from = SyePlayerState.parseValue(fromStateCode)
        val to = SyePlayerState.parseValue(toStateCode)
        stateChangeListeners.forEach { it.onStateChange(from, to) }
    }

    /**
     * The code goes through SyePlayerError.parseValue, and the message is passed on unchanged.
     */
    override fun onError(errorCode: Int, message: String) {
        val error = SyePlayerError.parseValue(errorCode)
        errorListeners.forEach { it.onError(error, message) }
    }

    /**
     * retryAfterMillis is only passed on to listeners; no retry is scheduled here.
     */
    override fun onErrorRetry(errorCode: Int, message: String, retryAfterMillis: Int) {
        val error = SyePlayerError.parseValue(errorCode)
        errorListeners.forEach { it.onErrorRetry(error, message, retryAfterMillis) }
    }

    /**
     * The message data is the first byte array when the native side sends one, otherwise the UTF-8
     * bytes of the JSON text. For example, no arrays and the text {"a":1} give those 7 bytes. One
     * message object is shared by all listeners.
     */
    override fun onNotificationMessage(jsonString: String, byteArrays: Array<ByteArray>) {
        val message = object : ISyeNotificationMessage {
            override val data = byteArrays.firstOrNull() ?: jsonString.toByteArray()
        }
        notificationListeners.forEach { it.onNotificationMessage(message) }
    }

    /**
     * Each string in the JSON array becomes one SyeDRMKeyIdentifier; an empty string gives an
     * empty list.
     */
    override fun onRequestDecryptionKeys(jsonArray: String) {
        val keyIds = stringsOf(jsonArray).map { SyeDRMKeyIdentifier(it) }
        drmKeysListeners.forEach { it.onRequestDecryptionKeys(keyIds) }
    }

    /**
     * The egress timing callbacks only pass their numbers on to the egress info listeners.
     */
    override fun onTimeToFirstFrame(egressTTFFMillis: Int, totalTTFFMillis: Int) =
        egressInfoListeners.forEach { it.onTimeToFirstFrame(egressTTFFMillis, totalTTFFMillis) }

    override fun onEgressContact(timeToResponseMillis: Int) =
        egressInfoListeners.forEach { it.onEgressContact(timeToResponseMillis) }

    override fun onEgressAllocated(allocationTimeMillis: Int) =
        egressInfoListeners.forEach { it.onEgressAllocated(allocationTimeMillis) }

    /**
     * Surfaces are resized before listeners are told, so a listener sees views already set to the
     * new track's size. For example, a change to a 1280x720 track calls
     * onVideoStreamSizeChanged(1280, 720) on each VideoSurface. Both texts must be JSON objects,
     * or the JSONObject constructor throws before anything is told.
     */
    override fun onVideoTrackChange(fromJsonString: String, toJsonString: String) {
        val from = VideoTrack(JSONObject(fromJsonString))
        val to = VideoTrack(JSONObject(toJsonString))
        videoSurfaces.forEach { it.onVideoStreamSizeChanged(to.width, to.height) }
        videoTrackListeners.forEach { it.onVideoTrackChange(from, to) }
    }

    /**
     * Unlike a video change, an audio change touches no views.
     */
    override fun onAudioTrackChange(fromJsonString: String, toJsonString: String) {
        val from = AudioTrack(JSONObject(fromJsonString))
        val to = AudioTrack(JSONObject(toJsonString))
        audioTrackListeners.forEach { it.onAudioTrackChange(from, to) }
    }

    /**
     * Parsed the same way as the videoTracks getter, so an empty string gives an empty list.
     */
    override fun onVideoTracks(jsonString: String) {
        val tracks = videoTracksOf(jsonString)
        videoTrackListeners.forEach { it.onVideoTracks(tracks) }
    }

    override fun onAudioTracks(jsonString: String) {
        val tracks = audioTracksOf(jsonString)
        audioTrackListeners.forEach { it.onAudioTracks(tracks) }
    }

    /**
     * Both correlation callbacks carry no data and are ignored.
     */
    override fun onCorrelationTracks() {}

    override fun onCorrelationStream() {}

    /**
     * A stop asked for by the native side goes through the same native stop as stop().
     */
    override fun onStopInternal() = native.stop(ref)

    /**
     * The array is copied into a list once, and that list is shared with all listeners.
     */
    override fun onAvailableAudioLanguages(audioLanguages: Array<String>) {
        val languages = audioLanguages.toList()
        audioLanguagesListeners.forEach { it.onAvailableAudioLanguages(languages) }
    }

    /**
     * Channel lists go to the closed caption listeners; the service lists in the next callback go
     * to the DTV listeners instead.
     */
    override fun onAvailableClosedCaptionsChannels(jsonArray: String) {
        val channels = ChannelIndex.parseJsonArray(jsonArray, mutableListOf())
        closedCaptionListeners.forEach { it.onAvailableClosedCaptionsChannels(channels) }
    }

    override fun onAvailableClosedCaptionsServices(jsonArray: String) {
        val services = ServiceIndex.parseJsonArray(jsonArray, mutableListOf())
        dtvClosedCaptionListeners.forEach { it.onAvailableClosedCaptionsServices(services) }
    }

    /**
     * With captions off, the JSON is not parsed at all. With captions on, it is parsed once and
     * the same Cc608Captions object is drawn in every caption view.
     */
    override fun onCEA608(jsonString: String) {
        if (isClosedCaptionsEnabled) {
            val captions = Cc608Captions(jsonString)
            ccViews.forEach { it.render(captions) }
        }
    }

    /**
     * Follows the same gating as CEA-608, using Cc708Captions.
     */
    override fun onCEA708(jsonString: String) {
        if (isClosedCaptionsEnabled) {
            val captions = Cc708Captions(jsonString)
            ccViews.forEach { it.render(captions) }
        }
    }

    /**
     * Missing fields fall back to the opt defaults: playbackType code 0, both positions 0 and
     * showTimeline false. The values are read once when the object is built, so listeners see a
     * fixed snapshot.
     */
    override fun onTimelineUpdate(jsonString: String) {
        val json = JSONObject(jsonString)
        val timeline = object : ISyeTimelineInfo {
            override val playbackType = PlaybackType.parseValue(json.optInt("playbackType"))
            override val currentPosUtcMillis = json.optLong("currentPosUtcMillis")
            override val livePosUtcMillis = json.optLong("livePosUtcMillis")
            override val showTimeline = json.optBoolean("showTimeline")
        }
        timelineListeners.forEach { it.onTimelineUpdate(timeline) }
    }

    /**
     * The text is wrapped without parsing, so listeners get the raw JSON.
     */
    override fun onDiagnosticData(data: String) {
        val diagnostics = SyeDiagnosticData(data)
        diagnosticsListeners.forEach { it.onDiagnosticsData(diagnostics) }
    }

    /**
     * Samples are for a decoder, which this client does not hold; they are dropped.
     */
    override fun onAudioSample(jsonString: String, byteArrays: Array<ByteArray>) {}

    /**
     * Dropped for the same reason as audio samples.
     */
    override fun onVideoSample(jsonString: String, byteArrays: Array<ByteArray>) {}

    /**
     * The sizes of the attached video views, as [{"width":W,"height":H}, ...].
     */
    override fun getViewResolutions(): String {
        // Builds the answer from each attached view's current size, in the order the views were
        // attached. For example, a 1920x1080 SurfaceView and a TextureView not yet laid out give
        // [{"width":1920,"height":1080},{"width":0,"height":0}]. With no views attached the answer
        // is [].
        val result = JSONArray()
        videoViews.forEach { result.put(JSONObject().put("width", it.width).put("height", it.height)) }
        return result.toString()
    }

    /**
     * Fields missing from the JSON read as 0 or an empty string rather than failing.
     */
    private class VideoTrack(json: JSONObject) : ISyeVideoTrack {
        override val trackId = json.optLong("trackId")
        override val width = json.optInt("width")
        override val height = json.optInt("height")
        override val codecName: String = json.optString("codecName")
        override val mimeType: String = json.optString("mimeType")
        override val tsStreamType = json.optInt("tsStreamType")
        override val bitrate = json.optInt("bitrate")
    }

    private class AudioTrack(json: JSONObject) : ISyeAudioTrack {
        override val trackId = json.optLong("trackId")
        /**
         * A missing or empty language becomes null, while a missing codecName or mimeType stays an
         * empty string.
         */
        override val language: String? = json.optString("language").takeIf { it.isNotEmpty() }
        override val codecName: String = json.optString("codecName")
        override val mimeType: String = json.optString("mimeType")
        override val numChannels = json.optInt("numChannels")
        override val sampleRate = json.optInt("sampleRate")
        override val tsStreamType = json.optInt("tsStreamType")
        override val bitrate = json.optInt("bitrate")
    }

    private companion object {
        /**
         * Turns an empty native answer into an empty array, so every list parser below returns an
         * empty list instead of throwing.
         */
        fun arrayOf(jsonString: String) = JSONArray(jsonString.ifEmpty { "[]" })

        /**
         * Builds one track per array element by index; an element that is not an object makes
         * getJSONObject throw.
         */
        fun videoTracksOf(jsonString: String): List<ISyeVideoTrack> =
            arrayOf(jsonString).let { a -> List(a.length()) { VideoTrack(a.getJSONObject(it)) } }

        fun audioTracksOf(jsonString: String): List<ISyeAudioTrack> =
            arrayOf(jsonString).let { a -> List(a.length()) { AudioTrack(a.getJSONObject(it)) } }

        /**
         * Reads each element as a string; for example, ["en","sv"] gives the list en, sv.
         */
        fun stringsOf(jsonString: String): List<String> =
            arrayOf(jsonString).let { a -> List(a.length()) { a.getString(it) } }
    }
}
