package com.amazon.avod.content;

import com.amazon.avod.content.event.ContentManagementEventBus;
import com.amazon.avod.content.readytowatch.ReadyToWatch;
import com.amazon.avod.content.smoothstream.manifest.acquisition.ManifestCapturerInterface;
import com.amazon.avod.content.urlvending.AudioTrackMetadata;
import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.content.urlvending.ContentUrlSelector;
import com.amazon.avod.content.urlvending.TimeShiftPolicy;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.MediaQuality;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.media.VideoResolution;
import com.amazon.avod.media.framework.error.MediaException;
import com.amazon.avod.playback.PlaybackPerformanceReport;
import com.amazon.avod.playback.PlaybackSessionProtocol;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One title's or download's content pipeline, returned by a ContentSessionFactory. begin() starts
 * the streaming work and may throw MediaException. end() stops it, and its flag decides whether
 * cached URL state for the title is dropped too. Many getters are nullable (encryption header, key
 * ids, URLs, consumption id, time shift policy, URL selector, manifest capturer), so callers must
 * check the result. The live-window getters throw ContentException instead of returning a
 * sentinel.
 */
public interface ContentSession {

    /**
     * Begin all work that will result in streaming data.
     *
     * @throws MediaException Upon error while invoking begin
     */
    void begin() throws MediaException;

    /**
     * End this content session.
     *
     * @param clearUrlCacheForTitle Whether cached states related to this title/consumption will be cleared.
     */
    void end(boolean clearUrlCacheForTitle);

    /**
     * Get the bookmark or live window state query interface for this title or download.
     */
    ReadyToWatch getReadyToWatch();

    /**
     * Is this content session actively doing work?
     */
    boolean isActive();

    /**
     * Is this content session attempting to restart?
     */
    boolean isRestarting();

    /**
     * @return The last available time of the content.
     */
    TimeSpan getLastAvailableTime();

    /**
     * Return true if this title is encrypted.
     */
    boolean isEncryptedContent();

    /**
     * @return The encoded encryption header. Returns null if the title is not encrypted.
     * @throws ContentException If the encryption header cannot be retrieved.
     */
    @Nullable
    String getEncodedEncryptionHeader() throws ContentException;

    /**
     * @return The Default Key Id of video adaptation set. Returns null if the title is not encrypted
     * or doesn't have video stream
     */
    @Nullable
    byte[] getVideoDefaultKeyId();

    /**
     * @return The Default Key Id of audio adaptation set. Returns null if the title is not encrypted
     * or doesn't have audio stream
     */
    @Nullable
    byte[] getAudioDefaultKeyId();

    /**
     * Return the list of available languages in the media files.
     */
    @Nonnull
    Set<String> getAvailableAudioLanguages();

    /**
     * Return whether the audio codec selection should change. This is needed to dynamically switch between
     * different audio codecs for the same language.
     */
    boolean shouldSwitchAudioAdaptationSet();

    /**
     * Return the current audio language selection.
     */
    @Nullable
    String getCurrentAudioLanguage();

    /**
     * Returns the list of audio formats supported by the current media being played.
     * The audio formats only change between title selection.
     */
    @Nonnull
    ImmutableSet<AudioFormat> getAudioFormatSet();

    /**
     * Return the audio format which is selected for playback.
     */
    @Nonnull
    AudioFormat getCurrentAudioFormat();

    /**
     * Returns the audiotrack metadata list. The list only changes between title selection.
     */
    @Nonnull
    ImmutableList<AudioTrackMetadata> getAudioTrackMetadataList();

    /**
     * Indicates whether secondary downloads are allowed.
     *
     * @return True if secondary downloads are allowed, false otherwise.
     */
    boolean secondaryDownloadsAllowed();

    /**
     * Return the ContentSessionContext which was used to create this ContentSession.
     */
    ContentSessionContext getContext();

    /**
     * Null is a valid answer, so callers must check it before reading content URLs.
     */
    @Nullable
    AudioVideoUrls getAudioVideoUrls();

    /**
     * Null is a valid answer; callers must not assume a consumption id exists.
     */
    @Nullable
    String getConsumptionId();

    /**
     * @return The time shift policy for this content session.
     */
    @Nullable
    TimeShiftPolicy getTimeShiftPolicy();

    /**
     * @return The ContentUrlSelector used by this session.
     */
    @Nullable
    ContentUrlSelector getContentUrlSelector();

    /**
     * Refreshes the manifest of a live stream.
     */
    void refreshManifest() throws MediaException;

    /**
     * Returns the end of the live time window in milliseconds.
     */
    long getTimeWindowEndMillis() throws ContentException;

    /**
     * Returns the start of the live time window in milliseconds.
     */
    long getTimeWindowStartMillis() throws ContentException;

    /**
     * Gets the event bus through which session-related objects are notified.
     */
    @Nonnull
    ContentManagementEventBus getEventDispatcher();

    /**
     * Sets the listener on this content session for listening to objects implementing ContentSessionEventListener.
     */
    void setListener(final ContentSessionEventListener contentSessionEventListener);

    /**
     * @return The current protocol used by the Player for this session.
     */
    PlaybackSessionProtocol getProtocol();

    /**
     * Gets the downloaded content after a time in a media stream.
     * @param  positionInNanos A position in a media stream from where the downloaded content is to be calculated.
     * @return The length of the downloaded content after the given position.
     */
    long getDownloadedTimeAfterPositionInNanos(long positionInNanos);

    /**
     * Returns whether the stream has been fully downloaded from the given position.
     *
     * @return true if the content session has been fully downloaded and false otherwise.
     */
    boolean isFullyDownloadedFromNanos(long positionInNanos);

    /**
     * Returns remaining needed size to be downloaded to be considered fully downloaded.
     *
     * @return remaining needed size to be downloaded
     */
    long getRemainingNeededSizeInBytes();

    /**
     * Returns total size of content.
     *
     * @return total size
     */
    long getTotalNeededSizeInBytes();

    /**
     * @return The manifest capturer used by this session, if any.
     */
    @Nullable
    ManifestCapturerInterface getManifestCapturer();

    /**
     * Used to notify the content session of the current bind state.
     */
    void notifyPlayerBindStateChange(@Nonnull final PlayerBindState playerBindState);

    /**
     * Updates the playback performance report.
     *
     * @param playbackPerformanceReport The playback performance report.
     */
    void setPlaybackPerformanceReport(@Nullable PlaybackPerformanceReport playbackPerformanceReport);

    /**
     * Called when we get a MaxResolution change
     * @param resolution
    */
    void setMaxResolution(VideoResolution.ResolutionBand resolution);

    /**
     * Called when we get a MediaQuality change
     * @param mediaQuality
    */
    void setMediaQuality(MediaQuality mediaQuality);

     /**
      * Called when we get a WAN streaming status change
      * @param isOnWAN
      */
    void setWANStreamingStatus(boolean isOnWAN);

    void setPlaybackRestrictedToBufferedContent(boolean isPlaybackRestrictedToBufferedContent);

    /**
     * Returns a url used to audit the given ping prefix.
     * @param pingPrefix The ping prefix to look up.
     * @return The audit URL, or null if there is none.
     */
    @Nullable
    String getAuditPingUrl(@Nonnull final String pingPrefix);

    /**
     * Verifies the cached audio content.
     * @param playbackPosition The current video playback position in nanos.
     * @return true if verification succeeded and false otherwise.
     */
    boolean verifyAudioCachedContent(final long playbackPosition);

    /**
     * @return the fatal error that ended this session's work, or null if there was none.
     */
    @Nullable
    ContentException getLastFatalError();
}
