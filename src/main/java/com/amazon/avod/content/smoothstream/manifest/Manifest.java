package com.amazon.avod.content.smoothstream.manifest;

import com.amazon.avod.media.TimeSpan;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The Manifest class represents a media stream.  It stores metadata but not actual sample data.
 * Each Manifest contains one or more Streams.  Streams contain metadata about samples but not
 * the samples themselves.  Each Stream stores data about the samples that belong to it: the
 * DTS (decode timestamp) of the first sample of each chunk and the duration of every sample is
 * stored.
 */
public interface Manifest {

    /**
     * Typical URL suffix path for a {@link com.amazon.avod.content.smoothstream.manifest.Manifest}.
     */
    String URL_SUFFIX = "Manifest";

    /**
     * URL suffix path for a {@link com.amazon.avod.content.smoothstream.manifest.Manifest}.
     */
    String DASH_URL_SUFFIX = ".mpd";

    /**
     * Perform any cleanup that should occur when this Manifest is no longer needed for playback.
     */
    void release();

    /**
     * @return A handle to the underlying native Manifest object.
     */
    long getManifestHandle();

    /**
     * Returns the minimum update period for the manifest. It is only valid for live streams.
     *
     * @return {@link TimeSpan} The update period for the manifest or {@link TimeSpan#ZERO} if not
     *         set.
     */
    @Nonnull
    TimeSpan getMinimumUpdatePeriod();

    /**
     * Returns the duration of the video (if known).
     *
     * @return The duration of the video.
     */
    public TimeSpan getDuration();
    
    /**
     * Returns the duration of the fragments in the timeshift buffer.
     *
     * @return The duration of the timeshift buffer, or {@code null} if it is unknown.
     */
    @Nullable
    public TimeSpan getTimeshiftBufferDuration();

    /**
     * Returns the time this Manifest first knows about (expressed in ticks).
     *
     * @return The start time of the Manifest.
     */
    @Nonnull
    public TimeSpan getManifestStartTime();

    /**
     * Returns the time after which the Manifest knows about (expressed in ticks).
     *
     * @return The end time of the Manifest.
     */
    @Nonnull
    public TimeSpan getManifestEndTime();

    /**
     * Returns whether this is a Dynamic Manifest or not. This can change as a Live stream
     * transitions into VOD, or rarely when we fail to retrieve an updated Dynamic Manifest
     * during Live playback and revert to the last one we know about.
     */
    public boolean isDynamic();

    /**
     * Returns whether this Manifest indicates this is for H.265 HDR video content.
     */
    public boolean isHdr();

    /**
     * Returns the availability start time of the manifest either from DASH manifest or
     * Smooth Streaming manifest. The format of the time depends on the manifest type.
     * The value is a UTC time represented in milliseconds in seconds since 1970.
     * This time represents the origin/unit origin for the manifest.
     *
     * @return Unit availability start time of the manifest or {@link #UNAVAILABLE_AVAILABILITY_START_TIME}
     * if the value is not set in the manifest.
     */
    public long getAvailabilityStartTimeMillis();

    /**
     * Returns the front buffer to be kept by the player as a suggested presentation delay from returned value.
     * This applies to Live streaming.
     *
     * @return The front buffer to be kept by the player.
     */
    @Nonnull
    public TimeSpan getSuggestedFrontMargin();

    /**
     * Unlike most accessors here, this carries no nullness annotation, so the contract does not
     * promise a non-null result and callers should be ready for null.
     */
    QualityLevel getHighestVideoQualityLevel();
    
    /**
     * Returns whether or not the video stream in this Manifest is HD.
     *
     * @return Whether or not the media is HD.
     */
    boolean isHD();

    /**
     * Returns whether the Manifest indicates that the underlying media stream is encrypted.
     *
     * @return True if is encrypted, false otherwise.
     */
    public boolean isEncrypted();

