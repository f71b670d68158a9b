/*
 * Tells whether a MIME type string names an image or a video by checking its top-level type
 * prefix.
 */
package com.amazon.avod.media;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Tells the kind of media a MIME type names.
 */
public final class MimeTypes {
    private MimeTypes() {
    }

    public static boolean isImageType(@Nullable final String mimeType) {
        return hasTopLevelType(mimeType, "image/");
    }

    public static boolean isVideoType(@Nullable final String mimeType) {
        return hasTopLevelType(mimeType, "video/");
    }

    private static boolean hasTopLevelType(@Nullable final String mimeType, final String prefix) {
        // Trimming and lowercasing with a fixed locale let " Image/PNG" match "image/", and a null
        // type gives false instead of throwing.
        return mimeType != null && mimeType.trim().toLowerCase(Locale.US).startsWith(prefix);
    }
}
