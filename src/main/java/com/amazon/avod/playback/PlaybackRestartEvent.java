package com.amazon.avod.playback;

import com.amazon.avod.content.urlvending.AudioVideoUrls;
import com.amazon.avod.media.TimeSpan;
import com.amazon.avod.metrics.pmet.util.ReportableString;
import com.amazon.avod.playback.event.PlaybackEvent;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Event that signifies a playback restart event occurs.
 *
 * <p> There may be presentation glitches due to a playback restart event (Live Origin Failover,
 * Live Health Heal Restart, Audio Track Change).</p>
 */
public class PlaybackRestartEvent extends PlaybackEvent {
    /**
     * Source-only marker for the restartType parameter of newAudioChangeEvent. It is dropped at
     * compile time, so nothing at runtime limits that int to the audio types.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface AudioChange {}

    /**
     * A playback restart type of Audio Track Change which is only used by restarts that are
     * strictly triggered by audio track changes and not by their side effects.
     *
     * <p>Please make sure to add any new types to {@link #getTypeString} and
     * {@link #RESTART_TYPES_WHITELIST}.</p>
     */
    public static final int TYPE_AUDIO_TRACK_CHANGE = 0;

    /**
     * A playback restart type for handling live origin failovers.
     */
    public static final int TYPE_LIVE_ORIGIN_FAILOVER = 1;

    /**
     * A playback restart type for handling a live playback health service restart request.
     */
    public static final int TYPE_LIVE_HEALTH_SERVICE_RESTART = 2;

    /**
     * A playback restart type for handling live key rotation.
     */
    public static final int TYPE_LIVE_KEY_ROTATION = 3;

    /**
     * A playback restart type for restarting buffer when audio adaptation set changes.
     */
    public static final int TYPE_AUDIO_ADAPTATION_RESTART_BUFFER = 4;

    /**
     * A playback restart type for restarting seek when audio adaptation set changes.
     */
    public static final int TYPE_AUDIO_ADAPTATION_RESTART_SEEK = 5;

    /**
     * A playback restart type for handling stalling/stopping playback after receiving decoder error.
     */
    public static final int TYPE_RENDERER_DECODER_STALLED = 6;

    /**
     * A playback restart type for attempting to get a valid stream after corrupting fragment
     */
    public static final int TYPE_PLAYER_CORRUPT_FRAGMENT = 7;

    /**
     * A playback restart type for restarting audio due to an audio format change
     */
    public static final int TYPE_AUDIO_FORMAT_CHANGE = 8;

    /**
     * A playback restart type for restarting the player after the audio track died
     */
    public static final int TYPE_AUDIOTRACK_DIED_RESTART_PLAYER = 9;

    /**
     * A playback restart type for a failed manifest download
     */
    public static final int TYPE_MANIFEST_DOWNLOAD_FAILED = 10;

    /**
     * A playback restart type for audio format change and audio trackchange
     */
    public static final int TYPE_AUDIO_TRACK_AND_AUDIO_FORMAT_CHANGE = 11;

    /**
     * A playback restart type for Standard Frame Rate Fallback
     */
    public static final int TYPE_SFR_FALLBACK = 12;

    /**
     * A playback restart type for high frame rate dynamic capping
     */
    public static final int TYPE_HFR_DYNAMIC_CAPPING = 13;

    /**
     * Sentinel meaning "not known" for both timing fields. Every factory that has no timing passes
     * it.
     */
    private static final long INVALID_RESTART_TIME_MILLIS = -1;

    /**
     * Only newLiveKeyRotationEvent enforces this bound. Zero is accepted, and the -1 sentinel is
     * not.
     */
    private static final long MIN_RESTART_TIME_MILLIS = 0; // 0 millis.

