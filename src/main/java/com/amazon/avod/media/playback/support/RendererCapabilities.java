package com.amazon.avod.media.playback.support;

/**
 * What a renderer can do besides plain playback.
 */
public class RendererCapabilities {
    /**
     * A renderer that reports nothing.
     */
    public static final RendererCapabilities NONE = new RendererCapabilities(false, false, false);

    private final boolean mIsReported;
    private final boolean mIsVideoSurfaceHotSwapSupported;
    private final boolean mIsBackgroundAudioPlaybackSupported;

    /**
     * @param isReported whether the renderer reports its capabilities at all.
     * @param isVideoSurfaceHotSwapSupported whether the video surface can be swapped during playback.
     * @param isBackgroundAudioPlaybackSupported whether audio can go on playing with no surface.
     */
    public RendererCapabilities(final boolean isReported,
                                final boolean isVideoSurfaceHotSwapSupported,
                                final boolean isBackgroundAudioPlaybackSupported) {
        mIsReported = isReported;
        mIsVideoSurfaceHotSwapSupported = isVideoSurfaceHotSwapSupported;
        mIsBackgroundAudioPlaybackSupported = isBackgroundAudioPlaybackSupported;
    }

    public boolean isReported() {
        return mIsReported;
    }

    public boolean isVideoSurfaceHotSwapSupported() {
        return mIsVideoSurfaceHotSwapSupported;
    }

    public boolean isBackgroundAudioPlaybackSupported() {
        return mIsBackgroundAudioPlaybackSupported;
    }
}
