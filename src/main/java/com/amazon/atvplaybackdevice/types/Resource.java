/*
 * Lists the resources a playback resources request can name, each constant paired with the exact
 * string that stands for it in JSON, which getValue returns and forValue maps back by scanning
 * values() in declaration order.
 */
package com.amazon.atvplaybackdevice.types;

import com.amazon.avod.util.json.NamedEnum;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A resource of the playback resources service.
 */
public enum Resource implements NamedEnum {
    AudioVideoUrls("AudioVideoUrls"),
    CatalogMetadata("CatalogMetadata"),
    CuepointPlaylist("CuepointPlaylist"),
    DevicePlaybackConfiguration("DevicePlaybackConfiguration"),
    ForcedNarratives("ForcedNarratives"),
    LinearRestrictions("LinearRestrictions"),
    LiveSchedule("LiveSchedule"),
    PlaybackSettings("PlaybackSettings"),
    PlaybackUrls("PlaybackUrls"),
    SubtitlePresets("SubtitlePresets"),
    SubtitleUrls("SubtitleUrls"),
    SyeUrlsV2("SyeUrlsV2"),
    TransitionTimecodes("TransitionTimecodes"),
    TrickplayUrls("TrickplayUrls"),
    WhisperSyncBookmark("WhisperSyncBookmark"),
    XRayMetadata("XRayMetadata"),
    PlayReadyLicense("PlayReadyLicense");

    private final String mValue;

    Resource(@Nonnull final String value) {
        mValue = value;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    /**
     * @return the constant whose value is {@code value}, or null when there is none.
     */
    @Nullable
    public static Resource forValue(@Nonnull final String value) {
        Preconditions.checkNotNull(value, "value");
        // The match is exact and case-sensitive, so "playbackurls" falls through to the null
        // return; since every constant's string equals its own name, this agrees with valueOf
        // except that an unknown string gives null instead of an exception.
        for (final Resource constant : values()) {
            if (constant.mValue.equals(value)) {
                return constant;
            }
        }
        return null;
    }
}