    /**
     * Holds exactly the strings getTypeString can return, in no particular order. Adding a type
     * means adding its string both here and in getTypeString.
     */
    private static final ImmutableSet<String> RESTART_TYPES_WHITELIST = ImmutableSet.of(
            "AudioTrackChange",
            "LiveRestartOnOriginFailover",
            "LivePlaybackHealthServiceRestartRequest",
            "LiveKeyRotation",
            "AudioAdaptationSetChange-Seek",
            "AudioAdaptationSetChange-Buffer",
            "RendererDecoderStalledRestart",
            "PlayerCorruptFragmentRestart",
            "AudioFormatChange",
            "PlaybackAudioTrackDiedRestart",
            "LiveManifestDownloadFailedRestart",
            "PlayerPerfEvaluatorSFRFallback",
            "PlayerPerfEvaluatorHFRDynamicCapping",
            "AudioTrackAndFormatChange"
    );

    /**
     * Factory method for creating a live origin failover playback restart event with unknown
     * restart timing.
     */
    public static PlaybackRestartEvent newLiveOriginFailoverEvent() {
        // Unknown restart time, no URL set, URLs or session id, and not overridable.
        return newLiveOriginFailoverEvent(
                null,
                null,
                INVALID_RESTART_TIME_MILLIS,
                false,
                null);
    }

    /**
     * Factory method for creating a live origin failover playback restart event with known restart
     * timing.
     *
     * @param contentUrlSetName The contentUrlSetName set on the request.
     * @param overriddenAudioVideoUrls The URLs that should be used for the contentUrlSetName.
     * @param restartTimeMillis The time when the restart should happen.
     * @param isRestartOverridable Whether this restart should override a previous restart.
     * @param contentSessionUUID the contentSessionUUID this restart is associated with.
     */
    public static PlaybackRestartEvent newLiveOriginFailoverEvent(
            @Nullable final String contentUrlSetName,
            @Nullable final AudioVideoUrls overriddenAudioVideoUrls,
            final long restartTimeMillis,
            final boolean isRestartOverridable,
            @Nullable final String contentSessionUUID) {
        // Failover events never carry a time-before-restart or a language code. Only the scheduled
        // restart time and the URL override data are kept.
        return new PlaybackRestartEvent(
                TYPE_LIVE_ORIGIN_FAILOVER,
                INVALID_RESTART_TIME_MILLIS,
                restartTimeMillis,
                null,
                contentUrlSetName,
                overriddenAudioVideoUrls,
                isRestartOverridable,
                contentSessionUUID,
                null);
    }

    /**
     * Factory method for creating a live key rotation playback restart event.
     *
     * @param restartTimeMillis The time when the restart should happen.
     *
     * @see #TYPE_LIVE_KEY_ROTATION
     */
    public static PlaybackRestartEvent newLiveKeyRotationEvent(final long restartTimeMillis) {
        // Rejects any negative value, including the -1 sentinel, so a key rotation event always
        // has a known restart time.
        Preconditions.checkArgument(restartTimeMillis >= MIN_RESTART_TIME_MILLIS,
                "restartTimeMillis must be non-negative.");

        return new PlaybackRestartEvent(
                TYPE_LIVE_KEY_ROTATION,
                INVALID_RESTART_TIME_MILLIS,
                restartTimeMillis,
                null,
                null,
                null,
                false,
                null,
                null);
    }

    /**
     * Factory method for creating an audio track change playback restart event.
     *
     * @param languageCode The language of the audio track to switch to.
     *
     */
    public static PlaybackRestartEvent newAudioTrackChangeEvent(@Nonnull final String languageCode) {
        // This is the only factory that null-checks languageCode, throwing NullPointerException
        // when it is null.
        Preconditions.checkNotNull(languageCode, "languageCode");
        return new PlaybackRestartEvent(
                TYPE_AUDIO_TRACK_CHANGE,
                INVALID_RESTART_TIME_MILLIS,
                INVALID_RESTART_TIME_MILLIS,
                languageCode,
                null,
                null,
                false,
                null,
                null);
    }

