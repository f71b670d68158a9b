package com.amazon.avod.core.constants;

import com.amazon.avod.util.Preconditions2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Class of static methods determining the appropriate {@link com.amazon.avod.core.constants.ImageType} to use
 * with each {@link com.amazon.avod.core.constants.ContentType}.
 */
public class ImageTypePreference {

    private static final Map<ContentType, List<ImageType>> PREFS;

    static {
        // An EnumMap is used, so PREFS iterates in ContentType declaration order.
        Map<ContentType, List<ImageType>> prefs = new EnumMap<ContentType, List<ImageType>>(ContentType.class);
        prefs.put(ContentType.MOVIE,   ImmutableList.of(ImageType.COVER_ART_MOVIE));
        prefs.put(ContentType.SERIES,  ImmutableList.of(ImageType.COVER_ART_TV));
        prefs.put(ContentType.SEASON,  ImmutableList.of(ImageType.COVER_ART_TV, ImageType.COVER_ART_TV_SERIES));
        // Episodes try season art first, then series art, then generic TV art.
        prefs.put(ContentType.EPISODE, ImmutableList.of(ImageType.COVER_ART_TV_SEASON, ImageType.COVER_ART_TV_SERIES, ImageType.COVER_ART_TV));
        /*
        * LIVE_EVENT is deliberately left out of the mapping above; every other content type
        * must be mapped.
        */
        Preconditions2.checkFullKeyMappingWithBlacklist(ContentType.class, prefs, ImmutableSet.of(ContentType.LIVE_EVENT));

        PREFS = prefs;
    }

    /**
     * Defines which image to load first, what to fall back to, etc.
     *
     * @param type The content type for the entity that is being loaded.
     * @return Returns an ordered list of specific (backend) image types to attempt to load, starting with
     *     most preferential option first.
     */
    public static List<ImageType> getPreferenceOrder(final ContentType type) {
        // Returns null both for a null type and for LIVE_EVENT, which has no entry, so callers
        // must handle null.
        return type == null ? null : PREFS.get(type);
    }

}
