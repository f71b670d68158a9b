package com.amazon.avod.playback.renderer.shared;

import com.amazon.avod.media.AudioStreamType;
import com.amazon.avod.playback.PlaybackException;
import com.amazon.avod.playback.PlaybackException.PlaybackError;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Maps the string values of media sample types from java to the
 * integer representation used by the native classes.
 */
public class NativeCodecTypes {
    /**
     * The set entries are upper case and lookups upper-case the input first, so video matching is
     * case-insensitive, like the audio checks.
     */
    private static final Set<String> HEVC_FOUR_CCS = ImmutableSet.of("HVC1", "HEV1", "H265");
    private static final Set<String> AVC_FOUR_CCS = ImmutableSet.of("AVC1", "H264");

    /**
     * The integer value used to represent AAC audio streams in the native renderer.
     */
    public static final int AUDIO_STREAM_AAC = 2732;
    /**
     * The integer value used to represent AVC video streams in the native renderer.
     */
    public static final int VIDEO_STREAM_AVC = 612;
    /**
     * The integer value used to represent HEVC video streams in the native renderer.
     */
    public static final int VIDEO_STREAM_HEVC = 613;
    /**
     * The integer value used to represent DDP audio in the native renderer.
     */
    public static final int AUDIO_STREAM_DDP = 3544;

    /**
     * Translates a fourCC string into the renderer's integer stream type. Audio types are checked
     * before video. Several audio fourCCs share one value.
     */
    public static int valueOf(@Nonnull final String fourCC)
            throws PlaybackException {
        if (fourCC.equalsIgnoreCase(AudioStreamType.AACL.getFourCC())
                || fourCC.equalsIgnoreCase(AudioStreamType.AACH.getFourCC())
                || fourCC.equalsIgnoreCase(AudioStreamType.AACHV2.getFourCC())) {
            return AUDIO_STREAM_AAC;
        } else if (fourCC.equalsIgnoreCase(AudioStreamType.DDP.getFourCC())
                    || fourCC.equalsIgnoreCase(AudioStreamType.ATMOS.getFourCC())) {
            return AUDIO_STREAM_DDP;
        } else if (AVC_FOUR_CCS.contains(fourCC.toUpperCase())) {
            return VIDEO_STREAM_AVC;
        } else if (HEVC_FOUR_CCS.contains(fourCC.toUpperCase()) ) {
                return VIDEO_STREAM_HEVC;
        }
        // Reached for any fourCC not matched above, including an empty string.
        throw new PlaybackException(PlaybackError.INTERNAL_FATAL_ERROR,
                "Unknown requested fourCC: " + fourCC);
    }
}
