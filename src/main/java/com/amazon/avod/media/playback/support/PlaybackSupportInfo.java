package com.amazon.avod.media.playback.support;

/**
 * Whether a device can play video with a renderer scheme, and why not when it can't.
 */
public enum PlaybackSupportInfo {
    SUPPORTED_HARDWARE(true, true),
    SUPPORTED_SOFTWARE(true, true),
    SUPPORTED_SOFTWARE_PERFORMANCE_DEGRADATION(true, false),
    NOT_SUPPORTED_PLATFORM_OS(false, false),
    NOT_SUPPORTED_HARDWARE_ARCHITECTURE(false, false),
    NOT_SUPPORTED_BLACK_LISTED(false, false),
    NOT_SUPPORTED_NATIVE_LIB_LOAD_TIMEOUT(false, false),
    NOT_SUPPORTED_LIMITED_CAPABILITIES(false, false);

    private final boolean mIsPlaybackSupported;
    private final boolean mIsPlaybackSustainable;

    PlaybackSupportInfo(final boolean isPlaybackSupported, final boolean isPlaybackSustainable) {
        mIsPlaybackSupported = isPlaybackSupported;
        mIsPlaybackSustainable = isPlaybackSustainable;
    }

    public boolean isPlaybackSupported() {
        return mIsPlaybackSupported;
    }

    /**
     * @return whether playback can go on without dropping quality.
     */
    public boolean isPlaybackSustainable() {
        return mIsPlaybackSustainable;
    }
}
