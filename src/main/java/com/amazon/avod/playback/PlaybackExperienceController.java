package com.amazon.avod.playback;

import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.FailoverType;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.playback.reporting.aloysius.PlaybackMediaEventReporters;
import com.amazon.avod.media.playback.util.VideoConfig;
import com.amazon.avod.media.playback.util.VideoRegion;
import com.amazon.avod.media.playback.util.VideoRegionRules;
import com.amazon.avod.playback.player.VideoPlaybackEngine;
import com.amazon.avod.playback.subtitles.SubtitlesListener;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The set of playback capabilities available to clients utilizing the playback framework.
 */
public interface PlaybackExperienceController {

    /**
     * @return {@code true} if streaming subtitles are supported; {@code false} otherwise.
     */
    boolean isStreamingSubtitlesSupported();

    /**
     * Gets the external listeners of the playback session.
     *
     * @return the {@link PlaybackMediaEventReporters} that allows to report metric
     */
    @Nullable
    PlaybackMediaEventReporters getAloysiusReporter();

    /**
     * Retrieves the audio format set for the current movie.
     *
     * @return ImmutableSet<AudioFormat> the set of audio formats for the current movie
     * @throws IllegalPlayerStateException
     *             if the player is in an illegal or invalid state
     */
    @Nonnull
    ImmutableSet<AudioFormat> getAudioFormatSet() throws IllegalPlayerStateException;

    /**
     * If the {@link VideoPlaybackEngine} is ready, then the Optional should be populated with the
     * currently playing audio track Id, otherwise, absent.
     *
     * @return the audio track Id
     */
    @Nonnull
    Optional<String> getAudioTrackId();

    /**
     * Returns available audio tracks. Language, index and channel count of audio tracks.
     *
     * @throws IllegalPlayerStateException
     *             if the player is in an illegal or invalid state
     */
    @Nonnull
    ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList() throws IllegalPlayerStateException;

    /**
     * Retrieves the set of language codes available for subtitles.
     *
     * @return Set<String> of language codes of available subtitles
     */
    @Nonnull
    Set<String> getAvailableSubtitleLanguageCodes();

    /**
     * Retrieves the audio languages available for the current title. The language codes obtained,
     * through this api should be passed to {@link #changeAudioLanguage(String)} to change the
     * audio language.
     *
     * @return Set<String> of audio languages available for current title
     */
    @Nonnull
    Set<String> getAvailableAudioLanguages();

    /**
     * Retrieves the current audio format of the {@link VideoPlaybackEngine}.
     *
     * @return AudioFormat the current audio format
     * @throws IllegalPlayerStateException
     *             if the player is in an illegal or invalid state
     */
    @Nonnull
    AudioFormat getCurrentAudioFormat() throws IllegalPlayerStateException;

    /**
     * If the {@link VideoPlaybackEngine} is ready, then the Optional should be populated with the
     * currently playing audio language, otherwise, absent.
     *
     * @return the audio language
     */
    @Nonnull
    Optional<String> getCurrentAudioLanguage();

    /**
     * Returns the currently in use CDN, or null if it is unavailable.
     */
    @Nullable
    default String getCurrentCdn() {
        // Implementations that do not override this report the CDN as unavailable, so callers must
        // handle null.
        return null;
    }

    /**
     * Returns the currently in use origin url as hostname, or null if it is unavailable.
     */
    @Nullable
    default String getCurrentOrigin() {
        // Implementations that do not override this report the origin as unavailable, so callers
        // must handle null.
        return null;
    }

    /**
     * If the {@link VideoPlaybackEngine} is ready, then the Optional that wraps the content
     * language, {@link Optional#absent()} otherwise.
     *
     * @return the content language
     */
    @Nonnull
    Optional<String> getLanguage();

    /**
     * Retrieves the start time and duration of the event.
     * @return empty optional if the content is not live.
     */
    Optional<LiveEventInfo> getLiveEventInfo();

    /**
     * @return the start of the live time window in UTC milliseconds.
     */
    long getLiveTimeWindowStartMillis();

    /**
     * @return the end of the live time window in UTC milliseconds.
     */
    long getLiveTimeWindowEndMillis();

    /**
     * Returns the TimeShiftPolicy of a live title
     *
     * @return TimeShiftPolicy which may be null in certain scenarios.
     * @throws IllegalPlayerStateException
     *             if the player is in an illegal or invalid state
     */
    @Nullable
    TimeShiftPolicy getTimeShiftPolicy() throws IllegalPlayerStateException;

    /**
     * Returns the {@link VideoConfig} of the content.
     *
     * @return the VideoConfig
     * @throws IllegalPlayerStateException
     *             if the player is in an illegal or invalid state
     */
    @Nonnull
    VideoConfig getVideoConfig() throws IllegalPlayerStateException;

    /**
     * Returns the VideoPlaybackEngine for the given session. The player implementation handle for the given session
     *
     * @return VideoPlaybackEngine - Throws an IllegalPlayerStateException if the PlaybackController
     * is re-loading content since then the engine instance returned would not be stable.
     */
    @Nonnull
    VideoPlaybackEngine getVideoPlaybackEngine() throws IllegalPlayerStateException;

