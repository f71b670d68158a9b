package com.amazon.avod.util;

/**
 * Legacy constants of the video framework.
 */
public final class Constants {
    private Constants() {
    }

    /**
     * Legacy type of a video URL; see {@link com.amazon.avod.core.constants.UrlType} for the
     * current one.
     */
    public enum URLType {
        TYPE_PREVIEW,
        TYPE_CONTENT,
        TYPE_LIVE,
        TYPE_EXTERNAL,
        TYPE_UNKNOWN
    }
}
