package com.amazon.avod.core.constants;

import com.amazon.atvplaybackdevice.types.VideoMaterialType;
import com.amazon.avod.util.Constants;
import com.amazon.avod.util.Preconditions2;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Defines the type of an URL.
 *
 * This is the modern version of the legacy {@link com.amazon.avod.util.Constants.URLType Constants.URLType}.
 */
@Deprecated
public enum UrlType {
    /**
     * A new constant must be added to all three bimaps. ImmutableBiMap.of rejects duplicate
     * values, so two constants cannot share a legacy, material or player type.
     */
    TRAILER,
    CONTENT,
    LIVE,
    LIVE_EXTERNAL;

    /*
     * Conversions.
     *
     * The following definitions map between the new and the old enums,
     * as well as the types in the mobile-playback project.
     */

    /*
     * Legacy conversions.
     */

    private static final ImmutableBiMap<UrlType, Constants.URLType> MODERN_TO_LEGACY = Preconditions2.checkFullKeyMapping(UrlType.class, ImmutableBiMap.of(
            TRAILER, Constants.URLType.TYPE_PREVIEW,
            CONTENT, Constants.URLType.TYPE_CONTENT,
            LIVE, Constants.URLType.TYPE_LIVE,
            LIVE_EXTERNAL, Constants.URLType.TYPE_EXTERNAL));

    /* NB: {@link Constants.URLType.TYPE_UNKNOWN} has no counterpart in this enum, so it is mapped
     * to {@link UrlType.CONTENT} by default.
     */
    private static final Map<Constants.URLType, UrlType> LEGACY_TO_MODERN = Preconditions2.checkFullKeyMapping(Constants.URLType.class, ImmutableMap
            .<Constants.URLType, UrlType>builder()
                    .putAll(MODERN_TO_LEGACY.inverse())
                    .put(Constants.URLType.TYPE_UNKNOWN, UrlType.CONTENT)
                         .build());

    /*
     * mobile-playback conversions.
     */

    private static final ImmutableBiMap<UrlType, VideoMaterialType> VIDEO_MATERIAL_TYPES = Preconditions2.checkFullKeyMapping(UrlType.class, ImmutableBiMap.of(
            TRAILER, VideoMaterialType.Trailer,
            CONTENT, VideoMaterialType.Feature,
            LIVE, VideoMaterialType.LiveStreaming,
            LIVE_EXTERNAL, VideoMaterialType.External));

    /* NB: ValueAdded has no counterpart in this enum, so it is mapped
     * to {@link UrlType.CONTENT} by default.
     */
    private static final Map<VideoMaterialType, UrlType> VIDEO_MATERIAL_TYPES_INVERSE = ImmutableMap
            .<VideoMaterialType, UrlType>builder()
                        .putAll(VIDEO_MATERIAL_TYPES.inverse())
                        .put(VideoMaterialType.ValueAdded, UrlType.CONTENT)
                                .build();

    /*
     * mobile-shared-players conversions.
     */

    private static final ImmutableBiMap<UrlType, com.amazon.avod.media.playback.ContentType> PLAYERS_CONTENT_TYPES = Preconditions2.checkFullKeyMapping(UrlType.class, ImmutableBiMap.of(
            TRAILER, com.amazon.avod.media.playback.ContentType.Trailer,
            CONTENT, com.amazon.avod.media.playback.ContentType.Feature,
            LIVE, com.amazon.avod.media.playback.ContentType.LiveStreaming,
            LIVE_EXTERNAL, com.amazon.avod.media.playback.ContentType.External));

    /**
     * Built from the bimap's inverse, so each player ContentType maps back to exactly one UrlType.
     */
    private static final Map<com.amazon.avod.media.playback.ContentType, UrlType> PLAYERS_TYPES_INVERSE = Preconditions2.checkFullKeyMapping(com.amazon.avod.media.playback.ContentType.class, PLAYERS_CONTENT_TYPES.inverse());

    /*
     * Descriptive functions
     */

    public static boolean isContent(final UrlType urlType) {
        return CONTENT == urlType;
    }

    public static boolean isTrailer(final UrlType urlType) {
        return TRAILER == urlType;
    }

    public static boolean isLive(final UrlType urlType) {
        // True for both LIVE and LIVE_EXTERNAL, while isLiveSubscription is true only for LIVE.
        return isExternal(urlType) || isLiveSubscription(urlType);
    }

    public static boolean isExternal(final UrlType urlType) {
        return LIVE_EXTERNAL == urlType;
    }

    public static boolean isLiveSubscription(final UrlType urlType) {
        return LIVE == urlType;
    }

    /*
     * Converters
     */

    /**
     * @return UrlType for the given legacy URLType argument. Throws {@link IllegalArgumentException} if mapping
     *     is not possible.
     */
    @Nonnull
    public static UrlType forLegacyValue(@Nonnull final Constants.URLType urlType) {
        Preconditions.checkNotNull(urlType);
        switch (urlType) {
            case TYPE_PREVIEW:
                return TRAILER;
            case TYPE_CONTENT:
                return CONTENT;
            case TYPE_LIVE:
                return LIVE;
            case TYPE_EXTERNAL:
                return LIVE_EXTERNAL;
            default:
                // TYPE_UNKNOWN reaches this branch and throws, whereas fromLegacyType maps it to
                // CONTENT.
                throw new IllegalArgumentException(String.format("Cannot convert %s legacy URLType into an acceptable UrlType.", urlType));
        }
    }

    /**
     * @return legacy value for the given UrlType argument.
     */
    @Nonnull
    public static Constants.URLType toLegacyValue(@Nonnull final UrlType urlType) {
        Preconditions.checkNotNull(urlType, "urlType");
        return MODERN_TO_LEGACY.get(urlType);
    }

    /**
     * @return the VideoMaterialType which corresponds to the UrlType.
     */
    @Nonnull
    public static VideoMaterialType toVideoMaterialType(@Nonnull final UrlType urlType) {
        Preconditions.checkNotNull(urlType, "urlType");
        return VIDEO_MATERIAL_TYPES.get(urlType);
    }

    @Nonnull
    public static UrlType fromVideoMaterialType(@Nonnull final VideoMaterialType videoMaterialType) {
        Preconditions.checkNotNull(videoMaterialType, "videoMaterialType");
        // ValueAdded gives CONTENT, so the round trip is not exact. ValueAdded goes to CONTENT and
        // then back to Feature.
        return VIDEO_MATERIAL_TYPES_INVERSE.get(videoMaterialType);
    }

    @Nonnull
    public static com.amazon.avod.media.playback.ContentType toPlayersContentType(@Nonnull final UrlType urlType) {
        Preconditions.checkNotNull(urlType, "urlType");
        return PLAYERS_CONTENT_TYPES.get(urlType);
    }

    @Nonnull
    public static UrlType fromPlayersContentType(@Nonnull final com.amazon.avod.media.playback.ContentType contentType) {
        Preconditions.checkNotNull(contentType, "contentType");
        return PLAYERS_TYPES_INVERSE.get(contentType);
    }

    /**
     * @return the {@link UrlType} for the Legacy {@link Constants.URLType}.
     */
    @Nonnull
    public static UrlType fromLegacyType(@Nonnull final Constants.URLType urlType) {
        Preconditions.checkNotNull(urlType, "urlType");
        // TYPE_UNKNOWN gives CONTENT here, so toLegacyValue(fromLegacyType(TYPE_UNKNOWN)) is
        // TYPE_CONTENT.
        return LEGACY_TO_MODERN.get(urlType);
    }
}