    /**
     * This method should return the video region at which the content should be presented on the
     * device screen
     *
     * @return the VideoRegion
     * @throws IllegalPlayerStateException
     *             if the player is in an illegal or invalid state
     */
    @Nonnull
    VideoRegion getVideoRegion() throws IllegalPlayerStateException;

    /**
     * Returns the current zoom level of the player
     *
     * @return PlaybackZoomLevel
     */
    @Nonnull
    PlaybackZoomLevel getZoomLevel();

    /**
     * Called to change the audio track currently being played via the {@link VideoPlaybackEngine}.
     * <p>
     * Please keep in mind that this method chooses the next audio track to play but the actual
     * application of the audio track doesn't happen immediately.
     *
     * @param audioTrackId the audio track id to apply
     * @param audioFormat the audio format to apply. Pass {@code null} to use current format
     * @param audioLanguage the language of the audio to apply
     * @param isRestart specifies whether to restart the default audio in case the chosen audio
     *            is already being played
     */
    void changeAudio(
        @Nullable final String audioTrackId,
        @Nullable final AudioFormat audioFormat,
        @Nullable final String audioLanguage,
        final boolean isRestart);

    /**
     * Change audio language. Keeps the same audio format/track in use. Please keep in mind that
     * this method chooses the next audio language to play but the actual application of the same
     * doesn't happen immediately.
     * <ul>
     * <li>Call {@link #changeAudioLanguage(String)} to initiate the change</li>
     * <li>Use {@link #getCurrentAudioLanguage()} afterwards to verify that the requested change
     * actually took effect.</li>
     * </ul>
     *
     * @param language 2 or 3 letter language code. e.g. "en" or "eng".
     */
    void changeAudioLanguage(@Nonnull final String language);

    /**
     * Applies the given video resolution.
     *
     * @param maxResolution the maximum allowed resolution for the movie
     */
    void changeMaxResolution(@Nonnull VideoResolution.ResolutionBand maxResolution);

    /**
     * Changes the media quality.
     *
     * @param videoCodec the media quality to be used.
     */
    void changeMediaQuality(@Nonnull MediaQuality videoCodec);

    /**
     * Requests an immediate failover of the given type for the current session. The type must not
     * be null.
     */
    void manuallyTriggerFailover(@Nonnull FailoverType failoverType);

    /**
     * Converts a media time into UTC epoch time.
     *
     * @param mediaTimeMsec to convert into UTC time format via internal algorithm.
     * @return The value of mediaTimeMsec in UTC epoch time format.
     */
    long convertMediaTimeToUTCMillis(long mediaTimeMsec);

    /**
     * Called to tell player that this application is now in background.
     *
     * @param value whether we are currently in background
     */
    void setVideoPlayerInBackground(boolean value);

    /**
     * @param targetLiveWindowMillis The target intended live window, or {@link Long#MAX_VALUE} for
     *            no limit.
     */
    void restrictLiveWindowMillis(final long targetLiveWindowMillis);

    /**
     * Sets whether or not the player is Restricted to buffered content. When restricted to
     * buffered content, no more content will be downloaded and playback will be configured
     * to be paused once buffered content is depleted.
     *
     * @param isRestricted whether playback is restricted to buffered content
     */
    void setRestrictPlaybackToBufferedContent(boolean isRestricted);

    /**
     * Callback once subtitle download is completed.
     */
    void onSubtitlesCallbackComplete();

    /**
     * Registers the given subtitle listener with this player.
     *
     * @param listener an implementation of SubtitlesListener
     */
    void registerSubtitleListener(@Nonnull SubtitlesListener listener);

    /**
     * Scales the player volume.
     *
     * @param volume should be a floating point volume value between 0 and 1
     */
    void scaleVolume(float volume);

    /**
     * Sets the zig zag speed between failovers.
     *
     * @param speedSec interval in seconds between failovers
     */
    void setFailoverZigZagSpeed(final int speedSec);

    /**
     * Sets the video region for playback to the specified area of the device screen.
     *
     * @param videoRegionRules the rules that determine the playback region
     * @throws IllegalPlayerStateException
     *             if the player is in an illegal or invalid state
     */
    void setVideoRegion(
        @Nonnull final VideoRegionRules videoRegionRules) throws IllegalPlayerStateException;

    /**
     * Sets the hdr status flag manually when it is not automatically set in the playback session.
     *
     * @param hasHdr Value to set the hdr flag.
     */
    void setHdrStatus(boolean hasHdr);

    /**
     * Sets the WAN streaming status.
     *
     * @param downloadStatus the WAN streaming status
     */
    void setWANStreamingStatus(boolean downloadStatus);

    /**
     * Sets the zoom level
     *
     * @param zoomLevel the zoom level to apply
     */
    void setZoomLevel(@Nonnull PlaybackZoomLevel zoomLevel);

    /**
     * Sets URL for downloading subtitles asynchronously.
     *
     * @param url the subtitle URL
     */
    void startSubtitleDownload(String url);

    /**
     * Stop subtitle download
     */
    void stopSubtitleDownload();

    /**
     * Unregister callbacks.
     *
     * @param listener - callback to clear
     */
    void deregisterSubtitleListener(@Nonnull SubtitlesListener listener);

    /**
     * Force a restart of playback
     *
     * @param restartEvent - the reason for the restart
     */
    void restart(@Nonnull final PlaybackRestartEvent restartEvent);
}