    /**
     * Factory method for creating an audio change playback restart event.
     *
     * @param languageCode The language of the audio track to switch to.
     * @param audioVideoUrls either {@code languageCode} or {@code audioVideoUrls} must be set
     */
    public static PlaybackRestartEvent newAudioChangeEvent(@AudioChange final int restartType,
            final String languageCode,
            @Nullable final AudioVideoUrls audioVideoUrls) {
        // Throws IllegalStateException only when both are null. restartType itself is not checked,
        // so any int gets through here and later makes getTypeString throw if it matches no
        // constant.
        Preconditions.checkState(languageCode != null || audioVideoUrls != null,
                                 "Must pass either a language code or audioVideoUrls");

        // The restart type comes from the caller, and both timing fields stay unknown.
        return new PlaybackRestartEvent(
                restartType,
                INVALID_RESTART_TIME_MILLIS,
                INVALID_RESTART_TIME_MILLIS,
                languageCode,
                null,
                audioVideoUrls,
                false,
                null,
                null);
    }

    /**
     * Factory method for creating a health service restart playback restart event.
     */
    public static PlaybackRestartEvent newHealthServiceRestartEvent() {
        return new PlaybackRestartEvent(
                TYPE_LIVE_HEALTH_SERVICE_RESTART,
                INVALID_RESTART_TIME_MILLIS,
                INVALID_RESTART_TIME_MILLIS,
                null,
                null,
                null,
                false,
                null,
                null);
    }

    /**
     * Factory method for creating a renderer decoder stalled playback restart event.
     */
    public static PlaybackRestartEvent newRendererDecoderStalledRestartEvent(final long timeBeforeRestartMillis) {
        // timeBeforeRestartMillis is stored as given, with no range check. The restart time stays
        // unknown.
        return new PlaybackRestartEvent(
                TYPE_RENDERER_DECODER_STALLED,
                timeBeforeRestartMillis,
                INVALID_RESTART_TIME_MILLIS,
                null,
                null,
                null,
                false,
                null,
                null);
    }

    /**
     * Factory method for creating a player corrupt fragment playback restart event.
     */
    public static PlaybackRestartEvent newPlayerCorruptedFragmentRestartEvent(final String message) {
        // Carries only the message. Both timing fields stay unknown.
        return new PlaybackRestartEvent(TYPE_PLAYER_CORRUPT_FRAGMENT,
                INVALID_RESTART_TIME_MILLIS,
                INVALID_RESTART_TIME_MILLIS,
                null,
                null,
                null,
                false,
                null,
                message);
    }

    /**
     * Factory method for creating a audio adaptation set restart playback restart event with seeking.
     */
    public static PlaybackRestartEvent newAudioAdaptationSetSeekRestartEvent(final long timeBeforeRestartMillis) {
        return new PlaybackRestartEvent(
                TYPE_AUDIO_ADAPTATION_RESTART_SEEK,
                timeBeforeRestartMillis,
                INVALID_RESTART_TIME_MILLIS,
                null,
                null,
                null,
                false,
                null,
                null);
    }

    /**
     * Factory method for creating a audio adaptation set restart playback restart event with buffering.
     */
    public static PlaybackRestartEvent newAudioAdaptationSetBufferRestartEvent() {
        return new PlaybackRestartEvent(
                TYPE_AUDIO_ADAPTATION_RESTART_BUFFER,
                INVALID_RESTART_TIME_MILLIS,
                INVALID_RESTART_TIME_MILLIS,
                null,
                null,
                null,
                false,
                null,
                null);
    }

    /**
     * Picks the seek or the buffer variant. Unlike newAudioAdaptationSetSeekRestartEvent, this
     * leaves the time before restart unknown even for the seek case.
     */
    public static PlaybackRestartEvent newAudioAdaptationSetRestartEvent(final boolean useSeek) {
        return new PlaybackRestartEvent((useSeek ? TYPE_AUDIO_ADAPTATION_RESTART_SEEK : TYPE_AUDIO_ADAPTATION_RESTART_BUFFER),
                INVALID_RESTART_TIME_MILLIS,
                INVALID_RESTART_TIME_MILLIS,
                null,
                null,
                null,
                false,
                null,
                null);
    }

