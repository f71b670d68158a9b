/*
 * Static helpers that turn audio track metadata and manifest data into language and format
 * choices. getAudioLanguageCodes resolves requested track IDs to language codes, and
 * getDefaultLanguageCode takes the first of those. The two FourCC converters map between
 * AudioFormat and the FourCC of an AudioStreamType. getAvailableAudioFormats applies the
 * FourCC-to-format direction to every manifest quality level, then limits the result to what the
 * device's Dolby capabilities allow.
 */
package com.amazon.avod.content.urlvending;

import com.amazon.avod.config.DeviceCapabilityConfig;
import com.amazon.avod.content.ContentException;
import com.amazon.avod.content.smoothstream.manifest.QualityLevel;
import com.amazon.avod.content.smoothstream.manifest.StreamIndex;
import com.amazon.avod.media.AudioFormat;
import com.amazon.avod.media.AudioStreamType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AudioTrackUtils {
    /** The value of Configuration attribute that indicates respective audio stream is of stereo format
     * (in contrast to 5.1). */
    private static final String DASH_EC3_STEREO_AUDIO_CONFIGURATION_VALUE = "A000";

    public static final String UNKNOWN_LANGUAGE     = "unknown";

    /**
     * @param audioTrackIds What the player is asking for
     * @param metadataList  What the backend is telling about the audio tracks of this title
     */
    @Nonnull public static ImmutableList<String> getAudioLanguageCodes(
            @Nonnull final ImmutableList<String> audioTrackIds,
            @Nonnull final ImmutableList<AudioTrackMetadata> metadataList) {
        Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
        Preconditions.checkNotNull(metadataList, "metadataList");

        // A single known track is used regardless of the requested track IDs.
        if (metadataList.size() == 1) {
            return ImmutableList.of(metadataList.get(0).getLanguageCode());
        }

        // The linked set drops repeated language codes but keeps the order in which they were
        // first found. For example, requesting [b, a] against tracks a→en, b→fr, c→fr yields [fr,
        // en], and requesting [b, c] yields just [fr]. A matched track with no language code
        // contributes an empty string.
        final Set<String> languageCodes = Sets.newLinkedHashSet();

        // Collect the language codes of all requested track IDs, in request order.
        for (final String requestedTrackId : audioTrackIds) {
            for (final AudioTrackMetadata state : metadataList) {
                if (state.getAudioTrackId().equals(requestedTrackId)) {
                    languageCodes.add(state.getLanguageCode());
                }
            }
        }

        if (!languageCodes.isEmpty()) {
            return ImmutableList.copyOf(languageCodes);
        }

        // No requested track matched: fall back to the language of the default track, if any.
        for (final AudioTrackMetadata metadata : metadataList) {
            // Only the first default track in list order counts; with no default track, or an
            // empty metadata list, the empty list below is returned.
            if (metadata.getIsDefaultAudioTrack()) {
                return ImmutableList.of(metadata.getLanguageCode());
            }
        }

        return ImmutableList.of();
    }

    @Nullable public static String getDefaultLanguageCode(
            @Nonnull final ImmutableList<String> audioTrackIds,
            @Nonnull final ImmutableList<AudioTrackMetadata> metadataList) {
        Preconditions.checkNotNull(audioTrackIds, "audioTrackIds");
        Preconditions.checkNotNull(metadataList, "metadataList");

        final ImmutableList<String> languageCodes =
                getAudioLanguageCodes(audioTrackIds, metadataList);

        // Because the codes follow request order, this is the language of the first requested ID
        // that matched. Failing that, it is the default track's language, and failing that, null.
        return languageCodes.isEmpty() ? null : languageCodes.get(0);
    }

    /**
     * @throws ContentException
     *             if an unknown audio stream type is detected
     */
    @Nonnull
    public static String convertAudioFormatToFourCC(final @Nonnull AudioFormat audioFormat) throws ContentException {
        Preconditions.checkNotNull(audioFormat, "audioFormat");

        // These three mappings mirror convertFourCCToAudioFormat with a null configuration value,
        // so converting either way and back returns the same format.
        switch (audioFormat) {
            case STEREO:
                return AudioStreamType.AACL.getFourCC();
            case AC_3_7_1:
                return AudioStreamType.ATMOS.getFourCC();
            case AC_3_5_1:
                return AudioStreamType.DDP.getFourCC();
            // Any other AudioFormat constant has no FourCC here and fails with
            // UNKNOWN_AUDIO_TRACK.
            default:
                throw new ContentException(ContentException.ContentError.UNKNOWN_AUDIO_TRACK,
                        String.format("Unknown audio stream type %s.", audioFormat));
        }
    }

    @Nonnull
    public static AudioFormat convertFourCCToAudioFormat(@Nonnull final String fourCC,
            @Nullable final String dashEC3AudioConfigurationValue) {
        Preconditions.checkNotNull(fourCC, "fourCC");

        AudioFormat audioFormat;
        // Matching ignores case, and any FourCC other than the Atmos and DDP ones is treated as
        // stereo.
        if (AudioStreamType.ATMOS.getFourCC().equalsIgnoreCase(fourCC)) {
            audioFormat = AudioFormat.AC_3_7_1;
        } else if (AudioStreamType.DDP.getFourCC().equalsIgnoreCase(fourCC)) {
            audioFormat = AudioFormat.AC_3_5_1;
        } else {
            audioFormat = AudioFormat.STEREO;
        }

        // A stereo configuration value overrides the format derived from the FourCC.
        if (audioFormat != AudioFormat.STEREO && (dashEC3AudioConfigurationValue != null) &&
            dashEC3AudioConfigurationValue.equalsIgnoreCase(DASH_EC3_STEREO_AUDIO_CONFIGURATION_VALUE)) {
            audioFormat = AudioFormat.STEREO;
        }

        return audioFormat;
    }

    @Nonnull
    public static ImmutableSet<AudioFormat> getAvailableAudioFormats(@Nonnull final List<StreamIndex> streamIndices) {
        Preconditions.checkNotNull(streamIndices, "streamIndices");

        final ImmutableSet.Builder<AudioFormat> builder = ImmutableSet.builder();

        for (StreamIndex streamIndex : streamIndices) {
            // Every quality level of every stream index is examined. Levels without a FourCC are
            // skipped, and passing null as the configuration value means the stereo override never
            // applies. The builder drops repeated formats and keeps them in first-seen order.
            for (QualityLevel qualityLevel : streamIndex.getSortedQualityLevels(0)) {
                if (qualityLevel.getFourCC() != null) {
                    builder.add(convertFourCCToAudioFormat(qualityLevel.getFourCC(), null));
                }
            }
        }

        // The cap starts at MAX and is lowered by device capability. Without Dolby 5.1 support it
        // becomes STEREO. When it equals AC_3_7_1 but Atmos is unsupported, it becomes AC_3_5_1.
        // Once the first check has set STEREO, the second no longer matches. Capabilities are read
        // from DeviceCapabilityConfig on every call.
        AudioFormat desiredMaxFormat = AudioFormat.MAX;
        final boolean hasDolby51 = DeviceCapabilityConfig.getInstance().supportsDolby51();
        final boolean hasDolbyDigitalPlusWithAtmos = DeviceCapabilityConfig.getInstance().isDolbyDigitalPlusWithAtmosSupported();
        if (!hasDolby51)   { desiredMaxFormat = AudioFormat.STEREO;      }
        if (AudioFormat.AC_3_7_1.equals(desiredMaxFormat) && !hasDolbyDigitalPlusWithAtmos) { desiredMaxFormat = AudioFormat.AC_3_5_1; }

        final Set<AudioFormat> availableAudioFormats = builder.build();
        final Set<AudioFormat> desiredFormats = AudioFormat.getLessThanOrEqualFormats(desiredMaxFormat);
        // Only formats that appear in the manifest and are also among getLessThanOrEqualFormats
        // for the cap survive. The view is copied so the returned set no longer depends on either
        // input, and it keeps the order of the available formats.
        final Sets.SetView<AudioFormat> intersection = Sets.intersection(availableAudioFormats, desiredFormats);

        return intersection.immutableCopy();
    }
}
