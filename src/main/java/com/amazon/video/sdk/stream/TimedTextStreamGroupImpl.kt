/*
 * Builds the list of subtitle and forced-narrative streams for a video presentation, picks an
 * initial active stream, and forwards caption selection, visibility and styling to a
 * PlaybackSubtitleFeature. The constructor reads the available streams through
 * SubtitlesLanguageHelper and picks the active one with getTimedTextActiveStream. onPrepared
 * creates the feature, and the isInitialized checks drop selection, visibility and config calls
 * that run before that. Most feature calls are posted to the main looper, so they run in posting
 * order; a call posted before onPrepared's own post runs first and is dropped.
 */
package com.amazon.video.sdk.stream

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.RelativeLayout

import com.amazon.avod.core.Subtitle
import com.amazon.avod.media.playback.VideoPresentation
import com.amazon.avod.playbackclient.subtitle.internal.SubtitleConfig
import com.amazon.avod.util.DLog
import com.amazon.video.sdk.avod.playbackclient.activity.feature.PlaybackSubtitleFeature
import com.amazon.video.sdk.avod.playbackclient.utils.SubtitlesLanguageHelper
import com.amazon.video.sdk.player.PlaybackSessionLifecycle
import com.google.common.collect.ImmutableList

class TimedTextStreamGroupImpl(
    videoPresentation: VideoPresentation,
    private val context: Context,
    private val overlayView: RelativeLayout,
    private val timedTextStreamPreferences: List<TimedTextStreamMatcher>,
    private val defaultSubtitleLanguageCodes: Set<String> = SubtitleConfig.getInstance().defaultLanguageCodes
) : TimedTextStreamGroup, PlaybackSessionLifecycle {
    override val type = StreamType.TimedText

    override val streams: List<TimedTextStream>

    override val activeStream: TimedTextStream
        get() = currentActiveStream

    private lateinit var playbackSubtitleFeature: PlaybackSubtitleFeature

    /**
     * Main-looper handler that queues the feature calls, so they run one at a time in the order
     * they were posted.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())
    /**
     * Set once in init from the preference match, then replaced by updateActiveStream whenever the
     * feature reports a current language.
     */
    private var currentActiveStream: TimedTextStream

    init {
        val streamList = mutableListOf<TimedTextStream>()
        val subtitlesLanguageHelper = SubtitlesLanguageHelper().apply {
            initialize(
                videoPresentation.specification,
                videoPresentation.player.playbackExperienceController
            )
        }
        // Subtitles and forced narratives together; a missing list counts as empty
        val availableTimedTextStreams = ImmutableList.builder<Subtitle>()
            .addAll(subtitlesLanguageHelper.availableSubtitles.or(ImmutableList.of()))
            .addAll(subtitlesLanguageHelper.availableForcedNarratives.or(ImmutableList.of()))
            .build()

        for (timedTextStream in availableTimedTextStreams) {
            DLog.logf(
                "Found time text language %s, %s, %s",
                timedTextStream.languageCode,
                timedTextStream.type,
                timedTextStream.subType
            )
            streamList.add(
                TimedTextStreamData(
                    timedTextStream.displayName,
                    timedTextStream.languageCode,
                    TimedTextType.from(timedTextStream.type?.name.orEmpty()),
                    TimedTextSubtype.from(timedTextStream.subType?.name.orEmpty()),
                    TimedTextStreamMatcher(timedTextStream.languageCode)
                )
            )
        }
        streams = streamList
        // Must follow the streams assignment, because the choice is made from the list just built.
        currentActiveStream = getTimedTextActiveStream(streams, timedTextStreamPreferences, defaultSubtitleLanguageCodes)
    }

    private fun updateActiveStream() {
        if (this::playbackSubtitleFeature.isInitialized) {
            // If the feature reports no current language, the previous active stream is kept, but
            // the log below still runs.
            playbackSubtitleFeature.getCurrentSubtitleLanguage()?.let{ currentLang ->
                currentActiveStream = TimedTextStreamData(
                    currentLang.displayName.orEmpty(),
                    currentLang.languageCode,
                    TimedTextType.from(currentLang.subtitleType.toString()),
                    TimedTextSubtype.from(currentLang.subtitleSubtype.toString()),
                    TimedTextStreamMatcher(currentLang.languageCode)
                )
            }
            DLog.logf("current Active TimedText Stream Language: %s", activeStream.language)
        }
    }

    /**
     * Posts the change to the main looper, then reads back what the feature applied, so
     * activeStream matches the feature's state rather than the requested stream.
     */
    fun selectActiveTimedTextStream(stream: TimedTextStream) {
        mainThreadHandler.post {
            if (this::playbackSubtitleFeature.isInitialized) {
                playbackSubtitleFeature.updateCurrentSubtitleLanguage(stream.language)
                updateActiveStream()
            }
        }
    }

    override fun onPrepared(videoPresentation: VideoPresentation) {
        mainThreadHandler.post {
            playbackSubtitleFeature = PlaybackSubtitleFeature(
                this.context,
                this.overlayView,
                this.timedTextStreamPreferences
            )
            playbackSubtitleFeature.prepareForPlayback(videoPresentation)
            // Applies the stream chosen in init to the new feature; since this posts again, the
            // change runs in a later main-looper message.
            selectActiveTimedTextStream(activeStream)
        }
    }

    /**
     * Not posted, so the feature is destroyed on the caller's thread right away.
     */
    override fun onTerminate() {
        if (this::playbackSubtitleFeature.isInitialized) {
            playbackSubtitleFeature.destroy()
        }
    }

    override fun isShowingCaptions(): Boolean {
        if (this::playbackSubtitleFeature.isInitialized) {
            return playbackSubtitleFeature.isShowingSubtitles()
        }
        // Before onPrepared has created the feature, captions are reported as not showing.
        return false
    }

    override fun showCaptions(value: Boolean) {
        mainThreadHandler.post {
            if (this::playbackSubtitleFeature.isInitialized) {
                playbackSubtitleFeature.showSubtitles(value)
            }
        }
    }

    override fun setTimedTextConfig(timedTextConfig: TimedTextConfig) {
        mainThreadHandler.post {
            if (this::playbackSubtitleFeature.isInitialized) {
                playbackSubtitleFeature.setTimedTextConfig(timedTextConfig)
            }
        }
    }

    companion object {
        @JvmStatic
        fun getTimedTextActiveStream(
            streams: List<TimedTextStream>,
            timedTextStreamPreferences: List<TimedTextStreamMatcher>,
            defaultSubtitleLanguageCodes: Set<String>
        ): TimedTextStream {
            // With no streams, a placeholder stream built from empty fields is returned.
            if (streams.size == 0) {
                return TimedTextStreamData("", "", TimedTextType.from(""), TimedTextSubtype.from(""), TimedTextStreamMatcher(""))
            }
            // A single stream is returned whatever the preferences say.
            if (streams.size <= 1) {
                return streams.first()
            }
            // Holds a language-only match; later language matches overwrite it, so the last one
            // found wins.
            var secondChoice: TimedTextStream? = null
            for (pref in timedTextStreamPreferences) {
                for (stream in streams) {
                    if (pref.language == stream.language) {
                        if (pref.subType == stream.subtype) {
                            // An exact language and subtype match returns at once. Preferences are
                            // checked in order, so an earlier preference beats a later one.
                            return stream
                        } else {
                            secondChoice = stream
                        }
                    }
                }
            }
            if (secondChoice != null) return secondChoice
            // Reached only when no preference matched any language; default codes are compared
            // ignoring case, in the set's iteration order. For example, a default code of "EN"
            // matches a stream with language "en".
            for (pref in defaultSubtitleLanguageCodes) {
                for (stream in streams) {
                    if (stream.language.equals(pref, true)) return stream
                }
            }
            // No preference or default code matched, so the first available stream is used.
            return streams.first()
        }
    }
}
