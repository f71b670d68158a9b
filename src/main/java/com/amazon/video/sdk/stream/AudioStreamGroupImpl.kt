package com.amazon.video.sdk.stream

import com.amazon.avod.content.urlvending.AudioTrackMetadata
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.playback.IllegalPlayerStateException
import com.amazon.avod.playback.PlaybackExperienceController
import com.amazon.avod.playbackclient.live.LiveLanguageTransformer
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.player.PlaybackSessionLifecycle
import com.google.common.base.Optional
import com.google.common.collect.ImmutableList

/**
 * Holds all the available AudioStreams and the current activeAudioStream.
 */
internal class AudioStreamGroupImpl(
    videoPresentation: VideoPresentation,
    private val audioStreamPreferences: List<AudioStreamMatcher>,
    private val liveLanguageTransformer: LiveLanguageTransformer = LiveLanguageTransformer()
) : AudioStreamGroup,
    PlaybackSessionLifecycle {

    override val type: StreamType = StreamType.Audio
    private val _streams = arrayListOf<AudioStreamData>()
    private val audioTrackMetadataList: ImmutableList<AudioTrackMetadata>

    override val activeStream: AudioStream
    override val streams: List<AudioStream>
        get() = _streams
    init {
        val player = videoPresentation.player
        val playbackExperienceController = player.playbackExperienceController

        val videoSpecification = videoPresentation.specification
        val isLiveStream = videoSpecification.isLiveStream
        // Must be assigned before the loop, because getAudioTrackId reads audioTrackMetadataList
        // to build fallback ids.
        audioTrackMetadataList = getAllAudioTrackMetadata(playbackExperienceController, isLiveStream)

        for (audioTrackMetadata in audioTrackMetadataList) {
            val audioTrackId = getAudioTrackId(audioTrackMetadata)
            val audioStream = AudioStreamData(
                id = audioTrackId,
                language = audioTrackMetadata.languageCode,
                type = AudioType.from(audioTrackMetadata.subtype),
                matcher = AudioStreamMatcher(
                    language = audioTrackMetadata.languageCode
                )
            )

            DLog.logf("Found audio language %s and type %s", audioStream.language, audioStream.type)
            _streams.add(audioStream)
        }
        // Runs only after every stream is added, since the active stream is looked up in _streams.
        activeStream = getActiveStream(playbackExperienceController, isLiveStream)
        DLog.logf("Current audio language is %s", activeStream.language)
    }

    /**
     * A track without an id gets language, subtype and list index joined, e.g. "en", "dialog",
     * index 2 gives "en_dialog_2".
     */
    fun getAudioTrackId(audioTrackMetadata: AudioTrackMetadata?): String {
        val audioTrackId = audioTrackMetadata!!.audioTrackId

        return if (audioTrackId.isNullOrEmpty()) {
            String.format("%s_%s_%s", audioTrackMetadata.languageCode, audioTrackMetadata.subtype, audioTrackMetadataList.indexOf(audioTrackMetadata))
        } else {
            audioTrackId
        }
    }

    /**
     * It returns the active stream of which the audioTrackId/selectedAudioLanguage is equal to the
     * currentAudioTrackId/currentAudioLanguage exposed by the PlaybackExperienceController.
     * If no such stream found, it returns the default stream.
     */
    private fun getActiveStream(playbackExperienceController: PlaybackExperienceController, isLiveStream: Boolean): AudioStream {
        // For live streams the stream ids are manifest codes, so the current language is compared
        // against ids.
        if (isLiveStream && playbackExperienceController.currentAudioLanguage.isPresent) {
            _streams.firstOrNull {it.id == playbackExperienceController.currentAudioLanguage.get()}?.let { return it }
        } else if (!isLiveStream) {
            val audioTrackId = playbackExperienceController.audioTrackId

            // An "ALL" track id is not looked up and falls through to the default selection.
            if (audioTrackId.isPresent && playbackExperienceController.audioTrackId.orNull() != "ALL") {
                _streams.firstOrNull {it.id == playbackExperienceController.audioTrackId.get()}?.let { return it }
            }
        }
        // Fall back to the default active stream
        return getDefaultActiveStream(_streams, audioStreamPreferences, getDefaultAudioTrackId())
    }

    /**
     * Picks the stream matching the client preferences, falling back to the default track
     * and then to the first track in the list.
     */
    fun getDefaultActiveStream(audioStreams: List<AudioStreamData>, audioStreamPreferences: List<AudioStreamMatcher>,
                               defaultAudioTrackId: Optional<String>): AudioStream {
        // When no preference and no default track matches, the first stream is taken; with no
        // streams at all, a placeholder with empty fields, as for timed text.
        var fallbackStream: AudioStream? = null

        // Check all preferences and match the first one we find.
        for (preference in audioStreamPreferences) {
            // Preferences are checked in order, but a full match on any preference beats an
            // earlier language-only match. Example: preferences fr/Dialog then en/Commentary with
            // streams en/Dialog and en/Commentary: fr matches nothing, en/Dialog is kept as
            // fallback, en/Commentary is returned.
            for (audioStream in audioStreams) {
                if (preference.language == audioStream.language) {
                    if (preference.subType == audioStream.type) {
                        // If both language and subtype is found, return immediately
                        DLog.logf(
                            "AudioStreamGroup: Client preferences are mapped completely with " +
                            "language: %s, subtype: %s", audioStream.language, audioStream.type)
                        return audioStream
                    } else if (fallbackStream == null) {
                        // Remember the first language-only match
                        fallbackStream = audioStream
                    }
                }
            }
        }
        // Only the first language-only match found is kept, so list order decides among partial
        // matches.
        if (fallbackStream != null) {
            DLog.logf(
                "AudioStreamGroup: Client preferences are mapped partially with language: %s, " +
                "subtype: %s", fallbackStream.language, fallbackStream.type)
            return fallbackStream
        }

        // An absent default id becomes null and never equals a stream id, so this falls to the
        // first track.
        return audioStreams.firstOrNull{ it.id == defaultAudioTrackId.orNull() }?.also {
            DLog.logf(
                    "AudioStreamGroup: Client preferences are not mapped. so selecting the " +
                    "default track with trackId: %s", it.id)
        } ?: run {
            // Fallback to the first track in the list
            val defaultFallbackStream = audioStreams.firstOrNull()
                ?: AudioStreamData("", "", AudioType.from(""), AudioStreamMatcher(""))
            DLog.logf(
                "AudioStreamGroup: Client preferences are not mapped. No default track is defined " +
                "for any stream. So falling back to first track in the list. TrackId: %s",
                   defaultFallbackStream.id)
            defaultFallbackStream
        }
    }

    private fun getDefaultAudioTrackId() : Optional<String> {
        // The first track flagged as default wins; later flagged tracks are ignored.
        for (audioTrackMetadata in audioTrackMetadataList) {
            if (audioTrackMetadata.isDefaultAudioTrack) {
                return Optional.of(getAudioTrackId(audioTrackMetadata))
            }
        }
        return Optional.absent()
    }

    private fun getAllAudioTrackMetadata(playbackExperienceController: PlaybackExperienceController,
                                         isLiveStream: Boolean): ImmutableList<AudioTrackMetadata> {
        return if (isLiveStream) {
            getLiveAudioTrackMetadata(playbackExperienceController)
        } else {
            try {
                // If the player state makes the list unavailable, no streams are created.
                playbackExperienceController.audioTrackMetadataList
            } catch (e: IllegalPlayerStateException) {
                // No metadata available yet, use an empty list
                ImmutableList.of()
            }
        }
    }

    /**
     * In case we have a live stream the structure of audio languages is different, thus
     * we need to transform the list of available language codes to the format used in AudioTrackMetaData
     * for VOD.
     */
    private fun getLiveAudioTrackMetadata(playbackExperienceController: PlaybackExperienceController): ImmutableList<AudioTrackMetadata> {
        val availableAudioLanguages = playbackExperienceController.availableAudioLanguages
        DLog.logf("Available audio languages (from manifest) are %s", availableAudioLanguages)

        val audioTrackMetadata = ImmutableList.builder<AudioTrackMetadata>()

        for (manifestCode in availableAudioLanguages) {
            val languageCode = liveLanguageTransformer.transformManifestCodeToLanguageCode(manifestCode)
            val displayName = liveLanguageTransformer.transformManifestCodeToDisplayName(manifestCode)
            // The selected flag compares the manifest code with the controller's current track id.
            val isSelected = manifestCode == playbackExperienceController.audioTrackId.orNull()

            // Manifest codes the transformer cannot map to both a language code and a display name
            // are dropped.
            if (languageCode != null && displayName != null) {
                audioTrackMetadata.add(AudioTrackMetadata(manifestCode, "", displayName, languageCode, isSelected, "", ""))
            }
        }

        return audioTrackMetadata.build()
    }

    /**
     * Streams and the active stream are computed once in init; these callbacks do not refresh
     * them.
     */
    override fun onPrepared(videoPresentation: VideoPresentation) = Unit

    override fun onTerminate() = Unit
}