    /**
     * Factory method for creating a audio change playback restart event to switch to a different
     * format.
     *
     * @param audioVideoUrls URLs which specify which audio stream to switch to
     */
    public static PlaybackRestartEvent newAudioFormatRestartEvent(
            @Nullable final AudioVideoUrls audioVideoUrls) {

        // audioVideoUrls may be null, and no language code is set.
        return new PlaybackRestartEvent(
                TYPE_AUDIO_FORMAT_CHANGE,
                INVALID_RESTART_TIME_MILLIS,
                INVALID_RESTART_TIME_MILLIS,
                null,
                null,
                audioVideoUrls,
                false,
                null,
                null);
    }

    /**
     * Factory method for creating a Audio track died playback restart event.
     */
    public static PlaybackRestartEvent newAudioTrackDiedRestartPlayerEvent(final long timeMillis, final String message) {
        // The same timeMillis value fills both the time-before-restart and the restart-time
        // fields.
        return new PlaybackRestartEvent(
                TYPE_AUDIOTRACK_DIED_RESTART_PLAYER,
                timeMillis,
                timeMillis,
                null,
                null,
                null,
                false,
                null,
                message);
    }


    /**
     * Message only, with both timing fields unknown.
     */
    public static PlaybackRestartEvent newManifestDownloadFailedRestartPlayerEvent(final String message) {
        return new PlaybackRestartEvent(TYPE_MANIFEST_DOWNLOAD_FAILED,
                INVALID_RESTART_TIME_MILLIS,
                INVALID_RESTART_TIME_MILLIS,
                null,
                null,
                null,
                false,
                null,
                message);
    }

    /**
     * Message only, with both timing fields unknown.
     */
    public static PlaybackRestartEvent newStandardFrameRateFallbackRestartEvent(final String message) {
        return new PlaybackRestartEvent(
                TYPE_SFR_FALLBACK,
                INVALID_RESTART_TIME_MILLIS,
                INVALID_RESTART_TIME_MILLIS,
                null,
                null,
                null,
                false,
                null,
                message);
    }

    /**
     * Message only, with both timing fields unknown.
     */
    public static PlaybackRestartEvent newHighFrameRateDynamicCappingRestartEvent(final String message) {
        return new PlaybackRestartEvent(
                TYPE_HFR_DYNAMIC_CAPPING,
                INVALID_RESTART_TIME_MILLIS,
                INVALID_RESTART_TIME_MILLIS,
                null,
                null,
                null,
                false,
                null,
                message);
    }

    /**
     * Every factory funnels through here, and all fields are final once set. Each restart event
     * passes a zero TimeSpan to PlaybackEvent.
     */
    private PlaybackRestartEvent(
            final int type,
            final long timeBeforeRestart,
            final long restartTimeMillis,
            @Nullable final String languageCode,
            @Nullable final String contentUrlSetName,
            @Nullable final AudioVideoUrls overriddenAudioVideoUrls,
            final boolean overridePreviousRestart,
            @Nullable final String contentSessionUUID,
            @Nullable final String message) {
        super(TimeSpan.fromMilliseconds(0L));
        mType = type;
        mTimeBeforeRestartMillis = timeBeforeRestart;
        mRestartTimeMillis = restartTimeMillis;
        mLanguageCode = languageCode;
        // The value passed as contentUrlSetName is what getContentUrlSetId returns.
        mContentUrlSetId = contentUrlSetName;
        mAudioVideoUrls = overriddenAudioVideoUrls;
        mOverridePreviousRestart = overridePreviousRestart;
        mContentSessionUUID = contentSessionUUID;
        mMessage = message;
    }

    public int getType() {
        return mType;
    }

