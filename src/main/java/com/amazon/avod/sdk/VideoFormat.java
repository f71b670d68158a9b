package com.amazon.avod.sdk;

/**
 * VideoFormat contains the list of video formats used in sdk usecase.
 */
public enum VideoFormat {

    // UHD
    UHD_VIDEO("UHD_VIDEO"),

    // HD_VIDEO refers to a video format of high resolution.
    HD_VIDEO("HD_VIDEO"),

    // SD_VIDEO refers to a video format of normal resolution.
    SD_VIDEO("SD_VIDEO");

    /**
     * The string associated with a specific video format.
     */
    private final String mVideoFormat;

    /**
     * Each string equals the constant's name, so toString and name() give the same text.
     */
    private VideoFormat(final String videoFormat) {
        mVideoFormat = videoFormat;
    }

    /**
     * Gets the VideoFormat object with the value of the argument.
     *
     * @param videoFormat of the video format
     * @return {@link VideoFormat} object which corresponds to the video format string, or null if none matches.
     */
    static VideoFormat fromSdkVideoFormat(final String videoFormat) {
        // The match is exact and case-sensitive. A null or unknown string returns null, so callers
        // must check the result.
        for (final VideoFormat format : values()) {
            if (format.mVideoFormat.equals(videoFormat)) {
                return format;
            }
        }

        return null;
    }

    /**
     * Returns the same string as the matching SdkVideoFormat key, so the result can be passed
     * through the interface.
     */
    @Override
    public String toString() {
        return mVideoFormat;
    }
}
