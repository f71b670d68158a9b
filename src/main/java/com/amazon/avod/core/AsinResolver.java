package com.amazon.avod.core;

import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Tells title identifiers apart: an ASIN is ten upper-case letters or digits starting with "B0"
 * (other title IDs, such as GTIs, are longer and hold dots or dashes).
 */
public final class AsinResolver {
    private static final Pattern ASIN_PATTERN = Pattern.compile("B0[0-9A-Z]{8}");

    private AsinResolver() {
    }

    public static boolean isAsin(@Nullable final String titleId) {
        return titleId != null && ASIN_PATTERN.matcher(titleId).matches();
    }
}
