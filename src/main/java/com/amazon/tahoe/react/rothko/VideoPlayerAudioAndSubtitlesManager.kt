package com.amazon.tahoe.react.rothko

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup

import com.amazon.tahoe.react.R
import com.amazon.tahoe.react.metrics.EventChannel
import com.amazon.tahoe.react.metrics.MetricsRecorder
import com.amazon.video.sdk.player.Player
import com.amazon.video.sdk.stream.AudioStream
import com.amazon.video.sdk.stream.AudioStreamMatcher
import com.amazon.video.sdk.stream.AudioType
import com.amazon.video.sdk.stream.TimedTextCharacterEdgeType
import com.amazon.video.sdk.stream.TimedTextColor
import com.amazon.video.sdk.stream.TimedTextConfigData
import com.amazon.video.sdk.stream.TimedTextFontSize
import com.amazon.video.sdk.stream.TimedTextFontStyle
import com.amazon.video.sdk.stream.TimedTextOpacity
import com.amazon.video.sdk.stream.TimedTextStream
import com.amazon.video.sdk.stream.TimedTextStreamMatcher
import com.amazon.video.sdk.stream.TimedTextTransitionMode

import java.util.Locale

/**
 * Provides functionality to the audio and subtitles menu system for the video player
 */
internal class VideoPlayerAudioAndSubtitlesManager(
    /**
     * Context object the manager is being used from.
     */
    val context: Context,
    /**
     * The metrics recorder to emit metrics when subtitles are enabled or disabled
     */
    val metricsRecorder: MetricsRecorder
) {
    /**
     * Container for the menu dialog
     */
    private var menuDialog: View = (context as Activity).findViewById(R.id.audio_subtitles_menu)!!

    /**
     * Keeps track of user selected audio stream
     */
    var userSelectedAudioStreamMatcher: AudioStreamMatcher? = null

    /**
     * Keeps track of user selected subtitle stream
     */
    var userSelectedTimedTextStreamMatcher: TimedTextStreamMatcher? = null

    /**
     * The cached layout inflater used to inflate the menu radio button options.
     */
    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * Flag to ensure that the options in the menu are only populated once
     * This is to ensure we don't create duplicates if the user selects the subtitles menu button multiple times
     */
    private var optionsArePopulated: Boolean = false

    /**
     * Set the active audio stream on the player
     * If player is null or streamFeature is null, this will only set the userSelectedAudioStreamMatcher
     *
     * @param player The player to set the active audio stream on
     * @param audioStream The audio stream requested
     */
    private fun setAudioStream(player: Player?, audioStream: AudioStream) {
        player?.getStreamFeature()?.selectActiveAudioStream(audioStream)
        // The matcher is recorded even when there is no player or stream feature to apply the
        // choice to.
        userSelectedAudioStreamMatcher = audioStream.matcher
    }

    /**
     * Set the active subtitle stream on the player
     * If player is null or streamFeature is null, this will only set the userSelectedTimedTextStreamMatcher
     *
     * @param player The player to set the active timed text stream on
     * @param timedTextStream The subtitle stream requested
     */
    private fun setTimedTextStream(player: Player?, timedTextStream: TimedTextStream?) {
        // Turning subtitles off only hides captions; the active timed text stream is left as it
        // was.
        if (timedTextStream == null) {
            player?.getStreamFeature()?.getTimedTextStreams()?.showCaptions(false)
            metricsRecorder.recordEvent("RothkoVideoClosedCaptionsDisabled", EventChannel.OPERATIONAL)
        } else {
            player?.getStreamFeature()?.selectActiveTimedTextStream(timedTextStream)

            // Sets a basic subtitles config.
            player?.getStreamFeature()?.getTimedTextStreams()?.setTimedTextConfig(
                TimedTextConfigData(
                    TimedTextColor.WHITE,
                    TimedTextOpacity.NORMAL,
                    TimedTextFontSize.SMALL,
                    TimedTextCharacterEdgeType.LEFT_DROP_SHADOW,
                    TimedTextFontStyle.DEFAULT,
                    TimedTextColor.BLACK,
                    TimedTextColor.BLACK,
                    TimedTextTransitionMode.PAINT_ON
                )
            )
            player?.getStreamFeature()?.getTimedTextStreams()?.showCaptions(true)
            metricsRecorder.recordEvent("RothkoVideoClosedCaptionsEnabled", EventChannel.OPERATIONAL)
        }
        // The matcher goes back to null when subtitles are turned off, so it always mirrors the
        // last choice.
        userSelectedTimedTextStreamMatcher = timedTextStream?.matcher
    }

    /**
     * Set the menu dialog visible, populating its options if necessary
     */
    fun openMenuDialog(player: Player?) {
        // Options are built only on the first open, so the close listener keeps the player passed
        // on that first call; later calls only show the dialog again.
        if (!optionsArePopulated) {
            val subtitlesRadioGroup = generateSubtitlesMenuOptions(player, menuDialog)
            val audioRadioGroup = generateAudioMenuOptions(player, menuDialog)
            val closeButton = menuDialog.findViewById<ImageView>(R.id.audio_subtitles_menu_close_button)!!
            closeButton.setOnClickListener(View.OnClickListener {
                // With nothing checked the lookup yields null, and the null cast below then turns
                // subtitles off.
                val selectedSubtitlesOption = subtitlesRadioGroup.findViewById<RadioButton>(subtitlesRadioGroup.checkedRadioButtonId)
                val selectedTimedTextStream = selectedSubtitlesOption?.getTag() as TimedTextStream?
                setTimedTextStream(player, selectedTimedTextStream)

                val selectedAudioOption = audioRadioGroup.findViewById<RadioButton>(audioRadioGroup.checkedRadioButtonId)
                // The tag holds the AudioStream set when the option was built.
                val selectedAudioStream = selectedAudioOption?.getTag() as AudioStream?
                selectedAudioStream?.let { setAudioStream(player, it) }

                // The dialog stays hidden until openMenuDialog makes it visible again.
                menuDialog.visibility = View.GONE
            })
            optionsArePopulated = true
        }
        menuDialog.visibility = View.VISIBLE
    }

    /**
     * Populates radio button options for the subtitle language menu
     * @param player The Player to get and set stream options from
     * @param dialogLayout The layout of the dialog so we can find the subtitles menu
     */
    private fun generateSubtitlesMenuOptions(player: Player?, dialogLayout: View): RadioGroup {
        val subtitlesMenuOptions = dialogLayout.findViewById<RadioGroup>(R.id.subtitles_options)!!
        val timedTextStreams = player?.getStreamFeature()?.getTimedTextStreams()
        // An "off" option is needed for the customer to opt out of subtitles.
        val offOption = generateRadioButtonOption(subtitlesMenuOptions)
        offOption.text = context.getString(R.string.off)
        // A null tag marks "off"; the close handler passes it on as a null stream, which hides
        // captions.
        offOption.tag = null
        subtitlesMenuOptions.addView(offOption)
        // "Off" is checked by default and stays checked unless a stream below is both active and
        // currently showing.
        subtitlesMenuOptions.check(offOption.id)
        if (timedTextStreams != null) {
            timedTextStreams.streams?.forEach { ttStream ->
                val option = generateRadioButtonOption(subtitlesMenuOptions)
                option.text = ttStream.id
                option.tag = ttStream
                subtitlesMenuOptions.addView(option)
                // Both conditions are evaluated, since `and` does not short-circuit.
                if (timedTextStreams.isShowingCaptions() and (timedTextStreams.activeStream.id == ttStream.id)) {
                    subtitlesMenuOptions.check(option.id)
                }
            }
        }
        return subtitlesMenuOptions
    }

    /**
     * Populates radio button options for the audio language menu
     * @param player The Player to get and set stream options from
     * @param dialogLayout The layout of the dialog so we can find the audio menu
     */
    private fun generateAudioMenuOptions(player: Player?, dialogLayout: View): RadioGroup {
        val audioMenuOptions = dialogLayout.findViewById<RadioGroup>(R.id.audio_options)!!
        val audioStreamGroup = player?.getStreamFeature()?.getAudioStreams()
        val audioStreamLocaleMap: MutableMap<AudioStream, Locale> = HashMap()
        val duplicateAudioStreamLanguageDetector: MutableMap<String, Boolean> = HashMap()

        audioStreamGroup?.let {
            // Build stream to locale map
            it.streams?.forEach { audioStream ->
                val languageTag = audioStream.language.split("-")
                // Each audio language is a language tag split on "-"; for example "en-US" gives
                // Locale("en", "US"), and a bare "en" gives an empty region.
                val locale = Locale(languageTag[0], languageTag.getOrElse(1) { "" })
                audioStreamLocaleMap[audioStream] = locale
                // Stores false the first time a language code is seen and true on every later
                // sighting, so "en-US" then "en-GB" leaves "en" mapped to true.
                duplicateAudioStreamLanguageDetector[locale.language] = duplicateAudioStreamLanguageDetector[locale.language] != null
            }

            // Add menu options
            it.streams?.forEach { audioStream ->
                val locale = audioStreamLocaleMap[audioStream]
                // Display names use the device's default locale, so "en" shows as "English" on an
                // English device.
                var streamDisplayName = locale?.displayLanguage
                // The !! holds because the first loop added a key for every stream's language.
                // Only dialog streams that share a language get the country suffix, giving e.g.
                // "English (United Kingdom)".
                if (duplicateAudioStreamLanguageDetector[locale?.language]!! and (audioStream.type == AudioType.Dialog)) {
                    streamDisplayName += String.format(" (%s)", locale?.displayCountry)
                }
                // Descriptive streams always get the audio description suffix, whether or not
                // their language is duplicated.
                if (audioStream.type == AudioType.Descriptive) {
                    streamDisplayName += String.format(
                        " [%s]",
                        context.getString(R.string.audio_description)
                    )
                }
                val option = generateRadioButtonOption(audioMenuOptions)
                option.text = streamDisplayName
                option.tag = audioStream
                audioMenuOptions.addView(option)
                // Streams are matched to the active one by id, not by object identity.
                if (it.activeStream.id == audioStream.id) {
                    audioMenuOptions.check(option.id)
                }
            }
        }

        return audioMenuOptions
    }

    /**
     * Inflates new radio button options to add to the audio and subtitle menus
     */
    private fun generateRadioButtonOption(parentRadioGroup: RadioGroup): RadioButton {
        // The parent is passed only for layout params; attachToRoot is false because the caller
        // adds the view with addView.
        val option: RadioButton = layoutInflater.inflate(
            R.layout.video_player_menu_radio_button,
            parentRadioGroup,
            false
        ) as RadioButton
        // When the RadioGroup checks another option, the previous one gets isChecked false, which
        // restores its plain style.
        option.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                option.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.glyph_checkmark, 0)
                option.setTextColor(ContextCompat.getColor(context, R.color.orange))
                option.setTypeface(null, Typeface.BOLD)
            } else {
                option.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0)
                option.setTextColor(ContextCompat.getColor(context, R.color.white))
                option.setTypeface(null, Typeface.NORMAL)
            }
        }
        return option
    }
}
