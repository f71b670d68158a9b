package com.amazon.avod.playbackclient.utils;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.media.playback.ContentType;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Converts between the service's video material types and the player's content types, which share
 * their names; value-added material plays as a feature.
 */
public final class VideoMaterialTypeUtils {
    private VideoMaterialTypeUtils() {
    }

    /**
     * @return the material type named {@code value}, or absent for null or an unknown name.
     */
    @Nonnull
    public static Optional<VideoMaterialType> fromString(@Nullable final String value) {
        return value == null ? Optional.<VideoMaterialType>absent() : Optional.fromNullable(VideoMaterialType.forValue(value));
    }

    @Nonnull
    public static VideoMaterialType fromPlayersContentType(@Nonnull final ContentType contentType) {
        return VideoMaterialType.valueOf(Preconditions.checkNotNull(contentType, "contentType").name());
    }

    @Nonnull
    public static ContentType toPlayersContentType(@Nonnull final VideoMaterialType videoMaterialType) {
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        return videoMaterialType == VideoMaterialType.ValueAdded ? ContentType.Feature : ContentType.valueOf(videoMaterialType.name());
    }
}