    /**
     * Returns whether the Manifest supports multiple periods.
     *
     * @return True if multiple periods are supported, false otherwise.
     */
    public boolean hasMultiPeriodSupport();

    /**
     * @return The Protection Header for this Manifest or `null` if one is not present.
     */
    @Nullable
    public ProtectionHeader getProtectionHeader();

    /**
     * @return A list containing every {@link StreamIndex} in this Manifest.
     */
    @Nonnull
    public List<StreamIndex> getStreams();

    /**
     * Gets the number of streams.
     *
     * @return The count of the streams.
     */
    public int getNumStreams();

    /**
     * Enumerates the audio tracks and finds the 1st matching audio track. Equality is
     * a tolerant match meaning that if ext-no is missng, it will still return any stream
     * that matches that particular codec type. If both arguments 'null', then the 1st
     * audio stream is returned.
     *
     * @param language The desired language of the track to be selected.
     * @param codec Optional codec of the track to be selected (nullable for no restriction).
     * @return The first stream that matches the requested language and codec restrictions, or
     *         null if there are no such streams.
     */
    @Nullable
    public StreamIndex getAudioStream(@Nonnull String language, @Nullable String codec);

    /**
     * @return The first subtitle stream in this Manifest.
     */
    public StreamIndex getSubtitleStream();

    /**
     * @return The first video stream in this Manifest, or {@code null} if there are no video
     *         streams.
     */
    @Nullable
    public StreamIndex getVideoStream();

    /**
     * Returns indication of whether or not Manifest has audio codecs and languages restricted to
     * the limits set by the platform and/or content.
     *
     * @param streamLanguage The language to filter for.
     * @param supportedCodecs A list of platform-supported audio stream formats, such as "dd", "ddp".
     *
     * @return List of audio streams matching supported codecs or audio language.
     */
    @Nonnull
    List<StreamIndex> getSupportedAudioStreams(@Nullable String streamLanguage, @Nonnull List<String> supportedCodecs);

    /**
     * @return List of language codes for all the audio streams in this Manifest. Should not be
     *         <code>null</code>.
     */
    @Nonnull
    Set<String> getAvailableAudioLanguages(final String someStringObject);

    /**
     * Takes no argument, unlike getAvailableAudioLanguages. The result must not be null, so having
     * no languages is signalled by an empty set. Being a Set, each language code appears at most
     * once.
     */
    @Nonnull
    Set<String> getAvailableAudioLanguagesAcrossAudioStreams();

    /**
     * Special handle for Manifest objects that couldn't be created (likely due to a parsing error).
     * {@link Manifest#getManifestHandle()} will return this value in those cases.
     */
    public static final long INVALID_HANDLE_VALUE = 0L;

    /**
     * Special return value of {@link #getAvailabilityStartTimeMillis} indicating that the
     * Smooth Streaming Manifest does not contain the Live Presentation Start Time.
     */
    public static final long UNAVAILABLE_AVAILABILITY_START_TIME = -1;

    /**
     * Sentinel for an unset period encode time. It shares the value -1 with
     * UNAVAILABLE_AVAILABILITY_START_TIME, so a returned -1 alone cannot tell the two apart.
     * Compare against the constant named for the value being read. Both differ from
     * INVALID_HANDLE_VALUE, which is 0, so the two kinds of sentinel must not be swapped.
     */
    public static final long UNAVAILABLE_PERIOD_ENCODE_TIME = -1;

    /**
     * Specifies if this Manifest can be accessed as a pattern-based URL Template manifest
     *
     * @return `true` if this is a pattern-based URL template manifest,
     * `false` if it is not a pattern-based manifest,
     * `null` if we do not know the type of Dash manifest.
     *
     * Note that for the false case, all segments and chunks are
     * explicitly declared in the manifest.  For the true case, these are computed
     * dynamically based on the manifest data.
     */
    @Nullable
    Boolean isPatternTemplateManifest();

}
