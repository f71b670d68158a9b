package com.amazon.avod.core.constants;

/**
 * The kinds of (backend) cover art a title can be loaded with; see {@link ImageTypePreference}.
 */
public enum ImageType {
    COVER_ART_MOVIE,
    COVER_ART_TV,
    COVER_ART_TV_SERIES,
    COVER_ART_TV_SEASON
}