    /**
     * Maps each type constant to one fixed string, and those strings must stay in
     * RESTART_TYPES_WHITELIST. Any other int throws IllegalStateException.
     */
    public String getTypeString() {
        switch (mType) {
            case TYPE_AUDIO_TRACK_CHANGE:
                return "AudioTrackChange";
            case TYPE_LIVE_ORIGIN_FAILOVER:
                return "LiveRestartOnOriginFailover";
            case TYPE_LIVE_HEALTH_SERVICE_RESTART:
                return "LivePlaybackHealthServiceRestartRequest";
            case TYPE_LIVE_KEY_ROTATION:
                return "LiveKeyRotation";
            case TYPE_AUDIO_ADAPTATION_RESTART_BUFFER:
                return "AudioAdaptationSetChange-Buffer";
            case TYPE_AUDIO_ADAPTATION_RESTART_SEEK:
                return "AudioAdaptationSetChange-Seek";
            case TYPE_RENDERER_DECODER_STALLED:
                return "RendererDecoderStalledRestart";
            case TYPE_PLAYER_CORRUPT_FRAGMENT:
                return "PlayerCorruptFragmentRestart";
            case TYPE_AUDIO_FORMAT_CHANGE:
                return "AudioFormatChange";
            case TYPE_AUDIOTRACK_DIED_RESTART_PLAYER:
                return "PlaybackAudioTrackDiedRestart";
            case TYPE_MANIFEST_DOWNLOAD_FAILED:
                return "LiveManifestDownloadFailedRestart";
            case TYPE_AUDIO_TRACK_AND_AUDIO_FORMAT_CHANGE:
                return "AudioTrackAndFormatChange";
            case TYPE_SFR_FALLBACK:
                return "PlayerPerfEvaluatorSFRFallback";
            case TYPE_HFR_DYNAMIC_CAPPING:
                return "PlayerPerfEvaluatorHFRDynamicCapping";
            // Only reachable through newAudioChangeEvent, which is the one factory that takes the
            // type from its caller.
            default:
                throw new IllegalStateException(
                        "PlaybackRestartEvent mType must be one of the defined types!");
        }
    }

    // Falls back to an empty value if getTypeString throws for an unknown type.
    @Nonnull
    public ReportableString toReportableString() {
        // The catch absorbs the IllegalStateException from getTypeString, so this method itself
        // does not throw for an unknown type.
        try {
            return new ReportableString(getTypeString(), RESTART_TYPES_WHITELIST, "Unknown");
        } catch (Exception e) {
            return new ReportableString("", RESTART_TYPES_WHITELIST, "Unknown");
        }
    }

    /**
     * If returns {@link #INVALID_RESTART_TIME_MILLIS}, it means that the restart time is unknown.
     */
    public long getRestartTimeMillis() {
        // Key rotation events never return the sentinel here. The audio-track-died event returns
        // whatever value it was given.
        return mRestartTimeMillis;
    }

    /**
     * Only the decoder-stalled, adaptation-seek and audio-track-died factories set this. Every
     * other event returns -1.
     */
    public long getTimeBeforeRestartMillis() {
        return mTimeBeforeRestartMillis;
    }

    @Nullable
    public String getLanguageCode() {
        return mLanguageCode;
    }

    @Nullable
    public String getContentUrlSetId() {
        return mContentUrlSetId;
    }

    @Nullable
    public AudioVideoUrls getAudioVideoUrls() {
        return mAudioVideoUrls;
    }

    /**
     * True only for live origin failover events created with isRestartOverridable set.
     */
    public boolean shouldOverridePreviousRestart() {
        return mOverridePreviousRestart;
    }

    @Nullable
    public String getContentSessionUUID() {
        // Only live origin failover events can carry a session id. It is null otherwise.
        return mContentSessionUUID;
    }

    @Nullable
    public String getMessage() {
        // Set only by the corrupt-fragment, audio-track-died, manifest-download-failed, SFR and
        // HFR factories.
        return mMessage;
    }

    /**
     * One of the TYPE_ constants, except when newAudioChangeEvent was given some other int.
     */
    private final int mType;

    private final long mTimeBeforeRestartMillis;
    private final long mRestartTimeMillis;

    private final String mLanguageCode;

    private final String mContentUrlSetId;

    private final AudioVideoUrls mAudioVideoUrls;

    private final boolean mOverridePreviousRestart;

    private final String mContentSessionUUID;

    private final String mMessage;
}
