/*
 * Decides whether a rating string means unrated: null, empty, or "NR" in any letter case, such as
 * "nr", returns true.
 */
package com.amazon.avod.util;

import com.google.common.base.Strings;

import javax.annotation.Nullable;

/**
 * Utils pertaining to ratings
 */
public class RatingUtils {
    private static final String RATING_UNRATED = "NR";

    public static boolean isContentUnrated(@Nullable final String contentRating) {
        return Strings.isNullOrEmpty(contentRating) || contentRating.equalsIgnoreCase(RATING_UNRATED);
    }
}
