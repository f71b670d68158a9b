/*
 * Models three audio formats ordered from simplest to most complex, and turns a name into a
 * format. It also answers which formats are at or below a given one, using a fixed lookup table
 * instead of comparing ordinals.
 */
package com.amazon.avod.media;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.EnumSet;

import javax.annotation.Nonnull;

/**
 * Enum that represents the different audio formats. The ordering of audio formats is such that
 * more complex formats have a larger ordinal value. For example
 * STEREO &lt; AC_3_5_1 &lt; AC_3_7_1
 */
public enum AudioFormat {
    STEREO,
    AC_3_5_1,
    AC_3_7_1;

    public static final AudioFormat DEFAULT = STEREO;

    public static final AudioFormat MAX = AC_3_7_1;

    /**
     * Matches the exact, case-sensitive constant name and falls back to DEFAULT otherwise. For
     * example, "AC_3_7_1" gives AC_3_7_1, while "ac_3_7_1" or null gives STEREO.
     */
    public static AudioFormat fromString(final String audioFormat) {
        AudioFormat result = DEFAULT;
        for (AudioFormat format : EnumSet.allOf(AudioFormat.class)) {
            if (format.name().equals(audioFormat)) {
                result = format;
                break;
            }
        }

        return result;
    }

    public boolean isSurroundSound() {
        return this != STEREO;
    }

    /**
     * Keyed by every constant; a new constant needs its own entry here, or
     * getLessThanOrEqualFormats fails its argument check for it.
     */
    private static final ImmutableMap<AudioFormat, ImmutableSet<AudioFormat>> LESS_THAN_OR_EQUAL_AUDIO_FORMATS =
            new ImmutableMap.Builder<AudioFormat, ImmutableSet<AudioFormat>>()
                    .put(MAX, ImmutableSet.of(DEFAULT, AC_3_5_1, MAX))
                    .put(AC_3_5_1, ImmutableSet.of(STEREO, AC_3_5_1))
                    .put(STEREO, ImmutableSet.of(STEREO))
                    .build();

    @Nonnull
    public static ImmutableSet<AudioFormat> getLessThanOrEqualFormats(@Nonnull final AudioFormat audioFormat) {
        Preconditions.checkArgument(LESS_THAN_OR_EQUAL_AUDIO_FORMATS.containsKey(audioFormat));

        return LESS_THAN_OR_EQUAL_AUDIO_FORMATS.get(audioFormat);
    }
}
